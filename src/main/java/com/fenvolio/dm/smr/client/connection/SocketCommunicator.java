package com.fenvolio.dm.smr.client.connection;

import com.fenvolio.dm.smr.client.socket.AbstractSocketFactory;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.SMRException;
import com.fenvolio.dm.smr.common.jce.SecureRandomGenerator;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.util.logging.Logger;

import java.net.Socket;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SMR Socket Communicator.
 * Must implement the Communication Interface to enable the
 * exchange of information with the SMR Node(s) using a 
 * socket stream.
 * A Socket Communicator implementation must support the 
 * following features:
 * - Connect via socket stream to SMR Node(s);
 * - Disconnect from SMR Node(s); 
 * - Support for pluggable socket implementation used to
 *   establish connectivity;
 * - Deliver messages to SMR Node using a Sender instance;
 * - Receive messages from SMR Node using a Receiver instance;
 */
public final class SocketCommunicator implements Communicator {
   /**
    * Logger 
    */
   private static final Logger LOG = Logger.getLogger(SocketCommunicator.class);
   /**
    * Version Id of class.
    */
   public static final String VERSION_ID = "$Id: SocketCommunicator.java 61994 2008-07-17 11:04:55Z devuser $";
   /**
    * Defines the configuration options made available to
    * the Socket Communicator instance.
    */
   private Config config;
   /**
    * Defines factory object responsible for constructing 
    * socket connections.
    */
   private AbstractSocketFactory factory;
   /**
    * Sender
    */
   private Sender sender;
   /**
    * Receiver
    */
   private Receiver receiver;
   /**
    * Thread periodically logging diagnostics.
    */
   private DiagnosticsMonitorThread monitor;
   /**
    * Socket instance 
    */
   private Socket socket;
   /**
    * Date on which connect successfully took place.
    */
   private Date connectDate;
   /**
    * Flag to indicate whether there is a valid
    * connection with SMR.
    */
   private volatile boolean connected;
   /**
    * List of listeners, who require notification
    * of important activities.
    */
   private final List listeners = new ArrayList();
   /**
    * Flag to indicate whether there was a failure reading from the socket
    */
   private volatile boolean readFailure;
   /**
    * Flag to indicate whether there was a failure writing to the socket
    */
   private volatile boolean writeFailure;
   /**
    * One MB units.
    */
   private static final long ONE_MB = 1024 * 1024;
   /**
    * Lock for use when connecting.
    */
   private final Object connectLock = new Object();
   /**
    * Constructor.
    * Ensures that the communicator cannot be constructed without 
    * an initial configuration.
    * @param config Config object with which the Socket Communicator
    *               object will be configured.  The config must be fully 
    *               configured.
    * @throws UnsupportedOperationException if config is null or not fully
    *                                       configured
    */
   public SocketCommunicator(final Config config) {
      // A null or unconfigured config is rejected before any field is set or the security provider
      // is touched.
      if(null == config || !config.isConfigured()) {
         throw new UnsupportedOperationException("Config object not configured");
      }
      setConfig(config);
      /*
       * Initialise the security provider from the config.
       */
      config.initialiseSecurityProvider();
      /**
       * Initiliase secure random generator
       */
      SecureRandomGenerator.seed(config);
      /*
       * Construct socket factory for this communicator
       * based upon the config.
       */
      factory = AbstractSocketFactory.getInstance(getConfig());
      if(LOG.isInfoEnabled()) {
         LOG.info("Constructing Socket Communicator instance [properties=" + config + "]");
      }
   }
   /**
    * Runs diagnostics.
    */
   private void runPeriodicDiagnostics() {
      /*
       * If a monitor already exists, shut it down.
       */
      if(monitor != null) {
         // Only one monitor may run at a time. A second one would log twice and also clear the
         // sent and received counters, splitting the per-interval figures between the two reports.
         monitor.close();
         monitor = null;
      }
      /**
       * Start a new monitor instance - this displays statistics.
       */
      monitor = new DiagnosticsMonitorThread();
      monitor.start();
   }
   /**
    * Performs registration process with SMR.  Once
    * registration has been performed, then the Socket Communicator
    * will be ready to send and receive messages.
    * @throws KeyStoreException if the Security Provider can not be configured
    * @throws SMRException if a connection cannot be established with
    *                      the SMR.
    */
   public final void connect() throws KeyStoreException, SMRException {
      /**
       * By locking on 'connectLock', it is not possible for
       * an attempt to connect whilst in the process of disconnecting.
       */
      synchronized(connectLock) {
         // A second connect while connected is a no-op. It does not replace the socket, the sender
         // or the receiver.
         if(isConnected()) {
            LOG.info("Ignoring attempt to connect while already connected");
            return;
         }
         /**
          * Create socket to use in connect with Sender & Receiver.
          */
         try {
            if(LOG.isInfoEnabled()) {
               LOG.info("Creating a socket [host=" + config.getHost() + 
                     ", port=" + config.getPort() + "]");
            }
            socket = factory.create();
         } catch(KeyStoreException kse) {
            // KeyStoreException is passed through unchanged so callers can tell a security
            // provider problem from a connection problem. Every other failure is wrapped in
            // SMRException.
            throw kse;
         }
         catch(Exception e) {
            throw new SMRException(e);
         }
         LOG.info("Connecting Sender and Receiver");
         sender = new Sender(this);
         receiver = new Receiver(this);
         /*
          * Send application identity across
          */
         final WireMessage identity = new WireMessage();
         identity.setAction(Protocol.IDENTITY);
         /*
          * The payload is the identity string.
          */
         identity.setPayloadType(Protocol.STRING);
         // The identity bytes use the platform default charset.
         identity.setPayload(getConfig().getIdentity().getBytes());
         /*
          * Read any response from the Server
          */
         try {
            sender.write(identity);
            // The server's reply to the identity message is read here, before receiver.start(), so
            // it never reaches the receiver thread's normal processing. Its content is not kept; a
            // failure to write or read ends the connect with an SMRException.
            new WireMessage(receiver.read());
         } catch(Exception e) {
            throw new SMRException(e);
         }
         connectDate = new Date();
         runPeriodicDiagnostics();
         /*
          * Ensure that both sender and receiver are active and
          * geared up for handle subsequent messages.
          */
         receiver.start();
         // The connected flag is set only after both threads have started. Until then getSender
         // and getReceiver throw IllegalStateException.
         sender.start();
         /*
          * Got to this point, it follows that a valid
          * connection has been established.
          */
         setConnected(true);
         LOG.info("Sender and Receiver are connected");
         // A failure flag still set from an earlier session means this connect is a recovery. That
         // is logged at notice level, and the flags are cleared so the next success is not
         // reported as one.
         if(writeFailure || readFailure) {
            LOG.notice("Succeeded in connecting to the SMR");
            // Reset flags back to their default condition.
            readFailure = false;
            writeFailure = false;
         }
      }
   }
   /**
    * Disconnect ensuring that both the sender and receiver threads
    * are shutdown properly by sending proper notification.
    */
   public final void disconnect() {
      /**
       * By locking on 'connectLock', it is not possible for
       * an attempt to disconnect whilst in the process of connecting.
       */
      synchronized(connectLock) {
         /* 
          * There are some operations in this method, which will do
          * no harm whatsoever if run a number of times.
          */
         preDisconnect();
         // preDisconnect leaves the connected flag set, so postDisconnect's own isConnected check
         // still passes. The flag is cleared only at the end of postDisconnect. Both phases take
         // connectLock again; Java monitors are reentrant, so the nested locking does not block.
         postDisconnect();
      }
   }
   /**
    * Pre disconnect takes place when the node
    * is still considered to be connected.
    * This method and postDisconnect must
    * be called in succession.
    */
   private final void preDisconnect() {
      /**
       * By locking on 'connectLock', it is not possible for
       * an attempt to disconnect whilst in the process of connecting.
       */
      synchronized(connectLock) {
         // Disconnecting when not connected is a no-op. This lets disconnect and handleException
         // both run without stopping the threads twice.
         if(!isConnected()) {
            LOG.debug("Ignoring attempt to disconnect when not connected");
            return;
         }
   
         LOG.info("Stopping Sender, Receiver and QueueSizeMonitor");
         if(sender != null) {
            sender.stop();
         }
         if(receiver != null) {
            receiver.stop();
         }
      }
   }
   /**
    * Post disconnect is the final phase of the 
    * disconnect process. If the node was connected
    * then once invoked it will no longer be connected.
    */
   private final void postDisconnect() {
      /**
       * By locking on 'connectLock', it is not possible for
       * an attempt to disconnect whilst in the process of connecting.
       */
      synchronized(connectLock) {
         if(!isConnected()) {
            LOG.debug("Ignoring attempt to disconnect when not connected");
            return;
         }
         LOG.info("Finishing Receiver Thread");
         if(receiver != null) {
            receiver.close();
         }
         LOG.info("Finishing Diagnostics monitor thread");
         if(monitor != null) {
            monitor.close();
         }
         // Clearing the flag last keeps isConnected true until the receiver and the monitor have
         // been closed.
         setConnected(false);
      }
   }
   /**
    * Convenience method to determine whether 
    * valid connection has been made with
    * the SMR.
    * @return true if connected to SMR, false 
    *         otherwise.
    */
   public final boolean isConnected() {
      return connected;
   }
   /**
    * Designed to set the state of the local connected flag.
    * Note: This should only be called once the Sender and Receiver
    * have been setup correctly.
    * @param connected State of connected flag.
    */
   public final void setConnected(final boolean connected) {
      this.connected = connected;
   }
   /**
    * {@inheritDoc}
    */
   public final void send(final WireMessage message) {
      // send needs a sender, and the sender exists only after connect. With debug on, the log line
      // also reads the sender's queue and decodes the payload with the platform default charset.
      if(LOG.isDebugEnabled()) {
         final StringBuffer buff = new StringBuffer();
         buff.append("Sending message to SMR [").
            append("length=").
            append(message.getLength()).
            append(", queue-size=").
            append(sender.getQueue().size()).
            append(", message=").
            append(new String(message.getBytes())).
            append("]");
         LOG.debug(buff.toString());
      }
      sender.send(message);
   }
   /**
    * {@inheritDoc}
    */
   public final synchronized void addListener(final Listener listener) {
      // Duplicates are detected with equals, so each listener is notified at most once per
      // exception.
      if(!listeners.contains(listener)) {
         if(LOG.isInfoEnabled()) {
            LOG.info("Adding listener to SMR Communicator [listener=" + listener + "]");
         }
         listeners.add(listener);
      }
      else {
         if(LOG.isInfoEnabled()) {
            LOG.info("Ignoring attempt to re-add existing listener [listener=" + listener + "]");
         }         
      }
   }
   /**
    * {@inheritDoc}
    */
   public final synchronized void removeListener(final Listener listener) {
      if(listeners.contains(listener)) {
         if(LOG.isInfoEnabled()) {
            LOG.info("Removing listener from SMR Commnunicator [listener=" + 
                listener + "]");
         }
         listeners.remove(listener);
      }
      else {
         if(LOG.isInfoEnabled()) {
            LOG.info("Ignoring attempt to remove non-existent listener [listener=" + listener + "]");
         }         
      }
   }
   /**
    * @return list of active listeners
    */
   public synchronized List getAllListeners() {
      // A copy is returned, so callers may iterate it while listeners are added or removed.
      return new ArrayList(listeners);
   }
   /**
    * {@inheritDoc}
    */
   public final synchronized void removeAllListeners() {
      LOG.info("Removing all listeners from SMR communicator");
      listeners.clear();
   }
   /**
    * Disconnects and notifies all listeners of the given exception.
    * @param e exception to report
    */
   synchronized void handleException(final Exception e) {
      // The listener list is copied before anything else, so listeners that add or remove
      // themselves from onException do not disturb this loop.
      final List copy = getAllListeners();
      /*
       * Attempt to disconnect!
       */
      try {
         if(LOG.isInfoEnabled()) {
            LOG.info("Handling Exception [reason=" + e.getMessage() + 
               ", action=disconnect and notify " +
               "listeners, listener-count=" + copy.size() + "]", e);
         }
         preDisconnect();
      }
      catch(Exception e1) {
         // A failure while stopping the sender or receiver is only logged, so postDisconnect still
         // runs and the listeners are still notified.
         LOG.error("Failed to disconnect from the SMR", e1);
      }
      postDisconnect();
      /*
       * Notify listeners!
       */
      int n = copy.size();
      for(int i = 0; i < n; i++) {
         final Listener listener = (Listener)copy.get(i);
         listener.onException(e);
      }
   }
   /**
    * @return the config
    */
   public Config getConfig() {
      return config;
   }
   /**
    * @param config the config to set
    */
   public void setConfig(Config config) {
      this.config = config;
   }
   /**
    * @return the factory
    */
   public AbstractSocketFactory getFactory() {
      return factory;
   }
   /**
    * @param factory the factory to set
    */
   public void setFactory(AbstractSocketFactory factory) {
      this.factory = factory;
   }
   /**
    * @return the sender
    */
   public Sender getSender() {
      if(!isConnected() || sender == null) {
         throw new IllegalStateException("Cannot retrieve sender [connected=" + isConnected() + "]");
      }
      return sender;
   }
   /**
    * @return the Receiver
    */
   public Receiver getReceiver() {
      if(!isConnected() || receiver == null) {
         throw new IllegalStateException("Cannot retrieve receiver [connected=" + isConnected() + "]");
      }
      return receiver;
   }
   /**
    * Thread periodically displaying diagnostics.
    */
   private class DiagnosticsMonitorThread extends Thread {
       /**
        * Logger.
        */
       private final Logger LOG = Logger.getLogger(SocketCommunicator.class);
       /**
        * Is the Thread alive or dead?
        */
       private volatile boolean alive = false;
       /**
        * {@inheritDoc}
        */
       public void run() {
           alive = true;
           final Diagnostics diagnostics = new Diagnostics();
           final String identity = config.getIdentity();
           // The thread name example: config name "n1" and identity "app" give
           // "SMR:n1:app:Diagnostics". A null identity gives "SMR:n1:Diagnostics".
           setName("SMR:" + config.getName() + ":" + 
                 ((identity == null) ? "" : identity+":") + "Diagnostics");
           LOG.info("Starting Connection statistics monitor thread");
           while(alive) {
               try {
                   if(alive) {
                       // Each report comes after a full sleep, so the first one appears one
                       // interval after connect. The interval is read from the config on every
                       // pass.
                       Thread.sleep(config.getDiagnosticIntervalMillis());
                   }
                   diagnostics.displayDiagnostics();
               }
               catch(InterruptedException e) {
                   LOG.info("Diagnostics Monitor thread has been interrupted, ending thread");
                   alive = false;
               }
           }
       }
       /**
        * Closes and prepares instance for abandonment.
        */
       private synchronized void close() {
           // Clearing the flag alone would leave the thread asleep for up to a full interval. The
           // interrupt ends the sleep at once, and the catch block then ends the loop.
           alive = false;
           interrupt();
       }
   }
   /**
    * Inner class responsible for displaying diagnostics
    * relating to the given connection.
    */
   private class Diagnostics {
       /**
        * Logger.
        */
       private final Logger LOG = Logger.getLogger(Diagnostics.class);
       /**
        * Displays diagnostics
        */
       public final void displayDiagnostics() {
           /*
            * Only create report if 'LOG.isInfoEnabled()' 
            * returns 'true'.
            */
           if(LOG.isInfoEnabled()) {
               // The whole report is built only when info logging is on, so the counters are
               // neither read nor cleared otherwise.
               final StringBuffer statsBuff = new StringBuffer();
               /*
                * Report memory utilisation
                */
               final long free = Runtime.getRuntime().freeMemory() / ONE_MB;
               final long max = Runtime.getRuntime().maxMemory() / ONE_MB;
               // Used memory is total heap minus free, in whole megabytes; for example 256 MB
               // total and 100 MB free gives 156. Each figure is truncated by integer division
               // before subtracting, so 1.9 MB free shows as 1.
               final long used = Runtime.getRuntime().totalMemory() / ONE_MB - free;
               statsBuff.append("Run-time statistics ").
                   append("[").
                   append("threads=").
                   append(Thread.activeCount()).
                   append(", ").
                   append("max-memory=").
                   append(max).
                   append(", ").
                   append("free-memory=").
                   append(free).
                   append(", ").
                   append("used-memory=").
                   append(used).
                   append("]");
               /*
                * Report Connection Statistics
                */
               statsBuff.append(" Connection Statistics [");
               final long sent = sender.getSentTo();
               // The sent and received counters are read and then cleared, so each report shows
               // only the traffic since the previous report, not a running total.
               sender.clearSentTo();
               final long received = receiver.getReceivedFrom();
               receiver.clearReceivedFrom();
               statsBuff.append("smr-node=").
                   append(getConfig().getHost()).
                   append(":").
                   append(getConfig().getPort()).
                   append(", ").
                   append("sent-to=").
                   append(sent).
                   append(", ").
                   append("received-from=").
                   append(received).
                   append(", ").
                   append("send-q=").
                   append(sender.getQueue().size()).
                   append(", ").
                   append("receive-q=").
                   append(receiver.getQueue().size()).
                   append(", ").
                   append("connect-time=").
                   append(connectDate).
                   append("]");
               LOG.info(statsBuff.toString());
           }                                              
       }

   }
   /**
    * @return the socket
    */
   public Socket getSocket() {
      return socket;
   }
   /**
    * @param socket the socket to set
    */
   public void setSocket(Socket socket) {
      this.socket = socket;
   }
   /**
    * @return the readFailure
    */
   public boolean isReadFailure() {
      return readFailure;
   }
   /**
    * @param readFailure the readFailure to set
    */
   public void setReadFailure(boolean readFailure) {
      this.readFailure = readFailure;
   }	
   /**
    * @return the writeFailure
    */
   public boolean isWriteFailure() {
      return writeFailure;
   }
   /**
    * @param writeFailure the writeFailure to set
    */
   public void setWriteFailure(boolean writeFailure) {
      this.writeFailure = writeFailure;
   }
}
