package com.fenvolio.dm.smr.common.util;

import com.fenvolio.dm.util.logging.Logger;

import java.util.LinkedList;

/** 
 * <p>
 * Thread-safe queue whose items are handed to the QueueProcessor by the given
 * number of threads.
 * </p>
 */
final class FIFOQueueImpl implements FIFOQueue, Runnable {

    private static final Logger LOG;
    
    static {
        LOG = Logger.getLogger(FIFOQueueImpl.class);
    }

    private static final long serialVersionUID = 1;

    public static final String VERSION_ID = 
    	"$Id: FIFOQueueImpl.java 61988 2008-07-16 16:22:12Z devuser $";

    private final QueueProcessor queueProcessor;
    
    private final LinkedList queue;
    
    // the threads servicing the queue
    private Thread[] threads;
    
    private String name;

    /**
     * close clears this under the queue lock. Once it is false, workers leave their loop and are
     * never restarted.
     */
    private volatile boolean alive = true;

    FIFOQueueImpl(
              QueueProcessor qp
            , int numberOfServicingThreads
            , String nameParam
    ) {
        queue = new LinkedList();
        threads = null;
        queueProcessor = qp;
        name = nameParam;
        // The threads are daemons, so they do not keep the JVM alive. A null name leaves the
        // default thread names.
        threads = new Thread[numberOfServicingThreads];
        for(int i = 0; i < numberOfServicingThreads; i++) {
            threads[i] = 
                (null == nameParam ?
                new Thread (this) :
                new Thread(this,new StringBuffer().append(nameParam)
                           .append("-").append(i).toString())
                );
            threads[i].setDaemon(true);
            threads[i].start(); 
        }
    }

    /**
    * addToFront
    * @param o the object to be inserted in the front of the queue
    * @return int, size of the queue
    */
    public final int addToFront (Object o) {
        int qsize = 0;
        synchronized (queue) {
            queue.addFirst(o);
            qsize = queue.size();
            // Wakes one waiting worker. That worker passes the wakeup on after taking an item, so
            // a burst of adds reaches other idle threads.
            queue.notify();
        }
        return qsize;
    }
    
    /**
    * add
    * @param o the object to be added to the queue
    * @return int, size of the queue
    */
    public final int add (Object o) {
        int qsize = 0;
        synchronized (queue) {
            queue.addLast(o);
            qsize = queue.size();
            queue.notify();
        }
        return qsize;
    }
    
    /**
    * size
    * @return int, size of the queue
    */
    public final int size () {
        int qsize = 0;
        synchronized (queue) {
            qsize = queue.size();
        }
        return qsize;
    }

    /**
     * clears the queue 
     */
    public final void clear () {
        synchronized (queue) {
            queue.clear();
        }
    }

    public final void run () {
        while (alive) {
            if (Thread.currentThread().isInterrupted()) {
                synchronized(FIFOQueueImpl.class) {
                    LOG.debug(new StringBuffer().append("FIFOQueue thread interrupted [instance=")
                                     .append(this).append("]").toString());
                }
                return;
            }

            Object o = null;
            synchronized (queue) {
                if(0 == queue.size()) {
                    try {
                        // Woken by an add, by another worker passing on a wakeup, or by the
                        // notifyAll in close.
                        queue.wait();
                    } catch (InterruptedException e) {
                        synchronized(FIFOQueueImpl.class) {
                            // An interrupt that comes after close is expected, so it is not
                            // reported.
                            if (alive) {
                                LOG.error(new StringBuffer()
                                        .append("Thread has been interrupted [name=")
                                        .append(Thread.currentThread().getName())
                                        .append("]").toString(), e);
                            }
                        }
                        return;
                    }
                    // Another worker or clear may have emptied the queue before this thread got
                    // the lock back. Loop round to recheck alive and wait again.
                    if (0 == queue.size()) {
                        continue;
                    }
                }
                o = queue.removeFirst();
                // Chain the wakeup so another waiting worker checks for items that are still
                // queued.
                queue.notify();
            } 
            //using a try - catch block so as to avoid the thread dying due
            //to some un-known reason 
            try {
                // Runs outside the queue lock, so producers and other workers are not blocked.
                // Runtime exceptions are logged and the worker keeps going; other throwables end
                // the thread.
                queueProcessor.process(o);
            } catch (RuntimeException e) {
                synchronized(FIFOQueueImpl.class) {
                    LOG.warn(new StringBuffer()
                            .append("Caught exception from QueueProcessor ")
                            .append("[message=").append(e.getMessage())
                            .append("]").toString(), e);
                }
            }
        }
    }

    /**
     * setName
     */
    public final synchronized void setName (String nameParam) {
        // A null name is stored, but the thread names stay as they were.
        name = nameParam;
        if (null == nameParam) {
            LOG.warn("Cannot rename the fifo queue threads to null");
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer()
                    .append("Renaming threads to ")
                    .append(nameParam)
                    .append("-i")
                    .toString());
        }
        for(int i = 0; i < threads.length; i++) {
            threads[i].setName(new StringBuffer().append(nameParam)
                                .append("-").append(i).toString());
        }
    }

    /**
     * getName
     */

    public final String getName () {
        return name;
    }
    
    /**
     * Closes the Fifo Queue.  Should only be used if the queue will never be used
     * again.  Once close is called, the fifo queue can no longer be reused.
     *
     */

    public final synchronized void close () {
        synchronized(queue) {
            // Items still queued are dropped without being processed.
            queue.clear();
            alive = false;
        }
        for(int i = 0; i < threads.length; i++) {
            // The interrupt ends workers blocked in wait. The notifyAll below wakes any that
            // missed it, so they find the queue empty and alive false.
            threads[i].interrupt();
        }
        synchronized(queue) {
            // Wake up any other worker threads that are still in the system
            queue.notifyAll();
        }
    }
}
