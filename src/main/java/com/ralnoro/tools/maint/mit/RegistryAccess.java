package com.ralnoro.tools.maint.mit;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The installer's way into the deployment registry, which is outside code: the registry is loaded
 * from its jar (SASHome/deploymntreg/sas.tools.deploymntreg.jar) by a class loader of its own, and
 * each call is handed to it. Products are named by code (the lower-cased 12ByteCode), version and
 * host. Changes are kept once the registry is closed.
 */
public class RegistryAccess {

	/** The registry's class in the jar. */
	private static final String REGISTRY_CLASS = "com.ralnoro.tools.deploymntreg.DeploymentRegistry";

	private final Object _registry;

	/**
	 * @param jar the registry's jar
	 * @throws Exception when the jar is missing or holds no usable registry
	 */
	public RegistryAccess(File jar) throws Exception {
		if (!jar.isFile())
			throw new FileNotFoundException(jar.getAbsolutePath());
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, ClassLoader.getPlatformClassLoader());
		_registry = loader.loadClass(REGISTRY_CLASS).getConstructor().newInstance();
	}

	private Object call(String name, Object... args) {
		try {
			for (Method method : _registry.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
					return method.invoke(_registry, args);
			}
			throw new IllegalStateException("The deployment registry has no " + name + " with " + args.length + " arguments");
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the registry. */
	public void open() {
		call("open");
	}

	/** Keeps the changes made since open. */
	public void close() {
		call("close");
	}

	/**
	 * @return the product's install location, or null when it has none
	 */
	public String getInstallLoc(String code, String version, String host) {
		return (String) call("getInstallLoc", code, version, host);
	}

	public boolean setInstallLoc(String code, String version, String host, String location) {
		return (Boolean) call("setInstallLoc", code, version, host, location);
	}

	/**
	 * @return the installed versions of the product on host, none as an empty array
	 */
	public String[] getInstallVersions(String code, String host) {
		return (String[]) call("getInstallVersions", code, host);
	}

	/**
	 * @return the product's maintenance and hotfix versions in the order they were recorded, on
	 *         its first host
	 */
	public String[] getMaintVersions(String code, String version) {
		return (String[]) call("getMaintVersions", code, version);
	}

	public String[] getMaintVersions(String code, String version, String host) {
		return (String[]) call("getMaintVersions", code, version, host);
	}

	/**
	 * @return the maintenance level on the product's first host, or null when none is recorded
	 */
	public String getMaintLevel(String code, String version) {
		return (String) call("getMaintLevel", code, version);
	}

	public String getMaintLevel(String code, String version, String host) {
		return (String) call("getMaintLevel", code, version, host);
	}

	public void setMaintLevel(String code, String version, String host, String level) {
		call("setMaintLevel", code, version, host, level);
	}

	/**
	 * @return the display name of a maintenance or hotfix version, or null when it isn't recorded
	 */
	public String getMaintDisplayName(String code, String version, String host, String maintVersion) {
		return (String) call("getMaintDisplayName", code, version, host, maintVersion);
	}

	public void setMaintDisplayName(String code, String version, String host, String maintVersion, String name) {
		call("setMaintDisplayName", code, version, host, maintVersion, name);
	}

	/**
	 * Records the display name of a maintenance version on every host of the product.
	 */
	public void setMaintDisplayName(String code, String version, String maintVersion, String name) {
		call("setMaintDisplayName", code, version, maintVersion, name);
	}

	public void setMaintUninstallLoc(String code, String version, String host, String maintVersion, String location) {
		call("setMaintUninstallLoc", code, version, host, maintVersion, location);
	}

	public void removeMaint(String code, String version, String host, String maintVersion) {
		call("removeMaint", code, version, host, maintVersion);
	}

	/**
	 * @return the product's languages, none as an empty array
	 */
	public String[] getInstallLanguages(String code, String version, String host) {
		return (String[]) call("getInstallLanguages", code, version, host);
	}

	public void addInstallLanguage(String code, String version, String host, String language) {
		call("addInstallLanguage", code, version, host, language);
	}

	public void setInstallStatus(String code, String version, String host, String status) {
		call("setInstallStatus", code, version, host, status);
	}

	public void setInstallStatus(String code, String version, String host, String status, String message, String detail) {
		call("setInstallStatus", code, version, host, status, message, detail);
	}

	public void setInstallLogFile(String code, String version, String host, String logFile) {
		call("setInstallLogFile", code, version, host, logFile);
	}

	public void setInstallFamily(String code, String version, String host, String family) {
		call("setInstallFamily", code, version, host, family);
	}

	public void removeInstall(String code, String version, String host) {
		call("removeInstall", code, version, host);
	}

	/**
	 * @return the user who last changed the registry, or null when unknown
	 */
	public String getInstallUser() {
		return (String) call("getInstallUser");
	}
}
