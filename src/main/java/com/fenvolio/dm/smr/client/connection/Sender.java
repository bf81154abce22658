package com.fenvolio.dm.smr.client.connection;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.SMRException;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.smr.common.util.FIFOQueue;
import com.fenvolio.dm.smr.common.util.FIFOQueueFactory;
import com.fenvolio.dm.smr.common.util.QueueProcessor;
import com.fenvolio.dm.smr.common.util.QueueSizeMonitor;
import com.fenvolio.dm.util.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes messages to the SMR over the communicator's socket, each as a
 * frame: its length as a 4-byte big-endian int, then its bytes.
 * Messages handed to send() are queued and written by the queue's
 * servicing thread.
 */
public final class Sender {
   /**
    * Logger
    */
   private static final Logger LOG = Logger.getLogger(Sender.class);
   /**
    * Version Id of class.
    */
   public static final String VERSION_ID = "$Id$";
   /**
    * Communicator whose socket is written to.
    */
   private final SocketCommunicator communicator;
   /**
    * Stream of the socket.
    */
   private final DataOutputStream out;
   /**
    * Queue of messages waiting to be written.
    */
   private FIFOQueue queue;
   /**
    * Empties the queue when it stays overflowed too long.
    */
   private QueueSizeMonitor monitor;
   /**
    * Messages written since the last clear.
    */
   private volatile long sentTo;
   /**
    * Is the queue being serviced?
    */
   private volatile boolean running;
   /**
    * Constructor.
    * @param communicator communicator whose socket is written to
    */
   Sender(final SocketCommunicator communicator) {
      this.communicator = communicator;
      try {
         out = new DataOutputStream(new BufferedOutputStream(communicator.getSocket().getOutputStream()));
      } catch(IOException e) {
         throw new SMRException(e);
      }
   }
   /**
    * Writes one message at once.
    * @param message message to write
    * @throws IOException if the message cannot be written
    */
   void write(final WireMessage message) throws IOException {
      synchronized(out) {
         out.writeInt(message.getLength());
         out.write(message.getBytes());
         out.flush();
      }
      sentTo++;
   }
   /**
    * Queues a message for writing.
    * @param message message to send
    */
   void send(final WireMessage message) {
      final Config config = communicator.getConfig();
      if(queue.add(message) > config.getQueueOverflowThreshold()) {
         monitor.overflow();
      }
      else {
         monitor.ok();
      }
   }
   /**
    * Begins servicing the queue.
    */
   void start() {
      final Config config = communicator.getConfig();
      running = true;
      queue = FIFOQueueFactory.create(new QueueProcessor() {
         public void process(final Object object) {
            try {
               write((WireMessage)object);
            }
            catch(IOException e) {
               if(running) {
                  communicator.setWriteFailure(true);
                  communicator.handleException(e);
               }
            }
         }
      }, 1, "SMR:" + config.getName() + ":" + config.getIdentity() + ":Sender");
      monitor = new QueueSizeMonitor(queue, config, null);
      monitor.setId(config.getIdentity());
      LOG.info("Sender started");
   }
   /**
    * Ends servicing the queue.
    */
   void stop() {
      running = false;
      if(queue != null) {
         queue.close();
      }
   }
   /**
    * @return the queue of messages waiting to be written
    */
   public FIFOQueue getQueue() {
      return queue;
   }
   /**
    * @return messages written since the last clear
    */
   public long getSentTo() {
      return sentTo;
   }
   /**
    * Clears the count of messages written.
    */
   public void clearSentTo() {
      sentTo = 0;
   }
}
