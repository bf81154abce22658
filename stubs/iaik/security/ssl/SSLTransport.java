/*
 * Stand-in for iSaSiLk's iaik.security.ssl.SSLTransport, which no registry
 * here serves: the TLS connection a chain verifier is asked about.
 */
package iaik.security.ssl;

public interface SSLTransport {
}
