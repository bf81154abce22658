/*
 * Builds and splits composite uids of the form uid:identity, and cuts a WireMessage payload into
 * numbered pieces and joins them back. chunk takes a fresh chunk-set id from the shared GUID
 * generator on each call and returns the pieces in a TreeMap keyed 1 to n, which is the shape
 * deChunk expects. deChunk reads the pieces in key order, concatenates their payloads and reuses
 * the last piece as the result. Every conversion between strings and bytes uses the platform
 * default charset.
 */
package com.fenvolio.dm.smr.common.util;

import com.fenvolio.dm.smr.common.guid.GuidGenerator;
import com.fenvolio.dm.smr.common.guid.GuidGeneratorImpl;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.util.logging.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class ParserUtils {

    private static final Logger LOG;
    private static final long serialVersionUID = 1;
    
    static {
        LOG = Logger.getLogger(ParserUtils.class);
    }

    public static final String VERSION_ID = 
        "$Id: ParserUtils.java 37488 2006-06-26 13:24:27Z devuser $";

    /**
     * One generator, created when the class loads, supplies the chunk-set id for every chunk call.
     */
    private static GuidGenerator guidGenerator = null;

    static {
        guidGenerator = new GuidGeneratorImpl();
    }


    // can't instantiate it
    private ParserUtils () {
    }

 
    /**
     * Decodes the composite bytes with the platform default charset, so uid "ab" and identity "x"
     * give "ab:x".
     */
    public static String getStringCompositUid (
                                     String uid
                                     ,String identity
                                     ) {
        return new String(getCompositUid(uid,identity));
    }

    /** 
      * Joins uid and identity as "uid:identity", or returns the uid alone
      * when there is no identity.
      */
    public static byte[] getCompositUid (
                                     String uid
                                     ,String identity
                                     ) {
    	
        // A null or empty identity returns the uid bytes with no separator; uid must be non-null
        // in both branches.
        if (null == identity || "".equals(identity)) {
            return uid.getBytes();
        } else {
            // Sized for the uid bytes, one colon, then the identity bytes: uid "ab" and identity
            // "x" give a 4-byte array reading ab:x.
            byte[] compositeUid = new byte[uid.getBytes().length + 1 + 
                                           identity.getBytes().length];
            int i = 0;
            System.arraycopy(uid.getBytes(),0,compositeUid,0,
                             uid.getBytes().length
                            );
            i += uid.getBytes().length;
            compositeUid[i++] = ':';
            System.arraycopy(identity.getBytes(),0,compositeUid,i,
                             identity.getBytes().length
                            );
            return compositeUid;
        }
    }

    /**
     * Takes the text before the first colon, or the whole string when there is none, so "ab:x:y"
     * gives "ab".
     */
    static public byte[] getUid (String compositeUid) {
        int delimLoc = compositeUid.indexOf(':');
        if (-1 == delimLoc) {
           return compositeUid.getBytes();
        } else {
           return compositeUid.substring(0,delimLoc).getBytes();
        }
    }

    /**
     * Takes the text after the first colon, so "ab:x:y" gives "x:y"; with no colon it returns an
     * empty array, not null.
     */
    public static byte[] getIdentity (String compositeUid) {
        int delimLoc = compositeUid.indexOf(':');
        if (-1 == delimLoc) {
           return new byte[0];
        } else {
           int startLocation = delimLoc + 1;
           return compositeUid.substring(startLocation).getBytes();
        }
    }

    /**
     * Compares lengths first, then byte by byte; both arrays must be non-null.
     */
    public static final boolean equals(byte[] one, byte[] two) {
        if (one.length != two.length) {
            return false;
        }
        for (int i = 0; i < one.length; i++) {
            if (one[i] != two[i]) {
                return false;
            }
        }
        return true;
    }

    /** 
      * chunk 
      *
      * Splits a WireMessage with a large payload into multiple WireMessages
      * of at most chunkSize payload bytes each, keyed by their 1-based
      * chunk index. Every piece is marked as needing an ack.
      *
      * @return Map
      */
    public static Map chunk(
                 WireMessage bigMessage
                ,int chunkSize
                ) {
        byte[] payload = bigMessage.getPayload();
        // The same id is stamped on every piece so that the pieces of one message can be grouped
        // together.
        String chunkSetId = guidGenerator.getId();
        // one piece more than the number of whole chunks, to hold the remainder
        int total = payload.length/chunkSize + 1;

        if (LOG.isDebugEnabled()) {
            LOG.debug(
               new StringBuffer().append("About to chunk a wire message [size=")
               .append(payload.length)
               .append(", chunk-set-id=")
               .append(chunkSetId)
               .append(", chunk-size=")
               .append(chunkSize)
               .append(", pieces=")
               .append(total)
               .append("]")
               .toString()
            );
        }
        // lo is the start offset of the next piece: with a 10-byte payload and chunkSize 4, total
        // is 3 and the pieces cover 0-4, 4-8 and 8-10. An 8-byte payload also gives total 3, with
        // an empty third piece. A chunkSize of zero throws ArithmeticException in the division
        // above.
        int lo = 0;
        // A TreeMap keeps the Integer keys in ascending order, 1 to total.
        Map result = new TreeMap();
        // The piece count as decimal text; this single array is set on every piece.
        byte[] packedTotalBytes = 
                     new StringBuffer().append("").append(total)
                                              .toString()
                                              .getBytes();
        // The original message is marked as needing an ack only when it has no ack id; the pieces
        // below always need one.
        if (0 == bigMessage.getAckId().length) {
            bigMessage.setNeedsAck(true);
        }
        for (int i = 0; i < total; i++) {
            // Only the last iteration reaches this branch, because lo grows by the full chunkSize
            // on each earlier pass; in the 10-byte example, chunkSize drops to 2 at lo 8.
            if ((lo + chunkSize) > payload.length) {
                // the last chunk takes the remaining bytes
                chunkSize = payload.length - lo;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer().append("chunking bytes ")
                        .append("[from=").append(lo).append(", to=")
                        .append(lo + chunkSize).append("]").toString());
            }
            byte[] chunkedPayload = new byte[chunkSize];
            System.arraycopy(payload,lo,chunkedPayload,0, chunkSize);
            lo += chunkSize;
            // Each piece copies the action, correlation id, destinations and payload type of the
            // original, but not its ack id.
            WireMessage chunkedPiece = new WireMessage();
            String chunkIndex = new StringBuffer().append("").append(i + 1).
                                                          toString();

            chunkedPiece.setAction(
                             bigMessage.getAction()
                            );
            chunkedPiece.setPayload(chunkedPayload);
            chunkedPiece.setNeedsAck(true);
            chunkedPiece.setCorrelationId(
                            bigMessage.getCorrelationId()
                            );
            chunkedPiece.setChunkSetId(chunkSetId.getBytes());
            // The chunk index is 1-based and, like the total, travels as decimal text bytes.
            chunkedPiece.setChunkIndex(chunkIndex.getBytes());
            chunkedPiece.setChunkTotal(packedTotalBytes);
            chunkedPiece.setDestinations(
                            bigMessage.getDestinations()
                            );
            chunkedPiece.setPayloadType(
                            bigMessage.getPayloadType()
                            );
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer().append("Have a chunk wire ")
                         .append("message [chunk-set-id=")
                         .append(chunkSetId).append(", wire-message=")
                         .append(chunkedPiece).append("]").toString());
            }
            // The key is parsed back from the index text, so it equals i + 1.
            result.put(new Integer(chunkIndex),chunkedPiece);
        }
        return result;
    }

    public static WireMessage deChunk(
                               Map bigMessagePieces
                              ) {
        // The first pass totals every piece's payload length to size the output array.
        int size = 0;
        Iterator i = bigMessagePieces.values().iterator();
        while(i.hasNext()) {
            size += ((WireMessage)i.next()).getPayload().length;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer().append("About to dechunk a ")
                     .append("wire message [pieces=")
                     .append(bigMessagePieces.size())
                     .append(", total-size=").append(size)
                     .append("]").toString());
        }
       
        byte[] payload = new byte[size];
        int to = 0;
        int total = bigMessagePieces.size();
        WireMessage wm = null;
        // Pieces must be keyed by Integer 1 to n with no gaps; a missing key makes remove return
        // null and getPayload throw NullPointerException. Every piece is removed, so the caller's
        // map ends up empty.
        for (int index = 0; index < total; index++) {
            int chunkIndex = index + 1;
            wm = (WireMessage) (bigMessagePieces.remove(new Integer(chunkIndex)));
            byte[] pieceBytes = wm.getPayload();
            int chunkSize = pieceBytes.length;
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer().append("Dechunking bytes ")
                        .append("[chunk=").append(chunkIndex).append(":")
                        .append(total).append(", from=").append(to)
                        .append(", to=").append(to + chunkSize)
                        .append("]").toString());
            }
            // Payloads are laid back to back in key order, so pieces of 4, 4 and 2 bytes fill
            // offsets 0, 4 and 8.
            System.arraycopy(wm.getPayload(),0,payload,to,chunkSize);
            to += chunkSize;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer().append("About to return a ")
                    .append("complete payload [size=")
                    .append(payload == null ? "null" : 
                           new StringBuffer().append("").append(payload.length)
                                                      .toString()
                           ).append("]").toString());
        }
        // clear the chunking fields on the reassembled message
        wm.setAckId(new byte[0]);
        wm.setChunkSetId(new byte[0]);
        wm.setChunkIndex(new byte[0]);
        wm.setChunkTotal(new byte[0]);
        // The returned object is the last piece itself, now holding the whole payload and the
        // header fields chunk copied into it; with an empty map, wm stays null and the first
        // setter throws NullPointerException.
        wm.setPayload(payload);
        return wm;
    }
}
