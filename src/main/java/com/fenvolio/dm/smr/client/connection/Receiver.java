package com.fenvolio.dm.smr.client.connection;

import com.fenvolio.dm.smr.client.socket.AbstractSocketFactory;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.SMRException;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.smr.common.util.FIFOQueue;
import com.fenvolio.dm.smr.common.util.FIFOQueueFactory;
import com.fenvolio.dm.smr.common.util.QueueProcessor;
import com.fenvolio.dm.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * Reads messages from the SMR over the communicator's socket, each as a
 * frame: its length as a 4-byte big-endian int, then its bytes.
 * Once started, every message read is queued and handed to the
 * communicator's listeners.
 */
public final class Receiver implements Runnable {
   /**
    * Logger
    */
   private static final Logger LOG = Logger.getLogger(Receiver.class);
   /**
    * Version Id of class.
    */
   public static final String VERSION_ID = "$Id$";
   /**
    * Communicator whose socket is read from.
    */
   private final SocketCommunicator communicator;
   /**
    * Socket read from.
    */
   private final Socket socket;
   /**
    * Stream of the socket.
    */
   private final DataInputStream in;
   /**
    * Queue of messages waiting for the listeners.
    */
   private FIFOQueue queue;
   /**
    * Messages read since the last clear.
    */
   private volatile long receivedFrom;
   /**
    * Is the reading thread running?
    */
   private volatile boolean running;
   /**
    * Constructor.
    * @param communicator communicator whose socket is read from
    */
   Receiver(final SocketCommunicator communicator) {
      this.communicator = communicator;
      socket = communicator.getSocket();
      try {
         in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      } catch(IOException e) {
         throw new SMRException(e);
      }
   }
   /**
    * Reads one message.
    * @return the bytes of the message
    * @throws IOException if no message can be read
    */
   byte[] read() throws IOException {
      final byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      receivedFrom++;
      return bytes;
   }
   /**
    * Starts the thread reading messages.
    */
   void start() {
      final Config config = communicator.getConfig();
      final String name = "SMR:" + config.getName() + ":" + config.getIdentity() + ":Receiver";
      queue = FIFOQueueFactory.create(new QueueProcessor() {
         public void process(final Object object) {
            final List copy = communicator.getAllListeners();
            for(int i = 0; i < copy.size(); i++) {
               ((Listener)copy.get(i)).onMessage((WireMessage)object);
            }
         }
      }, 1, name + "-queue");
      running = true;
      final Thread thread = new Thread(this, name);
      thread.setDaemon(true);
      thread.start();
   }
   /**
    * Reads messages until stopped.
    */
   public void run() {
      LOG.info("Receiver started");
      while(running) {
         try {
            queue.add(new WireMessage(read()));
         }
         catch(Exception e) {
            if(running) {
               running = false;
               communicator.setReadFailure(true);
               communicator.handleException(e);
            }
         }
      }
   }
   /**
    * Ends the reading loop.
    */
   void stop() {
      running = false;
   }
   /**
    * Closes the socket and the queue.
    */
   void close() {
      running = false;
      AbstractSocketFactory.close(socket);
      if(queue != null) {
         queue.close();
      }
   }
   /**
    * @return the queue of messages waiting for the listeners
    */
   public FIFOQueue getQueue() {
      return queue;
   }
   /**
    * @return messages read since the last clear
    */
   public long getReceivedFrom() {
      return receivedFrom;
   }
   /**
    * Clears the count of messages read.
    */
   public void clearReceivedFrom() {
      receivedFrom = 0;
   }
}
