package com.fenvolio.dm.smr.common.guid;

/**
 * Unique identifier generator.
 */
public interface GuidGenerator {

    // CVS ID
    public static final String VERSION_ID = "$Id: GuidGenerator.java 28739 2006-02-27 09:13:44Z devuser $";

    /**
     * Generate id.
     * @return An id
     */
    String getId();
}
