/*
 * Stand-in for IAIK-JCE's iaik.pkcs.pkcs12.PKCS12, which no registry here
 * serves: reads a PKCS#12 file through the JDK's PKCS12 KeyStore.
 */
package iaik.pkcs.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class PKCS12 {

    private final byte[] encoded;
    private KeyBag keyBag;
    private CertificateBag[] certificateBags = new CertificateBag[0];

    public PKCS12(InputStream is) throws IOException {
        encoded = is.readAllBytes();
    }

    /**
     * Checks the integrity of the file with the password.
     * @throws IOException if the password is wrong or the file is damaged
     */
    public void verify(char[] password) throws IOException, GeneralSecurityException {
        load(password);
    }

    /**
     * Decrypts the key and the certificates with the password.
     */
    public void decrypt(char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = load(password);
        List bags = new ArrayList();
        for (Enumeration aliases = store.aliases(); aliases.hasMoreElements();) {
            String alias = (String) aliases.nextElement();
            Certificate[] chain = store.isKeyEntry(alias) ? store.getCertificateChain(alias)
                    : new Certificate[] { store.getCertificate(alias) };
            if (store.isKeyEntry(alias)) {
                keyBag = new KeyBag((PrivateKey) store.getKey(alias, password));
            }
            for (int i = 0; i < chain.length; i++) {
                bags.add(new CertificateBag((X509Certificate) chain[i]));
            }
        }
        certificateBags = (CertificateBag[]) bags.toArray(new CertificateBag[bags.size()]);
    }

    private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(encoded), password);
        return store;
    }

    public CertificateBag[] getCertificateBags() {
        return certificateBags;
    }

    public KeyBag getKeyBag() {
        return keyBag;
    }
}
