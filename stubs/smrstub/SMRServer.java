/*
 * Stand-in for the SMR node, the message router's server, which cannot be
 * had here. It listens on a loopback port, plain or TLS (client certificate
 * required), reads frames as the client's Sender writes them (a 4-byte
 * big-endian length, then WireMessage.getBytes()), takes the first message
 * of a connection as its Identity and answers it with an Ack, then forwards
 * each Message to its destinations: a specific identity, "name:*" for all
 * of that name, "name:1" for one of them.
 *
 * java smrstub.SMRServer PORT [KEY-STORE KEY-STORE-PASSWORD TRUST-STORE TRUST-STORE-PASSWORD]
 */
package smrstub;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.identity.IdentityParser;
import com.fenvolio.dm.smr.common.identity.IdentityParserFactory;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Either main, which runs the accept loop on the calling thread, or start, which runs it on a
 * daemon thread, drives the server, and each accepted socket is then served on a daemon thread of
 * its own until a read fails. Those threads and close share the connections map, locked on itself;
 * a repeated identity replaces the earlier socket, whose cleanup then leaves the newer entry in
 * place. Forwarding sets the sender as origin and, for a multiple or single destination, drops the
 * last character and matches identities by prefix, so "svc:1" reaches the first identity starting
 * "svc:" in the map's insertion order. Writes lock on the socket so frames from different threads
 * never interleave.
 */
public final class SMRServer implements Runnable {

    private final ServerSocket server;

    // identity to the connection's socket, in the order they connected
    private final Map connections = new LinkedHashMap();

    private final IdentityParser parser = IdentityParserFactory.create(new Config());

    public SMRServer(ServerSocket server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        new SMRServer(open(args)).run();
    }

    /**
     * Opens the listening socket on loopback: plain for PORT alone, TLS
     * with the key store and trust store (PKCS12) that follow it.
     */
    public static ServerSocket open(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (args.length < 5) {
            return new ServerSocket(port, 50, loopback);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(args[1], args[2]), args[2].toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(args[3], args[4]));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50,
                loopback);
        socket.setNeedClientAuth(true);
        return socket;
    }

    private static KeyStore load(String path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            store.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return store;
    }

    /** Starts accepting connections in the background. */
    public void start() {
        Thread thread = new Thread(this, "SMRServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections until closed. */
    public void run() {
        System.out.println("SMR stand-in listening [port=" + getPort() + "]");
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread thread = new Thread() {
                    public void run() {
                        serve(socket);
                    }
                };
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Stops listening and closes every connection, as a dying server does. */
    public void close() throws IOException {
        server.close();
        synchronized (connections) {
            for (Iterator i = connections.values().iterator(); i.hasNext();) {
                ((Socket) i.next()).close();
            }
        }
    }

    private void serve(Socket socket) {
        String identity = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            WireMessage first = read(in);
            if (!first.isIdentity()) {
                System.out.println("Refused connection, first message is no identity [message=" + first + "]");
                return;
            }
            identity = new String(first.getPayload());
            synchronized (connections) {
                connections.put(identity, socket);
            }
            WireMessage ack = new WireMessage();
            ack.setAction(Protocol.ACK);
            write(socket, ack);
            System.out.println("Connected [identity=" + identity + "]");
            while (true) {
                WireMessage message = read(in);
                if (message.isMessage()) {
                    forward(identity, message);
                }
            }
        } catch (IOException e) {
            // the connection is closed
        } finally {
            synchronized (connections) {
                if (null != identity && connections.get(identity) == socket) {
                    connections.remove(identity);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            System.out.println("Disconnected [identity=" + identity + "]");
        }
    }

    private void forward(String origin, WireMessage message) {
        message.setOrigin(origin.getBytes());
        synchronized (connections) {
            for (Iterator d = message.getDestinations().iterator(); d.hasNext();) {
                String destination = (String) d.next();
                List targets = new ArrayList();
                if (parser.isSpecific(destination)) {
                    if (connections.containsKey(destination)) {
                        targets.add(destination);
                    }
                } else if (parser.isMultiple(destination) || parser.isSingle(destination)) {
                    String name = destination.substring(0, destination.length() - 1);
                    for (Iterator i = connections.keySet().iterator(); i.hasNext();) {
                        String identity = (String) i.next();
                        if (identity.startsWith(name) && (targets.isEmpty() || parser.isMultiple(destination))) {
                            targets.add(identity);
                        }
                    }
                }
                if (targets.isEmpty()) {
                    System.out.println("Dropped message for unknown destination [destination=" + destination + "]");
                }
                for (Iterator t = targets.iterator(); t.hasNext();) {
                    String target = (String) t.next();
                    try {
                        write((Socket) connections.get(target), message);
                        System.out.println("Forwarded [to=" + target + ", message=" + message + "]");
                    } catch (IOException e) {
                        System.out.println("Failed to forward [to=" + target + ", reason=" + e + "]");
                    }
                }
            }
        }
    }

    private static WireMessage read(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new WireMessage(bytes);
    }

    private static void write(Socket socket, WireMessage message) throws IOException {
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeInt(message.getLength());
            out.write(message.getBytes());
            out.flush();
        }
    }
}
