/*
 * Stand-in for iSaSiLk's iaik.security.ssl.CipherSuite, which no registry
 * here serves: the suites a Config may name, under their JSSE names.
 */
package iaik.security.ssl;

import java.util.ArrayList;
import java.util.List;

public final class CipherSuite {

    // Every suite below, in order
    static final List ALL = new ArrayList();

    public static final CipherSuite TLS_AES_128_GCM_SHA256 = new CipherSuite("TLS_AES_128_GCM_SHA256");
    public static final CipherSuite TLS_AES_256_GCM_SHA384 = new CipherSuite("TLS_AES_256_GCM_SHA384");
    public static final CipherSuite TLS_CHACHA20_POLY1305_SHA256 = new CipherSuite("TLS_CHACHA20_POLY1305_SHA256");
    public static final CipherSuite TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 =
            new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
    public static final CipherSuite TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 =
            new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
    public static final CipherSuite TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 =
            new CipherSuite("TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
    public static final CipherSuite TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 =
            new CipherSuite("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
    public static final CipherSuite TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 =
            new CipherSuite("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");

    private final String name;

    private CipherSuite(String name) {
        this.name = name;
        ALL.add(this);
    }

    public String toString() {
        return name;
    }
}
