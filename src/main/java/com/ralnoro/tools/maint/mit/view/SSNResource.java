package com.ralnoro.tools.maint.mit.view;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The installer's texts: one bundle for the whole tool, MITResources, whose base file is English.
 */
public class SSNResource {

	private static final String BUNDLE = "com.ralnoro.tools.maint.mit.view.MITResources";

	private final ResourceBundle _bundle;

	/**
	 * The texts in the default locale's language, loaded through the class's class loader.
	 */
	public SSNResource(Class<?> owner) {
		this(owner, Locale.getDefault());
	}

	private SSNResource(Class<?> owner, Locale locale) {
		_bundle = ResourceBundle.getBundle(BUNDLE, locale, owner.getClassLoader());
	}

	/**
	 * @return the English texts, for the log
	 */
	public static SSNResource EnglishResource(Class<?> owner) {
		return new SSNResource(owner, Locale.ENGLISH);
	}

	/**
	 * @return the text of key with {0}, {1}, ... filled from args; the key itself when the
	 *         bundle has no such text
	 */
	public String messageString(String key, Object... args) {
		try {
			return MessageFormat.format(_bundle.getString(key), args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
