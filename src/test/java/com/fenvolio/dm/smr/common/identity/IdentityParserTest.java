/*
 * Checks that a parser built from a default Config puts each sample identity in exactly one class.
 * "app:node" is specific, "app:1" is single and "app:*" is multiple, and each answers false to the
 * other two checks.
 */
package com.fenvolio.dm.smr.common.identity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvolio.dm.smr.common.Config;

import org.junit.Test;

public class IdentityParserTest {

    @Test
    public void specificSingleAndMultipleIdentities() {
        IdentityParser parser = IdentityParserFactory.create(new Config());
        assertTrue(parser.isSpecific("app:node"));
        assertFalse(parser.isSingle("app:node") || parser.isMultiple("app:node"));
        assertTrue(parser.isSingle("app:1"));
        assertFalse(parser.isSpecific("app:1") || parser.isMultiple("app:1"));
        assertTrue(parser.isMultiple("app:*"));
        assertFalse(parser.isSpecific("app:*") || parser.isSingle("app:*"));
    }
}
