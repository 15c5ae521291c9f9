/*
 * Builds a user-facing message from an ErrorMessageCode. getMessage looks the code up as a key in
 * ErrorMessages.properties on the classpath, first under the locale's directory and then under en.
 * It formats up to four string arguments into the pattern it finds. Locale and arguments must be
 * set before getMessage is called, and the lookup runs again on each call. Without a code, or when
 * no file has the key, it falls back to the plain exception message.
 */
package com.ralnoro.sdw;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Exception intended for use when Exception messages will be displayed to the user.
 * Allows setting an ErrorMessageCode so that message text can be localized, with up to
 * four optional String arguments that are formatted into the message.
 */
public class SDWLocalizedException extends SDWException {

    private static Logger logger = Logger.getLogger(SDWLocalizedException.class);

    private ErrorMessageCode msgCode;
    /**
     * Used as a resource directory name; when null, only the en file is searched.
     */
    private String locale;
    private String arg1;
    private String arg2;
    private String arg3;
    private String arg4;
    
    public SDWLocalizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SDWLocalizedException(String message) {
        super(message);
    }

    public SDWLocalizedException(ErrorMessageCode msgCode) {
        this.msgCode = msgCode;
    }

    public SDWLocalizedException(ErrorMessageCode msgCode, Throwable cause) {
        super(cause);
        this.msgCode = msgCode;
    }

    public void setLocale(String locale){
        this.locale = locale;
    }

    public void setMessageArg1(String arg) {
        this.arg1 = arg;
    }

    public void setMessageArg2(String arg) {
        this.arg2 = arg;
    }

    public void setMessageArg3(String arg) {
        this.arg3 = arg;
    }

    public void setMessageArg4(String arg) {
        this.arg4 = arg;
    }

    public String getMessage() {
        String message = null;

        if (msgCode != null) {
            // With locale "fr" this gives /fr/ErrorMessages.properties, while a null locale gives
            // a path that is never added.
            String localeErrorMessageFile = "/" + locale + "/ErrorMessages.properties";
            String enErrorMessageFile = "/en/ErrorMessages.properties";
            List<String> errorMessageFiles = new ArrayList<String>();
            if(locale != null){
                errorMessageFiles.add(localeErrorMessageFile);
            }

            // Keeps en from being searched twice: with locale "en" the list holds only the en
            // path.
            if(!localeErrorMessageFile.equals(enErrorMessageFile)){
                errorMessageFiles.add(enErrorMessageFile);
            }

            for (String errorMessageFile: errorMessageFiles) {
                InputStream is = null;
                try {
                    is = this.getClass().getResourceAsStream(errorMessageFile);
                    // A missing resource is only logged, and the loop goes on to the next file.
                    if (is == null) {
                        logger.info(errorMessageFile + " does not exist.");
                    }
                    else{
                        Properties messages = new Properties();
                        messages.load(is);
                        message = messages.getProperty(msgCode.toString());
                        // Stops at the first file that defines the key, so locale text wins over
                        // en.
                        if (message != null) {
                            break;
                        }
                    }
                } catch (IOException ioe) {
                    logger.warn("Failed to load error message property file: " + errorMessageFile);
                    // Renders the stack trace into a string so that it lands in the log rather
                    // than on standard error.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw, true);
                    ioe.printStackTrace(pw);
                    pw.flush();
                    sw.flush();
                    logger.warn(sw.toString());
                } finally {
                    // Closing here releases the stream whether loading succeeded, threw, or broke
                    // out of the loop.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            // intentionally swallowed -- nothing to do about this issue
                        }
                    }
                }
            }

            if(message == null){
                logger.error("No message found for code: " + msgCode);
            }
        }

        if (message != null) {
            logger.debug("format: " + message + " arg1: " + arg1);
            Formatter f = new Formatter();
            // Arguments are positional: a pattern such as "Bad value %s" takes arg1. An unset
            // argument is null and prints as "null" only where the pattern refers to it.
            f.format(message, new Object[]{arg1, arg2, arg3, arg4});
            return f.toString();
        } else {
            // Gives the constructor's message, or the cause's string when only a cause was passed,
            // or null.
            return super.getMessage();
        }
    }
}
