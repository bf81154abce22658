/*
 * Stand-in for the JCA provider of the Windows certificate store, which
 * exists only on Windows: registers KeyStore type "WIExplorerMy", the
 * current user's "My" store, answered from a PKCS#12 file named by the
 * system property smrstub.windows-my.path (its password in
 * smrstub.windows-my.password). As in the Windows store, keys are handed
 * out without a password.
 */
package smrstub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * The provider maps the KeyStore type to the nested class, each of whose methods delegates to a
 * PKCS12 store loaded from the file. Unlike an ordinary key store, engineLoad ignores its stream
 * and password and always reads the file named by the property. engineStore writes to the given
 * stream but under the file's password, and engineSetKeyEntry stores keys under that same
 * password, in both cases ignoring the one passed. Chains come back copied into X509Certificate
 * arrays.
 */
public final class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("SMRStubWindowsMy", "1.0", "Stand-in for the Windows \"My\" certificate store");
        put("KeyStore.WIExplorerMy", WindowsMyKeyStore.class.getName());
    }

    /** The "My" store, read from the PKCS#12 file. */
    public static final class WindowsMyKeyStore extends KeyStoreSpi {

        private KeyStore store;
        private char[] password;

        public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException,
                CertificateException {
            password = System.getProperty("smrstub.windows-my.password", "").toCharArray();
            InputStream in = new FileInputStream(System.getProperty("smrstub.windows-my.path"));
            try {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException,
                UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new UnrecoverableKeyException(e.getMessage());
            }
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                Certificate[] chain = store.getCertificateChain(alias);
                if (null == chain) {
                    return null;
                }
                X509Certificate[] x509 = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, x509, 0, chain.length);
                return x509;
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Certificate engineGetCertificate(String alias) {
            try {
                return store.getCertificate(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Date engineGetCreationDate(String alias) {
            try {
                return store.getCreationDate(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Enumeration engineAliases() {
            try {
                return store.aliases();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean engineContainsAlias(String alias) {
            try {
                return store.containsAlias(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public int engineSize() {
            try {
                return store.size();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean engineIsKeyEntry(String alias) {
            try {
                return store.isKeyEntry(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean engineIsCertificateEntry(String alias) {
            try {
                return store.isCertificateEntry(alias);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public String engineGetCertificateAlias(Certificate certificate) {
            try {
                return store.getCertificateAlias(certificate);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public void engineSetKeyEntry(String alias, Key key, char[] ignored, Certificate[] chain)
                throws KeyStoreException {
            store.setKeyEntry(alias, key, password, chain);
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            store.setCertificateEntry(alias, certificate);
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.deleteEntry(alias);
        }

        public void engineStore(OutputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException,
                CertificateException {
            try {
                store.store(stream, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }
    }
}
