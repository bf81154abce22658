package com.fenvolio.dm.smr.common.util;

import java.util.Base64;

/**
 * Base64 encoding of byte arrays.
 */
public final class Base64Encoder {

    // No need to instantiate this class
    private Base64Encoder() {
    }

    /**
     * @param bytes the bytes to encode
     * @return the Base64 encoded bytes
     */
    public static String encode(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
