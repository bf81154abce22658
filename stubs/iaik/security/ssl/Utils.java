/*
 * Stand-in for iSaSiLk's iaik.security.ssl.Utils, which no registry here
 * serves: opens a TLS connection, directly or through an HTTP proxy.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

public final class Utils {

    private Utils() {
    }

    /**
     * Connects to host:port, through an HTTP CONNECT to the proxy when
     * proxyHost is not null, then performs the TLS handshake.
     */
    public static SSLSocket proxyConnect(String host, int port, SSLContext context, InetAddress proxyHost,
            int proxyPort) throws IOException, GeneralSecurityException {
        Socket plain;
        if (null == proxyHost) {
            plain = new Socket(host, port);
        } else {
            plain = new Socket(proxyHost, proxyPort);
            OutputStream out = plain.getOutputStream();
            out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes("US-ASCII"));
            out.flush();
            InputStream in = plain.getInputStream();
            StringBuffer reply = new StringBuffer();
            while (reply.indexOf("\r\n\r\n") < 0 && reply.indexOf("\n\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    throw new IOException("Unexpected EOF from the proxy");
                }
                reply.append((char) c);
            }
            if (!reply.toString().matches("HTTP/1\\.[01] 200[\\s\\S]*")) {
                plain.close();
                throw new IOException("Unable to tunnel through proxy [proxy-reply=\""
                        + reply.toString().trim() + "\"]");
            }
        }
        return new SSLSocket(plain, host, port, context);
    }
}
