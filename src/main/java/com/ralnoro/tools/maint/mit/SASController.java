/*
 * Checks and updates a deployment registry around one package run for MITController, and keeps a
 * rollback record of that run. Before a build file runs, preExecute reads the registry through
 * RegistryAccess for the required product version, language and maintenance level, and files a
 * reason under the build file's index when one fails. After the run, postExecute writes the new
 * state, either directly or as an XML list of execute instructions. It then records a rollback
 * command in uninstall.xml. Most registry readers take needToOpenRegistry, so a caller that
 * already holds the registry open can run several lookups inside one open/close pair. Static maps
 * share base installs recorded in this JVM with later build files.
 */
package com.ralnoro.tools.maint.mit;

import com.ralnoro.tools.deployjni.JNIUtils;
import com.ralnoro.tools.deployjni.saswin.SASWinAPI;
import com.ralnoro.tools.deployjni.winregistry.WinRegAPI;
import com.ralnoro.tools.maint.mit.tasks.TaskHelper;
import com.ralnoro.tools.maint.mit.view.SSNResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance serves one controller; its flags and language set carry state between preExecute,
 * the Windows initialisation and the update methods.
 */
public class SASController {

	/**
	 * Name of both the system property and the controller property that give the installation
	 * root; every file path built here hangs off it.
	 */
	private static final String SASHOME = "SASHome";
	/**
	 * Controller property naming a directory under SASHome, used by getInstallLocation when the
	 * registry has no install location.
	 */
	private static final String RELATIVE_PRODUCT_HOME = "RelativeProductHome";
	/**
	 * Directory passed to JNIUtils.libraryLoaded for the native libraries; set once by the static
	 * initialiser below.
	 */
	public static String JNI_LIB_BASE;
	private SSNResource _bundle;
	private SSNResource _enBundle;
	private RegistryAccess _access;
	protected static Logger log;
	protected MITController _controller;
	/**
	 * Languages found in the registry for the current product; loadInstalledLangsForProduct is the
	 * only writer here and only adds, so entries from earlier calls stay.
	 */
	private Set<String> _langsForProduct = new HashSet<String>();
	public static String UNINSTALL_XML;
	/**
	 * True when the IgnoreDeploymentRegistry system property is "true" in any case; registry
	 * loading, initialize, the preExecute registry checks, updateRegistry and the user check then
	 * return early.
	 */
	protected boolean _mvsWithNoDeploymentRegistry = false;
	/**
	 * Set by checkForMVAWinClient and read back through isMVAWinClient.
	 */
	private boolean _updatingMVAWinClient = false;
	/**
	 * Set to true by getAppServerType when neither the registry nor the registry script names any
	 * server; nothing here sets it back to false.
	 */
	private boolean _noAppServerFoundInRegistry = false;
	/**
	 * Set to true by getAppServerType when more than one server type has install versions in the
	 * registry.
	 */
	private boolean _multipleAppServersFoundInRegistry = false;
	/**
	 * 12ByteCode to ProductVersion for base installs seen by preExecute in this JVM. It is static,
	 * so every instance and every later build file in the run see it. hasRequiredProductVersion
	 * consults it when the registry has no location.
	 */
	private static Map<String, String> NewlyInstalledProductVersions;
	/**
	 * 12ByteCode to the languages of those base installs; getInstallLanguages appends them to the
	 * registry's list.
	 */
	private static Map<String, Vector<String>> NewlyInstalledProductLangs;

	static {
		// An explicit sharedLibs system property wins over the location of the code.
		if(System.getProperty("sharedLibs") != null)
		   JNI_LIB_BASE = System.getProperty("sharedLibs");
		else {
			try {
				// Decodes the URL form of the code source path, so that %20 becomes a space, then
				// takes the parent directory. A jar at <dir>/mit.jar therefore gives <dir>.
				JNI_LIB_BASE = new File(URLDecoder.decode(SASController.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8")).getParentFile().getAbsolutePath();
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this single-argument
				// decode is reached only if that call throws.
				JNI_LIB_BASE = new File(URLDecoder.decode(SASController.class.getProtectionDomain().getCodeSource().getLocation().getFile())).getParentFile().getAbsolutePath();
			}
		}
		log = Logger.getLogger("com.ralnoro.tools.maint.mit.SASController");
		UNINSTALL_XML = "uninstall.xml";
		NewlyInstalledProductVersions = new HashMap<String, String>();
		NewlyInstalledProductLangs = new HashMap<String, Vector<String>>();
	}

	/**
	 * Loads the localised and English message bundles; no RegistryAccess is created here, so
	 * getAccess returns null until setAccess is called.
	 */
	public SASController() {
		setBundle(new SSNResource(SASController.class));
		setEnBundle(SSNResource.EnglishResource(SASController.class));			
		// The literal is on the left, so an unset property simply compares false.
		if("true".equalsIgnoreCase(System.getProperty("IgnoreDeploymentRegistry")))
			_mvsWithNoDeploymentRegistry = true;		
	}

	/**
	 * Builds the registry access from <SASHome>/deploymntreg/sas.tools.deploymntreg.jar, unless
	 * the deployment registry is being ignored.
	 */
	public SASController(MITController controller) {
		this();
		setController(controller);
		String jarLocation = new File(System.getProperty(SASHOME),
				"deploymntreg").getAbsolutePath();
		File jarFile = new File(jarLocation, "sas.tools.deploymntreg.jar");
		// Returning here leaves _access null, so in this mode no path may reach getAccess; the
		// early returns elsewhere keep to that.
		if(_mvsWithNoDeploymentRegistry)
			return;
		try {
			setAccess(new RegistryAccess(jarFile));
		} catch (Exception e) {
			// A load failure is wrapped in an InstallException with code 1, carrying the localised
			// and English text and the original cause.
			throw new InstallException(
					1,
					null,
					getBundle().messageString(
							"SASController.DeploymentRegistryLoadFailure",
							jarFile.getAbsolutePath()),
					getEnBundle().messageString(
							"SASController.DeploymentRegistryLoadFailure",
							jarFile.getAbsolutePath()), e);
		}
	}
	
	/**
	 * Checks that SASHome is set and exists, then compares the current user with the last
	 * installing user; it is skipped entirely when the registry is ignored.
	 */
	public void initialize() {
		if(_mvsWithNoDeploymentRegistry)
			return;
		String sasHome = null;
		// If the view's improperConfiguration returns normally, the method does not stop and
		// carries on to the user check.
		if (System.getProperty(SASHOME) == null) {
			log.error("No SASHome parameter specified upon startup.  Aborting.");
			try {
				getController().getView().improperConfiguration(
						getBundle().messageString(
								"MITController.WrongSASHome", ""), null);
			} catch (Exception e) {
				log.error("Problem calling improperConfiguration on view", e);
				// The process exits with -3 only when the view itself fails to report the problem.
				System.exit(-3);
			}
		} else {
			sasHome = System.getProperty(SASHOME);
			// The separator is appended before the existence check, so "/opt/h" is tested and
			// logged as "/opt/h/".
			if (!sasHome.endsWith(File.separator))
				sasHome += File.separator;
			if (!new File(sasHome).exists()) {
				log.error("The SASHome parameter given (" + sasHome
						+ ") does not exist" + ".  Aborting.");
				try {
					getController().getView().improperConfiguration(
							getBundle().messageString(
									"MITController.WrongSASHome", sasHome),
							null);
				} catch (Exception e) {
					log.error("Problem calling improperConfiguration on view",
							e);
					System.exit(-3);
				}
			}
		}
		log.info("Current SAS Home: " + sasHome);
		//check the current user against the user that last installed here
		isValidUserID(true);
	}
	
	/**
	 * Opens and closes the registry itself and resolves the location for the controller's host
	 * property.
	 */
	public String getProductHome(String twelveByte, String version) {
		return getProductInstallLocation(true, twelveByte, version, getController().getProperty("host") );		
	}
	
	/**
	 * Needs the Windows native libraries. Sets WINSYSDIR and SHAREDFILES, then probes for a client
	 * install. checkForMVAWinClient reads ProductHome, so ProductHome must be set first, which
	 * preExecute does before calling here.
	 */
	public void initializeWindowsProperties() {
		// JNIUtils reports which library is missing so the message can name it; the English half
		// of the exception is built inline rather than from the bundle.
		if(!JNIUtils.libraryLoaded(JNI_LIB_BASE, SASWinAPI.libNames)) {
			String missingLib = JNIUtils.getJniLib(SASWinAPI.libNames);
			throw new InstallException(
					1, null,
					getBundle().messageString("MITController.MissingJNILib", missingLib),
			"Unable to load library:  " + missingLib, null);
		}
		getController().setProperty("WINSYSDIR",
				SASWinAPI.getSystemDirectory()
                 );
		log.info("set WINSYSDIR property to " +
				getController().getProperty("WINSYSDIR"));

		//  SHAREDFILES
		String sasSharedFilesLoc = getWinRegKeyValueForTargetedHost(8,
				"SOFTWARE\\SAS Institute Inc.\\Common Data\\Shared Files", "",
				getController().getProperty("host"));
		// The value is the key's default value (empty name), read through the host-aware lookup;
		// it may be null when the key is absent.
		getController().setProperty("SHAREDFILES", sasSharedFilesLoc);
		log.info("set SHAREDFILES property to " +
				getController().getProperty("SHAREDFILES"));

		// Windows Only: does the client installation exist?
		String clientRoot = checkForMVAWinClient();
		// checkForMVAWinClient has just set the flag that isMVAWinClient returns, so the two calls
		// must stay in this order.
		if(isMVAWinClient()){
			log.info("Installing to a MVA Windows client: " + clientRoot);
		}else if(getController().isMVAWinClientServer()){
			log.info("Installing to a MVA Windows client server");
		}
	}

	/**
	 * Sets JAVAEXE, then derives JREHOME from it. The value stored under the JREHOME key in the
	 * [properties] section of sassw.config becomes JAVAEXE. When that value is missing, JAVAEXE
	 * falls back to the JVM that is running.
	 */
	public void initializeCommonProperties() {
		log.info("initializing common properties:  SHAREDFILES, " +
				"WINSYSDIR, JREHOME");

		//  JAVAEXE
		String sasswFile = Utils.joinPath(System.getProperty(SASHOME), "sassw.config");
		File configFile = new File(sasswFile);		
		PropsParser configINIFile = new PropsParser(true);
		String section="properties";
		try {
			// Any exception while loading or reading the file is only logged; the fallback below
			// then decides JAVAEXE.
			configINIFile.load(configFile, null);
			getController().setProperty("JAVAEXE", configINIFile.getINIValue(section, "JREHOME", null));
		}catch(Exception e) {
			//no sassw.config, so just use what we're running with
			log.error("sassw.config not found in SASHome:  " + e);
		}

		// Reached when the file gave nothing; java.home/bin/java is tried first and java.exe only
		// when that file does not exist.
		if (getController().getProperty("JAVAEXE") == null) {
			File javaBin = new File(System.getProperty("java.home"), "bin");
			//unix systems don't have java.exe, so fall back to java.exe only
			//if java is not found
			File javaExe = new File(javaBin, "java");
			if(!javaExe.exists())
			   javaExe = new File(javaBin, "java.exe");
			getController().setProperty(
					"JAVAEXE", javaExe.getAbsolutePath());
		}
		log.info("set JAVAEXE property to " +
				getController().getProperty("JAVAEXE"));

		//  JREHOME
		// note that we only attempt to set JREHOME if JAVAEXE was already set
		if (getController().getProperty("JAVAEXE") != null) {
			// JREHOME is two levels above the executable: /opt/jre/bin/java gives /opt/jre. It is
			// stored in the controller and as a system property for code that reads System
			// properties.
			File javaExe = new File(getController().getProperty("JAVAEXE"));
			File jreHome = javaExe.getParentFile().getParentFile();
			getController().setProperty("JREHOME",
					jreHome.getAbsolutePath());
			//set as a system property as well
			System.setProperty("JREHOME", jreHome.getAbsolutePath());
			log.info("set JREHOME property to " +
					getController().getProperty("JREHOME"));
		}
		else {
			log.info("unable to set JREHOME property because " +
					"JAVAEXE not availalbe from sassw.config");
		}
	}

	/**
	 * Returns false when this build file must be skipped, true to go on. Each failing check puts a
	 * message into the controller's invalid-index map under buildFileIndex. Every check still
	 * runs, so the last failing check's message is the one kept for that index.
	 */
	public boolean preExecute(int buildFileIndex) throws Exception {
		boolean retval = true;
		// The log path is fixed before anything else, because later steps such as
		// setInstallLogFile record it in the registry.
		if (getController().getLogPath() == null)
			getController().setLogPath(MITController.defaultLogPath());
		initializeCommonProperties();
		log.info("Product code: " +
				getController().getProperty("12ByteCode"));
		log.info("Platform: " + getController().getProperty("host"));
		log.info("Target language: " + getController().getProperty(
				"ProductLanguage"));
		log.info("Required installed product version: " +
				getController().getProperty("RequiredProductVersion"));
		log.info("Required minimal installed maintenance version: " +
				getController().getProperty("RequiredMaintVersion") +
				" (Note for a hotfix minimal is not sufficient, " +
				"the required maintnenace must be exact)");
		// Without a product code nothing can be looked up, so the view is told and the build file
		// is refused.
		if (getController().getProperty("12ByteCode") == null) {
			log.error("No 12ByteCode parameter specified upon startup.  Aborting.");
			getController().getView().improperConfiguration(getBundle()
					.messageString("MITController.Missing12Byte"), null);
			return false;
		}
		// Bypassing returns before ProductHome is set, so the controller keeps whatever
		// ProductHome it already had.
		if(getController().isProductVersionCheckingBypassed()) {
			log.info("Version Checking Bypassed... Skipping product deployment registry checks");
			return true;
		}
		
		// A non-empty RequiredProductVersion means a package applied to an installed product; an
		// empty or missing one takes the base-install branch below.
		if (getController().getProperty("RequiredProductVersion") != null &&
				getController().getProperty("RequiredProductVersion").length() != 0)  {



			// if hotfix then use the hotfix version, not the maint version
			if (getController().getProperty("HotFixVersion") != null &&
					!getController().getProperty("HotFixVersion").equals(""))
				log.info("Hotfix version to apply: " +
						getController().getProperty("HotFixVersion"));
			else if(!getController().getProperty("MaintVersion").equals(""))
				log.info("Maintenance version to apply: " +
						getController().getProperty("MaintVersion"));
			// In these modes the method returns before opening the registry, so ProductHome and
			// the Windows properties are not set here.
			if(_mvsWithNoDeploymentRegistry || getController().isRegistryUpdateByScript())
				return true;
			String installLocation = null;
			// Every call below passes false so that they all share this one open; the finally
			// closes it even when a check throws.
			try {
				getAccess().open();
				// May also write a RelativeProductHome location into the registry when none was
				// recorded.
				installLocation = getInstallLocation(false);
				// Must run before isLangForProductInstalled, which reads the set it fills.
				loadInstalledLangsForProduct(false);
				//special case, if -uninstall we don't want logic to make
				//sure that registry validates for load, since we're going
				//to remove the entry
				if( !MITController.uninstall_mode) {
					// Only an install location (or a version recorded earlier in this JVM) is
					// checked here, not the version string held in the registry.
					if (!hasRequiredProductVersion(false)) {
						getController().getInvalidBuildFileIndices().put(
								buildFileIndex,
								getBundle().messageString(
										"SASController.MissingProductVersion"));
						log.info("skipping processing of " +
								getController().getBuildFiles().get(
										buildFileIndex) + " because the " +
										"required product version is not installed");
						//install location isn't set if the required prod. ver. is not present
						retval = false;
					}
					// When the check is skipped, the update methods later add ProductLanguage to
					// the registry instead.
					if (getController().isLanguageCheckSkipped())
						log.info("Language checking skipped with -skiplanguagecheck");
					else if (!isLangForProductInstalled(
							getController().getProperty(
							"ProductLanguage"))) {
						// The language name comes from a bundle key built from the code:
						// ProductLanguage "de" gives the key "Common.LangCodeDE.txt".
						getController().getInvalidBuildFileIndices().put(buildFileIndex,
								getBundle().messageString("SASController.LanguageNotInstalled",
										getBundle().messageString("Common.LangCode" +
								getController().getProperty("ProductLanguage").toUpperCase() +
								".txt")) + "<br>");
						log.info("skipping processing of " + getController().getBuildFiles().
								get(buildFileIndex) + " because the target language is not installed");
						retval = false;
					}
					if (getController().isMaintenanceVersionCheckingSkipped())
						log.info("Version checking skipped with -skipversioncheck");
					else {
						// The minimum-level rule is applied only when the build file sets
						// RequiredMaintVersion.
						if (getController().getProperty("RequiredMaintVersion") != null) {
							//only check this rule if the RequiredMaintVersion is properly set in the build file
							if (!hasRequiredMaintenanceLevel(false)) {
								getController().getInvalidBuildFileIndices().put(buildFileIndex,
										getBundle().messageString("MITController.MissingRequiredMaintenance",
												getController().getProperty("RequiredMaintVersion")));
								log.info("skipping processing of " + getController().getBuildFiles().get(buildFileIndex) +
										" because the target maintenance level is not installed");
								retval = false;
							}
						}
						// Both of these checks run even after a failure above, so one pass can set
						// several reasons, the last of which is kept.
						if (maintenanceAlreadyExists(false)) {
							getController().getInvalidBuildFileIndices().put(buildFileIndex,
									getBundle().messageString("MITController.InstallationUnnecessary"));
							log.info("skipping processing of " + getController().getBuildFiles().
									get(buildFileIndex) + " because this maintenance package has already been applied");
							retval = false;
						}
						if (moreRecentMaintenanceExists(false)) {
							getController().getInvalidBuildFileIndices().put(buildFileIndex,
									getBundle().messageString("MITController.NewerInstallExists"));
							log.info("skipping processing of " + getController().getBuildFiles().
									get(buildFileIndex) + " because a more recent maintenance level is " +
									"installed for the target product");
							retval = false;
						}
					}
				}
			}
			finally {
				getAccess().close();
			}
			// An empty string rather than null is stored, so later readers such as
			// checkForMVAWinClient can call string methods on it.
			if(installLocation != null)
			   getController().setProperty("ProductHome",
					   installLocation);
			else
			   getController().setProperty("ProductHome", "");
			// Runs after ProductHome is set because checkForMVAWinClient reads it; OS code 1 from
			// TaskHelper selects this path.
			if(TaskHelper.getOS() == 1) {
				initializeWindowsProperties();
			}
			return retval;
		}
		else  {
			//doing base install
			log.info("New product install of " + getController().getProperty("12ByteCode"));
			
			// A base install on host mvs with no HostMultiPlatform is remembered in the static
			// maps. Later build files in this JVM that require the same version then pass
			// hasRequiredProductVersion, and their languages appear in getInstallLanguages even
			// without a registry entry.
			if ("mvs".equalsIgnoreCase(getController().getProperty("host"))
				&& getController().getProperty("HostMultiPlatform") == null) {
				//note product version for new install.  If subsequently
				//a CI fixes or has maintenance, we can bypass ver. req. (RequiredProductVersion
				//will not be set to a prop at this point
				NewlyInstalledProductVersions.put(getController().getProperty("12ByteCode"),
						getController().getProperty("ProductVersion"));
				//note languages too
				Vector<String> langs = NewlyInstalledProductLangs.get(getController().getProperty("12ByteCode"));
				// The Vector is appended to without a duplicate check, so recording the same
				// language twice lists it twice.
				if(langs == null)
					langs = new Vector<String>();
				langs.add(getController().getProperty("ProductLanguage"));
				NewlyInstalledProductLangs.put(getController().getProperty("12ByteCode"),
						langs);
			}
			return true;
		}
	}
	
	/**
	 * Returns a string representing the location of a client install on Windows if it exists, empty string otherwise.
	 * Presumes that if we're installing SASFOUNDATION on a WIN machine using the MVA model we should be updating
	 * a client installation if it exists.
	 * 
	 * @return a string representing the location of a client install on Windows if it exists, empty string otherwise
	 */
	protected String checkForMVAWinClient() {
		// An empty string is the "no client" answer; callers compare against it rather than null.
		String clientRoot = "";
		String sasinstallGlobalsKey = "SOFTWARE\\SAS Institute Inc.\\The SAS System\\9.2\\Setup\\Globals";
		//reset the member to -false- to keep it from being stuck when the objects are reused in
		//the registrationg window
		if(getController().isMVAWinClientServer()) {
			// A client-server run clears the flag, so an instance reused from an earlier run does
			// not keep a stale true.
			_updatingMVAWinClient = false;
			return clientRoot;
		}
		
		// Probed only for hosts win or wx6 and only when ProductHome contains sasfoundation,
		// compared in lower case.
		if((getController().getProperty("host").equalsIgnoreCase("win") ||
		    getController().getProperty("host").equalsIgnoreCase("wx6"))
		&& getController().getProperty("ProductHome").toLowerCase().contains("sasfoundation")) {
			clientRoot = getWinRegKeyValueForTargetedHost(8,
					sasinstallGlobalsKey, "szClientRoot", getController().getProperty("host"));
			// This is the only place the flag becomes true; a probe that finds nothing leaves an
			// earlier value in place.
			if(clientRoot != null && !clientRoot.equals(""))
				_updatingMVAWinClient = true;
			
		}
		return clientRoot;
	}
	
	public boolean isMVAWinClient() {
		return _updatingMVAWinClient;		
	}
	
	/**
	 * Reads one registry value through WinRegAPI, choosing the view from the running suffix and
	 * the target host. With suffix wx6 or w64 and host "win", getWinRegValue32 is used; every
	 * other combination uses getWindowsRegistryValue. The result may be null.
	 */
	public String getWinRegKeyValueForTargetedHost(int regHive, String regKey, String regName, String host) {
		String value = null;
		
		// Same missing-library handling as initializeWindowsProperties, so this lookup fails
		// before any native call is made.
		if(!JNIUtils.libraryLoaded(JNI_LIB_BASE, WinRegAPI.libNames)) {
			String missingLib = JNIUtils.getJniLib(WinRegAPI.libNames);
			throw new InstallException(
					1, null,
					getBundle().messageString("MITController.MissingJNILib", missingLib),
			"Unable to load library:  " + missingLib, null);
		}

		if(TaskHelper.getOS_Suffix().equals("wx6") || 
		   TaskHelper.getOS_Suffix().equals("w64")) {
			if(host.equalsIgnoreCase("win") == true)
				value = WinRegAPI.getWinRegValue32(regHive, regKey, regName);
			else
				value = WinRegAPI.getWindowsRegistryValue(regHive, regKey, regName);
		} else
			value = WinRegAPI.getWindowsRegistryValue(regHive, regKey, regName);

		return value;
	}

	/**
	 * Records an install location and returns what RegistryAccess reports. With needToOpenRegistry
	 * false the caller's open registry is used and left open; with true, this method opens it and
	 * always closes it in the finally.
	 */
	protected boolean setProductInstallLocation(boolean needToOpenRegistry, String twelveByte, String version, String host,
			String installLocation) {
		if (needToOpenRegistry)
			getAccess().open();
		try {
			return getAccess().setInstallLoc(twelveByte, version, host, installLocation);
		}
		finally {
		  if (needToOpenRegistry)
		   getAccess().close();
		}
	}
	
	/**
	 * Returns the registry's location for the given product, version and host. On OS code 6 the
	 * path is converted with Utils.vmsToUnixPath before it is returned.
	 */
	public String getProductInstallLocation(boolean needToOpenRegistry, String twelveByte,
			String version, String host) {
		if(needToOpenRegistry)
			getAccess().open();
		try {
			String installLocation = getAccess().getInstallLoc(twelveByte, version, host);
			if(TaskHelper.getOS() == 6)
			   installLocation = Utils.vmsToUnixPath(installLocation);
			return installLocation;
		}
		finally {
			if(needToOpenRegistry)
				getAccess().close();
		}		
	}

	/**
	 * Resolves the install location for the controller's product, RequiredProductVersion and host.
	 * The registry is tried first. Failing that, it tries <SASHome property>/<RelativeProductHome>
	 * when that directory exists, and writes it back to the registry. Otherwise it returns null.
	 */
	public String getInstallLocation(boolean needToOpenRegistry) {
		String product = getController().getProperty("12ByteCode");
		String version = getController().getProperty("RequiredProductVersion");
		String host = getController().getProperty("host");
		// The product code is lowercased here and in every registry call in this class, so entries
		// are always keyed in lower case.
		String registryInstallLoc = getProductInstallLocation(needToOpenRegistry, product.toLowerCase(), version, host);
		String installLocation = null;

		if( registryInstallLoc != null ) {
			installLocation = registryInstallLoc;
		}
		else {
			log.error("No install location in the deployment registry.");

			String productHome = getController().getProperty(
					RELATIVE_PRODUCT_HOME);
			String sasHome = getController().getProperty(SASHOME);
			log.info(RELATIVE_PRODUCT_HOME + ": " + productHome);
			if (productHome != null) {
				// Example: SASHome /opt/h and RelativeProductHome prod/1.0 give /opt/h/prod/1.0,
				// used only if that directory exists.
				File directory = new File(sasHome, productHome);
				if (directory.exists()) {
					installLocation = directory.getPath();
					// Writing the location back means the next lookup finds it in the registry
					// rather than falling back again.
					setProductInstallLocation(needToOpenRegistry, product.toLowerCase(), version, host,
							installLocation);
					log.info("Using RelativeProductHome to set install location "
							+ installLocation);
				}
			}
		}
		return installLocation;
	}

	/**
	 * Picks the web server type from the registry, falling back to scanning the registry script.
	 * Every entry of appservers with install versions for the host is counted, and later entries
	 * overwrite earlier ones. If the first and third are both present, the third is returned with
	 * a count of 2, which sets the multiple flag.
	 */
	public String getAppServerType(boolean needToOpenRegistry) throws IOException {
		int numAppServersFound = 0;
		// Default answer when nothing is found, equal to the last entry of appservers.
		String appServer = "jboss";
		if(needToOpenRegistry)
			getAccess().open();
		String[] appservers = {"weblogic", "websphere", "webspherend", "jboss"};
		int i;

		try {
			for (i = 0; i < appservers.length; i++) {
				if (getAccess().getInstallVersions(appservers[i], getController().getProperty("host")).length > 0){
					appServer = appservers[i];
					numAppServersFound++;
				}
			}
			
			// This value is the pending result, but a return inside the finally below replaces it
			// when the script scan finds a server.
			return appServer;
		}
		finally {
			if(needToOpenRegistry)
				getAccess().close();
			
			// Runs after the registry is closed; the scan's own IOExceptions propagate through the
			// method's throws clause.
			if (numAppServersFound == 0) {
				// no registry entry found: scan the deployment registry script instead
				String sashomePath = System.getProperty("SASHome");
				Boolean foundIt = false;
				FileReader inFile = null;
				BufferedReader in = null;

    	        // The script path is built from the SASHome system property, not the controller
    	        // property, joined with forward slashes.
    	        inFile = new FileReader(sashomePath + "/Gen1/_vpddb/vpd.script");
    	        in = new BufferedReader(inFile);
    	        String line = "";
    	        int i1;
    	        boolean beginningOfFile = false;
    	        
    	        // Expect to find "vjr - <appserver>" or "vjr -  <appserver>"
    	        while ( (in.ready() ) && (foundIt.equals(false) ) ){
    	        	
    	        	// Reading stops at end of stream or as soon as a server is matched.
    	        	line = in.readLine();
    	        	if (line != null){
    	        		// The loop variable is reused to hold the line length; leading empty lines
    	        		// are skipped until the first non-empty one, after which every line is
    	        		// tested.
    	        		i = line.length();
    	        		if ( (i != 0) && !beginningOfFile)
    	        			beginningOfFile = true;
    	        		if (beginningOfFile){
    	        			for (i1=0; i1< appservers.length; i1++){
    	        				// Accepts either one or two spaces after the dash, as in "vjr -
    	        				// name" or "vjr -  name".
    	        				if (line.contains("vjr - " + appservers[i1])
    	        						|| line.contains("vjr -  " + appservers[i1]))
    	        				{
    	        					appServer = appservers[i1];
    	        					foundIt = true;
    	        					log.info("Data for this web application server has been" +
    	        					" detected in the deployment registry: " + appServer + ".");
        	        				// Leaves only the inner loop; the while condition then ends
        	        				// the scan because foundIt is true.
        	        				break;  // keep from looping unnecessarily
        	        			}
        	        		}
    	        		}
    	        	}
    	        }

    	        in.close();
    	        inFile.close();

    	        // Returning from the finally discards the try's pending value, so the scanned name
    	        // wins over the default.
    	        if (foundIt.equals(true)){
        	    return appServer;
    	        }
                // Nothing matched, so the flag is set and the try's pending default is what the
                // caller gets.
                setNoAppServerFoundInRegistry(true);
    	        log.info("No web application server data detected in the deployment registry.");
            }
			else if (numAppServersFound > 1){
				setMultipleAppServersFoundInRegistry(true);		
            	log.info("More than one web application server has been detected in the deployment registry.");
            }
        	else
        	{
        		log.info("Data for this web application server has been" +
        			" detected in the deployment registry: " + appServer + ".");
        	}
		}
	}

	/**
	 * Returns the install location recorded in the deployment registry for the
	 * given product, version and host.
     * @param needToOpenRegistry Indicates whether the deployment registry still needs to be opened.
     * @param productCode
     * @param requiredProductVersion
     * @param host
     * @return the install location, or null if none is recorded
     */
	public String getInstallLocation(boolean needToOpenRegistry, String productCode, String requiredProductVersion, String host){		
		if(needToOpenRegistry)
			getAccess().open();
		try {
			String installLocation = null;
			// Unlike getInstallLocation(boolean), this overload neither lowercases the product
			// code nor falls back to RelativeProductHome; the caller supplies both.
			installLocation = getAccess().getInstallLoc(productCode, requiredProductVersion, host);
			if(TaskHelper.getOS() == 6)
			   installLocation = Utils.vmsToUnixPath(installLocation);
			return installLocation;
		}
		finally {
			if(needToOpenRegistry)
				getAccess().close();
		}		
	}

	/**
	 * Lists the hotfixes that come off with hotfixID: the named one and every later entry. The
	 * registry is read without opening, so the caller must hold it open. Example: versions [0, 1,
	 * A, B, C], current level 1, hotfixID B gives [B, C]. A null level, or a hotfixID not listed
	 * after the level, gives an empty list.
	 */
	public Vector<String> getRemovableHotfixes(String hotfixID,
			String twelveByte, String version, String host) {
		Vector<String> retval = new Vector<String>();
		
		Vector<String> allMaints = null;
		String maintLevel = null;

		// A null host selects the host-less RegistryAccess overloads for both lookups.
		if (host == null) {
			allMaints = new Vector<String>(Arrays.asList(getAccess()
					.getMaintVersions(twelveByte.toLowerCase(), version)));
			maintLevel = getAccess().getMaintLevel(twelveByte.toLowerCase(),
					version);
		}
		else {
			allMaints = new Vector<String>(Arrays.asList(getAccess()
					.getMaintVersions(twelveByte.toLowerCase(), version, host)));
			maintLevel = getAccess().getMaintLevel(twelveByte.toLowerCase(),
					version, host);
		}
		boolean currentMaintReached = false;
		boolean currentHotfixReached = false;
		for (String maint : allMaints) {
			// Entries before the current maintenance level are ignored; the level entry itself
			// only switches on the search for the hotfix.
			if (maint.equals(maintLevel) || currentMaintReached) {
				if (!currentMaintReached) {
					//the profile item itself -isn't- removable
					currentMaintReached = true;
					continue;
				} else if (maint.equals(hotfixID) || currentHotfixReached) {
					if (!currentHotfixReached) {
						// we've arrived at the record that needs removal
						currentHotfixReached = true;
						retval.add(hotfixID);
						continue;
					} else
						retval.add(maint);
				}
			}
		}

		return retval;
	}
	
	/**
	 * Always <SASHome property>/InstallMisc/uninstall.xml, whether or not the file exists.
	 */
	public File getUninstallXML() {
		return new File(new File(System.getProperty("SASHome"),
				"InstallMisc"), UNINSTALL_XML);		
	}

	// parser that does not resolve external entities
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder();
	}
	
	/**
	 * Returns the text under the first hotfix element whose id equals hotfixID, or null when the
	 * file or element is missing. The text includes all descendants, such as the rollback child
	 * that updateUninstallData appends.
	 */
	public String uninstallStringForHotfix(final String hotfixID) 
	throws Exception {	
		File uninstallData = getUninstallXML();
		DocumentBuilder builder = newDocumentBuilder();
		Document document = null;
		if (uninstallData.isFile()) {
			document = builder.parse(uninstallData);
			
			// $hotfixID is bound by the resolver below, which returns the id for any variable name
			// it is asked about.
			String xpathString = "//hotfix[@id=$hotfixID]";
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();
			// pass the id as a variable rather than splicing it into the expression
			xPath.setXPathVariableResolver(new XPathVariableResolver() {
				public Object resolveVariable(QName variableName) {
					// String.valueOf turns a null id into the text "null", which then matches only
					// an element with that literal id.
					return String.valueOf(hotfixID);
				}
			});
			// NODE evaluation gives the first matching element in document order.
			Element target = (Element)xPath.evaluate(xpathString, document,
					XPathConstants.NODE);

			if (target == null)
				return null;
			return  target.getTextContent();
		}
		return null;
	}
	
	/**
	 * True when an install location is known, or when this JVM has already recorded a base install
	 * of exactly RequiredProductVersion. Example: the map holds abc to 1.0 and
	 * RequiredProductVersion is 1.0, so it is true with no registry entry.
	 */
	public boolean hasRequiredProductVersion(boolean needToOpenRegistry) {
		//note this gets the -location- of the install, it -doesn't- validate the
		//version of the product since that is a user configurable item
		String installLocation = getInstallLocation(needToOpenRegistry);
		if (installLocation != null) {
			log.info("Product install location: " + installLocation);
			log.info("Required product version is installed");
			return true;
		}
		String newlyInstalledVersion = NewlyInstalledProductVersions.get(getController().getProperty("12ByteCode"));
		if (getController().getProperty("RequiredProductVersion").equals(newlyInstalledVersion)) {
			// On this path the location is null, so the log shows null.
			log.info("Product install location (being newly installed in this pass): " + installLocation);
			log.info("Required product version is present, maintenance will be installed");
			return true;
		}
		log.info("Required product version " + getController().getProperty("RequiredProductVersion")
				+ " is not installed");
		return false;
	}

	/**
	 * Compares the registry's maintenance level with RequiredMaintVersion. A missing level is
	 * treated as "0" and written back, so later reads see it. If MaintVersion is null or equals
	 * the required value (the hotfix case), the match must be exact. Otherwise it is numeric and
	 * at least as high: required 2, MaintVersion 3 and installed 4 gives true.
	 */
	public boolean hasRequiredMaintenanceLevel(boolean needToOpenRegistry) {		
		if(needToOpenRegistry)
			getAccess().open();
		String actualMaintLevel = null;
		try {
			String product = getController().getProperty("12ByteCode").toLowerCase();
			String version = getController().getProperty("RequiredProductVersion");
			String host = getController().getProperty("host");
			actualMaintLevel = getAccess().getMaintLevel(product, version, host);
			if (actualMaintLevel == null) {
				log.info("Installed maintenance version is not defined, assuming maintenance level 0");
				actualMaintLevel = "0";
				// This write happens even though the method is only checking, so a check alone can
				// change the registry.
				getAccess().setMaintDisplayName(product, version, actualMaintLevel, version);
				getAccess().setMaintLevel(product, version, host, actualMaintLevel);
			}
			else
				log.info("Installed maintenance version: " + actualMaintLevel);
			String maintVer = getController().getProperty("MaintVersion");
			String requiredMaintVer = getController()
			.getProperty("RequiredMaintVersion");
			if (maintVer == null || maintVer.equals(requiredMaintVer))
				return actualMaintLevel.equals(requiredMaintVer);
			else
				return new Integer(actualMaintLevel).intValue() >= new Integer(
						requiredMaintVer).intValue();
		}
		finally {
			if(needToOpenRegistry)
				getAccess().close();
		}
	}

	/**
	 * Asks whether the registry already holds a display name for this package. MaintVersion is the
	 * key when it differs from RequiredMaintVersion (a maintenance package); otherwise
	 * HotFixVersion is. A non-null name means the package was applied.
	 */
	public boolean maintenanceAlreadyExists(boolean needToOpenRegistry) {		
		String maintVersionString = null;
		String maintDisplayName = null;
		if (getController().getProperty("MaintVersion") != null &&
				!getController().getProperty("MaintVersion").equals(
						getController().getProperty("RequiredMaintVersion")))
			maintVersionString = getController().getProperty("MaintVersion");
		else
			maintVersionString = getController().getProperty("HotFixVersion");
		if (needToOpenRegistry)
			getAccess().open();
		try {
			maintDisplayName = getAccess().getMaintDisplayName(
					getController().getProperty("12ByteCode").toLowerCase(),
					getController().getProperty("RequiredProductVersion"),
					getController().getProperty("host"), maintVersionString);
			return (maintDisplayName != null);
		}
		finally {
			// Logged in the finally so the message appears only when a name was found, before any
			// close.
			if (maintDisplayName != null)
				log.info("Maintenance " + maintDisplayName + " is already installed");
			if (needToOpenRegistry)
				getAccess().close();
		}
	}

	/**
	 * For a maintenance package only, true when the registry level is numerically above
	 * MaintVersion: level 5 against MaintVersion 3 is true. It reads without opening, so the
	 * registry must already be open, as it is in preExecute. Hotfix runs always give false.
	 */
	public boolean moreRecentMaintenanceExists(boolean needToOpenRegistry) {
		if (getController().getProperty("MaintVersion") != null &&
				!getController().getProperty("MaintVersion").equals(
						getController().getProperty("RequiredMaintVersion"))) {
			String currentMaintLevel = getAccess().getMaintLevel(
					getController().getProperty("12ByteCode").toLowerCase(),
					getController().getProperty("RequiredProductVersion"),
					getController().getProperty("host"));
			return (currentMaintLevel != null) && (new Integer(currentMaintLevel)).intValue() >
			(new Integer(getController().getProperty("MaintVersion"))).intValue();
		}
		else
			return false;
	}

	/**
	 * Same product/version/host key as hasRequiredMaintenanceLevel, but it returns the raw value,
	 * null when none is recorded.
	 */
	public String getMaintLevel(boolean needToOpenRegistry) {		
		if(needToOpenRegistry)
			getAccess().open();
		try {
			return getAccess().getMaintLevel(
				getController().getProperty("12ByteCode").toLowerCase(),
				getController().getProperty("RequiredProductVersion"),
				getController().getProperty("host"));
		}
		finally {
			if(needToOpenRegistry)
				getAccess().close();
		}
	}
	
	/**
	 * Returns the registry's languages followed by those recorded in this JVM for the product
	 * code. The two are joined without removing duplicates; loadInstalledLangsForProduct removes
	 * them by adding to a set.
	 */
	public String[] getInstallLanguages(boolean needToOpenRegistry) {
		if(needToOpenRegistry)
			getAccess().open();
		try {
			String[] registryLangs = getAccess().getInstallLanguages(
				getController().getProperty("12ByteCode").toLowerCase(),
				getController().getProperty("RequiredProductVersion"),
				getController().getProperty("host"));
			Vector<String> langs = NewlyInstalledProductLangs.get(getController().getProperty("12ByteCode"));
			if(langs != null) {
				// The result array holds registry entries first, then the recorded languages in
				// the order preExecute added them.
				String[] retval = new String[registryLangs.length + langs.size()];
				System.arraycopy(registryLangs, 0, retval, 0, registryLangs.length);
				int counter = 0;
				for(String lang : langs)
					retval[registryLangs.length + counter++] = lang;
				return retval;
			}
			else
				return registryLangs;
		}
		finally {
			if(needToOpenRegistry)
				getAccess().close();
		}
	}

	/**
	 * Adds to, and never replaces, the set read by isLangForProductInstalled.
	 */
	protected void loadInstalledLangsForProduct(boolean needToOpenRegistry) {
		_langsForProduct.addAll(Arrays.asList(getInstallLanguages(needToOpenRegistry)));
	}

	public Set<String> getInstalledLangsForProduct() {
		return _langsForProduct;
	}
	
	/**
	 * "xx" in any case and an empty installed set both count as installed. Otherwise the set
	 * lookup is case-sensitive: a set holding en rejects EN.
	 */
	public boolean isLangForProductInstalled(String lang) {
		if (lang.equalsIgnoreCase("xx")) {
			log.info("Language code is xx indicating the update is for any or all languages");
			return true;
		}
		if (getInstalledLangsForProduct().isEmpty()) {
			log.info("List of installed languages not present");
			return true;
		}
		log.info("List of installed languages: " +
				getInstalledLangsForProduct().toString());
		if (getInstalledLangsForProduct().contains(lang)) {
			log.info("Required product language is installed");
			return true;
		}
		else {
			log.warn("Required product language is not installed");
			return false;
		}
	}

	/**
	 * Used instead of direct updates when the controller wants script updates. It appends execute
	 * elements to <SASHome>/InstallMisc/DepRegUpdateData.xml, each naming a RegistryAccess method
	 * with positional param attributes. An existing file keeps its root, so instructions from
	 * earlier runs stay ahead of these. Unlike updateMaintenanceDeploymentRegistry, it writes
	 * nothing for uninstall mode or BackupRoot.
	 */
	public void createMaintenanceRegistryUpdateScript(String maintDisplayName, String maintVersionString) throws Exception {
		File registryData = new File(new File(System.getProperty("SASHome"),
				"InstallMisc"), "DepRegUpdateData.xml");
		log.info("writing registry update instructions to " +
				registryData.getAbsolutePath() +
		" rather than updating the registry programmatically");
		DocumentBuilder builder = newDocumentBuilder();
		Document document = null;
		Element deploymentRegistry = null;
		// Parsing reuses the file's root element whatever its name; a new file gets a
		// deploymentRegistry root.
		if(registryData.isFile()) {
			document = builder.parse(registryData);
			deploymentRegistry = document.getDocumentElement();
		}
		else {
			document = builder.newDocument();
			deploymentRegistry = document.createElement("deploymentRegistry");
			document.appendChild(deploymentRegistry);
		}
		Element execute = document.createElement("execute");
		execute.setAttribute("method", "setMaintDisplayName");
		execute.setAttribute("param1", getController().getProperty("12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty(
				"RequiredProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));
		execute.setAttribute("param4", maintVersionString);
		execute.setAttribute("param5", maintDisplayName);
		deploymentRegistry.appendChild(execute);
		// The level is moved only for maintenance packages; hotfixes add a display name alone.
		if (getController().isMaintenance()) {
			execute = document.createElement("execute");
			execute.setAttribute("method", "setMaintLevel");
			execute.setAttribute("param1", getController().getProperty(
					"12ByteCode").toLowerCase());
			execute.setAttribute("param2", getController().getProperty(
					"RequiredProductVersion"));
			execute.setAttribute("param3", getController().getProperty("host"));
			execute.setAttribute("param4",
					getController().getProperty("MaintVersion"));
			deploymentRegistry.appendChild(execute);
		}
		// Mirrors the direct update: the language is added only when its check was skipped and the
		// product has known languages.
		if (getController().isLanguageCheckSkipped() &&
				!getInstalledLangsForProduct().isEmpty()) {
			execute = document.createElement("execute");
			execute.setAttribute("method", "addInstallLanguage");
			execute.setAttribute("param1", getController().getProperty(
					"12ByteCode").toLowerCase());
			execute.setAttribute("param2", getController().getProperty(
					"RequiredProductVersion"));
			execute.setAttribute("param3", getController().getProperty("host"));
			execute.setAttribute("param4",
					getController().getProperty("ProductLanguage"));
			deploymentRegistry.appendChild(execute);
		}
		
		// Status and log file are written for everything except hotfixes.
		if(!getController().isHotfix()) {
			execute = document.createElement("execute");
			execute.setAttribute("method", "setInstallStatus");
			execute.setAttribute("param1", getController().getProperty(
					"12ByteCode").toLowerCase());
			execute.setAttribute("param2", getController().getProperty(
					"RequiredProductVersion"));
			execute.setAttribute("param3", getController().getProperty("host"));
			execute.setAttribute("param4", "0");
			execute.setAttribute("param5", "");
			execute.setAttribute("param6", "");
			deploymentRegistry.appendChild(execute);
			
			execute = document.createElement("execute");
			execute.setAttribute("method", "setInstallLogFile");
			execute.setAttribute("param1", getController().getProperty(
					"12ByteCode").toLowerCase());
			execute.setAttribute("param2", getController().getProperty(
					"RequiredProductVersion"));
			execute.setAttribute("param3", getController().getProperty("host"));

			execute.setAttribute("param4", getController().getLogPath());
			deploymentRegistry.appendChild(execute);
		}
		OutputStream os = null;
		try {
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
			"4");
			// The stream replaces the file with the whole document, so earlier and new
			// instructions are rewritten together.
			os = new FileOutputStream(registryData);
			tr.transform(new DOMSource(document), new StreamResult(os));
		} catch (Exception e) {
			// Any failure while serialising is rethrown as an InstallException with code 1 naming
			// the file.
			throw new InstallException(
					1,
					null,
					getBundle()
							.messageString(
									"SASController.FileCreationFailure",
									registryData.getAbsolutePath()),
					getEnBundle().messageString(
							"SASController.FileCreationFailure",
							registryData.getAbsolutePath()), e);
		}
		finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				// A failure to close is printed, not thrown, so the method still logs success.
				e.printStackTrace();
			}
		}
		log.info("Wrote deployment registry update instructions:  " +
				registryData.getAbsolutePath());
	}

	/**
	 * Script form of updateNewInstallDeploymentRegistry, keyed by ProductVersion rather than
	 * RequiredProductVersion. It appends status, location, log file, family, a level-0 display
	 * name and level, and the language. It also appends a removeInstall for every other registered
	 * version of the product on this host.
	 */
	public void createNewInstallRegistryUpdateScript() throws Exception {
		File registryData = new File(new File(System.getProperty("SASHome"),
				"InstallMisc"), "DepRegUpdateData.xml");
		log.info("writing registry update instructions to " +
				registryData.getAbsolutePath() +
		" rather than updating the registry programmatically");
		DocumentBuilder builder = newDocumentBuilder();
		Document document = null;
		Element deploymentRegistry = null;
		if(registryData.isFile()) {
			document = builder.parse(registryData);
			deploymentRegistry = document.getDocumentElement();
		}
		else {
			document = builder.newDocument();
			deploymentRegistry = document.createElement("deploymentRegistry");
			document.appendChild(deploymentRegistry);
		}		Element execute = document.createElement("execute");
		execute.setAttribute("method", "setInstallStatus");
		execute.setAttribute("param1", getController().getProperty(
				"12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty("ProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));
		execute.setAttribute("param4", "0");
		deploymentRegistry.appendChild(execute);
		
		execute = document.createElement("execute");
		execute.setAttribute("method", "setInstallLoc");
		execute.setAttribute("param1", getController().getProperty("12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty(
				"ProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));
		// The location comes from the controller's getInstallLocation, not from this class's
		// registry lookups.
		execute.setAttribute("param4", getController().getInstallLocation());
		deploymentRegistry.appendChild(execute);
		
		execute = document.createElement("execute");
		execute.setAttribute("method", "setInstallLogFile");
		execute.setAttribute("param1", getController().getProperty("12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty(
				"ProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));

		execute.setAttribute("param4", getController().getLogPath());
		deploymentRegistry.appendChild(execute);
		
		execute = document.createElement("execute");
		execute.setAttribute("method", "setInstallFamily");
		execute.setAttribute("param1", getController().getProperty("12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty(
				"ProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));

		// Same literal family value as the direct update writes.
		execute.setAttribute("param4", "9.2");
		deploymentRegistry.appendChild(execute);
		
		execute = document.createElement("execute");
		execute.setAttribute("method", "setMaintDisplayName");
		execute.setAttribute("param1", getController().getProperty("12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty(
				"ProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));
		// Records maintenance entry "0", named after ProductVersion, as the base level of a fresh
		// install.
		execute.setAttribute("param4", "0");
		execute.setAttribute("param5", getController().getProperty("ProductVersion"));
		deploymentRegistry.appendChild(execute);
		
		execute = document.createElement("execute");
		execute.setAttribute("method", "setMaintLevel");
		execute.setAttribute("param1", getController().getProperty("12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty(
				"ProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));
		execute.setAttribute("param4", "0");
		deploymentRegistry.appendChild(execute);
		
		execute = document.createElement("execute");
		execute.setAttribute("method", "addInstallLanguage");
		execute.setAttribute("param1", getController().getProperty("12ByteCode").toLowerCase());
		execute.setAttribute("param2", getController().getProperty(
				"ProductVersion"));
		execute.setAttribute("param3", getController().getProperty("host"));
		execute.setAttribute("param4", getController().getProperty("ProductLanguage"));
		deploymentRegistry.appendChild(execute);

		// Existing versions are read through getAccess without opening it here.
		String[] existingVersions = getAccess().getInstallVersions(
				getController().getProperty("12ByteCode").toLowerCase(),
				getController().getProperty("host"));
		if (existingVersions != null) {
			Vector<String> oldVersions = new Vector<String>(Arrays.asList(existingVersions));
			for (String oldVersion : oldVersions) {
				// Example: registered versions 1.0 and 2.0 with ProductVersion 2.0 add a
				// removeInstall for 1.0 only.
				if (!oldVersion.equals(getController().getProperty("ProductVersion"))) {
					execute = document.createElement("execute");
					execute.setAttribute("method", "removeInstall");
					execute.setAttribute("param1", getController().getProperty(
							"12ByteCode").toLowerCase());
					execute.setAttribute("param2", oldVersion);
					execute.setAttribute("param3", getController().getProperty("host"));
					deploymentRegistry.appendChild(execute);			
				}
			}
		}

		OutputStream os = null;
		try {
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
			"4");
			os = new FileOutputStream(registryData);
			tr.transform(new DOMSource(document), new StreamResult(os));
		} catch (Exception e) {
			throw new InstallException(
					1,
					null,
					getBundle()
							.messageString(
									"SASController.FileCreationFailure",
									registryData.getAbsolutePath()),
					getEnBundle().messageString(
							"SASController.FileCreationFailure",
							registryData.getAbsolutePath()), e);
		}
		finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		log.info("Wrote deployment registry update instructions:  " +
				registryData.getAbsolutePath());
	}

	/**
	 * Writes a maintenance or hotfix result directly, opening and always closing the registry
	 * itself. In uninstall mode it removes the entry for maintVersionString. Otherwise it sets the
	 * display name, the level (maintenance only), the uninstall location when BackupRoot is set,
	 * and any skipped-check language. Status and log file follow for non-hotfix runs in both
	 * modes.
	 */
	public void updateMaintenanceDeploymentRegistry(String maintDisplayName, String maintVersionString) {		
		try {
			getAccess().open();
			if (MITController.uninstall_mode) {
				getAccess().removeMaint(
						getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("RequiredProductVersion"),
						getController().getProperty("host"),
						maintVersionString);
				log.info("removed maintenance entry with the following values " +
						"from the deployment registry:\n" + "\t12 Byte=>" +
						getController().getProperty("12ByteCode") + "\n" + "\tProduct Version=>" +
						getController().getProperty("RequiredProductVersion") + "\n" + "\tHost=>" +
						getController().getProperty("host") + "\n" +
						"\tMaintenance Version=>" + maintVersionString);
			} else {
				getAccess().setMaintDisplayName(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("RequiredProductVersion"),
						getController().getProperty("host"),
						maintVersionString, maintDisplayName);
				log.info("set maintenance display name to " + maintDisplayName +
						" for entry with the following " +
						"values from the deployment registry:\n" + "\t" +
						"12 Byte=>" + getController().getProperty("12ByteCode") +
						"\n\tProduct Version=>" + getController().getProperty(
								"RequiredProductVersion") + "\n" + "\tHost=>" +
						getController().getProperty("host") + "\n" +
						"\tMaintenance Version=>" + maintVersionString);
				// Hotfixes do not move the level, which keeps hasRequiredMaintenanceLevel's
				// exact-match rule meaningful for later hotfixes.
				if (getController().isMaintenance()) {
					getAccess().setMaintLevel(getController().getProperty(
							"12ByteCode").toLowerCase(),
							getController().getProperty("RequiredProductVersion"),
							getController().getProperty("host"),
							getController().getProperty("MaintVersion"));
					log.info("set maintenance level to " +
							getController().getProperty("MaintVersion") +
							" for entry with the following " +
							"values from the deployment registry:\n" + "\t" +
							"12 Byte=>" + getController().getProperty("12ByteCode") +
							"\n\tProduct Version=>" + getController().getProperty(
									"RequiredProductVersion") + "\n" + "\tHost=>" +
							getController().getProperty("host"));
				}
				// BackupRoot is where this package's backup lives; recording it ties the
				// maintenance entry to its rollback data.
				if (getController().getProperty("BackupRoot") != null) {
					getAccess().setMaintUninstallLoc(getController().getProperty("12ByteCode").toLowerCase(),
							getController().getProperty(
									"RequiredProductVersion"),
							getController().getProperty("host"),
							maintVersionString,
							getController().getProperty("BackupRoot"));
					log.info("set maintenance uninstall location to " +
							getController().getProperty("BackupRoot") +
							" for entry with the following " +
							"values from the deployment registry:\n" + "\t" +
							"\n\t12 Byte=>" + getController().getProperty(
									"12ByteCode") + "\n" +
									"\tProduct Version=>" + getController().getProperty(
											"RequiredProductVersion") + "\n" + "\tHost=>" +
											getController().getProperty("host") + "\n" +
									"\tMaintenance Version=>" + maintVersionString);
				}
				if (getController().isLanguageCheckSkipped() &&
						!getInstalledLangsForProduct().isEmpty()) {
					getAccess().addInstallLanguage(getController().getProperty("12ByteCode").toLowerCase(),
							getController().getProperty("RequiredProductVersion"),
							getController().getProperty("host"),
							getController().getProperty("ProductLanguage"));
				}
			}
			// Runs after the uninstall branch too, so a non-hotfix removal also resets status and
			// log file.
			if(!getController().isHotfix()) {
				getAccess().setInstallStatus(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("RequiredProductVersion"),
						getController().getProperty("host"),
						"0", "", "");
				getAccess().setInstallLogFile(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("RequiredProductVersion"),
						getController().getProperty("host"),
						getController().getLogPath());
			}
		}
		finally {
			getAccess().close();
		}
	}

	/**
	 * Writes a base install directly, opening and always closing the registry. Uninstall mode
	 * removes the ProductVersion entry. Otherwise it writes the same steps as the script variant.
	 * It then removes every other registered version, so only ProductVersion stays for this
	 * product and host.
	 */
	public void updateNewInstallDeploymentRegistry() {		
		try {
			getAccess().open();

			if (MITController.uninstall_mode) {
				getAccess().removeInstall(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"));
				log.info("removed product entry with the following  values from the deployment registry:\n" +
						"\t12 Byte=>" + getController().getProperty("12ByteCode") + "\n" +
						"\tProduct Version=>" + getController().getProperty("RequiredProductVersion") + "\n" +
						"\tHost=>" + getController().getProperty("host"));
			}
			else {
				getAccess().setInstallStatus(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"), "0");
				getAccess().setInstallLoc(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"),
						getController().getInstallLocation());
				getAccess().setInstallLogFile(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"),
						getController().getLogPath());
				getAccess().setInstallFamily(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"),
						"9.2");
				getAccess().setMaintDisplayName(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"),
						"0", getController().getProperty("ProductVersion"));
				getAccess().setMaintLevel(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"),
						"0");
				getAccess().addInstallLanguage(getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("ProductVersion"), getController().getProperty("host"),
						getController().getProperty("ProductLanguage"));

				// Listed after the new version is written, so the loop sees it and skips only that
				// one.
				String[] existingVersions = getAccess().getInstallVersions(
						getController().getProperty("12ByteCode").toLowerCase(),
						getController().getProperty("host"));
				if (existingVersions != null) {
					Vector<String> oldVersions = new Vector<String>(
							Arrays.asList(existingVersions));
					for (String oldVersion : oldVersions) {
						if (!oldVersion.equals(getController().getProperty(
								"ProductVersion"))) {
							getAccess().removeInstall(getController().getProperty(
									"12ByteCode").toLowerCase(), oldVersion,
									getController().getProperty("host"));
						}
					}
				}
			}
		}
		finally {
			getAccess().close();
		}
	}
	
	/**
	 * Derives the display name and version string, then chooses script or direct update, and
	 * new-install or maintenance. Example: hotfix X1 gives "Hotfix X1"; maintenance 3 on product
	 * version 1.0 gives "1.0_M3". If both flags are set, the maintenance values win because they
	 * are assigned second. A supplied maintDisplayName leaves maintVersionString null.
	 */
	public void updateRegistry() throws Exception {	
		if(_mvsWithNoDeploymentRegistry) {
			log.info("no deployment registry to update... returning");
			return;
		}
		String maintDisplayName = getController().getProperty("maintDisplayName");
		String maintVersionString = null;
		if (maintDisplayName == null) {				
			if (getController().isHotfix()) {
				maintVersionString = getController().getProperty("HotFixVersion");
				maintDisplayName = "Hotfix " + maintVersionString;
			}
			if (getController().isMaintenance()) {
				maintVersionString = getController().getProperty("MaintVersion");
				maintDisplayName = getController().getProperty(
						"RequiredProductVersion") + "_M" + maintVersionString;
			}				
		}		
		// A run that is neither hotfix nor maintenance is treated as a base install.
		boolean newInstall = !getController().isHotfix() && !getController().isMaintenance();
		if (getController().isRegistryUpdateByScript()) {
			if(newInstall)
				createNewInstallRegistryUpdateScript();
		    else
			    createMaintenanceRegistryUpdateScript(maintDisplayName, maintVersionString);
		}
		else {
			if(newInstall)
				updateNewInstallDeploymentRegistry();
		    else
			    updateMaintenanceDeploymentRegistry(maintDisplayName, maintVersionString);
		}
	}
	
	/**
	 * Builds the command that rolls this package back, for example: "<JAVAEXE>" -jar
	 * "<SASHome>\InstallMisc\MIT\sas.tools.maint.mit.jar" -sashome "<SASHome>" -file "<metadata
	 * dir>\<build file>" -packageDir "<metadata dir>" -view
	 * com.ralnoro.tools.maint.mit.view.SwingView. Chained installs pass -chainFile from
	 * BackupRoot/Metadata instead of -file. JAVAEXE must already have been set by
	 * initializeCommonProperties.
	 */
	public String calculatedUninstallString() {
		StringBuffer uninstallString = new StringBuffer("\"");
		uninstallString.append(getController().getProperty("JAVAEXE") + "\" ");
		File jarDir = new File(System.getProperty("SASHome"),
		"InstallMisc");

		jarDir = new File(jarDir, "MIT");

		// The rollback runs this jar from <SASHome>/InstallMisc/MIT.
		File jarFile = new File(jarDir, "sas.tools.maint.mit.jar");
		File buildFile = null;
		File chainFile = null;
		File metadataDir = null;
		//non-chained installs
		if (getController().getChainFile() == null) {
			// Non-chained runs point -file at a copy of the build file in the controller's
			// metadata backup directory.
			metadataDir = new File(getController().metadataBackupDirectory());
			buildFile = new File(metadataDir, getController().getBuildFile().getName());
		}
		//chains
		else {
			// Chained runs point at the chain file kept in <BackupRoot>/Metadata, which also
			// becomes -packageDir.
			metadataDir = new File(getController().getProperty("BackupRoot"), "Metadata");
			chainFile = new File(metadataDir, getController().getChainFile().getName());
		}
		String  sashomePath = System.getProperty("SASHome");
		String  packageDirPath = metadataDir.getAbsolutePath();
		
		// strip a trailing backslash so it doesn't escape the closing quote
		if (sashomePath.endsWith("\\")){
			sashomePath=sashomePath.substring(0,sashomePath.length()-1);
		}
		if (packageDirPath.endsWith("\\")){
			packageDirPath =packageDirPath.substring(0,packageDirPath.length()-1);
		}
		// Example: SASHome C:\h\ becomes C:\h before quoting, so the string reads -sashome "C:\h".
		uninstallString.append("-jar \"" + jarFile.getAbsolutePath() + "\" -sashome \"" +
				sashomePath);
		if (buildFile != null)
			uninstallString.append("\" -file \""
					+ buildFile.getAbsolutePath() );
		else
			uninstallString.append("\" -chainFile \""
					+ chainFile.getAbsolutePath() );
		
		
		uninstallString.append("\" -packageDir \"" + packageDirPath
				+ "\" -view " + "com.ralnoro.tools.maint.mit.view.SwingView");

		return uninstallString.toString();
	}
	
	/**
	 * Returns the productsbyhost element to update, reading uninstall.xml through the controller's
	 * file-system layer. If the file is missing, a new document is started, except in uninstall
	 * mode, which returns null so updateUninstallData stops. An existing file without
	 * productsbyhost also yields null.
	 */
	protected Element createUninstallRootNode(String uninstallDataPath) throws Exception {
		Element products = null;
		DocumentBuilder builder = newDocumentBuilder();
		Document document = null;
		if(getController().getFS().isFile(uninstallDataPath)) {
			document = builder.parse(getController().getFS().getInputStream(uninstallDataPath));
			NodeList productsByHostNodes = document.getElementsByTagName("productsbyhost");
			products = (Element)productsByHostNodes.item(0);
		}
		else if(!MITController.uninstall_mode) {
			//no uninstall metadata yet; start a new document unless uninstalling
			document = builder.newDocument();
			products = document.createElement("productsbyhost");
			document.appendChild(products);
		}
		return products;
	}
	
	/**
	 * Finds the host element whose id equals the controller's host, taking the last match when
	 * several exist. A missing one is appended outside uninstall mode; in uninstall mode the
	 * result is null.
	 */
	protected Element getHostElement(Element productsByHost) {
		Element element = null;
		String host = getController().getProperty(
		"host");
		NodeList hostList = productsByHost.getElementsByTagName("host");
		Element hostNode = null;
		if (hostList.getLength() > 0) {
			for (int i = 0; i < hostList.getLength(); i++) {
				element = (Element) hostList.item(i);
				if (element.getAttribute("id").equals(host))
					hostNode = element;
			}
		}
		//create the entry if missing, except when uninstalling
		if (hostNode == null && !MITController.uninstall_mode) {
			hostNode = productsByHost.getOwnerDocument()
			.createElement("host");
			hostNode.setAttribute("id", host);
			productsByHost.appendChild(hostNode);
			log.info("added host entry for " + host + " to uninstall metadata");
		}
		return hostNode;
	}
	
	/**
	 * Same lookup for the product under the given host, matched on the twelveByte attribute
	 * exactly as the property holds it, without lowercasing.
	 */
	protected Element getProductElement(Element host) {
		Element element = null;
		String twelveByte = getController().getProperty("12ByteCode");
		NodeList productList = host.getElementsByTagName("product");
		Element productNode = null;
		if (productList.getLength() > 0) {
			for (int i = 0; i < productList.getLength(); i++) {
				element = (Element) productList.item(i);
				if (element.getAttribute("twelveByte").equals(twelveByte))
					productNode = element;
			}
		}
		//create the entry if missing, except when uninstalling
		if (productNode == null && !MITController.uninstall_mode) {
			productNode = host.getOwnerDocument()
			.createElement("product");
			productNode.setAttribute("twelveByte", twelveByte);
			host.appendChild(productNode);
			log.info("added product entry for " + twelveByte + " to uninstall metadata");
		}
		return productNode;
	}
	
	/**
	 * Same lookup for the version, keyed by RequiredProductVersion, or ProductVersion when that is
	 * empty, so base installs and packages file under the same id.
	 */
	protected Element getVersionElement(Element product) {
		NodeList versionList = product.getElementsByTagName("version");
		Element versionNode = null;
		Element element = null;
		String requiredVersion = getController().getProperty("RequiredProductVersion");
		//it's possible to install -without- the base product, ver. req. isn't used,
		//so just record with 'current' version
		if(requiredVersion == null || requiredVersion.equals(""))
			requiredVersion = getController().getProperty("ProductVersion");

		if (versionList.getLength() > 0) {
			for (int i = 0; i < versionList.getLength(); i++) {
				element = (Element) versionList.item(i);
				if (element.getAttribute("id").equals(requiredVersion))
					versionNode = element;
			}
		}
		//create the entry if missing, except when uninstalling
		if (versionNode == null && !MITController.uninstall_mode) {
			versionNode = product.getOwnerDocument()
			.createElement("version");
			versionNode.setAttribute("id", requiredVersion);
			product.appendChild(versionNode);
			log.info("added version entry for " + requiredVersion + " to uninstall metadata");
		}
		return versionNode;
	}
	
	/**
	 * Same lookup for the maintenance element keyed by MaintVersion.
	 */
	protected Element getMaintenanceElement(Element versionNode) {
		String maintVersion = getController().getProperty("MaintVersion");
	    NodeList maintList = versionNode.getElementsByTagName("maintenance");
		Element maintNode = null;
		Element element = null;
		if (maintList.getLength() > 0) {
			for (int i = 0; i < maintList.getLength(); i++) {
				element = (Element) maintList.item(i);
				if (element.getAttribute("id").equals(maintVersion))
					maintNode = element;
			}
		}
		//create the entry if missing, except when uninstalling
		if (maintNode == null && !MITController.uninstall_mode) {
			maintNode = versionNode.getOwnerDocument()
			.createElement("maintenance");
			maintNode.setAttribute("id", maintVersion);
			versionNode.appendChild(maintNode);
			log.info("added maintenance entry for " + maintVersion + " to uninstall metadata");
		}
		return maintNode;
	}
	
	/**
	 * Removes existing hotfix entries with this HotFixVersion, then appends a new one outside
	 * uninstall mode. Re-applying a hotfix therefore replaces its entry. In uninstall mode the
	 * result is null after the removal.
	 */
	protected Element getHotfixElement(Element maintNode) {
		Element element = null;
		// create hotfix entry in xml
		String hotfixVersion = getController().getProperty("HotFixVersion");
		NodeList hotfixList = maintNode.getElementsByTagName("hotfix");
		if (hotfixList.getLength() > 0) {
			for (int i = 0; i < hotfixList.getLength(); i++) {
				element = (Element) hotfixList.item(i);
				if (element.getAttribute("id").equals(hotfixVersion)) {
					maintNode.removeChild(element);
					log.info("removed hotfix entry for " + hotfixVersion +
							" from uninstall metadata");				}
			}
		}
		Element hotfixElement = null;
		//hotfix entry doesn't make sense to put into metadata for uninstall
		//since backing out for a hotfix will work exactly the same as uninstalling
		//for that same fix, so rollback need only be present at the maintenance
		//level
		if(!MITController.uninstall_mode) {
			hotfixElement = maintNode.getOwnerDocument().createElement(
			"hotfix");
			hotfixElement.setAttribute("id", hotfixVersion);
			maintNode.appendChild(hotfixElement);
			log.info("added hotfix entry for " + hotfixVersion + " to uninstall metadata");
		}
		return hotfixElement;
	}

	/**
	 * Walks host, product and version in uninstall.xml, creating missing nodes outside uninstall
	 * mode, and stops at the first null. It then picks the node for this run: hotfix, maintenance
	 * or version. Uninstall mode removes that branch and saves. Otherwise the node's own rollback
	 * is replaced with calculatedUninstallString and the file is written.
	 */
	protected void updateUninstallData() throws Exception {
		String uninstallDataPath = getController().getFS().append(System.getProperty("SASHome"),
		"InstallMisc", UNINSTALL_XML);				
		File uninstallData = new File(uninstallDataPath);
		Element products = createUninstallRootNode(uninstallDataPath);		
		if (products == null)
			return;
		Document document = products.getOwnerDocument();
		
		//host repository		
		Element parentToUpdate = null;
		Element hostNode = getHostElement(products);
		if (hostNode == null)
			return;

		//product repository
		Element productNode = getProductElement(hostNode);
		if (productNode == null)
			return;
		
		//version repository
		Element versionNode = getVersionElement(productNode);
		if(versionNode == null)
			return;

		//hotfixes
		if (getController().isHotfix()) {
			Element maintNode = getMaintenanceElement(versionNode);
			if(maintNode == null)
				return;
			parentToUpdate = getHotfixElement(maintNode);	
			// In uninstall mode getHotfixElement has already removed the entry, so only the save
			// is left.
			if(parentToUpdate == null) {
				//pre-existing case
				this.serializeUninstallMetadata(maintNode.getOwnerDocument(), uninstallData);
				return;
			}
		} else if (getController().isMaintenance()) {
			//not hotfix, if maintenance get the created on if not already there
			parentToUpdate = getMaintenanceElement(versionNode);
			if(parentToUpdate == null)
				return;
			
			if (MITController.uninstall_mode) {
				//remove maintenance and rollback entries from metadata
				versionNode.removeChild(parentToUpdate);
				this.serializeUninstallMetadata(versionNode.getOwnerDocument(), uninstallData);
				//"enough" in this case, since by definition hotfixes will be removed
				//along with their parent maintenance
				return;
			}
		} else {
			//doing base install
			if (MITController.uninstall_mode) {
				// Both nodes were checked for null above, so this branch removes the version and
				// saves.
				if(productNode != null && versionNode != null) {
					//remove the version branch from metadata
					productNode.removeChild(versionNode);
					this.serializeUninstallMetadata(versionNode.getOwnerDocument(), uninstallData);
				}
				return;
			}
			else if(productNode != null)
				parentToUpdate = versionNode;
		}
		//remove old uninstall string before adding new one
    	NodeList children = parentToUpdate.getElementsByTagName("rollback");
    	// Only one rollback command is kept per node; older ones go before the new one is
    	// appended. The list is live and holds the rollbacks of nested nodes too, so it is walked
    	// from the end and only the node's own are removed.
    	for(int i=children.getLength() - 1; i >= 0; i--) {
    		if (children.item(i).getParentNode() == parentToUpdate)
    			parentToUpdate.removeChild(children.item(i));
    	}
		Element uninstallNode = document.createElement("rollback");		
		// Needs JAVAEXE, set earlier by initializeCommonProperties in preExecute.
		String uninstallString = calculatedUninstallString();
		log.info("added uninstall string (" + uninstallString + ") for " +
				parentToUpdate.getNodeName() + " to " + uninstallData.getAbsolutePath());
		uninstallNode.setTextContent(uninstallString);
		parentToUpdate.appendChild(uninstallNode);
		this.serializeUninstallMetadata(document, uninstallData);
	}

	/**
	 * Registry first, then uninstall metadata, and the metadata only when CreateBackupLoc is
	 * exactly "true" (case-sensitive).
	 */
	public void postExecute() throws Exception {
		updateRegistry();
		if (!"true".equals(getController().getProperty("CreateBackupLoc")))
			return;
	    updateUninstallData();	
	}		

	/**
	 * Writes the document through the controller's file-system layer. A failure is passed to the
	 * view's applicationFailure instead of being thrown, and the completion message is logged
	 * either way.
	 */
	public void serializeUninstallMetadata(Document document, File output) {
		OutputStream out = null;
		try {
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
			"4");
			out = getController().getFS().getOutputStream(output.getPath());
			tr.transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {			
			getController().getView().applicationFailure(e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		log.info("Wrote updated uninstall metadata:  " +
				output.getAbsolutePath());		
	}

	/**
	 * For non-hotfix runs, stores status "-16" and the log path against RequiredProductVersion,
	 * opening and always closing the registry.
	 */
	public void recordInstallFailure() {
		if(getController().isHotfix())
			return;
		try {
			getAccess().open();
			getAccess().setInstallStatus(getController().getProperty(
					"12ByteCode").toLowerCase(),
					getController().getProperty("RequiredProductVersion"),
					getController().getProperty("host"),
					"-16", "", "");
			getAccess().setInstallLogFile(getController().getProperty(
					"12ByteCode").toLowerCase(),
					getController().getProperty("RequiredProductVersion"),
					getController().getProperty("host"),
					getController().getLogPath());
		}
		finally {
			getAccess().close();
		}
	}

	protected SSNResource getBundle() {
		return _bundle;
	}

	protected void setBundle(SSNResource bundle) {
		this._bundle = bundle;
	}

	/**
	 * Null when the deployment registry is ignored or the default constructor was used.
	 */
	public RegistryAccess getAccess() {
		return _access;
	}

	protected void setAccess(RegistryAccess access) {
		_access = access;
	}

	protected MITController getController() {
		return _controller;
	}

	protected void setController(MITController controller) {
		_controller = controller;
	}  

	public SSNResource getEnBundle() {
		return _enBundle;
	}

	public void setEnBundle(SSNResource enBundle) {
		_enBundle = enBundle;
	}	
	
	public boolean getNoAppServerFoundInRegistry(){
		return _noAppServerFoundInRegistry;
	}
	
	public void setNoAppServerFoundInRegistry(boolean noneFound){
		_noAppServerFoundInRegistry = noneFound;
	}	
	
	public boolean getMultipleAppServersFoundInRegistry(){
		return _multipleAppServersFoundInRegistry;
	}
	
	public void setMultipleAppServersFoundInRegistry(boolean multiFound){
		_multipleAppServersFoundInRegistry = multiFound;
	}
	
	/**
	 * Compares the current user with the registry's last install user. On OS code 1 the current
	 * user is domain\name. A null on either side, or equal names, is valid. On OS codes 1 and 6 a
	 * mismatch only warns, as it does with skipUserChk. Otherwise the view is told and false is
	 * returned.
	 */
	private boolean isValidUserID(boolean needToOpenRegistry) {
		if(_mvsWithNoDeploymentRegistry)
			return true;
		boolean valid = true;
		String user = null;
		String lastUser = null;
		//NOTE: System.getProperty("user.domain"); can be non-set!
		//thus, '\' char has been hardcoded...
		if (TaskHelper.getOS() == 1)
      user=Utils.getUserDomain()
      +"\\" 
			+System.getProperty("user.name");
		else
			user = System.getProperty("user.name");
		if(needToOpenRegistry)
			getAccess().open();
		log.info("Current install user is "+user);

		try {
			lastUser = getAccess().getInstallUser();
			log.info("Last install user is "+lastUser);

			// Example: current user1 and last user2 on another OS code without skipUserChk gives
			// false and an improperConfiguration message naming both.
			if (!(user==null || lastUser==null || user.equals(lastUser))) {
				// only warn on windows and vms; elsewhere abort unless the
				// user check was explicitly skipped
				if ((TaskHelper.getOS() == 1) || (TaskHelper.getOS() == 6)) {
					log.warn("The current user ("+user+") is not the same user ("+lastUser+") that last installed to this SAS Home location.");
				} else if (MITController.skipUserChk) {
					log.warn("User selected to ignore the warning (-skipusercheck/-skipadmincheck): The current user ("+user+") is not the same user ("+lastUser+") that last installed to this SAS Home location.");
				} else {
					valid = false;
					log.error("The current user ("+ user+") is not the same user that last installed to this SAS Home location. The user that last installed was: "+lastUser+". "+"It is important to perform all SAS 9.2 deployment tasks on UNIX using the same user in order to retain appropriate ownership and permissions of files. "+"The install is aborting.");
					try {
						getController().getView().improperConfiguration(
								getBundle().messageString(
								"MITController.IncorrectSASUser", user, lastUser), null);
					} catch (Exception e) {
						log.error("Problem calling improperConfiguration on view", e);
						// The process exits with -3 only when the view fails to report the
						// mismatch.
						System.exit(-3);
					}
				}
			}
			return valid;
		}
		finally {
			if(needToOpenRegistry)
				getAccess().close();
		}
	}
}
