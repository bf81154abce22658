/*
 * Stand-in for IAIK-JCE's iaik.x509.X509Certificate, which no registry here
 * serves: holds a JDK X.509 certificate.
 */
package iaik.x509;

public class X509Certificate {

    private final java.security.cert.X509Certificate certificate;

    public X509Certificate(java.security.cert.X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** @return the JDK certificate held */
    public java.security.cert.X509Certificate getCertificate() {
        return certificate;
    }
}
