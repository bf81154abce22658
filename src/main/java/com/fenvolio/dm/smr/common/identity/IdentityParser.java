/*
 * Declares three boolean checks that classify an identity string as specific, single or multiple.
 */
package com.fenvolio.dm.smr.common.identity;

public interface IdentityParser {

  public static final String VERSION_ID = "$Id: IdentityParser.java 28739 2006-02-27 09:13:44Z devuser $";

  public boolean isSpecific( String identity );
  public boolean isSingle( String identity );
  public boolean isMultiple( String identity );

}
