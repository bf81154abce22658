package com.fenvolio.dm.smr.example;

import com.fenvolio.dm.smr.client.connection.Listener;
import com.fenvolio.dm.smr.client.connection.SocketCommunicator;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Example: connects to an SMR node as one identity, sends a text to another
 * identity, prints what it receives, and disconnects.
 * <p>
 * Arguments are name=value pairs: host, port, identity, destination, text,
 * factory (socket factory class), keyStore, keyStorePassword, keyStoreType,
 * trustStore, trustStorePassword, trustStoreType, cipherSuites (comma
 * separated), provider (security provider class), selector (MS certificate
 * selector class), proxyHost, proxyPort, proxyLogin, proxyPassword and wait
 * (seconds).
 * <p>
 * It sends its text every second until a message arrives, then once more
 * for a peer that connected since, so two examples naming each other as
 * destination each print the other's text.
 */
public final class SMRExample {

   private SMRExample() {
   }

   public static void main(final String[] args) throws Exception {
      final Map options = new HashMap();
      for(int i = 0; i < args.length; i++) {
         final int equals = args[i].indexOf('=');
         options.put(args[i].substring(0, equals), args[i].substring(equals + 1));
      }
      final Config config = new Config();
      config.setHost(option(options, "host", "localhost"));
      config.setPort(Integer.parseInt(option(options, "port", "7000")));
      config.setIdentity(option(options, "identity", "example:alice"));
      config.setSocketFactory("com.fenvolio.dm.smr.client.socket." + option(options, "factory", "NonSecureSocketFactory"));
      config.setKeyStorePath(option(options, "keyStore", null));
      config.setKeyStorePassword(option(options, "keyStorePassword", null));
      config.setKeyStoreType(option(options, "keyStoreType", "PKCS12"));
      config.setTrustStorePath(option(options, "trustStore", null));
      config.setTrustStorePassword(option(options, "trustStorePassword", null));
      config.setTrustStoreType(option(options, "trustStoreType", "PKCS12"));
      config.setCipherSuites(Arrays.asList(option(options, "cipherSuites", "ALL").split(",")));
      config.setSecurityProviderClass(option(options, "provider", null));
      config.setCertificateSelectorClass(option(options, "selector", null));
      if(options.containsKey("proxyHost")) {
         config.setProxying(true);
         config.setProxyHost(option(options, "proxyHost", null));
         config.setProxyPort(Integer.parseInt(option(options, "proxyPort", "8888")));
         config.setProxyLogin(option(options, "proxyLogin", null));
         config.setProxyPassword(option(options, "proxyPassword", null));
      }
      final long wait = 1000L * Integer.parseInt(option(options, "wait", "10"));

      final Object received = new Object();
      final boolean[] done = new boolean[1];
      final SocketCommunicator communicator = new SocketCommunicator(config);
      communicator.addListener(new Listener() {
         public void onMessage(final WireMessage message) {
            System.out.println("Received [from=" + new String(message.getOrigin()) +
                  ", text=" + new String(message.getPayload()) + "]");
            synchronized(received) {
               done[0] = true;
               received.notifyAll();
            }
         }
         public void onException(final Exception e) {
            System.out.println("Failure [reason=" + e + "]");
         }
      });
      communicator.connect();
      System.out.println("Connected [identity=" + config.getIdentity() + "]");

      final WireMessage message = new WireMessage();
      message.setPayloadType(Protocol.STRING);
      message.setDestinations(Arrays.asList(new String[] {option(options, "destination", "example:bob")}));
      message.setPayload(option(options, "text", "Hello").getBytes());
      final long end = System.currentTimeMillis() + wait;
      synchronized(received) {
         while(!done[0] && System.currentTimeMillis() < end && communicator.isConnected()) {
            communicator.send(message);
            received.wait(1000);
         }
      }
      if(done[0]) {
         communicator.send(message);
         Thread.sleep(500);
      }
      communicator.disconnect();
      System.out.println("Disconnected");
      // a certificate dialog, once shown, leaves AWT threads that keep the JVM alive
      System.exit(0);
   }

   private static String option(final Map options, final String name, final String defaultValue) {
      return options.containsKey(name) ? (String)options.get(name) : defaultValue;
   }
}
