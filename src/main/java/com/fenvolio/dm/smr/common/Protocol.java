/*
 * Holds the SMR protocol tokens as string constants and derives the forms used when handling raw
 * data. The special values "*" and "1" are kept as char arrays, and the protocol words as byte
 * arrays, each with a precomputed length. All of them are built once, when the class is
 * initialised. The string, char and byte forms of a token always hold the same text. Because the
 * constructor is private and every member is static, the class is used only through its fields.
 */
package com.fenvolio.dm.smr.common;

import com.fenvolio.dm.util.logging.Logger;

/**
 * SMR protocol constants, both as strings and as their byte forms,
 * used by clients and servers to build and parse messages.
 */
public final class Protocol {

    // Logging
    private static final Logger LOG = Logger.getLogger(Protocol.class);

    private static final long serialVersionUID = 1L;

    // CVS ID
    public static final String VERSION_ID = "$Id: Protocol.java 29868 2006-03-13 17:34:14Z devuser $";

    /* Protocol Strings */
    
    public static final String ACTION_STR = "action";
    /**
     * The capitalised words are message kinds. The lower-case words (action, origin, destinations,
     * ack-id and so on) are key names, and EQUALS_STR separates a key from its value.
     */
    public static final String KEEP_ALIVE_STR = "KeepAlive";
    public static final String IDENTITY_STR = "Identity";
    public static final String MESSAGE_STR = "Message";
    public static final String CONNECT_STR = "Connect";
    public static final String DISCONNECT_STR = "Disconnect";
    public static final String ACK_STR = "Ack";
    public static final String NACK_STR = "Nack";
    public static final String MANAGE_STR = "Manage";
    public static final String EQUALS_STR = "=";
    public static final String ORIGIN_STR = "origin";
    public static final String DESTINATIONS_STR = "destinations";
    public static final String ACK_ID_STR = "ack-id";
    public static final String CORRELATION_ID_STR = "corr-id";
    public static final String CHUNK_SET_ID_STR = "chunk-id";
    public static final String CHUNK_INDEX_STR = "chunk-index";
    public static final String PAYLOAD_STR = "payload";
    public static final String TYPE_STR = "type";
    /**
     * The tokens xml, java, binary, string and unknown are the values that the "type" key can
     * name.
     */
    public static final String XML_STR = "xml";
    public static final String JAVA_STR = "java";
    public static final String BINARY_STR = "binary";
    public static final String STRING_STR = "string";
    public static final String UNKNOWN_STR = "unknown";
    
    // Special case value meaning all.
    private static final String ALL_STR = "*";
    /**
     * ALL and ONE come from toCharArray, so they are char arrays rather than byte arrays. ALL_LEN
     * is 1, because "*" is a single character.
     */
    public static final char[] ALL = ALL_STR.toCharArray();
    public static final int ALL_LEN = ALL.length;
    
    // Special case value meaning one.
    private static final String ONE_STR = "1";
    /**
     * ONE_LEN is 1, because "1" is a single character.
     */
    public static final char[] ONE = ONE_STR.toCharArray();
    public static final int ONE_LEN = ONE.length;

    // Delimiter 1
    public static final char DELIM1 = '|';

    // Delimiter 2
    public static final char DELIM2 = ',';

    // Delimiter 3
    public static final char DELIM3 = ':';

    // Protocol bytes
    public static final byte[] ACTION = ACTION_STR.getBytes();
    /**
     * getBytes() uses the platform default charset, so each byte form and its length depend on
     * that charset. Under UTF-8, for example, ACTION is six bytes and ACTION_LEN is 6.
     */
    public static final int ACTION_LEN = ACTION.length;

    /**
     * Only the first byte of the encoded "=" is kept, so EQUALS is a single byte rather than an
     * array.
     */
    public static final byte EQUALS = EQUALS_STR.getBytes()[0];
    
    public static final byte[] KEEP_ALIVE = KEEP_ALIVE_STR.getBytes();
    public static final int KEEP_ALIVE_LEN = KEEP_ALIVE.length;

    public static final byte[] IDENTITY = IDENTITY_STR.getBytes();
    public static final int IDENTITY_LEN = IDENTITY.length;

    public static final byte[] CONNECT = CONNECT_STR.getBytes();
    public static final int CONNECT_LEN = CONNECT.length;

    public static final byte[] DISCONNECT = DISCONNECT_STR.getBytes();
    public static final int DISCONNECT_LEN = DISCONNECT.length;

    public static final byte[] MESSAGE = MESSAGE_STR.getBytes();
    public static final int MESSAGE_LEN = MESSAGE.length;

    public static final byte[] ACK = ACK_STR.getBytes();
    public static final int ACK_LEN = ACK.length;

    public static final byte[] NACK = NACK_STR.getBytes();
    public static final int NACK_LEN = NACK.length;

    public static final byte[] MANAGE = MANAGE_STR.getBytes();
    public static final int MANAGE_LEN = MANAGE.length;

    public static final byte[] PAYLOAD = PAYLOAD_STR.getBytes();
    public static final int PAYLOAD_LEN = PAYLOAD.length;

    public static final byte[] ORIGIN = ORIGIN_STR.getBytes();
    public static final int ORIGIN_LEN = ORIGIN.length;

    public static final byte[] DESTINATIONS = DESTINATIONS_STR.getBytes();
    public static final int DESTINATIONS_LEN = DESTINATIONS.length;
    
    /**
     * The hyphen is part of the token, so under UTF-8 ACK_ID_LEN is 6, the length of "ack-id".
     */
    public static final byte[] ACK_ID = ACK_ID_STR.getBytes();
    public static final int ACK_ID_LEN = ACK_ID.length;
    
    public static final byte[] CORRELATION_ID = CORRELATION_ID_STR.getBytes();
    public static final int CORRELATION_ID_LEN = CORRELATION_ID.length;
    
    public static final byte[] CHUNK_SET_ID = CHUNK_SET_ID_STR.getBytes();
    public static final int CHUNK_SET_ID_LEN = CHUNK_SET_ID.length;
    
    public static final byte[] CHUNK_INDEX = CHUNK_INDEX_STR.getBytes();
    public static final int CHUNK_INDEX_LEN = CHUNK_INDEX.length;

    public static final byte[] TYPE = TYPE_STR.getBytes();
    /**
     * PAYLOAD_TYPE_LEN is the length of TYPE, the "type" key, and not of PAYLOAD. Under UTF-8 it
     * is 4.
     */
    public static final int PAYLOAD_TYPE_LEN = TYPE.length;

    public static final byte[] XML = XML_STR.getBytes();
    public static final int XML_LEN = XML.length;

    public static final byte[] JAVA = JAVA_STR.getBytes();
    public static final int JAVA_LEN = JAVA.length;
    
    public static final byte[] BINARY = BINARY_STR.getBytes();
    public static final int BINARY_LEN = BINARY.length;
    
    public static final byte[] STRING = STRING_STR.getBytes();
    public static final int STRING_LEN = STRING.length;

    public static final byte[] UNKNOWN = UNKNOWN_STR.getBytes();
    public static final int UNKNOWN_LEN = UNKNOWN.length;
    
    // No need to instantiate this class
    private Protocol() {
    }
}
