/*
 * Checks that chunk splits a message's payload into pieces of at most the given size, keyed by
 * Integer index from 1. Each piece is serialized and parsed as on the wire, then checked for its
 * ack id, index, total and shared chunk set id. deChunk then rebuilds the whole message from the
 * pieces sorted by index. The composite-uid helpers join a uid and an identity with a colon and
 * split them again at the first colon.
 */
package com.fenvolio.dm.smr.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ParserUtilsTest {

    @Test
    public void chunkThenDeChunkGivesBackThePayload() {
        // 10 bytes in pieces of 4 leave a remainder; 8 bytes divide evenly
        int[] sizes = {10, 8};
        // With pieces of at most 4 bytes, 10 bytes need at least three pieces (for example 4, 4,
        // 2) and 8 bytes at least two.
        for (int s = 0; s < sizes.length; s++) {
            byte[] payload = new byte[sizes[s]];
            for (int i = 0; i < payload.length; i++) {
                // Distinct bytes a, b, c and so on make any misordered reassembly fail the final
                // comparison.
                payload[i] = (byte) ('a' + i);
            }
            WireMessage big = new WireMessage();
            big.setDestinations(Arrays.asList(new String[] {"app:b"}));
            big.setPayloadType(Protocol.BINARY);
            big.setCorrelationId("corr".getBytes());
            big.setPayload(payload);

            Map pieces = ParserUtils.chunk(big, 4);
            String total = String.valueOf(pieces.size());
            // The TreeMap hands deChunk the pieces sorted by index, whatever order pieces iterates
            // in.
            Map received = new TreeMap();
            for (Iterator i = pieces.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                // each piece travels the wire on its own
                WireMessage piece = new WireMessage(((WireMessage) entry.getValue()).getBytes());
                assertTrue(piece.getAckId().length > 0);
                assertEquals(entry.getKey().toString(), new String(piece.getChunkIndex()));
                assertEquals(total, new String(piece.getChunkTotal()));
                // Every piece shares the set id of the piece under key 1.
                assertArrayEquals(((WireMessage) pieces.get(new Integer(1))).getChunkSetId(), piece.getChunkSetId());
                assertTrue(piece.getPayload().length <= 4);
                received.put(entry.getKey(), piece);
            }

            WireMessage whole = ParserUtils.deChunk(received);
            assertArrayEquals(payload, whole.getPayload());
            assertEquals(Arrays.asList(new String[] {"app:b"}), whole.getDestinations());
            assertArrayEquals("corr".getBytes(), whole.getCorrelationId());
            // Summing the lengths checks that the rebuilt message has an empty, non-null chunk set
            // id, chunk index and ack id.
            assertEquals(0, whole.getChunkSetId().length + whole.getChunkIndex().length + whole.getAckId().length);
        }
    }

    @Test
    public void compositeUids() {
        assertEquals("uid:app:node", ParserUtils.getStringCompositUid("uid", "app:node"));
        // A null or empty identity leaves just the uid, with no colon.
        assertArrayEquals("uid".getBytes(), ParserUtils.getCompositUid("uid", null));
        assertArrayEquals("uid".getBytes(), ParserUtils.getCompositUid("uid", ""));
        // Splits at the first colon only: "uid:app:node" gives uid "uid" and identity "app:node",
        // which keeps its own colon.
        assertArrayEquals("uid".getBytes(), ParserUtils.getUid("uid:app:node"));
        assertArrayEquals("app:node".getBytes(), ParserUtils.getIdentity("uid:app:node"));
        // Without a colon the whole text is the uid and the identity is empty.
        assertArrayEquals("uid".getBytes(), ParserUtils.getUid("uid"));
        assertEquals(0, ParserUtils.getIdentity("uid").length);
    }
}
