/*
 * Draws 10,000 ids from one generator plus one from a fresh instance; a set of 10,001 proves all
 * are distinct, including across instances.
 */
package com.fenvolio.dm.smr.common.guid;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class GuidGeneratorImplTest {

    @Test
    public void idsDiffer() {
        GuidGenerator generator = new GuidGeneratorImpl();
        Set ids = new HashSet();
        for (int i = 0; i < 10000; i++) {
            ids.add(generator.getId());
        }
        ids.add(new GuidGeneratorImpl().getId());
        assertEquals(10001, ids.size());
    }
}
