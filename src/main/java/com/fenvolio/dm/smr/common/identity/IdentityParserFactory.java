package com.fenvolio.dm.smr.common.identity;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.util.logging.Logger;

public final class IdentityParserFactory {

  private static final Logger LOG = Logger.getLogger(IdentityParserFactory.class);

  // Singleton Pattern
  private static IdentityParser parser;

  /** Constructor
   */
  private IdentityParserFactory() {
    // Not used
  }

  /** Creates the identity parser, or returns the one already created
   */
  public static IdentityParser create( final Config config ) {

    // Get the implementation type
    String type = config.getIdentityParser();

    // Create the identity parser
    if ( null == parser ) {
      // Only the first call builds the parser. Later calls return that instance and ignore the
      // configured type. The class needs a public no-argument constructor.
      try {
        parser = (IdentityParser)Class.forName( type ).newInstance();

      } catch ( Exception e ) {
        throw new RuntimeException( "Failed to construct message parser " + "[class="+type+"]", e );

      }
    }
    return parser;
  }

}
