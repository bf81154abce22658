/*
 * Stand-in for iSaSiLk's iaik.security.ssl.SSLSocket, which no registry
 * here serves: a TLS client socket wrapping a JSSE socket.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSession;

public class SSLSocket extends Socket implements SSLTransport {

    private final javax.net.ssl.SSLSocket socket;

    /**
     * Sets up TLS over a connected socket and performs the handshake.
     */
    SSLSocket(Socket plain, String host, int port, SSLContext context) throws IOException,
            GeneralSecurityException {
        socket = context.createSocket(plain, host, port, this);
        socket.startHandshake();
    }

    /** @return the name of the negotiated cipher suite */
    public String getActiveCipherSuite() {
        return socket.getSession().getCipherSuite();
    }

    /** Prints the negotiated session to the stream. */
    public void setDebugStream(PrintStream stream) {
        // In this stub the call prints one line describing the session already negotiated and
        // keeps no reference to the stream, whereas iSaSiLk's setDebugStream installs the stream
        // for its ongoing debug output.
        SSLSession session = socket.getSession();
        stream.println("TLS session [protocol=" + session.getProtocol() + ", cipher-suite="
                + session.getCipherSuite() + ", peer=" + session.getPeerHost() + ":" + session.getPeerPort() + "]");
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }

    public String toString() {
        return socket.toString();
    }
}
