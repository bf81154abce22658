package com.fenvolio.dm.smr.common.util;

import com.fenvolio.dm.util.logging.Logger;

public class FIFOQueueFactory {
    private static final Logger LOG;
    
    static {
        LOG = Logger.getLogger(FIFOQueueFactory.class);
    }

    public static final String VERSION_ID = 
        "FIFOQueue: codingStandards.jsp,v 1.5 2004/07/14 09:20:53 builder Exp $";


    /** 
     * Creates a FIFO queue serviced by the given number of threads.
     * 
     * @return the created queue
     */
    public static FIFOQueue create(
                QueueProcessor qp
                ,int numServicingThreads
                ,String fifoName
                ) {

        // Worker threads start at once. With zero threads, items are queued but never processed. A
        // negative count throws.
        return
            new FIFOQueueImpl(
                 qp
                ,numServicingThreads
                ,fifoName
                );
    }
}
