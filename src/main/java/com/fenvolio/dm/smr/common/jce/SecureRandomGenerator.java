package com.fenvolio.dm.smr.common.jce;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.util.logging.Logger;

import java.security.SecureRandom;

//  SecureRandomGenerator
//  Utility class to seed secure random number generators.
//  
public final class SecureRandomGenerator {

  //  Obtain the logger
  private static final Logger LOG = Logger.getLogger( SecureRandomGenerator.class );

  public static final String VERSION_ID = "$Id: SecureRandomGenerator.java 29868 2006-03-13 17:34:14Z devuser $";

  /**
   *  Constructor
   *  There's no good reason you should want to instantiate this class
   */
  private SecureRandomGenerator() {
    //  Not used
  }

  /**
   *  Utility method to construct and seed a <CODE>SecureRandom</CODE> instance.
   *  It firstly attempts to construct a new instance of the class
   *  <CODE>secure-random-class</CODE> and if this fails it falls back to the class
   *  <CODE>default-secure-random-class</CODE>.
   *
   *  @param config  The configuration system
   */
  public static void seed( final Config config ) {
    SecureRandom prng;
    try {
      // If the configured class cannot be loaded, cast or instantiated, the default class is
      // tried. A failure there is rethrown as a RuntimeException, so the caller gets no generator.
      prng = (SecureRandom )Class.forName( config.getSecureRandomClass() ).newInstance();
    
    } catch ( Exception e ) {
      LOG.warn( "Failed to construct secure random class, trying default "
          + "[class=" + config.getSecureRandomClass() + ", default-class="
          + config.getDefaultSecureRandomClass() + "]" );
      try {
        prng = (SecureRandom )Class.forName( config.getDefaultSecureRandomClass() ).newInstance();
  
      } catch ( Exception e1 ) {
        throw new RuntimeException( "Failed to construct default secure random class "
          + "[class=" + config.getDefaultSecureRandomClass() + "]", e1 );
      }
    }

    // Seed the PRNG
    long start = System.currentTimeMillis();
    // For SecureRandom, setSeed adds to the existing seed rather than replacing it, so the clock
    // value only adds entropy.
    prng.setSeed( System.currentTimeMillis() );
    // One value is drawn so that the timed span covers the generator producing output, not just
    // taking the seed.
    prng.nextInt();
    long finish = System.currentTimeMillis();
    
    // Log how long seeding took
    if ( LOG.isInfoEnabled() )
      LOG.info( "Seeding secure random number generator completed "
        + "[time-taken=" + ( finish - start ) + "ms]" );
  }

}
