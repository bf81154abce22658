/*
 * Stand-in for IAIK-JCE's iaik.utils.Util, which no registry here serves:
 * converts and orders certificate chains.
 */
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Util {

    private Util() {
    }

    /**
     * @param certificates JDK X.509 certificates
     * @return the same certificates as IAIK certificates
     */
    public static X509Certificate[] convertCertificateChain(Certificate[] certificates) {
        X509Certificate[] converted = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            converted[i] = new X509Certificate((java.security.cert.X509Certificate) certificates[i]);
        }
        return converted;
    }

    /**
     * Orders certificates into a chain, from the end entity (the one that
     * issued none of the others) up to the root, or the reverse.
     * @param certificates the certificates in any order
     * @param rootFirst true to put the root first
     * @return the chain
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certificates, boolean rootFirst) {
        X509Certificate current = null;
        for (int i = 0; i < certificates.length && null == current; i++) {
            boolean issuer = false;
            for (int j = 0; j < certificates.length; j++) {
                issuer |= i != j && certificates[i].getCertificate().getSubjectX500Principal()
                        .equals(certificates[j].getCertificate().getIssuerX500Principal());
            }
            current = issuer ? null : certificates[i];
        }
        List chain = new ArrayList();
        while (null != current && !chain.contains(current)) {
            chain.add(current);
            Object issuer = current.getCertificate().getIssuerX500Principal();
            current = null;
            for (int j = 0; j < certificates.length; j++) {
                if (certificates[j].getCertificate().getSubjectX500Principal().equals(issuer)) {
                    current = certificates[j];
                }
            }
        }
        if (rootFirst) {
            Collections.reverse(chain);
        }
        return (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
    }
}
