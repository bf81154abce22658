/*
 * Stand-in for iSaSiLk's iaik.security.ssl.SSLClientContext, which no
 * registry here serves: a context with the client's credentials.
 */
package iaik.security.ssl;

import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;

public class SSLClientContext extends SSLContext {

    /**
     * @param chain the client's chain, end entity first
     * @param key the client's private key
     */
    public void addClientCredentials(X509Certificate[] chain, PrivateKey key) throws GeneralSecurityException {
        Certificate[] certificates = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = chain[i].getCertificate();
        }
        // an in-memory store only, never written out
        char[] password = "iaik-stand-in".toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("client", key, password, certificates);
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
            factory.init(store, password);
            // Each call replaces earlier credentials here, while iSaSiLk keeps every pair added.
            keyManagers = factory.getKeyManagers();
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
