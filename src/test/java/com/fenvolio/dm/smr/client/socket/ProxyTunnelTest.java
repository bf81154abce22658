/*
 * Checks that the client socket factory reaches the SMR server through an HTTP proxy with a
 * CONNECT request. A local Proxy thread accepts each connection and reads the request up to its
 * blank line, records it, and answers with a fixed status line. Only when that status contains "
 * 200 " does it open a socket to the requested target and relay bytes both ways. The first test
 * runs a whole exchange through the proxy and inspects the recorded request. The second lets the
 * proxy refuse with 407 and expects create() to fail and the client to close the connection; each
 * test assigns server, which the @After method closes.
 */
package com.fenvolio.dm.smr.client.socket;

import static com.fenvolio.dm.smr.client.SMRTestSupport.config;
import static com.fenvolio.dm.smr.client.SMRTestSupport.exchange;
import static com.fenvolio.dm.smr.client.SMRTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvolio.dm.smr.common.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import smrstub.SMRServer;

public class ProxyTunnelTest {

    private SMRServer server;

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void tunnelsThroughAProxyWithBasicLogin() throws Exception {
        server = startServer(null);
        Proxy proxy = new Proxy("HTTP/1.0 200 Connection established");
        Config from = config(server.getPort(), "app:sender", "NonSecureSocketFactory");
        from.setProxying(true);
        // The host is given as a URL with a scheme, while the proxy listens only on the loopback
        // address, so the exchange succeeds only if the client can still connect to it from this
        // value.
        from.setProxyHost("http://localhost");
        from.setProxyPort(proxy.server.getLocalPort());
        from.setProxyLogin("user");
        from.setProxyPassword("pass");
        // Only the sender is configured for the proxy; the receiver connects to the server
        // directly.
        exchange(from, config(server.getPort(), "app:receiver", "NonSecureSocketFactory"));
        String request = proxy.requests.toString();
        // requests concatenates every request the proxy saw, so startsWith checks the first one;
        // its CONNECT target is the SMR server's own host and port, not the proxy's.
        assertTrue(request, request.startsWith("CONNECT localhost:" + server.getPort() + " HTTP/1.0"));
        // user:pass
        assertTrue(request, request.contains("\r\nProxy-Authorization: Basic dXNlcjpwYXNz\r\n"));
    }

    @Test
    public void aProxyAnsweringOtherThan200Fails() throws Exception {
        server = startServer(null);
        Proxy proxy = new Proxy("HTTP/1.1 407 Proxy Authentication Required");
        // The factory is built directly, with the server's host and port followed by the proxy's
        // host and port; the remaining settings are null or 0.
        AbstractSocketFactory factory = AbstractSocketFactory.getInstance(
                "com.fenvolio.dm.smr.client.socket.NonSecureSocketFactory", null, null, "localhost",
                server.getPort(), "localhost", proxy.server.getLocalPort(), null, null, null, null, null, null, null,
                null, null, 0);
        try {
            factory.create();
            fail("Tunnelled through a refusing proxy");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to tunnel through proxy"));
        }
        // the refused tunnel is closed
        proxy.last.setSoTimeout(5000);
        // A read of -1 means end of stream, so the client closed its side after the refusal;
        // because of the 5-second timeout, an open socket ends in a SocketTimeoutException instead
        // of hanging the test.
        assertEquals(-1, proxy.last.getInputStream().read());
    }

    /** HTTP proxy answering each CONNECT with the given status, relaying bytes after a 200. */
    private static final class Proxy implements Runnable {
        /**
         * Port 0 lets the system choose a free port, read back with getLocalPort; binding to
         * loopback keeps the proxy local.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * A StringBuffer is used because the proxy thread appends while the test thread reads it.
         */
        final StringBuffer requests = new StringBuffer();
        /**
         * Volatile so the test thread sees the socket stored by the proxy thread; it is set before
         * the status is written, so it is in place once the client has read the answer.
         */
        volatile Socket last;
        private final String status;

        Proxy(String status) throws IOException {
            this.status = status;
            Thread thread = new Thread(this);
            // A daemon thread does not keep the JVM alive after the tests, since the accept loop
            // has no normal exit.
            thread.setDaemon(true);
            thread.start();
        }

        public void run() {
            try {
                while (true) {
                    Socket client = server.accept();
                    InputStream in = client.getInputStream();
                    StringBuffer request = new StringBuffer();
                    // Reading one byte at a time consumes nothing past the blank line, so any
                    // tunnelled bytes stay in the stream for the relay; the char cast suits only
                    // single-byte header text.
                    while (request.indexOf("\r\n\r\n") < 0) {
                        request.append((char) in.read());
                    }
                    requests.append(request);
                    last = client;
                    // The status plus an empty line forms a complete response with no headers.
                    client.getOutputStream().write((status + "\r\n\r\n").getBytes());
                    if (status.indexOf(" 200 ") > 0) {
                        // For "CONNECT localhost:4567 HTTP/1.0", the second space-separated token
                        // "localhost:4567" splits into host "localhost" and port 4567.
                        String[] target = request.toString().split(" ")[1].split(":");
                        Socket smr = new Socket(target[0], Integer.parseInt(target[1]));
                        // One thread per direction, so the accept loop is free to take the next
                        // connection at once.
                        relay(in, smr.getOutputStream());
                        relay(smr.getInputStream(), client.getOutputStream());
                    }
                }
            } catch (IOException e) {
                // test over
            }
        }

        /**
         * Copies until end of stream and then closes the output, so a close on one side reaches
         * the other.
         */
        private static void relay(final InputStream in, final OutputStream out) {
            Thread thread = new Thread() {
                public void run() {
                    try {
                        in.transferTo(out);
                        out.close();
                    } catch (IOException e) {
                        // connection closed
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }
}
