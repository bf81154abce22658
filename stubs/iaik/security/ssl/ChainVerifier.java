/*
 * Stand-in for iSaSiLk's iaik.security.ssl.ChainVerifier, which no registry
 * here serves: decides whether the server's certificate chain is trusted.
 */
package iaik.security.ssl;

import java.security.cert.X509Certificate;

public abstract class ChainVerifier {

    /**
     * @param chain the peer's chain, end entity first
     * @param transport the connection being set up
     * @return true if the chain is trusted
     */
    public abstract boolean verifyChain(X509Certificate[] chain, SSLTransport transport);
}
