/*
 * Stand-in for the deployment registry (outside code, shipped as sas.tools.deploymntreg.jar and
 * not available here). It keeps its records in the plain file registry.properties beside its jar,
 * that is SASHome/deploymntreg/registry.properties, and remembers the user who last changed them.
 * The installer reaches it only through RegistryAccess.
 */
package com.ralnoro.tools.deploymntreg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The products installed below one SAS Home, each named by code, version and host: install
 * location, status, log file, family, languages, and its maintenance and hotfix versions in the
 * order they were recorded, with the current maintenance level. Records are keyed
 * "code|version|host|field" and "code|version|host|maint|version|field".
 */
public class DeploymentRegistry {

	private static final String SEPARATOR = "|";

	private final File _file;
	private final Properties _records = new Properties();
	private boolean _changed = false;

	public DeploymentRegistry() throws Exception {
		File jar = new File(DeploymentRegistry.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		_file = new File(jar.getParentFile(), "registry.properties");
		open();
	}

	/** Reads the records. */
	public void open() {
		_records.clear();
		_changed = false;
		if (_file.isFile()) {
			try (InputStream in = new FileInputStream(_file)) {
				_records.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Writes the records back when they changed, with the current user as the install user. */
	public void close() {
		if (!_changed)
			return;
		_records.setProperty("installUser", System.getProperty("user.name"));
		try (OutputStream out = new FileOutputStream(_file)) {
			_records.store(out, "deployment registry");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		_changed = false;
	}

	private static String key(String... parts) {
		return String.join(SEPARATOR, parts);
	}

	private void set(String key, String value) {
		_records.setProperty(key, value == null ? "" : value);
		_changed = true;
	}

	private List<String> list(String key) {
		String value = _records.getProperty(key, "");
		return new ArrayList<String>(value.length() == 0 ? List.of() : Arrays.asList(value.split(",")));
	}

	private void setList(String key, List<String> values) {
		set(key, String.join(",", values));
	}

	/** @return the hosts on which the product's version is recorded, in name order */
	private List<String> hosts(String code, String version) {
		TreeSet<String> hosts = new TreeSet<String>();
		for (String key : _records.stringPropertyNames()) {
			String[] parts = key.split("\\" + SEPARATOR);
			if (parts.length > 3 && parts[0].equals(code) && parts[1].equals(version))
				hosts.add(parts[2]);
		}
		return new ArrayList<String>(hosts);
	}

	public String getInstallLoc(String code, String version, String host) {
		return _records.getProperty(key(code, version, host, "location"));
	}

	public boolean setInstallLoc(String code, String version, String host, String location) {
		set(key(code, version, host, "location"), location);
		return true;
	}

	public String[] getInstallVersions(String code, String host) {
		TreeSet<String> versions = new TreeSet<String>();
		for (String key : _records.stringPropertyNames()) {
			String[] parts = key.split("\\" + SEPARATOR);
			if (parts.length > 3 && parts[0].equals(code) && parts[2].equals(host))
				versions.add(parts[1]);
		}
		return versions.toArray(new String[0]);
	}

	public String[] getMaintVersions(String code, String version) {
		List<String> hosts = hosts(code, version);
		return hosts.isEmpty() ? new String[0] : getMaintVersions(code, version, hosts.get(0));
	}

	public String[] getMaintVersions(String code, String version, String host) {
		return list(key(code, version, host, "maintenance")).toArray(new String[0]);
	}

	public String getMaintLevel(String code, String version) {
		List<String> hosts = hosts(code, version);
		return hosts.isEmpty() ? null : getMaintLevel(code, version, hosts.get(0));
	}

	public String getMaintLevel(String code, String version, String host) {
		return _records.getProperty(key(code, version, host, "level"));
	}

	public void setMaintLevel(String code, String version, String host, String level) {
		set(key(code, version, host, "level"), level);
	}

	public String getMaintDisplayName(String code, String version, String host, String maintVersion) {
		return _records.getProperty(key(code, version, host, "maint", maintVersion, "name"));
	}

	public void setMaintDisplayName(String code, String version, String host, String maintVersion, String name) {
		set(key(code, version, host, "maint", maintVersion, "name"), name);
		List<String> versions = list(key(code, version, host, "maintenance"));
		if (!versions.contains(maintVersion)) {
			versions.add(maintVersion);
			setList(key(code, version, host, "maintenance"), versions);
		}
	}

	/** Records the display name on every host of the product's version. */
	public void setMaintDisplayName(String code, String version, String maintVersion, String name) {
		for (String host : hosts(code, version))
			setMaintDisplayName(code, version, host, maintVersion, name);
	}

	public void setMaintUninstallLoc(String code, String version, String host, String maintVersion, String location) {
		set(key(code, version, host, "maint", maintVersion, "uninstall"), location);
	}

	/**
	 * Removes a maintenance or hotfix version. When it was the current level, the level falls back
	 * to the last maintenance level recorded before it.
	 */
	public void removeMaint(String code, String version, String host, String maintVersion) {
		_records.remove(key(code, version, host, "maint", maintVersion, "name"));
		_records.remove(key(code, version, host, "maint", maintVersion, "uninstall"));
		List<String> versions = list(key(code, version, host, "maintenance"));
		versions.remove(maintVersion);
		setList(key(code, version, host, "maintenance"), versions);
		if (maintVersion.equals(getMaintLevel(code, version, host))) {
			String level = null;
			for (String remaining : versions) {
				if (remaining.matches("\\d+"))
					level = remaining;
			}
			if (level != null)
				setMaintLevel(code, version, host, level);
			else
				_records.remove(key(code, version, host, "level"));
		}
	}

	public String[] getInstallLanguages(String code, String version, String host) {
		return list(key(code, version, host, "languages")).toArray(new String[0]);
	}

	public void addInstallLanguage(String code, String version, String host, String language) {
		List<String> languages = list(key(code, version, host, "languages"));
		if (!languages.contains(language)) {
			languages.add(language);
			setList(key(code, version, host, "languages"), languages);
		}
	}

	public void setInstallStatus(String code, String version, String host, String status) {
		set(key(code, version, host, "status"), status);
	}

	public void setInstallStatus(String code, String version, String host, String status, String message, String detail) {
		setInstallStatus(code, version, host, status);
		set(key(code, version, host, "statusMessage"), message);
		set(key(code, version, host, "statusDetail"), detail);
	}

	public void setInstallLogFile(String code, String version, String host, String logFile) {
		set(key(code, version, host, "logFile"), logFile);
	}

	public void setInstallFamily(String code, String version, String host, String family) {
		set(key(code, version, host, "family"), family);
	}

	/** Removes every record of the product's version on host. */
	public void removeInstall(String code, String version, String host) {
		String prefix = key(code, version, host, "");
		for (String key : _records.stringPropertyNames()) {
			if (key.startsWith(prefix))
				_records.remove(key);
		}
		_changed = true;
	}

	/** @return the user who last changed the records, or null when unknown */
	public String getInstallUser() {
		return _records.getProperty("installUser");
	}
}
