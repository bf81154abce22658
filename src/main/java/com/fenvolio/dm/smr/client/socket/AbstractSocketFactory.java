package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.util.Base64Encoder;
import com.fenvolio.dm.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * Responsible for constructing client sockets that agents will use for sending
 * and receiving long messages over a network. These client sockets will be
 * capable of then sending and receiving long messages from the listening and
 * accepting SMR.
 */
public abstract class AbstractSocketFactory {

	/** A <code>Logger</code> for this class. */
	private static final Logger LOG = Logger.getLogger(AbstractSocketFactory.class);
	
	/** Object used by closing a client socket.*/
	private static Object closeLock = new Object();

	/** The user agent for any CONNECT to a proxy, consists of the JAVA version . */
	private static final String USER_AGENT = new StringBuffer().append("Java/").append(System.getProperty("java.version")).toString();
	
	/** The socket configuration (the valuable stuff). */
	protected Config config;

	/**
	 * Did the last attempt to bind a socket fail? Will be used as a means of
	 * controlling logging, i.e. status of a socket will only be logged to the
	 * error level on failure.
	 */
	private boolean bindFailure;
	
	/** 
	 * Prevent external instantiation.
	 */
	protected AbstractSocketFactory () {
		super();
	}

    /**
     * Validates the factory name, host and port, copies the rest into a new Config unchecked, and
     * builds the concrete factory from it. Throws IllegalArgumentException for a null factory name
     * or host, or a port of zero or less.
     */
    public static AbstractSocketFactory getInstance ( final String factoryName, 
    												  final String securityProviderClass,
                                                      final String certificateSelector, final String host, final int port,
                                                      final String proxyHost, final int proxyPort,
                                                      final String proxyIgnoreHosts, final String proxyLogin,
                                                      final String proxyPassword, final String keystorePath,
                                                      final String keystorePassword, final String keystoreType,
                                                      final String trustStorePath, final String trustStorePassword,
                                                      final String trustStoreType, final int socketTimeout ) {

        final Config conf = new Config();
    	if ( factoryName == null ) {
    		throw new IllegalArgumentException ("Cannot specify a null secure client socket factory");        
    	}

    	if ( null == host ) {
    		throw new IllegalArgumentException ("Cannot specify a null host");        
    	}

    	// Only the lower bound of the port is checked here.
    	if ( 0 >= port ) {
    		throw new IllegalArgumentException ("Cannot specify a port <= 0");        
    	}        

        conf.setHost(host);
        conf.setPort(port);
        conf.setProxyHost(proxyHost);
        conf.setProxyPort(proxyPort);
        conf.setProxyIgnoreHosts(proxyIgnoreHosts );

        // A proxy host that is null or only whitespace does not switch proxying on, so
        // setProxying(true) is not called.
        if(null != proxyHost && !"".equals(proxyHost.trim()))
        {
            conf.setProxying(true);
        }
        conf.setProxyLogin(proxyLogin);
        conf.setProxyPassword(proxyPassword);
        conf.setKeyStorePath(keystorePath);
        conf.setKeyStorePassword(keystorePassword);
        conf.setKeyStoreType(keystoreType);
        conf.setTrustStorePath(trustStorePath);
        conf.setTrustStorePassword(trustStorePassword);

        conf.setTrustStoreType(trustStoreType);
        conf.setSocketTimeout(socketTimeout );
    	// Set the socket factory (must exist).
    	conf.setSocketFactory( factoryName );
    	// Set the security provider (must exist).
    	conf.setSecurityProviderClass( securityProviderClass );
    	// Set the certificate selector (does not have to exist, but type must be correct).
    	conf.setCertificateSelectorClass( certificateSelector );
        		
        // Shares the reflective construction and security provider set-up with callers that
        // already hold a Config.
        return getInstance (conf);
    }
	
	/**
	 * Get a concrete instance of an <code>AbstractSocketFactory</code>.
	 * 
	 * @param config maintains the socket configuration (the stuff you can strip
	 * information from such as hostname, passwords etc). 
	 * 
	 * @return the concrete client socket factory, e.g. a
	 * <code>JSSESocketFactory</code> or an
	 * <code>IAIKSocketFactory</code>
	 */
	public static AbstractSocketFactory getInstance ( final Config config ) {
        final String factoryName = config.getSocketFactory();

		if ( LOG.isDebugEnabled() ) {
			LOG.debug(new StringBuffer ().append( "Getting concrete client socket factory instance [class=" )
                                         .append( factoryName ).append( "]" ).toString());

		}
		
        try {
            // The concrete factories have package-private constructors; newInstance can call them
            // because this class is in the same package.
            final Class factory = Class.forName(factoryName);
            AbstractSocketFactory asf = (AbstractSocketFactory) factory.newInstance();
            asf.setConfig(config);
            return asf;
        } catch ( final Exception exp ) {
            throw new RuntimeException( new StringBuffer ().append( "Failed to construct concrete socket factory " )
                                                            .append( "[class=" ).append( factoryName ).append( "]" ).toString(), exp );
        }
	}
	
    protected void setConfig( final Config config ) throws Exception
    {
        // The config is stored before the provider is set up; if initialiseSecurityProvider
        // throws, getInstance drops this instance.
        this.config = config;
        config.initialiseSecurityProvider();
    }
	
	/**
	 * Get a new client socket.
	 * 
	 * @throws Exception if a client socket cannot be created.
	 * 
	 * @return a client socket ready to accept secure long messages.
	 */
	public final Socket create () throws Exception {
		// Built before connecting so that success and failure logs describe the same settings;
		// passwords are written as asterisks and never read from the config.
		final String connectConfig = new StringBuffer ().append( "[" ).append( "com.fenvolio.smr.host" )
                                   					 	.append( "=" ).append( this.config.getHost() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.port" ).append( "=" ).append( this.config.getPort() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.socket-timeout-ms" ).append( "=" ).append( this.config.getSocketTimeout() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.proxy-host" ).append( "=" ).append( this.config.getProxyHost() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.proxy-port" ).append( "=" ).append( this.config.getProxyPort() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.proxy-user" ).append( "=" ).append( this.config.getProxyLogin() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.proxy-passwd" ).append( "=*****, " )
                                   					 	.append( "com.fenvolio.smr.proxy-ignore-hosts" ).append( "=" ).append( this.config.getProxyIgnoreHosts() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.keystore-path" ).append( "=" ).append( this.config.getKeyStorePath() ).append( ", " )
                                   					 	.append( "com.fenvolio.smr.keystore-passwd" ).append( "=*****]" ).toString();
		
		try {
			final Socket socket = doCreate();
			
			// A notice is logged only when a connect succeeds after a failure, so a run of
			// successes stays quiet.
			if ( bindFailure ) {
				LOG.notice("Connected to client socket " + connectConfig );
			}
			
			bindFailure = false;
			
			return socket;
		} catch ( final Exception exp ) {
			// Only the first failure in a run is logged at error with its stack trace; later ones
			// go to info without it until a success clears the flag. Example: fail, fail, succeed
			// logs error, info, notice.
			if ( !bindFailure ) {
				LOG.error("Failed to get a client socket " + connectConfig, exp );
				bindFailure = true;
			} else {				
				if ( LOG.isInfoEnabled() ) {
					LOG.info("Failed to get a client socket " + connectConfig );
				}
			}
			
			// The original exception reaches the caller unchanged.
			throw exp;
		}
	}

	/**
	 * Subclasses implement this method to create a client socket with the 
	 * correct security provider. For instance, a IAIK-specific factory will 
	 * create a secure socket using the IAIK Security Provider and an JSSE-
	 * specific factory will do the same but using JSSE. 
	 * 
	 * @throws Exception if the socket cannot be created. 
	 * 
	 * @return the client socket.
	 */
	protected abstract Socket doCreate () throws Exception;
	
	/**
	 * Calls the CONNECT method on the proxy, so that a tunneled connection over
	 * the proxy is established. Request is done via HTTP 1.0, user is
	 * identified by the proxy login/password.
	 * 
	 * @param context the context needed to set up the TLS layer 
	 * 
	 */
	protected Socket proxyTunnelConnect (final Object context) throws Exception {
		String host = this.config.getProxyHost();
		if ( null != host && host.startsWith( "http://" )) {
			host = host.substring( "http://".length());
		}
		
		final Socket tunnel = new Socket( host, this.config.getProxyPort());
		// Stays empty when no proxy login is set; the catch below masks it only when it is
		// non-empty.
		String authCredentials = "";
		String message = null;
		
		try {
			final OutputStream out = tunnel.getOutputStream();
		    
		    if ( this.config.getProxyLogin() != null ) {
				
		    	final String login = new StringBuffer () .append(this.config.getProxyLogin())
                                                         .append(":")
                                                         .append(this.config.getProxyPassword())
                                                         .toString();
				// Starts with CRLF so that it ends the User-Agent line before adding its own
				// header.
				authCredentials = new StringBuffer ().append( "\r\nProxy-Authorization: Basic " )
													 .append( Base64Encoder.encode(login.getBytes()))
													 .toString();
		    }
		    
		    // The request ends with CRLF CRLF, the empty line that ends the HTTP header block.
		    message = new StringBuffer().append( "CONNECT " )
                                        .append( this.config.getHost()).append( ":" )
                                        .append( this.config.getPort()).append( " HTTP/1.0\n" )
                                        .append( "User-Agent: " )
                                        .append( USER_AGENT )
                                        .append( authCredentials )
                                        .append( "\r\n\r\n" )
                                        .toString();
		    
		    // write a ascii7 string
		    byte[] b;
		    // Falls back to the platform default charset if the named charset is not supported.
		    try {
				b = message.getBytes("ASCII7");
			} catch ( final UnsupportedEncodingException exp ) {
				b = message.getBytes();
			}
		    
			out.write( b );
			out.flush();
		} catch ( final IOException exp ) {
			// never log the proxy credentials
			String loggedMessage = message;
			// Basic credentials are only Base64, which anyone can decode, so they are masked
			// before the request is logged.
			if ( null != loggedMessage && authCredentials.length() > 0 ) {
				loggedMessage = loggedMessage.replace( authCredentials, "\r\nProxy-Authorization: Basic *****" );
			}
			LOG.error( new StringBuffer().append( "Failed to connect using [message=" ).append( loggedMessage ).append( "]" ).toString(), exp );
			// The tunnel is closed on a write failure so the socket is not left open, then the
			// exception propagates.
			close( tunnel );
			throw exp;
		}

		try {
			// wait until whole response was read from the proxy
			final byte[] reply = new byte[ 200 ];
			int replyLen = 0;
			int newlinesSeen = 0;
			boolean headerDone = false; // header received

			final InputStream in = tunnel.getInputStream();
		
			// Reads one byte at a time until two LFs arrive with only CRs between them, the empty
			// line that ends the proxy's header. Reading single bytes leaves anything after the
			// header unread in the tunnel.
			while( 2 > newlinesSeen ) {
				final int i = in.read();
			
				if ( 0 > i ) {
					throw new IOException( "Unexpected EOF from the proxy" );
				}
			
				if( '\n' == i ) {
					// After the first LF no more bytes are stored, so reply holds only the status
					// line without its line ending.
					headerDone = true;
					++newlinesSeen;
				} else if( '\r' != i ) {
					newlinesSeen = 0;
				
					// Bytes past the 200-byte buffer are dropped silently.
					if ( !headerDone && replyLen < reply.length ) {
						reply[replyLen++] = (byte) i;
					}
				}
			}
		 	String replyStr;
	 	
		    try {
		    	replyStr = new String( reply, 0, replyLen, "ASCII7" );
			} catch (final UnsupportedEncodingException exp ) {
				replyStr = new String( reply, 0, replyLen );
			}
	
		    // check if the tunneling was successful
		    if( !replyStr.startsWith( "HTTP/1.0 200" ) && !replyStr.startsWith( "HTTP/1.1 200" )) {
		    	throw new IOException( "Unable to tunnel through proxy "
		                             + "[url=" + this.config.getProxyHost() + ":"
		                             			+ this.config.getProxyPort()
		                             + ", proxy-reply=\"" + replyStr + "\"]" );
		    }
		} catch ( final IOException exp ) {
			// The tunnel is closed on a read failure or a refused CONNECT before the exception
			// propagates.
			close( tunnel );
			throw exp;
		}

		return tunnel;
	}
	
	/**
     * Close a socket.
     * 
     * @param socket is the socket to close
	 */
	public static void close ( Socket socket ) {	
	    // One static lock serialises every close made through this class, across all factory
	    // instances.
	    synchronized ( closeLock ) {
	    	// A null or already closed socket is ignored and logged only at debug.
	    	if ( null == socket || socket.isClosed() ) {
	    		if ( LOG.isDebugEnabled() ) {
	    			LOG.debug( new StringBuffer ().append( "Ignoring attempt to close socket "
	                                                     + "[socket=" ).append( socket ).append( "]" ).toString());
	    		}
	    		socket = null;
	    		return;
	    	}	
	
			try {	
			    if ( LOG.isInfoEnabled() ) {
			    	LOG.info( new StringBuffer ().append( "Closing socket [socket=" ).append( socket ).append( "]" ).toString());
			    }
			    
				socket.close();
				socket = null;
			} catch ( final Throwable throwable ) {
				LOG.error( "Failed to close socket", throwable );
			}
	    }
	}
}
