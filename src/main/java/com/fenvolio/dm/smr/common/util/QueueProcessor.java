/*
 * Callback that FIFOQueueImpl's servicing threads call with each item they take off the queue.
 */
package com.fenvolio.dm.smr.common.util;

public interface QueueProcessor {

    public static final String VERSION_ID = 
            "$Id: QueueProcessor.java 28739 2006-02-27 09:13:44Z devuser $";

    public void process (Object object);

}
