/*
 * Checks that overflow() clears the queue only once overflow has lasted longer than the time
 * allowed for the monitor's id. It also checks that ok() restarts that clock and that
 * reconfigureQueue replaces the allowed time.
 */
package com.fenvolio.dm.smr.common.util;

import static org.junit.Assert.assertEquals;

import com.fenvolio.dm.smr.common.Config;

import org.junit.Test;

public class QueueSizeMonitorTest {

    // no servicing thread, so the items stay
    private final FIFOQueue queue = FIFOQueueFactory.create(null, 0, "monitored");

    @Test
    public void emptiesOnlyOnceOverflowedLongerThanAllowed() throws Exception {
        Config config = new Config();
        // Only "slow-consumer" gets 50 ms; the "default" id has no entry, and its allowed time
        // from Config outlasts the 100 ms below.
        config.getQueueOverflowAllowedTimeMap().put("slow-consumer", new Long(50));
        QueueSizeMonitor monitor = new QueueSizeMonitor(queue, config, "default");
        queue.add("x");
        monitor.overflow();
        Thread.sleep(100);
        monitor.overflow();
        assertEquals("default time not yet passed", 1, queue.size());

        monitor.setId("slow-consumer");
        monitor.ok();
        monitor.overflow();
        Thread.sleep(100);
        // ok() here discards the 100 ms already counted, so the next overflow starts timing
        // afresh.
        monitor.ok();
        monitor.overflow();
        assertEquals("ok() starts the time again", 1, queue.size());
        Thread.sleep(100);
        // About 100 ms after the last restart, past the 50 ms allowed, so the queue is emptied.
        monitor.overflow();
        assertEquals(0, queue.size());

        // The first argument is the new allowed time in milliseconds, 60 seconds here.
        monitor.reconfigureQueue(60000, 10);
        queue.add("y");
        monitor.ok();
        monitor.overflow();
        Thread.sleep(100);
        monitor.overflow();
        assertEquals("reconfigured time not yet passed", 1, queue.size());
    }
}
