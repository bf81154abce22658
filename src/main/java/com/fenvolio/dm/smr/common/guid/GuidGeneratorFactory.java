package com.fenvolio.dm.smr.common.guid;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.util.logging.Logger;

/**
 * Guid generator factory
 * 
 */
final class GuidGeneratorFactory {

    // Logging
    private static final Logger LOG = Logger.getLogger(GuidGeneratorFactory.class);

    // No need to allow this class to be constructed.
    private GuidGeneratorFactory() {
    }

    /**
     * Construct guid generator
     * @return An instance of a guid generator
     */
    public static GuidGenerator create(Config config) {

        try {
            // The configured class must implement GuidGenerator and have an accessible no-argument
            // constructor.
            Class factory = Class.forName(config.getGuidGenerator());
            return (GuidGenerator) factory.newInstance();
        } catch (Exception e) {
            // Any failure, including a failed cast, surfaces as one unchecked exception naming the
            // class.
            throw new RuntimeException("Failed to construct concrete Guid generator [class=" + config.getGuidGenerator()
                    + "]", e);
        }
    }
}
