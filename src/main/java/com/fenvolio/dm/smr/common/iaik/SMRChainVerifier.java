package com.fenvolio.dm.smr.common.iaik;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.util.ResourceLoader;
import com.fenvolio.dm.util.logging.Logger;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Chain verifier which trusts a chain only when its last certificate
 * is one of the certificates loaded from the configured trust store.
 */
public final class SMRChainVerifier extends ChainVerifier {

    // Logging
    private static final Logger LOG = Logger.getLogger(SMRChainVerifier.class);

    // Trusted certificates loaded from the trust store(s).
    private static final Set issuers = new HashSet();

    /**
     * Construct a trust store manager
     * @param properties Configuration giving the trust store path,
     * password and type.
     */
    public SMRChainVerifier(Config properties) {
        super();
        // Certificates go into a static set. Every construction adds to what earlier instances
        // loaded, and nothing is ever removed.
        addTrustStore(properties.getTrustStorePath(), ResourceLoader.getPassword(properties.getTrustStorePassword()),
                properties.getTrustStoreType());
    }

    /**
     * Load a trust store and add all of its certificates to the trusted set.
     * Failures are logged and not rethrown.
     */
    private static void addTrustStore(String trustStorePath, String trustStorePasswd, String trustStoreType) {

        // The guard avoids building the message when debug is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("About to configure truststore [store=" + trustStorePath + ", passwd=*****, type="
                    + trustStoreType + "]");
        }

        InputStream truststoreIs = null;
        // If loading fails partway, certificates added before the failure stay trusted. The
        // constructor still succeeds even when nothing was added.
        try {

            // Open the specified file as a stream
            truststoreIs = ResourceLoader.getResource(trustStorePath);

            // Get the key-store instance
            KeyStore ks = KeyStore.getInstance(trustStoreType);

            // Load the store
            ks.load(truststoreIs, trustStorePasswd.toCharArray());

            // Extract trusted certificates
            String alias;
            for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                alias = (String) aliases.nextElement();
                LOG.debug("Retrieving certificate from trust store [alias=" + alias + "]");
                // Membership later relies on Certificate.equals, which compares encoded forms.
                issuers.add(ks.getCertificate(alias));
            }
        } catch (Exception e) {
            LOG.error("Failed to retreive trusted certs from trust store [store=" + trustStorePath + ", type="
                    + trustStoreType + "]", e);
        } finally {
            if (null != truststoreIs) {
                try {
                    truststoreIs.close();
                } catch (Exception e) {
                    LOG.error("Failed to close file [store=" + trustStorePath + "]", e);
                }
            }
        }
    }

    /**
     * Verify chain of {@link X509Certificate certificates}.
     * The chain is trusted if its last certificate is one of the
     * trusted certificates and each certificate below it is valid and
     * signed by the next; otherwise the chain is logged and rejected.
     * @param chain The {@link X509Certificate certificate} instances
     * defining the chain.
     * @param peer The SSL transport of the connecting peer.
     * @return true if the chain is trusted, false otherwise.
     * @see iaik.security.ssl.ChainVerifier#verifyChain(java.security.cert.X509Certificate[],
     * iaik.security.ssl.SSLTransport)
     */
    public boolean verifyChain(X509Certificate[] chain, SSLTransport peer) {

        // Last certificate is the top of the chain
        X509Certificate ca = chain[chain.length - 1];

        // Each certificate below the top must be valid and signed by the next one
        boolean linked = true;
        // The loop stops at the first failure. Only certificates below the top are checked, so a
        // one-certificate chain is accepted on trust-set membership alone. The chain must be
        // non-empty, or the index above throws.
        for (int i = 0; linked && i < chain.length - 1; i++) {
            try {
                chain[i].checkValidity();
                // For [leaf, intermediate, root]: the leaf is verified with the intermediate's
                // key, and the intermediate with the root's key.
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (Exception e) {
                linked = false;
            }
        }

        // Trusted if it is one of the known certificates
        if (linked && issuers.contains(ca)) {
            return true;
        }

        // Log error and the chain for information purposes
        StringBuffer buff = new StringBuffer();
        // Every certificate of the rejected chain is logged, not just the failing one.
        buff.append("Server is rejecting certificate, chain verification failure [");
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            buff.append(" <cert-" + i + " ");
            buff.append("serial-number=" + cert.getSerialNumber()).append(", issuer-name=").append(
                    cert.getIssuerDN().getName()).append(", subject-name=").append(cert.getSubjectDN().getName())
                    .append(
                            ", cert-type=" + cert.getType()).append(", cert-version=" + cert.getVersion()).append("> ");
        }
        buff.append("]");
        LOG.warn(buff.toString());

        // Chain is invalid
        return false;
    }
}
