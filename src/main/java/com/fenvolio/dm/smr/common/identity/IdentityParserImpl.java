/*
 * Classifies an identity string by its last two characters: a colon in second-last place makes it
 * non-specific, and the final character, compared with the last element of Protocol.ONE or
 * Protocol.ALL, then decides single or multiple.
 */
package com.fenvolio.dm.smr.common.identity;

import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.util.logging.Logger;

//  IdentityParserImpl
//  Implementation of IdentityParser
//  
public final class IdentityParserImpl implements IdentityParser {

  //  Obtain the logger
  private static final Logger LOG = Logger.getLogger(IdentityParserImpl.class);
  private static final long serialVersionUID = 1L;

  public static final String VERSION_ID = "$Id: IdentityParserImpl.java 29868 2006-03-13 17:34:14Z devuser $";
  
  public final boolean isSpecific( final String identity ) {
    boolean result = true;
    // For example "ab:c" gives false; strings shorter than two characters make charAt throw.
    if ( ':' == identity.charAt( identity.length() - 2 ) )
      result = false;

    return result;
  }

  public final boolean isSingle( final String identity ) {
    boolean result = false;
    // Both checks must hold, so a matching final character without a preceding colon returns
    // false.
    if ( identity.charAt( identity.length() - 1 ) == Protocol.ONE[Protocol.ONE_LEN - 1]
        && ':' == identity.charAt( identity.length() - 2 ) )
      result = true;

    return result;
  }

  public final boolean isMultiple( final String identity ) {
    boolean result = false;
    if ( identity.charAt( identity.length() - 1 ) == Protocol.ALL[Protocol.ALL_LEN - 1]
        && ':' == identity.charAt( identity.length() - 2 ) )
      result = true;

    return result;
  }
}
