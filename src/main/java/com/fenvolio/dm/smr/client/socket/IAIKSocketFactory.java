package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.smr.common.iaik.SMRChainVerifier;
import com.fenvolio.dm.smr.common.iaik.Utils;
import com.fenvolio.dm.smr.common.util.ResourceLoader;
import com.fenvolio.dm.util.logging.Logger;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.ssl.CompressionMethod;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Responsible for constructing client sockets that agents will use for sending
 * and receiving long messages over a network using the TLS protocol. These
 * client sockets will be capable of then sending and receiving long messages 
 * from the listening and accepting SMR.
 */
public final class IAIKSocketFactory extends AbstractSocketFactory {

	/** A <code>Logger</code> for this class. */
	private static final Logger LOG = Logger.getLogger( IAIKSocketFactory.class );

	/** Version identifier for this class. */
	public static final String VERSION_ID = "$Id: IAIKSocketFactory.java 60974 2008-03-19 14:02:17Z devuser $";	


	/**
	 * No need to instantiate this class, it can only be done within this
	 * package so this is safe.
	 */
	IAIKSocketFactory () {
		super();
	}

	/** 
	 * Create a client socket using the IAIK TLS libraries. 
	 * 
	 * @throws Exception if the socket cannot be created, i.e. the SMR is 
	 * unavailable.
	 * 
	 * @return a client socket that is ready for use within the application's 
	 * JVM. 
	 */
	protected Socket doCreate () throws Exception {
	    // The PKCS#12 key store is read again on every connect; the stream is closed in the
	    // finally block.
	    InputStream keystoreIs = null;

		try {
	
        	keystoreIs = ResourceLoader.getResource( this.config.getKeyStorePath() );
        	final PKCS12 pfx = new PKCS12( keystoreIs );
        	        	
        	// a bit messy this, but get the password the way it should be got
			final String keystorePasswd = ResourceLoader.getPassword(this.config.getKeyStorePassword());        	
	        // The store is verified with the password before it is decrypted, so a wrong password
	        // fails at this step.
	        pfx.verify( keystorePasswd.toCharArray() );
	        pfx.decrypt( keystorePasswd.toCharArray() );
	
	        final SSLClientContext context = new SSLClientContext();
	        // Certificates from the bags arrive unordered; arrangeCertificateChain orders them
	        // into a chain before they are paired with the private key.
	        final X509Certificate[] brokenIAIKCertChain = Util.convertCertificateChain( CertificateBag.getCertificates( pfx.getCertificateBags() ));
	        context.addClientCredentials( Util.arrangeCertificateChain( brokenIAIKCertChain, false ), pfx.getKeyBag().getPrivateKey() );

	        // set the chain verifier
	        context.setChainVerifier( new SMRChainVerifier( this.config ));
	        // set the cipher suites the client socket can use
	        context.setEnabledCipherSuiteList( Utils.getCipherSuiteList( this.config ));
			context.updateCipherSuites();
			
			context.setEnabledCompressionMethods(CompressionMethod.getDefault());
	

		    // The proxy password is shown as asterisks, or as null when none is set, so its
		    // presence can be seen without its value.
		    if ( LOG.isInfoEnabled() ) {
		    	final StringBuffer proxyConfig = new StringBuffer ();

		    	proxyConfig.append( "Connecting to the SMR (proxying) using [" )
		    			   .append( "com.fenvolio.smr.proxy-host" ).append("=").append(this.config.getProxyHost()).append(", ")
		    			   .append( "com.fenvolio.smr.proxy-port" ).append("=").append(this.config.getProxyPort()).append(", ")
		    			   .append( "com.fenvolio.smr.proxy-user" ).append("=").append(this.config.getProxyLogin()).append(", ")
		    			   .append( "com.fenvolio.smr.proxy-passwd" ).append("=").append(( null == this.config.getProxyPassword() ? null : "*****" )).append(", ")
		    			   .append( "com.fenvolio.smr.proxy-ignore-hosts" ).append("=").append(this.config.getProxyIgnoreHosts()).append("]");
		    	
		    	LOG.info( proxyConfig );
		    }
		        	
        	final long start = System.currentTimeMillis();
        	
        	LOG.debug( "Performing a connect to SMR" );
  
        	// Timing covers the whole connect made by the override below, proxy set-up included.
        	final SSLSocket clientSocket = (SSLSocket) proxyTunnelConnect( context );        	        	
        	final long end = System.currentTimeMillis();
        	
    	    if ( LOG.isInfoEnabled() ) {
        		LOG.info( new StringBuffer ().append( "Connecting to the SMR [time-taken=" )
        									 .append( end - start ).append( "ms]" ).toString());
        	}        	

	        if ( config.isSslDebugOn() ) {
			    clientSocket.setDebugStream( System.out );	
	        }
	        
	        // Options are set after the connect, so the read timeout applies to later reads, not
	        // to the connect.
	        clientSocket.setTcpNoDelay( true );
			clientSocket.setSoTimeout( this.config.getSocketTimeout() );
			   
			if ( LOG.isInfoEnabled() ) {
				final StringBuffer buffer = new StringBuffer ();
				
				buffer.append( "Created client socket with [ciphersuite=" ).append( clientSocket.getActiveCipherSuite()).append( ", " )
						.append( "linger=" ).append( clientSocket.getSoLinger()).append( ", " )
						.append( "timeout=" ).append( clientSocket.getSoTimeout()).append( ", " )
						.append( "port=" ).append( clientSocket.getPort()).append( ", " )
						.append( "localPort=" ).append( clientSocket.getLocalPort()).append( ", " )
						.append( "tcpNoDelay=" ).append( clientSocket.getTcpNoDelay()).append( "]" );

				LOG.info( buffer.toString());
			}			

			return clientSocket;
	    } finally {
	        // Runs whether or not the connect succeeded; a close failure is only logged so it
	        // cannot hide the original exception.
	        if ( null != keystoreIs ) {
		        try {
		            // now the stream can be closed
		            keystoreIs.close();
		        } catch ( final Exception exp ) {
		            LOG.error( new StringBuffer ().append( "Failed to close input stream for [key-store=" )
		                   						  .append( this.config.getKeyStorePath()).append( "]" ).toString(), exp );
		        }
	        }
	    }
    }
	
	/**
	 * Connects through the IAIK library, which also sets up the TLS layer and
	 * uses the proxy when proxying is configured.
	 */
	protected final Socket proxyTunnelConnect ( final Object context ) throws Exception {
		// Replaces the plain HTTP CONNECT of the base class. The context must be an IAIK
		// SSLContext or the cast throws ClassCastException. The proxy address stays null when
		// proxying is off.
		InetAddress proxyHost = null;
		
		if ( this.config.isProxying()) {
		    proxyHost = InetAddress.getByName( this.config.getProxyHost());
		}
		
		return iaik.security.ssl.Utils.proxyConnect( this.config.getHost(), this.config.getPort(), (SSLContext) context,
											         proxyHost, this.config.getProxyPort());
        
	}	
}
