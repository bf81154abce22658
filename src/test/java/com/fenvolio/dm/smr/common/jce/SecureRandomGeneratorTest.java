/*
 * Shows that seeding survives a secure random class that cannot be loaded by falling back to the
 * default class. Once the default is also unusable, here a class that is not a SecureRandom, seed
 * throws a RuntimeException.
 */
package com.fenvolio.dm.smr.common.jce;

import static org.junit.Assert.fail;

import com.fenvolio.dm.smr.common.Config;

import org.junit.Test;

public class SecureRandomGeneratorTest {

    @Test
    public void aBadClassFallsBackToTheDefaultAndBothBadThrow() {
        Config config = new Config();
        config.setSecureRandomClass("no.such.SecureRandom");
        SecureRandomGenerator.seed(config);

        config.setDefaultSecureRandomClass("java.lang.String");
        try {
            SecureRandomGenerator.seed(config);
            fail("Seeded without a secure random class");
        } catch (RuntimeException e) {
            // expected
        }
    }
}
