/*
 * Stand-in for the deployment JNI library's WinRegAPI class (outside code that wraps the Windows
 * registry's native calls, not available here). It asks Windows' own reg command; reached only on
 * Windows.
 */
package com.ralnoro.tools.deployjni.winregistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads values from the Windows registry.
 */
public class WinRegAPI {

	/** The native libraries this class wraps. */
	public static final String[] libNames = { "winregistry" };

	private static final String[] HIVES = { "HKCR", "HKCU", "HKLM", "HKU", "HKCC" };

	/**
	 * @param hive 8 for HKEY_LOCAL_MACHINE; 6 to 10 in the order HKCR, HKCU, HKLM, HKU, HKCC
	 * @param name the value's name, "" for the key's default value
	 * @return the value, or null when the key or value is absent
	 */
	public static String getWindowsRegistryValue(int hive, String key, String name) {
		return query(hive, key, name, null);
	}

	/**
	 * The same, read from the 32-bit view of the registry.
	 */
	public static String getWinRegValue32(int hive, String key, String name) {
		return query(hive, key, name, "/reg:32");
	}

	private static String query(int hive, String key, String name, String view) {
		List<String> command = new ArrayList<String>();
		command.add("reg");
		command.add("query");
		command.add(HIVES[hive - 6] + "\\" + key);
		if (name.length() == 0) {
			command.add("/ve");
		} else {
			command.add("/v");
			command.add(name);
		}
		if (view != null)
			command.add(view);
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String value = null;
			String line;
			while ((line = reader.readLine()) != null) {
				int type = line.indexOf("REG_");
				if (type >= 0 && line.indexOf("    ", type) >= 0)
					value = line.substring(line.indexOf("    ", type)).trim();
			}
			return process.waitFor() == 0 ? value : null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}
}
