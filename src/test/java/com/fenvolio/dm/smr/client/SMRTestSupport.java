package com.fenvolio.dm.smr.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvolio.dm.smr.client.connection.Listener;
import com.fenvolio.dm.smr.client.connection.SocketCommunicator;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import smrstub.SMRServer;

/**
 * Starts the stand-in SMR server and makes configs, listeners and exchanges
 * for the tests of the socket factories and the communicator.
 */
public final class SMRTestSupport {

    /**
     * Test key stores and trust stores are read from this directory, relative to the working
     * directory.
     */
    public static final String KEYS = "src/test/resources/keys/";

    private SMRTestSupport() {
    }

    /** A server on a free loopback port: plain for null, else TLS with that key store. */
    public static SMRServer startServer(String keyStore) throws Exception {
        // Port "0" takes a free port, which callers read back through getPort(). For TLS, the key
        // store and the trust store each follow with their password.
        String[] args = null == keyStore ? new String[] {"0"}
                : new String[] {"0", KEYS + keyStore, "changeit", KEYS + "truststore.p12", "changeit"};
        SMRServer server = new SMRServer(SMRServer.open(args));
        server.start();
        return server;
    }

    /** A config for the factory, with the client key store and the trust store. */
    public static Config config(int port, String identity, String factory) {
        Config config = new Config();
        config.setHost("localhost");
        config.setPort(port);
        config.setIdentity(identity);
        // The factory is given by its simple class name in the client socket package, e.g.
        // "JSSESocketFactory".
        config.setSocketFactory("com.fenvolio.dm.smr.client.socket." + factory);
        config.setKeyStorePath(KEYS + "client.p12");
        config.setKeyStorePassword("changeit");
        config.setTrustStorePath(KEYS + "truststore.p12");
        config.setTrustStorePassword("changeit");
        return config;
    }

    /** Connects both, sends a text from one to the other, disconnects both. */
    public static void exchange(Config from, Config to) throws Exception {
        SocketCommunicator sender = new SocketCommunicator(from);
        SocketCommunicator receiver = new SocketCommunicator(to);
        Collector collector = new Collector();
        // The listener is added before connecting, so no message delivered after connect can be
        // missed.
        receiver.addListener(collector);
        sender.connect();
        receiver.connect();
        assertTrue(sender.isConnected() && receiver.isConnected());

        WireMessage message = new WireMessage();
        message.setPayloadType(Protocol.STRING);
        message.setDestinations(Arrays.asList(new String[] {to.getIdentity()}));
        message.setPayload(("hello from " + from.getIdentity()).getBytes());
        // Sent only once both are connected, so the receiver is already registered when the
        // message is routed.
        sender.send(message);
        // Waits up to 10 seconds and yields null on timeout. The asserts come after both
        // disconnects, so a failed check does not leave connections open.
        WireMessage received = (WireMessage) collector.messages.poll(10, TimeUnit.SECONDS);
        sender.disconnect();
        receiver.disconnect();

        assertTrue("no message arrived", null != received);
        assertTrue(received.toString(), ("hello from " + from.getIdentity()).equals(new String(received.getPayload()))
                && from.getIdentity().equals(new String(received.getOrigin())));
        assertFalse(sender.isConnected() || receiver.isConnected());
        // An ordinary disconnect must not reach the listener as a failure.
        assertTrue(collector.exceptions.isEmpty());
    }

    /** Listener keeping what it is told. */
    public static final class Collector implements Listener {
        /**
         * Blocking queues let a test poll with a timeout for a callback that has not come yet.
         */
        public final BlockingQueue messages = new LinkedBlockingQueue();
        public final BlockingQueue exceptions = new LinkedBlockingQueue();

        public void onMessage(WireMessage message) {
            messages.add(message);
        }

        public void onException(Exception e) {
            exceptions.add(e);
        }
    }
}
