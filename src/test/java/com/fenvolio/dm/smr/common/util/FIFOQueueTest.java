/*
 * Drives a one-thread FIFOQueue through a processor that records each item, blocks on "gate" until
 * the test releases the latch, and throws on "boom". While "gate" holds the worker, the test
 * queues more items, then releases it and checks either the processing order or that close dropped
 * the rest. processed is guarded by its own monitor, and notifyAll wakes awaitProcessed.
 */
package com.fenvolio.dm.smr.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class FIFOQueueTest {

    // Records what it is handed; "boom" throws; "gate" waits for the test
    private final List processed = new ArrayList();
    private final CountDownLatch gate = new CountDownLatch(1);
    private final QueueProcessor processor = new QueueProcessor() {
        public void process(Object object) {
            synchronized (processed) {
                processed.add(object);
                processed.notifyAll();
            }
            try {
                if ("gate".equals(object)) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                return;
            }
            if ("boom".equals(object)) {
                throw new IllegalStateException("boom");
            }
        }
    };

    /**
     * Waits at most 5 seconds, rechecking every 100 ms; on timeout it returns without failing and
     * leaves the report to the assertion that follows.
     */
    private void awaitProcessed(int count) throws InterruptedException {
        synchronized (processed) {
            long end = System.currentTimeMillis() + 5000;
            while (processed.size() < count && System.currentTimeMillis() < end) {
                processed.wait(100);
            }
        }
    }

    @Test
    public void itemsReachTheProcessorInOrderFrontFirst() throws Exception {
        FIFOQueue queue = FIFOQueueFactory.create(processor, 1, "test");
        queue.add("gate");
        // Gives the worker time to take "gate" and block, so the next items stay queued.
        Thread.sleep(100);
        queue.add("a");
        queue.add("boom");
        queue.add("b");
        // The three waiting items plus the new one make 4, the count addToFront returns here.
        assertEquals(4, queue.addToFront("first"));
        gate.countDown();
        awaitProcessed(5);
        // "b" still follows "boom", so the processor's exception does not stop the worker.
        assertEquals(Arrays.asList(new Object[] {"gate", "first", "a", "boom", "b"}), processed);
        queue.close();
    }

    @Test
    public void nothingIsProcessedAfterClose() throws Exception {
        FIFOQueue queue = FIFOQueueFactory.create(processor, 1, "test");
        queue.add("gate");
        Thread.sleep(100);
        queue.add("waiting");
        queue.close();
        gate.countDown();
        // After the gate opens, "waiting" never reaches the processor because close dropped it.
        Thread.sleep(200);
        assertEquals(Arrays.asList(new Object[] {"gate"}), processed);
    }
}
