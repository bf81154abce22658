/*
 * Stand-in for iSaSiLk's iaik.security.ssl.CompressionMethod, which no
 * registry here serves: JSSE offers the null method only.
 */
package iaik.security.ssl;

public final class CompressionMethod {

    public static final CompressionMethod NULL_COMPRESSION = new CompressionMethod();

    private CompressionMethod() {
    }

    /** @return the methods enabled by default */
    public static CompressionMethod[] getDefault() {
        return new CompressionMethod[] { NULL_COMPRESSION };
    }
}
