/*
 * Tests how SDWLocalizedException builds getMessage from its code, its locale and two message
 * arguments, and that ErrorMessageCode.parse accepts known codes only. validation() builds the
 * same validation error for a given locale, so the texts can be compared.
 */
package com.ralnoro.sdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SDWLocalizedExceptionTest {

    private static SDWLocalizedException validation(String locale) {
        SDWLocalizedException e = new SDWLocalizedException(ErrorMessageCode.VALIDATION_ERROR);
        e.setLocale(locale);
        e.setMessageArg1("port");
        e.setMessageArg2("it must be a number");
        return e;
    }

    @Test
    public void codeAndArgumentsGiveTheFormattedEnglishText() {
        assertEquals("The value of port is not valid: it must be a number", validation(null).getMessage());
    }

    @Test
    public void localeWithoutItsOwnFileFallsBackToEnglish() {
        // There is no French text, so fr_FR gives exactly the same text as a null locale.
        assertEquals(validation(null).getMessage(), validation("fr_FR").getMessage());
    }

    @Test
    public void codeWithoutTextReturnsTheCausesText() {
        IllegalStateException cause = new IllegalStateException("disk full");
        // An anonymous subclass makes a code with no text, so getMessage falls back to
        // cause.toString(), which here is "java.lang.IllegalStateException: disk full".
        SDWLocalizedException e = new SDWLocalizedException(new ErrorMessageCode("no.text.for.this") {}, cause);
        assertEquals(cause.toString(), e.getMessage());
    }

    @Test
    public void parseAcceptsKnownCodesOnly() {
        assertSame(ErrorMessageCode.EXTERNAL_PROCESS_ERROR, ErrorMessageCode.parse("external.process.error"));
        try {
            // Parsing is case-sensitive, so the same code in mixed case throws
            // IllegalArgumentException.
            ErrorMessageCode.parse("External.Process.Error");
            throw new AssertionError("an unknown code was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
