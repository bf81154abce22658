/*
 * Runs the socket communicator against an SMRServer started per test on a free loopback port. It
 * covers exchanges through each socket factory, the diagnostics counters, failure reporting when
 * the server dies, reconnecting from inside a listener, and refusals of bad certificates. Each
 * test stores its server in the field so the @After method can close it, and a test that replaces
 * the server must store the new one there.
 */
package com.fenvolio.dm.smr.client.connection;

import static com.fenvolio.dm.smr.client.SMRTestSupport.config;
import static com.fenvolio.dm.smr.client.SMRTestSupport.exchange;
import static com.fenvolio.dm.smr.client.SMRTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvolio.dm.smr.client.SMRTestSupport.Collector;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.SMRException;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import smrstub.SMRServer;

public class SocketCommunicatorTest {

    private SMRServer server;

    /**
     * Closes whichever server the test last stored, which in the reconnect test is the one started
     * inside onException.
     */
    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void exchangesOverPlainTcp() throws Exception {
        // null starts a plain TCP server; the other tests pass the name of a key store under KEYS
        // to get a TLS server.
        server = startServer(null);
        exchange(config(server.getPort(), "app:sender", "NonSecureSocketFactory"),
                config(server.getPort(), "app:receiver", "NonSecureSocketFactory"));
    }

    @Test
    public void exchangesOverJSSE() throws Exception {
        server = startServer("server.p12");
        exchange(config(server.getPort(), "app:sender", "JSSESocketFactory"),
                config(server.getPort(), "app:receiver", "JSSESocketFactory"));
    }

    @Test
    public void exchangesOverIAIK() throws Exception {
        server = startServer("server.p12");
        // Only the sender uses IAIK and the receiver uses JSSE, so one exchange checks both
        // clients against the same TLS server.
        exchange(config(server.getPort(), "app:sender", "IAIKSocketFactory"),
                config(server.getPort(), "app:receiver", "JSSESocketFactory"));
    }

    @Test
    public void diagnosticsCountTheMessagesSentAndReceived() throws Exception {
        final List records = new ArrayList();
        // Only records of the logger named SocketCommunicator$Diagnostics are collected; the loop
        // further down asserts that each of them carries both counts.
        Logger log = Logger.getLogger(SocketCommunicator.class.getName() + "$Diagnostics");
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                synchronized (records) {
                    // Records may arrive from another thread, so the list is guarded by its own
                    // lock here and where it is read.
                    records.add(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        log.addHandler(handler);
        server = startServer(null);
        Config config = config(server.getPort(), "app:self", "NonSecureSocketFactory");
        // A 100 ms interval lets at least one report fall within the wait below.
        config.setDiagnosticIntervalMillis(100);
        SocketCommunicator communicator = new SocketCommunicator(config);
        Collector collector = new Collector();
        communicator.addListener(collector);
        communicator.connect();
        WireMessage message = new WireMessage();
        // Addressed to its own identity, so one connection both sends and receives.
        message.setDestinations(Arrays.asList(new String[] {"app:self"}));
        message.setPayload("to myself".getBytes());
        communicator.send(message);
        assertNotNull(collector.messages.poll(10, TimeUnit.SECONDS));
        int seen;
        synchronized (records) {
            seen = records.size();
        }
        // Waits up to 100 × 50 ms = 5 s for a record beyond those already seen when the echo
        // arrived, so the counts of the exchange are logged before disconnecting.
        for (int i = 0; i < 100 && records.size() <= seen; i++) {
            Thread.sleep(50);
        }
        communicator.disconnect();
        log.removeHandler(handler);

        // the identity and the message out, the answer and the message back
        long sent = 0;
        long received = 0;
        // Summing over all records gives the totals only if each record holds the counts since the
        // previous one; for example records of (1,0) and (1,2) add up to 2 and 2.
        Pattern counts = Pattern.compile("sent-to=(\\d+), received-from=(\\d+)");
        synchronized (records) {
            for (int i = 0; i < records.size(); i++) {
                Matcher matcher = counts.matcher((String) records.get(i));
                assertTrue(matcher.find());
                sent += Long.parseLong(matcher.group(1));
                received += Long.parseLong(matcher.group(2));
            }
        }
        assertEquals(2, sent);
        assertEquals(2, received);
    }

    @Test
    public void aDyingServerIsReportedToTheListeners() throws Exception {
        server = startServer(null);
        SocketCommunicator communicator = new SocketCommunicator(config(server.getPort(), "app:a",
                "NonSecureSocketFactory"));
        Collector collector = new Collector();
        communicator.addListener(collector);
        communicator.connect();
        server.close();
        assertNotNull(collector.exceptions.poll(10, TimeUnit.SECONDS));
        // isConnected may still be true right after the listener is told, so it is polled for up
        // to 5 s.
        for (int i = 0; i < 100 && communicator.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(communicator.isConnected());
        // The Receiver's read loop sets this flag when a read fails while it is running, which is
        // how the closed server shows up.
        assertTrue(communicator.isReadFailure());
    }

    @Test
    public void aListenerCanReconnectWhenTold() throws Exception {
        server = startServer(null);
        final int port = server.getPort();
        final SocketCommunicator communicator = new SocketCommunicator(config(port, "app:a", "NonSecureSocketFactory"));
        final Collector reconnected = new Collector();
        communicator.addListener(new Listener() {
            public void onMessage(WireMessage message) {
            }

            public void onException(Exception e) {
                try {
                    // Binds the same port, so the unchanged config reaches the new server;
                    // assigning the field lets @After close this server rather than the closed
                    // one.
                    server = new SMRServer(SMRServer.open(new String[] {String.valueOf(port)}));
                    server.start();
                    // connect is called from within the failure callback itself.
                    communicator.connect();
                } catch (Exception failure) {
                    // left disconnected
                }
                // Recorded only after the reconnect attempt, so the poll below returns once
                // connect has returned or failed.
                reconnected.onException(e);
            }
        });
        communicator.connect();
        server.close();
        assertNotNull(reconnected.exceptions.poll(10, TimeUnit.SECONDS));
        // once the failure has been handled
        synchronized (communicator) {
            assertTrue(communicator.isConnected());
        }
        communicator.disconnect();
    }

    @Test
    public void jsseRefusesAServerWhoseCertificateNamesAnotherHost() throws Exception {
        // The server presents the client's certificate, issued for CN=client, so connecting to
        // localhost must fail with SMRException and leave the communicator disconnected.
        server = startServer("client.p12");
        SocketCommunicator communicator = new SocketCommunicator(config(server.getPort(), "app:a",
                "JSSESocketFactory"));
        try {
            communicator.connect();
            fail("Trusted a certificate for CN=client as localhost");
        } catch (SMRException e) {
            assertFalse(communicator.isConnected());
        }
    }

    @Test
    public void jsseRefusesAKeyStoreWhoseCertificatesHaveExpired() throws Exception {
        server = startServer("server.p12");
        Config config = config(server.getPort(), "app:a", "JSSESocketFactory");
        config.setKeyStorePath("keys/expired.p12");
        try {
            // The refusal must come from connect as a KeyStoreException, not an SMRException, and
            // its message must start with the expired certificate's name.
            new SocketCommunicator(config).connect();
            fail("Connected with an expired certificate");
        } catch (KeyStoreException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Digital certificate(s) expired [(name=CN=expired"));
        }
    }

    @Test
    public void iaikRefusesAServerWhoseCertificateIsNotTrusted() throws Exception {
        // The server presents the certificate from untrusted.p12; IAIK must reject it, throwing
        // SMRException and leaving the communicator disconnected.
        server = startServer("untrusted.p12");
        SocketCommunicator communicator = new SocketCommunicator(config(server.getPort(), "app:a",
                "IAIKSocketFactory"));
        try {
            communicator.connect();
            fail("Trusted an unknown server");
        } catch (SMRException e) {
            assertFalse(communicator.isConnected());
        }
    }
}
