package com.fenvolio.dm.util.logging;

import java.util.logging.Level;

/**
 * Logger used throughout the SMR code, handing on to java.util.logging.
 * Levels: debug is FINE, info is INFO, notice lies between INFO and
 * WARNING, warn is WARNING and error is SEVERE.
 */
public final class Logger {

    /** Level between INFO and WARNING. */
    public static final Level NOTICE = new Level("NOTICE", 850) {
    };

    // The java.util.logging logger handed on to
    private final java.util.logging.Logger logger;

    private Logger(final String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    /**
     * @param clazz class whose name names the logger
     * @return the logger for the class
     */
    public static Logger getLogger(final Class clazz) {
        return new Logger(clazz.getName());
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void debug(final Object message) {
        log(Level.FINE, message, null);
    }

    public void info(final Object message) {
        log(Level.INFO, message, null);
    }

    public void info(final Object message, final Throwable t) {
        log(Level.INFO, message, t);
    }

    public void notice(final Object message) {
        log(NOTICE, message, null);
    }

    public void warn(final Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(final Object message, final Throwable t) {
        log(Level.WARNING, message, t);
    }

    public void error(final Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(final Object message, final Throwable t) {
        log(Level.SEVERE, message, t);
    }

    private void log(final Level level, final Object message, final Throwable t) {
        if (logger.isLoggable(level)) {
            logger.log(level, String.valueOf(message), t);
        }
    }
}
