package com.ralnoro.tools.maint.mit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an INI-style file such as SASHome/sassw.config: "[section]" lines open a section, and
 * "key=value" lines in it set a value. Lines starting with ';' or '#' are comments.
 */
public class PropsParser {

	private final boolean _ignoreCase;
	private final Map<String, String> _values = new HashMap<String, String>();

	/**
	 * @param ignoreCase true to match section and key names in any case
	 */
	public PropsParser(boolean ignoreCase) {
		_ignoreCase = ignoreCase;
	}

	/**
	 * @param file the file to read
	 * @param encoding its character set, or null for the platform default
	 * @throws IOException when the file can't be read
	 */
	public void load(File file, String encoding) throws IOException {
		Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
		try {
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]"))
					section = line.substring(1, line.length() - 1).trim();
				else if (line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					int equals = line.indexOf('=');
					_values.put(key(section, line.substring(0, equals).trim()), line.substring(equals + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * @return the value of key in section, or defaultValue when there is none
	 */
	public String getINIValue(String section, String key, String defaultValue) {
		String value = _values.get(key(section, key));
		return value == null ? defaultValue : value;
	}

	private String key(String section, String key) {
		String joined = section + "\n" + key;
		return _ignoreCase ? joined.toLowerCase() : joined;
	}
}
