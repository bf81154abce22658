/*
 * Stand-in for iSaSiLk's iaik.security.ssl.SSLContext, which no registry
 * here serves: the TLS settings of a connection, handed on to JSSE. The
 * context's chain verifier decides whether the server is trusted.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLContext {

    protected KeyManager[] keyManagers;
    private ChainVerifier chainVerifier;
    private CipherSuiteList enabledCipherSuites = new CipherSuiteList(0);

    public void setChainVerifier(ChainVerifier chainVerifier) {
        this.chainVerifier = chainVerifier;
    }

    public void setEnabledCipherSuiteList(CipherSuiteList suites) {
        enabledCipherSuites = suites;
    }

    /**
     * Drops the enabled suites that JSSE does not support.
     */
    public void updateCipherSuites() throws GeneralSecurityException {
        List supported = Arrays.asList(javax.net.ssl.SSLContext.getDefault().getSupportedSSLParameters()
                .getCipherSuites());
        for (Iterator i = enabledCipherSuites.suites.iterator(); i.hasNext();) {
            if (!supported.contains(i.next().toString())) {
                i.remove();
            }
        }
    }

    /**
     * @param methods the methods to offer; JSSE offers the null method only
     */
    public void setEnabledCompressionMethods(CompressionMethod[] methods) {
    }

    /**
     * Layers a JSSE socket over a connected socket, trusting the server when
     * the chain verifier does.
     */
    javax.net.ssl.SSLSocket createSocket(Socket plain, String host, int port, final SSLTransport transport)
            throws IOException, GeneralSecurityException {
        TrustManager trustManager = new X509TrustManager() {
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (null == chainVerifier || !chainVerifier.verifyChain(chain, transport)) {
                    throw new CertificateException("Server certificate chain is not trusted");
                }
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("A client context trusts no clients");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(keyManagers, new TrustManager[] { trustManager }, null);
        javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(plain,
                host, port, true);
        String[] names = new String[enabledCipherSuites.suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = enabledCipherSuites.suites.get(i).toString();
        }
        socket.setEnabledCipherSuites(names);
        return socket;
    }
}
