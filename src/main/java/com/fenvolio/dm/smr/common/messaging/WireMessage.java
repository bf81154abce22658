package com.fenvolio.dm.smr.common.messaging;

import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.SMRException;
import com.fenvolio.dm.smr.common.guid.GuidGenerator;
import com.fenvolio.dm.smr.common.guid.GuidGeneratorImpl;
import com.fenvolio.dm.smr.common.util.ParserUtils;
import com.fenvolio.dm.util.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a message at the wire level.
 */
public class WireMessage implements Cloneable {
    private static final Logger LOG = Logger.getLogger(
            WireMessage.class);
    public static final String VERSION_ID = "$Id: WireMessage.java 54527 2007-09-14 15:10:05Z devuser $";

    /** The origin, the sender. */
    protected byte[] origin = new byte[0];

    /** The list of destinations. */
    protected List destinations = new ArrayList();
    protected byte[] uidBytes = new byte[0];

    /** The payload type, stored in the byte array. */
    protected byte[] payloadType = new byte[0];

    /** The ack ID of the message. */
    protected byte[] ackId = new byte[0];
    /** The correlation ID. */
    protected byte[] correlationId = new byte[0];
    /** The ID of the chunk set. */
    protected byte[] chunkSetId = new byte[0];
    /** The chunk total. */
    protected byte[] chunkTotal = new byte[0];
    /** The chunk index. */
    protected byte[] chunkIndex = new byte[0];

    /** The actual payload, stored in the byte array. */
    protected byte[] payload = new byte[0];

    /** The message action, stored as bytes. */
    protected byte[] action = Protocol.MESSAGE;

    /** The GUID generating factory. */
    protected static final GuidGenerator guidGenerator = new GuidGeneratorImpl();

    /** Keep alive message. */
    static final WireMessage KEEP_ALIVE;

    /**
     * Initialize the keep alive message so it is only instantiated once.
     */
    static {
        // createKeepAliveMessage always returns this single instance, so any setter called on it
        // changes it for every holder.
        KEEP_ALIVE = new WireMessage();
        KEEP_ALIVE.setAction(Protocol.KEEP_ALIVE);
    }

    /**
     * Constructor.
     */
    public WireMessage() {
        super();
    }


    /**
     * Constructs given a byte array, parsing the wire-formatted message.
     *
     * @param message the wired message
     */
    public WireMessage(byte[] message) {
        super();
        extract(message);
    }

    /**
     * Constructs based on its constituent parts.
     *
     * @param action the action for the message.
     * @param destinations the list of destinations
     * @param payload the payload of the message.
     * @param needsAck <code>true</code> if this message needs an ack.
     * @param payloadType the type of payload this is.
     * @param origin the origin of the message
     * @param correlationId the ID to properly correlate the response
     * @param chunkSetId the ID of the chunk set for messages broken into pieces
     * @param chunkIndex the index of the chunk in the chunk set
     * @param chunkTotal the total number of chunks to receive for the chunk set
     */
    WireMessage(byte[] action, List destinations, byte[] payload,
                boolean needsAck, byte[] payloadType, byte[] origin,
                byte[] correlationId, byte[] chunkSetId, byte[] chunkIndex,
                byte[] chunkTotal) {
        super();

        // Only these four are checked. origin, correlationId and the chunk arrays must still be
        // non-null, or getLength, getBytes and clone throw NullPointerException.
        if ((null == action) || (null == payload) || (null == payloadType) ||
                (null == destinations)) {
            throw new IllegalArgumentException(
                    "Constructor parameters cannot be null");
        }

        this.action = action;
        this.payload = payload;
        this.payloadType = payloadType;
        this.origin = origin;
        this.correlationId = correlationId;
        this.chunkSetId = chunkSetId;
        this.chunkIndex = chunkIndex;
        this.chunkTotal = chunkTotal;

        // Each message that needs an ack gets a freshly generated GUID as its ack ID.
        if (needsAck) {
            ackId = guidGenerator.getId().getBytes();
        }

        // Runs after the fields are set so uidBytes is built from the given list.
        setDestinations(destinations);
    }

    /**
     * Creates a keep alive message.
     *
     * @return the keep alive message
     */
    public static WireMessage createKeepAliveMessage() {
        return KEEP_ALIVE;
    }

    /**
     * Clone this message and all of its internal data structures.
     *
     * @return the cloned message.
     */
    public final Object clone() {
        WireMessage clone = null;

        try {
            clone = (WireMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new SMRException("Failed to clone wire message [message=" +
                    this + "]");
        }

        // Every array is copied so changes to the clone's bytes do not reach this message.
        clone.origin = origin.clone();
        // Requires destinations to be an ArrayList, or this cast throws ClassCastException.
        // Copying the list without its elements is enough because Strings are immutable.
        clone.destinations = (List) ((ArrayList) destinations).clone();
        clone.uidBytes = uidBytes.clone();
        clone.payload = payload.clone();
        clone.payloadType = payloadType.clone();
        clone.ackId = ackId.clone();
        clone.correlationId = correlationId.clone();
        clone.chunkSetId = chunkSetId.clone();
        clone.chunkIndex = chunkIndex.clone();
        clone.chunkTotal = chunkTotal.clone();
        clone.action = action.clone();

        return clone;
    }

    /**
     * Extracts the message contents in the formatted by in a byte array.
     *
     * @param message the wired message
     */
    protected void extract(byte[] message) {
        int startPos = 0;

        // Parses name=value| pairs until the bytes run out. A null message throws
        // NullPointerException. An empty one leaves every field at its default. If the same name
        // appears twice, the later value wins.
        while (startPos < message.length) {
            // The search for '=' starts one past startPos, so every name is at least one byte
            // long; a '=' at startPos is taken as part of the name.
            int endName = startPos + 1;

            for (; endName < message.length &&
                    message[endName] != Protocol.EQUALS; endName++) {
                ;
            }

            // No '=' remains, so any trailing bytes are ignored and parsing stops.
            if (endName >= message.length) {
                break;
            }

            int startValue = endName + 1;

            byte[] name = new byte[endName - startPos];
            System.arraycopy(message, startPos, name, 0, name.length);

            // The payload has no terminating '|' and takes every remaining byte, so it may itself
            // contain '|' or '='. This is why getBytes must always write it last.
            if (ParserUtils.equals(name, Protocol.PAYLOAD)) {
                /* the payload runs to the end of the message */
                int len = message.length - startValue;
                payload = new byte[len];
                System.arraycopy(message, startValue, this.payload, 0,
                        len);
                break;
            } else {
                int endValue = startValue;

                // Values other than the payload end at the next '|' and so cannot contain one. A
                // final pair with no '|' runs to the end of the message, and the loop then exits.
                for (; endValue < message.length && '|' != message[endValue];
                     endValue++) {
                    ;
                }

                byte[] value = new byte[endValue - startValue];
                System.arraycopy(message, startValue, value, 0, value.length);

                // Skips past the '|' so the next name starts on its first byte.
                startPos = endValue + 1;

                // Names that match none of these branches are skipped without error.
                if (ParserUtils.equals(name, Protocol.ACTION)) {
                    action = value;
                } else if (ParserUtils.equals(name, Protocol.ACK_ID)) {
                    ackId = value;
                } else if (ParserUtils.equals(name, Protocol.CORRELATION_ID)) {
                    correlationId = value;
                } else if (ParserUtils.equals(name, Protocol.ORIGIN)) {
                    origin = value;
                } else if (ParserUtils.equals(name, Protocol.DESTINATIONS)) {
                    // Replaces the destination list with the comma-split UIDs.
                    setDestinations(value);
                } else if (ParserUtils.equals(name, Protocol.CHUNK_INDEX)) {
                    // The chunk total travels inside this value as index:total; there is no
                    // separate name for it.
                    populateChunkIndex(value);
                } else if (ParserUtils.equals(name, Protocol.CHUNK_SET_ID)) {
                    chunkSetId = value;
                } else if (ParserUtils.equals(name, Protocol.TYPE)) {
                    payloadType = value;
                } else if (ParserUtils.equals(name, Protocol.PAYLOAD)) {
                    payload = value;
                    break;
                }
            }
        }
    }

    /**
     * Helper method that splits up the chunk index / total value from
     * its wire protocol format and populates this <code>WireMessage</code>
     * with each respectively.
     *
     * @param indexTotalPair the index/total pair
     */
    protected final void populateChunkIndex(byte[] indexTotalPair) {
        /* maybe that's really not set but anyway the indexTotalPair
         * will be at a minimum 3 characters, 2 ints and a colon,
         * where the int's have to have stringlengths of at least 1,
         * i.e. 1:1.  If we're less than 3 we're not expecting a chunk
         */
        if (indexTotalPair.length < 3) {
            // Values shorter than 3 bytes, such as "1:", leave chunkIndex and chunkTotal
            // unchanged.
            return;
        }

        int index = 0;

        // Position 0 is never tested for ':', so the chunk index is always at least one byte. For
        // example, "12:30" gives chunkIndex "12" and chunkTotal "30".
        do {
            ++index;
        } while (index < indexTotalPair.length &&
                indexTotalPair[index] != ':');

        if (index >= indexTotalPair.length) {
            // With no ':' present, both chunk fields are left unchanged.
            return;
        }

        chunkIndex = new byte[index];
        System.arraycopy(indexTotalPair, 0, chunkIndex, 0,
                index);

        /* let's get to a COLON +1 because we need to start copying on
         * the next position after the COLON
         */
        ++index;

        // A value like "12:" yields an empty chunkTotal, so isChunk() is false and getBytes omits
        // the chunk pair.
        chunkTotal = new byte[indexTotalPair.length - index];
        System.arraycopy(indexTotalPair, index, chunkTotal,
                0, (indexTotalPair.length - index));
    }

    /**
     * Gets the acknowledgement ID.
     *
     * @return the ack ID.
     */
    public final byte[] getAckId() {
        return ackId;
    }

    /**
     * Gets the correlation ID.
     *
     * @return the correlation ID byte array.
     */
    public final byte[] getCorrelationId() {
        return correlationId;
    }

    /**
     * Gets the chunk set id
     *
     * @return the chunk set ID.
     */
    public final byte[] getChunkSetId() {
        return chunkSetId;
    }

    /**
     * Gets the the chunk index of the message chunk.
     *
     * @return the chunk index byte value.
     */
    public final byte[] getChunkIndex() {
        return chunkIndex;
    }

    /**
     * Gets the the chunk total of the message chunk set.
     *
     * @return the chunk total value.
     */
    public final byte[] getChunkTotal() {
        return chunkTotal;
    }

    /**
     * Gets the payload of the message.
     *
     * @return the payload of the message.
     */
    public final byte[] getPayload() {
        return payload;
    }

    /**
     * Gets the origin of the message.
     *
     * @return the message origin.
     */
    public final byte[] getOrigin() {
        return origin;
    }

    /**
     * Gets the destinations of the message.
     *
     * @return the destinations (List<String>) of the message.
     */
    public final List getDestinations() {
        return destinations;
    }

    /**
     * Sets the origin.
     *
     * @param origin the origin of the message
     */
    public final void setOrigin(byte[] origin) {
        this.origin = origin;
    }

    /**
     * Sets destinations.
     *
     * @param destinations the destinations.
     */
    public final void setDestinations(List destinations) {
        if (destinations == null) {
            throw new IllegalArgumentException("Cannot process null " +
                    "destinations");
        }

        this.destinations = destinations;

        /* format is uid,uid,... */
        byte[][] uids = new byte[destinations.size()][];
        int length = 0;

        for (int i = 0; i < destinations.size(); i++) {
            // Each element must be a String or this throws ClassCastException. Bytes use the
            // platform default charset.
            uids[i] = ((String) destinations.get(i)).getBytes();
            length += uids[i].length + 1;
        }

        byte[] uidBytes = new byte[length];
        int j = 0;

        for (int i = 0; i < uids.length; i++) {
            byte[] uid = uids[i];
            System.arraycopy(uid, 0, uidBytes, j, uid.length);
            j += uid.length;
            uidBytes[j++] = ',';
        }

        // At this point j always equals length, so this copies the whole buffer.
        this.uidBytes = new byte[j];
        System.arraycopy(uidBytes, 0, this.uidBytes, 0, j);
    }

    /**
     * Sets destinations and the raw bytes representing destinations.
     *
     * @param uidBytes the Destinations array containing UIDs each followed
     * by a comma (excluding the last one which this method computes)
     */
    public final void setDestinations(byte[] uidBytes) {
        // The raw bytes are stored as given, trailing comma or not, and are what getBytes writes.
        this.uidBytes = new byte[uidBytes.length];
        System.arraycopy(uidBytes, 0, this.uidBytes, 0, uidBytes.length);

        int i = 0;
        int j = 0;

        // Clears and refills the existing list object rather than assigning a new one.
        destinations.clear();

        // The outer i++ steps over each comma, so a trailing comma adds no empty entry. For
        // example, "a,b," gives ["a", "b"], while "a,,b" gives ["a", "", "b"].
        for (; i < uidBytes.length; i++) {
            int start = i;

            for (; i < uidBytes.length && ',' != uidBytes[i];
                 ) {
                i++;
            }

            j = i - start;

            byte[] trimmedUid = new byte[j];
            System.arraycopy(uidBytes, start, trimmedUid, 0, j);
            destinations.add(new String(trimmedUid));
        }
    }

    /**
     * Gets the payload type of the message.
     *
     * @return the payload type
     */
    public final byte[] getPayloadType() {
        return payloadType;
    }

    /**
     * Adds the name=value| to the array of bytes
     *
     * @param results the resulting array of bytes to populate
     * @param index the index to start populating at
     * @param name the name to be set
     * @param nameLength the length of the name to be set
     * @param value the value to be set
     * @param valueLength the length of the value to be set
     * @return the index following the written pair
     */
    protected final int populateNameValuePair(byte[] results, int index,
                                        byte[] name, int nameLength,
                                        byte[] value, int valueLength){
        // Writes nameLength + valueLength + 2 bytes, the extra two being '=' and '|'. The caller
        // must have sized results to hold them. For example, a 3-byte name with a 4-byte value
        // takes 9 bytes.
        System.arraycopy(name, 0, results, index, nameLength);
        index += nameLength;
        results[index] = Protocol.EQUALS;
        System.arraycopy(value, 0, results, ++index, valueLength);
        index += valueLength;
        results[index++] = '|';

        return index;
    }

    /**
     * Gets the message in byte form.
     *
     * @return the byte array of message.
     */
    public final byte[] getBytes() {
        // The buffer is sized by getLength, so every byte written below must also be counted
        // there. Otherwise an ArrayIndexOutOfBoundsException follows, or trailing zero bytes are
        // left.
        byte[] results = new byte[getLength()];
        int index = 0;

        /* fields left empty are omitted from the wire format */
        if (action.length > 0) {
            index = populateNameValuePair(results, index, Protocol.ACTION,
                    Protocol.ACTION_LEN, action, action.length);
        }

        if (uidBytes.length > 0) {
            index = populateNameValuePair(results, index, Protocol.DESTINATIONS,
                    Protocol.DESTINATIONS_LEN, uidBytes,
                    uidBytes.length);
        }

        if (origin.length > 0) {
            index = populateNameValuePair(results, index, Protocol.ORIGIN,
                    Protocol.ORIGIN_LEN, origin, origin.length);
        }

        if (ackId.length > 0) {
            index = populateNameValuePair(results, index, Protocol.ACK_ID,
                    Protocol.ACK_ID_LEN, ackId, ackId.length);
        }

        if (correlationId.length > 0) {
            index = populateNameValuePair(results, index,
                    Protocol.CORRELATION_ID, Protocol.CORRELATION_ID_LEN,
                    correlationId, correlationId.length);
        }

        if (chunkSetId.length > 0) {
            index = populateNameValuePair(results, index, Protocol.CHUNK_SET_ID,
                    Protocol.CHUNK_SET_ID_LEN, chunkSetId, chunkSetId.length);
        }

        // The chunk pair is written only when both parts are non-empty, matching getLength.
        if (this.chunkIndex.length > 0 && this.chunkTotal.length > 0) {
            System.arraycopy(Protocol.CHUNK_INDEX, 0, results, index,
                    Protocol.CHUNK_INDEX_LEN);
            index += Protocol.CHUNK_INDEX_LEN;
            results[index] = Protocol.EQUALS;
            System.arraycopy(this.chunkIndex, 0, results, ++index,
                    this.chunkIndex.length);
            index += this.chunkIndex.length;
            results[index] = ':';
            System.arraycopy(this.chunkTotal, 0, results, ++index,
                    this.chunkTotal.length);
            index += this.chunkTotal.length;
            results[index++] = '|';
        }

        if (payloadType.length > 0) {
            index = populateNameValuePair(results, index, Protocol.TYPE,
                    Protocol.PAYLOAD_TYPE_LEN, payloadType,
                    payloadType.length);
        }

        // The payload gets '=' but no trailing '|', since extract takes everything after '=' as
        // payload.
        if (this.payload.length > 0) {
            System.arraycopy(Protocol.PAYLOAD, 0, results, index,
                    Protocol.PAYLOAD_LEN);
            index += Protocol.PAYLOAD_LEN;
            results[index] = Protocol.EQUALS;
            System.arraycopy(this.payload, 0, results, ++index,
                    this.payload.length);
            index += this.payload.length;
        }
    
        return results;
    }

    /**
     * Gets the length of the data in byte form
     *
     * @return the length of the data in byte form.
     */
    public final int getLength() {
        /* each name-value pair has a name (ACTION_LEN, say), then
         * an equals, then the value, then the pipe, so in general
         * we have ID_LEN + 1 + id.length + 1
         */
        return (action.length > 0 
                ? (Protocol.ACTION_LEN + action.length + 2)  : 0) +
                (uidBytes.length > 0
                ? (Protocol.DESTINATIONS_LEN + uidBytes.length + 2) : 0) +
                (origin.length > 0
                ? (Protocol.ORIGIN_LEN +  origin.length + 2) : 0) +
                (ackId.length > 0
                ? (Protocol.ACK_ID_LEN + ackId.length + 2) : 0) +
                (correlationId.length > 0
                ? (Protocol.CORRELATION_ID_LEN + correlationId.length + 2) : 0) +
                (chunkSetId.length > 0 
                ? (Protocol.CHUNK_SET_ID_LEN + chunkSetId.length + 2) : 0) +
                (chunkIndex.length > 0 && chunkTotal.length > 0
                ? (Protocol.CHUNK_INDEX_LEN + chunkIndex.length + 1 +
                   chunkTotal.length + 2) : 0) +
                (payloadType.length > 0
                ? (Protocol.PAYLOAD_TYPE_LEN + payloadType.length + 2) : 0) +
                (payload.length > 0 ? (Protocol.PAYLOAD_LEN + payload.length +
                1) : 0);
    }

    /**
     * Sets the type of payload.
     *
     * @param payloadType the type of payload.
     */
    public final void setPayloadType(byte[] payloadType) {
        this.payloadType = payloadType;
    }

    /**
     * Idicate that this messages needs a response.
     *
     * @param needsAck <code>true</code> if this messages need a response.
     */
    public final void setNeedsAck(boolean needsAck) {
        if (needsAck) {
            // Each call with true replaces any existing ack ID with a new GUID. False clears it,
            // so getBytes writes no ack pair.
            ackId = guidGenerator.getId().getBytes();
        } else {
            ackId = new byte[0];
        }
    }

    /**
     * Sets the acknowledgement ID, e.g., from an ack response.
     *
     * @param ackId the ack ID.
     */
    public final void setAckId(byte[] ackId) {
        this.ackId = ackId;
    }

    /**
     * Sets the correlation ID.
     *
     * @param correlationId the correlation ID byte array
     */
    public final void setCorrelationId(byte[] correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Sets the chunk set ID.
     *
     * @param chunkSetId the chunk set ID.
     */
    public final void setChunkSetId(byte[] chunkSetId) {
        this.chunkSetId = chunkSetId;
    }

    /**
     * Sets the chunk total of this message chunk set.
     *
     * @param chunkTotal the chunk total byte value
     */
    public void setChunkTotal(byte[] chunkTotal) {
        this.chunkTotal = chunkTotal;
    }

    /**
     * Sets the chunk index of this message chunk.
     *
     * @param chunkIndex the chunk index byte value
     */
    public void setChunkIndex(byte[] chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    /**
     * Sets the payload of the message.
     *
     * @param payload the payload of the message.
     */
    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Sets the message action.
     *
     * @param action the action of the message.
     */
    public final void setAction(byte[] action) {
        this.action = action;
    }

    /**
     * Gets the message action.
     *
     * @return action the action of the message.
     */
    public byte[] getAction() {
        return action;
    }

    /**
     * Checks whether this message is a keep-alive.
     *
     * @return <code>true</code> if this is a keep alive message.
     */
    public final boolean isKeepAlive() {
        return ParserUtils.equals(action, Protocol.KEEP_ALIVE);
    }

    /**
     * Checks to see if this message is an underlying identity message.
     *
     * @return <code>true</code> if this is an underlying identity message.
     */
    public final boolean isIdentity() {
        return ParserUtils.equals(action, Protocol.IDENTITY);
    }

    /**
     * Checks whether this message is a connection request.
     *
     * @return <code>true</code> if this message is a connection request.
     */
    public final boolean isConnect() {
        return ParserUtils.equals(action, Protocol.CONNECT);
    }

    /**
     * Checks whether this message is a disconnection request.
     *
     * @return <code>true</code> if this message is a disconnection request.
     */
    public final boolean isDisconnect() {
        return ParserUtils.equals(action, Protocol.DISCONNECT);
    }

    /**
     * Checks whether this message is a data message.
     *
     * @return <code>true</code> if this message is a data message.
     */
    public final boolean isMessage() {
        return ParserUtils.equals(action, Protocol.MESSAGE);
    }

    /**
     * Checkes whether this message comprises a chunk of a larger message.
     *
     * @return <code>true</code> if this message is a component of chunks.
     */
    public final boolean isChunk() {
        // Only the total is checked. toString shows the chunk part when either part is set, and
        // getBytes writes it only when both are.
        return (chunkTotal.length != 0);
    }

    /**
     * Checks whether this message is an ack.
     *
     * @return <code>true</code> if this message is an ack.
     */
    public final boolean isAck() {
        return ParserUtils.equals(action, Protocol.ACK);
    }

    /**
     * Checks whether this message is an nack.
     *
     * @return <code>true</code> if this message is an nack.
     */
    public final boolean isNack() {
        return ParserUtils.equals(action, Protocol.NACK);
    }

    /**
     * Checks whether this message is a manage message.
     *
     * @return <code>true</code> if this message is a manage message.
     */
    public final boolean isManage() {
        return ParserUtils.equals(action, Protocol.MANAGE);
    }

    /**
     * Convert the message to a string object.
     *
     * @return the message displayed as a string.
     */
    public final String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append("[action=").append(new String(this.action))
            .append(", entire-length=").append(this.getLength());

        if (payloadType.length > 0) {
            buff.append(", payload-type=").append(new String(payloadType));
        }

        if (ackId.length > 0) {
            buff.append(", ack-id=").append(new String(ackId));
        }

        if (correlationId.length > 0) {
            buff.append(", correlation-id=").append(new String(correlationId));
        }

        if (chunkSetId.length > 0) {
            buff.append(", chunk-set-id=").append(new String(chunkSetId));
        }

        if (chunkIndex.length > 0 || chunkTotal.length > 0) {
            buff.append(", chunk-index=").append(new String(chunkIndex))
                .append(":").append(new String(chunkTotal));
        }

        if (origin.length > 0) {
            buff.append(", origin=").append(new String(origin));
        }

        if (destinations.size() > 0) {
            buff.append(", destinations=<");

            for (Iterator i = destinations.iterator(); i.hasNext(); ) {
                String uid = (String) i.next();
                buff.append(uid);

                if (i.hasNext()) {
                    buff.append(", ");
                }
            }

            buff.append(">");
        }

        if (payload.length > 0) {
            if (ParserUtils.equals(payloadType, Protocol.JAVA)) {
                // JAVA payloads are shown only up to their first 50 bytes. BINARY payloads are not
                // shown, and any other type is shown in full using the platform default charset.
                int index = payload.length > 50 ? 50 : payload.length;
                buff.append(", payload=")
                    .append(new String(payload, 0, index));
            } else {
                if (ParserUtils.equals(payloadType, Protocol.BINARY)) {
                    buff.append(", payload=binary");
                } else {
                    buff.append(", payload=").append(new String(payload));
                }
            }
        }

        buff.append("]");

        return buff.toString();
    }
}
