/*
 * Unchecked exception for SMR errors, carrying a message, a cause, or both, so callers need not
 * declare it.
 */
package com.fenvolio.dm.smr.common;

public class SMRException extends RuntimeException {

    public SMRException(String msg) {
        super(msg);
    }

    public SMRException(Throwable detail) {
        super(detail);
    }
    
    public SMRException(String msg, Throwable detail) {
        super(msg, detail);
    }    
}
