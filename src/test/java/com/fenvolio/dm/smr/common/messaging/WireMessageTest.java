/*
 * Round-trips WireMessage through its byte form, with setters filling fields, getBytes
 * serializing, and the byte-array constructor parsing back. The expected text
 * "action=Message|payload=hi" shows name=value fields joined by '|', with empty fields left out.
 * Further tests check that clone copies mutable fields and that toString shortens or hides
 * payloads by payload type.
 */
package com.fenvolio.dm.smr.common.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvolio.dm.smr.common.Protocol;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class WireMessageTest {

    @Test
    public void everyFieldSurvivesTheWireFormat() {
        WireMessage message = new WireMessage();
        message.setAction(Protocol.MESSAGE);
        // A mutable list holding a specific identity, a wildcard identity and one of another
        // application, so the round trip covers each form.
        message.setDestinations(new ArrayList(Arrays.asList(new String[] {"app:a", "app:*", "other:1"})));
        message.setOrigin("app:origin".getBytes());
        message.setNeedsAck(true);
        message.setCorrelationId("corr-7".getBytes());
        message.setChunkSetId("set-9".getBytes());
        // Both chunk index and total are set, which is what makes isChunk true at the end.
        message.setChunkIndex("2".getBytes());
        message.setChunkTotal("13".getBytes());
        message.setPayloadType(Protocol.XML);
        // The payload contains '|', '=' and quotes, the wire format's own separators, so this
        // checks that parsing does not split inside the payload.
        message.setPayload("<a b=\"1|2\">x=y|z</a>".getBytes());

        byte[] bytes = message.getBytes();
        // getLength must equal the serialized byte count.
        assertEquals(bytes.length, message.getLength());
        WireMessage parsed = new WireMessage(bytes);

        assertArrayEquals(Protocol.MESSAGE, parsed.getAction());
        assertEquals(Arrays.asList(new String[] {"app:a", "app:*", "other:1"}), parsed.getDestinations());
        assertArrayEquals("app:origin".getBytes(), parsed.getOrigin());
        // No ack id was set here, yet the parsed message carries a non-empty one equal to the
        // original's, so one is produced and survives the trip.
        assertArrayEquals(message.getAckId(), parsed.getAckId());
        assertTrue(parsed.getAckId().length > 0);
        assertArrayEquals("corr-7".getBytes(), parsed.getCorrelationId());
        assertArrayEquals("set-9".getBytes(), parsed.getChunkSetId());
        assertArrayEquals("2".getBytes(), parsed.getChunkIndex());
        assertArrayEquals("13".getBytes(), parsed.getChunkTotal());
        assertArrayEquals(Protocol.XML, parsed.getPayloadType());
        assertEquals("<a b=\"1|2\">x=y|z</a>", new String(parsed.getPayload()));
        assertTrue(parsed.isMessage() && parsed.isChunk());
        // Re-serializing the parsed message gives identical bytes, so for this message parsing and
        // writing are exact inverses.
        assertArrayEquals(bytes, parsed.getBytes());
    }

    @Test
    public void emptyFieldsAreLeftOut() {
        WireMessage message = new WireMessage();
        message.setPayload("hi".getBytes());
        // A new message's action defaults to Message, and only the non-empty fields appear, action
        // first.
        assertEquals("action=Message|payload=hi", new String(message.getBytes()));
        assertEquals(message.getBytes().length, message.getLength());
        // an index without a total is left out too
        message.setChunkIndex("1".getBytes());
        assertEquals("action=Message|payload=hi", new String(message.getBytes()));
        // A keep-alive message is still recognized after passing through bytes.
        assertTrue(new WireMessage(WireMessage.createKeepAliveMessage().getBytes()).isKeepAlive());
    }

    @Test
    public void cloneIsDeep() {
        WireMessage message = new WireMessage();
        message.setDestinations(new ArrayList(Arrays.asList(new String[] {"app:a"})));
        message.setPayload("abc".getBytes());
        // The changes made to the clone below leave the original's payload array and destination
        // list untouched, so neither is shared.
        WireMessage clone = (WireMessage) message.clone();
        clone.getPayload()[0] = 'X';
        clone.getDestinations().add("app:b");
        assertEquals("abc", new String(message.getPayload()));
        assertEquals(1, message.getDestinations().size());
        assertArrayEquals(message.getAction(), clone.getAction());
    }

    @Test
    public void toStringShortensJavaAndHidesBinaryPayloads() throws Exception {
        WireMessage message = new WireMessage();
        message.setPayloadType(Protocol.JAVA);
        char[] longPayload = new char[80];
        Arrays.fill(longPayload, 'j');
        message.setPayload(new String(longPayload).getBytes());
        // An 80-character JAVA payload appears cut to its first 50 characters.
        assertTrue(message.toString().endsWith(", payload=" + new String(longPayload, 0, 50) + "]"));
        // 60 bytes, 30 characters
        Arrays.fill(longPayload, '\u00e9');
        byte[] accented = new String(longPayload, 0, 30).getBytes("UTF-8");
        message.setPayload(accented);
        // The expected text is the first 50 of the 60 bytes, so the cut counts bytes, not
        // characters.
        assertTrue(message.toString().endsWith(", payload=" + new String(accented, 0, 50) + "]"));

        message.setPayloadType(Protocol.BINARY);
        message.setPayload(new byte[] {0, 1, 2});
        // A BINARY payload is replaced by the word "binary" instead of raw bytes.
        assertTrue(message.toString().endsWith(", payload=binary]"));

        message.setPayloadType(Protocol.STRING);
        message.setPayload("plain".getBytes());
        // A STRING payload this short is printed whole.
        assertTrue(message.toString().endsWith(", payload=plain]"));
    }
}
