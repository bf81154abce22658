package com.fenvolio.dm.smr.common.guid;

import com.fenvolio.dm.smr.common.util.Base64Encoder;
import com.fenvolio.dm.util.logging.Logger;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Unique identifier generator.
 * Ids are the Base64 encoded SHA-1 digest of a per-instance seed
 * combined with a timestamp and counter.
 */
public class GuidGeneratorImpl implements GuidGenerator {

    // Logging
    private static final Logger LOG = Logger.getLogger(GuidGeneratorImpl.class);

    // Serial version
    private static final long serialVersionUID = 1L;

    // CVS ID
    public static final String VERSION_ID = "$Id: GuidGeneratorImpl.java 61618 2008-06-02 10:06:08Z devuser $";

    // Host name
    protected static String hostname = "unknown-";

    // Digest used to hash ids
    protected MessageDigest md;

    // Seed
    protected final String seed;

    // Buffer to hold ID
    protected final StringBuffer guid = new StringBuffer();

    // Counter to protect against timestamp duplicates
    protected long counter;

    // Use this PRNG to seed this instance.
    protected final SecureRandom prng = new SecureRandom();

    /**
     * Construct
     */
    public GuidGeneratorImpl() {
        try {
            // The host name is static, so each construction overwrites it for all instances.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
            // Host, time, identity hash and a random value are mixed so that two instances, even
            // on one host, get different seeds.
            seed = new StringBuffer().append(hostname).append(System.currentTimeMillis()).append(hashCode()).append(
                    prng.nextDouble()).toString();
            md = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            throw new RuntimeException("Could not initialise GUID generator", e);
        }
    }

    /**
     * Generate id.
     */
    public synchronized String getId() {
        // The counter is added to the time, not appended. At 1000 ms, counter 0 gives "1000"; a
        // second call in the same millisecond gives "1001". The sum strictly increases while the
        // clock does not step back.
        String nextID = String.valueOf(System.currentTimeMillis() + counter++);
        guid.setLength(0);
        guid.append(seed).append(nextID);
        // digest() resets the digest, so each call hashes only this seed and suffix.
        return Base64Encoder.encode(md.digest(guid.toString().getBytes()));
    }
}
