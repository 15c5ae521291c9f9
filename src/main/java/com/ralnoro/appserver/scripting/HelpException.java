package com.ralnoro.appserver.scripting;

/**
 * An exception whose message carries help text for a command.
 */
@SuppressWarnings("serial")
public class HelpException extends Exception {

    /**
     * Package-private, so only classes in this package can create it.
     */
    HelpException(String helpData) {
        super(helpData);
    }
}
