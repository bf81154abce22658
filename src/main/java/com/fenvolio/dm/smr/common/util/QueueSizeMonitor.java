package com.fenvolio.dm.smr.common.util;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.util.logging.Logger;

/**
 * Monitors the size of a queue and empties it once it has stayed overflowed for longer than the allowed overflow time.
 * <p>
 * The overflow threshold and allowed overflow time can be configured per id and changed at runtime.
 */
public class QueueSizeMonitor {

    private static final Logger LOG;

    static {
        LOG = Logger.getLogger(QueueSizeMonitor.class);
    }

    private static final long serialVersionUID = 1;

    public static final String VERSION_ID = "$Id: QueueSizeMonitor.java 38156 2006-07-06 13:42:19Z devuser $";

    private FIFOQueue queue;

    // Holds the default and per-id overflow configuration
    private Config config;

    private String id;

    /**
     * Only reported in log messages here. This class never compares the queue size against it.
     */
    private volatile long overflowThreshold;

    private volatile long allowedOverflowTime;

    // time of the first overflow since the last ok, 0 if none
    private volatile long firstOverflowTime = 0;

    /**
     * Creates a monitor for the queue using the default overflow values from the configuration.
     */
    public QueueSizeMonitor(FIFOQueue queue, Config config, String id) {
        this.queue = queue;
        this.config = config;
        this.id = id;
        // These defaults stay until setId finds per-id values.
        this.allowedOverflowTime = config.getQueueOverflowAllowedTime();
        this.overflowThreshold = config.getQueueOverflowThreshold();
    }

    /**
     * Sets the monitor's id; if the configuration holds values for this id, they replace the current ones.
     */
    public void setId(String newId) {
        if (newId == null) {
            throw new IllegalArgumentException("Cannot speciy a null queue monitor name");
        }
        final boolean debug = LOG.isDebugEnabled();
        // The same id returns early, so per-id values are not reloaded even if the configuration
        // has changed.
        if (newId.equals(id)) {
            return;
        }
        this.id = newId;
        // Each value is replaced only when its map has an entry for the id; otherwise the previous
        // value stays. Map values must be Long or the cast throws.
        if (config.getQueueOverflowThresholdMap().containsKey(newId)) {
            Long threshold = (Long) config.getQueueOverflowThresholdMap().get(newId);
            this.overflowThreshold = threshold.longValue();
        }
        if (config.getQueueOverflowAllowedTimeMap().containsKey(newId)) {
            Long time = (Long) config.getQueueOverflowAllowedTimeMap().get(newId);
            this.allowedOverflowTime = time.longValue();

        }
        if (debug) {
            LOG.debug(new StringBuffer().append("Will empty queue if too long overflowed ").append("[id=").append(id).append(", name=").append(queue.getName())
                    .append(", overflow-threshold=").append(overflowThreshold).append(", allowable-overflow-time=").append(allowedOverflowTime).append("ms").append("]")
                    .toString());
        }
    }

    /**
     * Records an overflow and empties the queue if it has been overflowed for longer than the allowed time.
     */
    public void overflow() {
        final boolean debug = LOG.isDebugEnabled();
        if (debug) {
            LOG.debug(new StringBuffer().append("Overflowing ....").append("[queue=").append(queue.getName()).append("]").toString());
        }
        // 0 means no overflow is in progress, so the first call starts the clock.
        if (firstOverflowTime == 0) {
            if (debug) {
                LOG.debug(new StringBuffer().append("First overflow ...").append("[queue=").append(queue.getName()).append("]").toString());
            }
            firstOverflowTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        long interval = now - firstOverflowTime;
        // Example: allowed 5000 ms, first overflow at 10000 ms. A call at 15001 ms gives an
        // interval of 5001 and empties the queue; a call at 15000 ms does not.
        if (interval > allowedOverflowTime) {
            String msg = new StringBuffer().append("Emptying queue for slow consumer  ").append("[id=").append(id).append(", name=").append(queue.getName())
                    .append(", messages-in-queue=").append(queue.size()).append(", overflow-threshold=").append(overflowThreshold).append(", allowable-overflow-time=")
                    .append(allowedOverflowTime).append("ms").append(", overflow-interval=").append(interval).append("ms").append("]").toString();
            if (Config.isPremiumEntity(id)) {
                LOG.warn(msg);
            } else {
                LOG.info(msg);
            }
            // firstOverflowTime is not reset here, so every later overflow call empties the queue
            // again until ok() is called.
            this.queue.clear();
        }
    }

    /**
     * Marks the queue as no longer overflowed.
     */
    public void ok() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer().append("Ok-ing the queue size monitor ").append("[queue=").append(queue.getName()).append("]").toString());
        }
        // The next overflow starts a new interval.
        this.firstOverflowTime = 0;
    }

    /**
     * Changes the allowed overflow time and overflow threshold at runtime; does nothing if both values are unchanged.
     */
    public synchronized void reconfigureQueue(long newAllowedOverflowTime, long newOverflowThreshold) {
        final boolean info = LOG.isInfoEnabled();
        // If either value differs, both are written.
        if (allowedOverflowTime == newAllowedOverflowTime && overflowThreshold == newOverflowThreshold) {
            if (info) {
                LOG.info(new StringBuffer().append("Ignoring attempt to dynamically modify queue configuration, new values are ").append("the same as old, overflow-threshold=")
                        .append(newOverflowThreshold).append(", allowed-overflow-time=").append(newAllowedOverflowTime).append("ms").append("]").toString());
            }
            return;
        }
        allowedOverflowTime = newAllowedOverflowTime;
        overflowThreshold = newOverflowThreshold;
        if (info) {
            LOG.info(new StringBuffer().append("Have dynamically modified queue configuration ").append("[queue=").append(queue.getName()).append(", id=")
                    .append(id).append(", overflow-threshold=").append(overflowThreshold).append(", allowed-overflow-time=").append(allowedOverflowTime).append("ms").append("]")
                    .toString());
        }
    }
}
