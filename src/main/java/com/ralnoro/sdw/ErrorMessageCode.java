/*
 * Defines a fixed set of error codes, each wrapping a string key. parse finds a code by comparing
 * the given key against the toString of every entry that values() returns, so a new constant is
 * only parseable once it is also added to that array.
 */
package com.ralnoro.sdw;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A code that indicates a specific error message for localization.
 * Codes can also be identified externally by a string, see {@link #parse(String)}.
 */
public class ErrorMessageCode {
    public static final ErrorMessageCode UNEXPECTED_ERROR = new ErrorMessageCode("unexpected.error");
    public static final ErrorMessageCode VALIDATION_ERROR = new ErrorMessageCode("validation.error");
    public static final ErrorMessageCode EXTERNAL_PROCESS_ERROR = new ErrorMessageCode("external.process.error");

    protected String code;

    public static ErrorMessageCode parse(String errorCode){
        for (ErrorMessageCode ec : values()) {
            if(ec.toString().equals(errorCode)){
                return ec;
            }
        }
        // Reached for any unknown key and for null, since no key equals null; for example
        // parse("validation.error") returns VALIDATION_ERROR.
        throw new IllegalArgumentException("ErrorMessageCode does not define a code for '" + errorCode + "'.");
    }

    public static Collection<ErrorMessageCode> values() {
        // A new list is built on each call, so a caller that edits it does not affect later calls
        // or parse.
        ErrorMessageCode[] v = new ErrorMessageCode[]{UNEXPECTED_ERROR, VALIDATION_ERROR,
                                                      EXTERNAL_PROCESS_ERROR};
        ArrayList<ErrorMessageCode> vals = new ArrayList<ErrorMessageCode>();
        for (int i = 0; i < v.length; i++) {
            vals.add(v[i]);
        }
        return vals;
    }

    //hide the constructor!
    protected ErrorMessageCode(String code) {
        this.code = code;
    }

    /**
     * This key is what parse matches and what localized exceptions look up in message property
     * files.
     */
    public String toString() {
        return code;
    }
}
