package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.smr.common.jsse.Utils;
import com.fenvolio.dm.smr.common.util.ResourceLoader;
import com.fenvolio.dm.util.logging.Logger;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Responsible for constructing client sockets that agents will use for sending
 * and receiving long messages over a network using the TLS protocol. These
 * client sockets will be capable of then sending and receiving long messages 
 * from the listening and accepting SMR.
 */
public final class JSSESocketFactory extends AbstractSocketFactory {

	/** A <code>Logger</code> for this class. */
	private static final Logger LOG = Logger.getLogger( JSSESocketFactory.class );
	/** Version identifier for this class. */
	public static final String VERSION_ID = "$Id: JSSESocketFactory.java 61983 2008-07-16 12:21:11Z builduser $";	

	private static final long serialVersionUID = 1L;

	/**
	 * No need to instantiate this class, it can only be done within this 
	 * package so this is safe. 
	 */
	JSSESocketFactory () {
		super();
	}

	/** 
	 * Create a client socket using the JSSE TLS libraries. 
	 * 
	 * @throws Exception if the socket cannot be created, i.e. the SMR is 
	 * unavailable.
	 * 
	 * @return a client socket that is ready for use within the application's 
	 * JVM.
	 */
	protected Socket doCreate ()  throws Exception {
	    // Loads the key and trust stores on every call and builds a fresh TLS context, then
	    // connects directly or through the proxy tunnel. Both streams are closed in the finally
	    // block.
	    InputStream keystoreIs = null;
	    InputStream truststoreIs = null;
		SSLSocket socket;
				
		try {

        	keystoreIs = ResourceLoader.getResource( this.config.getKeyStorePath() );
        	final KeyStore keystore = KeyStore.getInstance( this.config.getKeyStoreType() );        
        	
        	// a bit messy this, but get the password the way it should be got
			final String keystorePasswd = ResourceLoader.getPassword(this.config.getKeyStorePassword());        	
        	keystore.load( keystoreIs, keystorePasswd.toCharArray() );
 			// Fails before any key manager is built when no certificate in the key store is still
 			// valid.
 			validate( keystore );

        	// "SunX509" is a JSSE provider algorithm name; getInstance throws
        	// NoSuchAlgorithmException where no provider offers it.
        	final KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
        	kmf.init( keystore, keystorePasswd.toCharArray() );

			final KeyStore truststore = KeyStore.getInstance( this.config.getTrustStoreType() );
        	
 			// a bit messy this, but get the password the way it should be got
			final String truststorePasswd = ResourceLoader.getPassword(this.config.getTrustStorePassword());        	
 			
	        truststoreIs = ResourceLoader.getResource( this.config.getTrustStorePath() );
        	truststore.load( truststoreIs,  truststorePasswd.toCharArray());
 			validate( keystore );

			final TrustManagerFactory tmf = TrustManagerFactory.getInstance( "SunX509" );
			tmf.init( truststore );
			
			final SSLContext sslc = SSLContext.getInstance( "TLS" );
			// A null SecureRandom lets JSSE use its default source.
			sslc.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );	    			

			SSLSocketFactory sf = sslc.getSocketFactory();	
			SSLSocket sslSocket;
			
			if ( this.config.isProxying()) {
		        // The tunnel is a plain socket opened by the base CONNECT; TLS is layered over it
		        // with autoClose true, so closing the TLS socket also closes the tunnel.
		        Socket tunnel = proxyTunnelConnect(null);
		        // now layer javax.net.ssl over the connected tunnel
		        sslSocket = (SSLSocket) sf.createSocket( tunnel, this.config.getHost(), this.config.getPort(), true );
		    } else {
		    	sslSocket = (SSLSocket) sf.createSocket( this.config.getHost(), this.config.getPort() );	        	
		    }

		    // check that the server's certificate names the host connected to
		    final SSLParameters params = sslSocket.getSSLParameters();
		    // The server certificate must match getHost(). This is set before startHandshake
		    // below, so it applies to the first handshake.
		    params.setEndpointIdentificationAlgorithm( "HTTPS" );
		    sslSocket.setSSLParameters( params );
		     
			sslSocket.setEnabledCipherSuites( Utils.getCipherSuiteList( this.config, sslSocket ));
			sslSocket.setTcpNoDelay( true );
		    // The read timeout also limits reads made during the handshake below.
		    sslSocket.setSoTimeout( this.config.getSocketTimeout() );   
		    
		    // have to do this so that the SSL handshake is synchronised
		    final Object handShakeLock = new Object();
		    
			// Read before the listener is added so the listener can log the address without
			// touching the socket.
			final SocketAddress sAddr = sslSocket.getRemoteSocketAddress();
			
			// this is used to get completion of the handshake 
	        sslSocket.addHandshakeCompletedListener( new HandshakeCompletedListener () { 
	        	// Set when the listener is created, just before the handshake starts, so
	        	// time-taken approximates the handshake time.
	        	final long now = System.currentTimeMillis ();
	        	
	        	public void handshakeCompleted ( final HandshakeCompletedEvent event ) {
	        		if ( LOG.isInfoEnabled() ) {
	        			LOG.info( new StringBuffer ().append( "SSL handshake completed [" ).append( "ip-address=" ).append( sAddr )
	        							     	  .append( ", " ).append( "time-taken=" ).append( System.currentTimeMillis() - now ).append( "ms, " )
		     		     						  .append( "cipher-suite=" ).append( event.getCipherSuite()).append("]" ).toString() );	
	        		}
	        		
	        		// The listener may run on another thread; it can only notify once the waiting
	        		// thread has released the lock inside wait.
	        		synchronized ( handShakeLock ) {
	        			handShakeLock.notify();
	        		}
	    		}
	        });
	        
			// The lock is held across startHandshake and wait, so the listener's notify cannot
			// happen before wait begins and get lost.
			synchronized ( handShakeLock ) {	
				sslSocket.startHandshake();
	    	   	handShakeLock.wait();
	    	   	socket = sslSocket;
			}

	    } finally {
	        // Close failures are logged without rethrowing so they cannot replace an exception
	        // from the try block.
	        if ( null != keystoreIs ) {
		        try {
		            // now the stream can be closed
		            keystoreIs.close();
		        } catch ( final Exception exp ) {
		            LOG.error(  new StringBuffer ().append( "Failed to close input stream [" )
	                   						       .append( "key-store=" ).append( this.config.getKeyStorePath() ).append( "]" ).toString() );
		        }
	        }
	        
	        if ( null != truststoreIs ) {
		        try {
		            // now the stream can be closed
		        	truststoreIs.close();
		        } catch ( final Exception exp ) {
		            LOG.error(  new StringBuffer ().append( "Failed to close input stream [" )
	                   						       .append( "trust-store=" ).append( this.config.getTrustStorePath() ).append( "]" ).toString() );
		        }
	        } 	        
	    }
    
		// socket is assigned only after the handshake notification, so any earlier failure throws
		// instead of returning.
		return socket;
	}
	
	/**
	 * Check if there are any valid certificates available. Does this because 
	 * the API does not check this, it will just log the certificate, so all I 
	 * have to do is make sure that there is at least one valid certificate. In
	 * the TLS handshake the key manager will select the valid certificate(s).
	 * <p />
	 * Does not check the chain.
	 * 
	 * @throws KeyStoreException if the store cannot be read or no certificate
	 * in it is valid
	 * 
	 * @param store is the key store to validate certificates from.
	 **/
	protected void validate ( KeyStore store ) throws KeyStoreException {
	    // Only notAfter is compared with the current time; notBefore is not checked. A certificate
	    // that is not X.509 is counted as valid without any date check.
	    final Enumeration aliases = store.aliases();
	    boolean someCertValid = false;	    
	    // Keyed by subject name, so expired certificates with the same subject show only once in
	    // the message.
	    final Map expiredCertAliases2Dates = new HashMap();
	    
	    final long now = new java.util.Date().getTime();
	    
	    while ( aliases.hasMoreElements()) {	     
	        final String name = (String) aliases.nextElement();
	        final java.security.cert.Certificate cert = store.getCertificate( name );
	        
	        if ( cert instanceof java.security.cert.X509Certificate ) {
		        final java.security.cert.X509Certificate x509Cert = (java.security.cert.X509Certificate) cert;
		        final String identity = x509Cert.getSubjectDN().getName();
		        final java.util.Date date = x509Cert.getNotAfter();
		
		        final long notAfter = date.getTime();
		        
		        // A certificate whose notAfter equals the current millisecond still counts as
		        // valid.
		        if ( notAfter < now ) {
		            expiredCertAliases2Dates.put( identity, date );   
		            continue;
		        } else {
		            LOG.info( new StringBuffer ().append( "Have a certificate for this SSL handshake [" )
						   .append( "identity=" ).append( identity )
						   .append( ", " ).append( "valid-until=" ).append( date )
						   .append( "]" ).toString() );
		        }
		
		        someCertValid = true;
			} else{ // cannot dig for the identity
		        LOG.info( new StringBuffer ().append( "Have a certificate for this SSL handshake which is not X509 [" )
						   .append( "name=" ).append( name )
						   .append( ", " ).append( "type=" ).append( cert.getType() )
						   .append( "]").toString());

			    someCertValid = true;
		    }
	    }

	    // An empty store has no aliases and also ends here, with an empty list in the message.
	    if ( !someCertValid ) {
	        final StringBuffer buffer = new StringBuffer ();
	        
	        buffer.append( "Digital certificate(s) expired [" );
	        final Set keys = expiredCertAliases2Dates.keySet();
	        final Iterator i = keys.iterator();
	        
	        while ( i.hasNext()) {
	            final String identity = (String) i.next();
	            final Date date = (Date) expiredCertAliases2Dates.get( identity );
				buffer.append( "(" ).append( "name=" ).append( identity )
                      .append( ", " ).append( "valid-to=" ).append( date ).append( ")" );
	        }
	        
	        buffer.append( "]" );
	        
	        throw new KeyStoreException( buffer.toString());
	    }
	}
}
