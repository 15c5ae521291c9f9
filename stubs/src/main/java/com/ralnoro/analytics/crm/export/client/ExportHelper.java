/*
 * Stand-in for the campaign server's client API (outside code, not available here): the rules for
 * column names of exported tables. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.export.client;

/**
 * Column names: at most 32 characters, a letter or underscore first, then letters, digits and
 * underscores. Letters are A to Z in either case unless extended characters are allowed.
 */
public class ExportHelper {

	private static final int MAX_LENGTH = 32;

	/**
	 * @param extended true to allow letters beyond A to Z
	 * @return true when the name keeps the rules
	 */
	public static boolean isValidOutputColumnName(String name, boolean extended) {
		if (name == null || name.isEmpty() || name.length() > MAX_LENGTH || Character.isDigit(name.charAt(0))) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (!isNameCharacter(name.charAt(i), extended)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isNameCharacter(char c, boolean extended) {
		return c == '_' || (extended ? Character.isLetterOrDigit(c) : (c < 128 && Character.isLetterOrDigit(c)));
	}

	/**
	 * @param usedNames not used by the stand-in
	 * @param maxLength the longest name to return
	 * @param extended true to keep letters beyond A to Z
	 * @return the name with each character that breaks the rules replaced by an underscore, an
	 *         underscore before a leading digit, cut to maxLength
	 */
	public static String makeFieldNameValid(String name, Object usedNames, int maxLength, boolean extended) {
		StringBuilder valid = new StringBuilder(name.length() + 1);
		if (name.isEmpty() || Character.isDigit(name.charAt(0))) {
			valid.append('_');
		}
		for (int i = 0; i < name.length(); i++) {
			valid.append(isNameCharacter(name.charAt(i), extended) ? name.charAt(i) : '_');
		}
		return valid.length() > maxLength ? valid.substring(0, maxLength) : valid.toString();
	}
}
