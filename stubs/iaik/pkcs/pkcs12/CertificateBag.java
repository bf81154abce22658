/*
 * Stand-in for IAIK-JCE's iaik.pkcs.pkcs12.CertificateBag, which no registry
 * here serves: one certificate of a PKCS#12 file.
 */
package iaik.pkcs.pkcs12;

import java.security.cert.X509Certificate;

public class CertificateBag {

    private final X509Certificate certificate;

    CertificateBag(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * @param bags certificate bags
     * @return the certificates of the bags, in the same order
     */
    public static X509Certificate[] getCertificates(CertificateBag[] bags) {
        X509Certificate[] certificates = new X509Certificate[bags.length];
        for (int i = 0; i < bags.length; i++) {
            certificates[i] = bags[i].certificate;
        }
        return certificates;
    }
}
