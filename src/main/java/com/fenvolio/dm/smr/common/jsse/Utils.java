package com.fenvolio.dm.smr.common.jsse;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

//  Utils
//
//  Utility methods for JSSE/SSL sockets.
//
public final class Utils {

  // Obtain the logger
  private static final Logger LOG = Logger.getLogger( Utils.class );
  private static final long serialVersionUID = 1L;

  // Version Information
  public static final String VERSION_ID = "$Id: Utils.java 55572 2007-10-12 09:59:49Z devuser $";

  /**
   * Constructor
   * As this class does not contain any instance data but just static methods, this class should
   * not be instantiated.
   */
  private Utils() {
    //  Not used
  }

  /**
   *  Method to specify the required cipher suites. The cipher suites enabled by default
   *  for the socket are used.
   *
   *  @param config   The configuration
   *  @param sslSck   The SSL socket, sever or client
   *  @return  An array containing the name of the enabled cipher suites
   */
  public static String[] getCipherSuiteList ( final Config config, final Object sslSck ) {

    // Enable the default cipher suites
    LOG.info( "Enabling default cipher suites" );
    String[] enabledCipherSuites;
    // sslSck must be an SSLSocket or SSLServerSocket. Any other object fails the cast with
    // ClassCastException, and null fails with NullPointerException. The config argument is not
    // read.
    if ( sslSck instanceof SSLSocket )
      enabledCipherSuites = (( SSLSocket )sslSck ).getEnabledCipherSuites();
    else
      enabledCipherSuites = (( SSLServerSocket )sslSck ).getEnabledCipherSuites();

    // Now display for user
    if ( LOG.isDebugEnabled() )
      displayCiphers( enabledCipherSuites );
    return enabledCipherSuites;
  }

  /**
   * Method to display the cipher suites that have been enabled
   * @param  enabledCipherSuites  The enabled cipher suites
   */
  private static void displayCiphers( final String[] enabledCipherSuites ) {
    StringBuffer buff = new StringBuffer();
    buff.append( "Specified cipher suites [suites=" );
    for ( int i=0; i < enabledCipherSuites.length; i++ ) {
      buff.append( enabledCipherSuites[i] ).append( ", " );
    }
    // Only strips the trailing ", " when at least one suite was added. For example, {"A","B"} logs
    // "Specified cipher suites [suites=A, B]", and an empty array logs "[suites=]".
    if ( enabledCipherSuites.length > 0 )
      buff.delete( buff.length()-2, buff.length() );
    buff.append( "]" );
    LOG.debug( buff );
  }

}
