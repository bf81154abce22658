/*
 * Holds every setting the SMR client reads: the SMR address, the socket factory class, the proxy,
 * the key and trust stores, this application's identity and name, and the queue overflow limits.
 * Callers fill a new instance through its setters before connecting, and the sender and receiver
 * read the name and identity to name their threads. Two steps reach beyond the instance:
 * initialiseSecurityProvider installs a JCA provider for the whole JVM, and
 * setCertificateSelectorClass copies its value into a system property. The premium entity set is
 * static, so it is shared by every instance.
 */
package com.fenvolio.dm.smr.common;

import com.fenvolio.dm.util.logging.Logger;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The settings read by every part of the SMR client: where the SMR is, how
 * to reach it (socket factory, proxy, key and trust stores), who this
 * application is, and how its queues and diagnostics behave.
 */
public class Config {

    // Logging
    private static final Logger LOG = Logger.getLogger(Config.class);

    // Property naming the MS certificate selector class
    private static final String CERTIFICATE_SELECTOR_PROPERTY =
            "com.fenvolio.dm.smr.client.socket.mscrypto.CertificateSelector";

    // Ids whose emptied queues are logged as warnings
    private static Set premiumEntities = new HashSet();

    /**
     * isConfigured requires this, a positive port and the identity; nothing here checks that the
     * host can be resolved.
     */
    private String host;
    private int port;
    private int socketTimeout = 0;
    private String proxyHost;
    private int proxyPort;
    private String proxyIgnoreHosts;
    private String proxyLogin;
    private String proxyPassword;
    /**
     * Independent of proxyHost: setting the proxy host alone does not turn proxying on, which is
     * why the example sets this flag itself.
     */
    private boolean proxying;
    private String keyStorePath;
    private String keyStorePassword;
    /**
     * The key store and trust store types both default to PKCS12.
     */
    private String keyStoreType = "PKCS12";
    private String trustStorePath;
    private String trustStorePassword;
    private String trustStoreType = "PKCS12";
    /**
     * A fully qualified class name. The example builds it by prefixing the package of the socket
     * factories to a short name.
     */
    private String socketFactory = "com.fenvolio.dm.smr.client.socket.NonSecureSocketFactory";
    private String securityProviderClass;
    private String certificateSelectorClass;
    /**
     * Starts as a list holding only "ALL" (added in the constructor); setCipherSuites replaces the
     * whole collection rather than adding to it.
     */
    private Collection cipherSuites = new ArrayList();
    private boolean sslDebugOn;
    private String identity;
    private String name = "smr-client";
    /**
     * One minute, in milliseconds.
     */
    private long diagnosticIntervalMillis = 60000;
    private String identityParser = "com.fenvolio.dm.smr.common.identity.IdentityParserImpl";
    private String guidGenerator = "com.fenvolio.dm.smr.common.guid.GuidGeneratorImpl";
    private String secureRandomClass = "java.security.SecureRandom";
    private String defaultSecureRandomClass = "java.security.SecureRandom";
    /**
     * Sender.send compares the value returned by queue.add with this and calls the monitor's
     * overflow() only when it is greater: with 10000, a return of 10001 counts as overflow but
     * 10000 does not.
     */
    private long queueOverflowThreshold = 10000;
    /**
     * In milliseconds. It is handed to QueueSizeMonitor with the rest of this config, and the
     * monitor empties a queue that stays overflowed for too long.
     */
    private long queueOverflowAllowedTime = 60000;
    /**
     * Per monitor id overrides (String to Long). The maps are final and returned live, so entries
     * are added through the getters.
     */
    private final Map queueOverflowThresholdMap = new HashMap();
    private final Map queueOverflowAllowedTimeMap = new HashMap();

    public Config() {
        cipherSuites.add("ALL");
    }

    /**
     * @return true once the host, a port above 0 and the identity are set
     */
    public boolean isConfigured() {
        // All three are needed, for example host "localhost", identity set and port left at 0
        // gives false, because the port must be above 0.
        return null != host && port > 0 && null != identity;
    }

    /**
     * Installs the configured security provider, unless a provider of that
     * name is installed already.
     */
    public void initialiseSecurityProvider() {
        // With no class configured nothing is installed and the JVM's existing providers are used.
        if (null == securityProviderClass) {
            return;
        }
        try {
            // The class is loaded by name and must have a public no-argument constructor; a
            // missing class, a failing constructor or a class that is not a Provider all end in
            // the catch below.
            final Provider provider = (Provider) Class.forName(securityProviderClass).newInstance();
            // The check is by provider name, so a second call, or a second Config naming the same
            // provider, installs nothing more; Security.addProvider puts a new provider last in
            // the preference order.
            if (null == Security.getProvider(provider.getName())) {
                Security.addProvider(provider);
                if (LOG.isInfoEnabled()) {
                    LOG.info("Installed security provider [class=" + securityProviderClass
                            + ", name=" + provider.getName() + "]");
                }
            }
        } catch (Exception e) {
            // Every failure is rethrown unchecked, with the class name and the original cause.
            throw new SMRException("Failed to install security provider [class="
                    + securityProviderClass + "]", e);
        }
    }

    /**
     * @param id queue monitor id
     * @return true if an emptied queue of this id is logged as a warning
     */
    public static boolean isPremiumEntity(final String id) {
        // The set is static, so it holds for every Config in the JVM.
        return premiumEntities.contains(id);
    }

    /**
     * @param ids the ids whose emptied queues are logged as warnings
     */
    public static void setPremiumEntities(final Set ids) {
        // The set is copied, so changing the caller's set afterwards has no effect; a null set
        // throws NullPointerException from the HashSet constructor.
        premiumEntities = new HashSet(ids);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        // Stored as given, with no range check.
        this.socketTimeout = socketTimeout;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyIgnoreHosts() {
        return proxyIgnoreHosts;
    }

    public void setProxyIgnoreHosts(String proxyIgnoreHosts) {
        this.proxyIgnoreHosts = proxyIgnoreHosts;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public void setProxyLogin(String proxyLogin) {
        this.proxyLogin = proxyLogin;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public boolean isProxying() {
        return proxying;
    }

    public void setProxying(boolean proxying) {
        this.proxying = proxying;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public String getSocketFactory() {
        return socketFactory;
    }

    public void setSocketFactory(String socketFactory) {
        this.socketFactory = socketFactory;
    }

    public void setSecurityProviderClass(String securityProviderClass) {
        this.securityProviderClass = securityProviderClass;
    }

    /**
     * Sets the MS certificate selector class; MSCryptoKeyManager reads it
     * from the system property, so a name is set there too.
     */
    public void setCertificateSelectorClass(String certificateSelectorClass) {
        // The system property is written only for a non-null name, so passing null clears this
        // field but leaves any earlier property value in place.
        this.certificateSelectorClass = certificateSelectorClass;
        if (null != certificateSelectorClass) {
            System.setProperty(CERTIFICATE_SELECTOR_PROPERTY, certificateSelectorClass);
        }
    }

    /**
     * @return the cipher suite names, or "ALL"
     */
    public Collection getCipherSuites() {
        // The live collection is returned, not a copy.
        return cipherSuites;
    }

    public void setCipherSuites(Collection cipherSuites) {
        // The collection is stored as given; the example passes the fixed-size list from
        // Arrays.asList, so that list cannot be added to later.
        this.cipherSuites = cipherSuites;
    }

    public boolean isSslDebugOn() {
        return sslDebugOn;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public long getDiagnosticIntervalMillis() {
        return diagnosticIntervalMillis;
    }

    public void setDiagnosticIntervalMillis(long diagnosticIntervalMillis) {
        this.diagnosticIntervalMillis = diagnosticIntervalMillis;
    }

    public String getIdentityParser() {
        return identityParser;
    }

    public String getGuidGenerator() {
        return guidGenerator;
    }

    public String getSecureRandomClass() {
        return secureRandomClass;
    }

    public void setSecureRandomClass(String secureRandomClass) {
        this.secureRandomClass = secureRandomClass;
    }

    public String getDefaultSecureRandomClass() {
        return defaultSecureRandomClass;
    }

    public void setDefaultSecureRandomClass(String defaultSecureRandomClass) {
        this.defaultSecureRandomClass = defaultSecureRandomClass;
    }

    /**
     * The global threshold; the per-id values are in getQueueOverflowThresholdMap, and Sender.send
     * reads only this one.
     */
    public long getQueueOverflowThreshold() {
        return queueOverflowThreshold;
    }

    public long getQueueOverflowAllowedTime() {
        return queueOverflowAllowedTime;
    }

    /**
     * @return overflow thresholds by queue monitor id (String to Long)
     */
    public Map getQueueOverflowThresholdMap() {
        return queueOverflowThresholdMap;
    }

    /**
     * @return allowed overflow times in ms by queue monitor id (String to Long)
     */
    public Map getQueueOverflowAllowedTimeMap() {
        return queueOverflowAllowedTimeMap;
    }

    /**
     * @return the settings as [name=value, ...], passwords hidden
     */
    public String toString() {
        // Every field is shown as set except the three passwords; the proxy login is shown in
        // full, and the cipher suites print through the collection's own toString, for example
        // [ALL].
        return new StringBuffer().append("[host=").append(host)
                .append(", port=").append(port)
                .append(", identity=").append(identity)
                .append(", name=").append(name)
                .append(", socket-factory=").append(socketFactory)
                .append(", socket-timeout=").append(socketTimeout)
                .append(", proxying=").append(proxying)
                .append(", proxy-host=").append(proxyHost)
                .append(", proxy-port=").append(proxyPort)
                .append(", proxy-ignore-hosts=").append(proxyIgnoreHosts)
                .append(", proxy-login=").append(proxyLogin)
                .append(", proxy-password=").append(hide(proxyPassword))
                .append(", key-store-path=").append(keyStorePath)
                .append(", key-store-password=").append(hide(keyStorePassword))
                .append(", key-store-type=").append(keyStoreType)
                .append(", trust-store-path=").append(trustStorePath)
                .append(", trust-store-password=").append(hide(trustStorePassword))
                .append(", trust-store-type=").append(trustStoreType)
                .append(", security-provider-class=").append(securityProviderClass)
                .append(", certificate-selector-class=").append(certificateSelectorClass)
                .append(", cipher-suites=").append(cipherSuites)
                .append(", ssl-debug=").append(sslDebugOn)
                .append(", diagnostic-interval=").append(diagnosticIntervalMillis).append("ms")
                .append(", identity-parser=").append(identityParser)
                .append(", guid-generator=").append(guidGenerator)
                .append(", secure-random-class=").append(secureRandomClass)
                .append(", default-secure-random-class=").append(defaultSecureRandomClass)
                .append(", queue-overflow-threshold=").append(queueOverflowThreshold)
                .append(", queue-overflow-allowed-time=").append(queueOverflowAllowedTime).append("ms")
                .append("]").toString();
    }

    // Passwords are never shown
    private static String hide(final String password) {
        // An unset password stays null, so the output shows whether a password was given without
        // showing its value.
        return null == password ? null : "*****";
    }
}
