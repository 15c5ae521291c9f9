/*
 * Unchecked base exception whose constructors pass message and cause straight to RuntimeException,
 * so callers need not declare it.
 */
package com.ralnoro.sdw;

/**
 * Root for all SDW exceptions. 
 */
public class SDWException extends RuntimeException {

    public SDWException() {
    }
    
    public SDWException(String message) {
        super(message);
    }
    
    public SDWException(Throwable t) {
        super(t);
    }
    
    public SDWException(String message, Throwable cause) {
        super(message,cause);
    }
    

}
