/*
 * Runs whole installs against a real registry jar copied into the temporary home, then reads the
 * registry back through RegistryAccess to check what was recorded, or which packages were refused
 * and with what report text. Each test builds packages through apply, which gives every package
 * its own folder, so several installs in one test stay apart and later ones see the registry state
 * that earlier ones left. recordedLevels does not run a package: it writes registry rows directly
 * and wraps a configured MITController in an SASController. That tests the level checks and the
 * hotfix listing on their own.
 */
package com.ralnoro.tools.maint.mit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The installer's jobs with the deployment registry stand-in's jar in place: the checks before a
 * package and the records after it.
 */
public class RegistryJobsTest extends InstallerFixture {

	/**
	 * Where the registry jar sits inside sasHome; RegistryAccess opens it from here, and
	 * missingRegistryJarFails deletes it.
	 */
	private File registryJar;
	/**
	 * Folder counter; each apply takes the next value, so a test's packages land in pkg0, pkg1 and
	 * so on and newFolder never meets a name it already made.
	 */
	private int packages = 0;

	@Before
	public void placeRegistryJar() throws Exception {
		// Clearing the property that the fixture sets for every test lets the installer use the
		// registry jar copied below.
		System.clearProperty("IgnoreDeploymentRegistry");
		// Takes the first jar in target whose name ends with -deploymntreg.jar; with none, the
		// array is empty or null and setup fails on built[0].
		File[] built = new File("target").listFiles((dir, name) -> name.endsWith("-deploymntreg.jar"));
		registryJar = new File(sasHome, "deploymntreg/sas.tools.deploymntreg.jar");
		// The parent folders are made first because Files.copy does not create them and throws if
		// the target already exists.
		registryJar.getParentFile().mkdirs();
		Files.copy(built[0].toPath(), registryJar.toPath());
	}

	/** Makes a package that writes file with content, and runs it with the extra options. */
	private int apply(String properties, String file, String content, String... options) throws Exception {
		// packages++ yields its old value, so the first call makes pkg0 and the second pkg1.
		File dir = folder.newFolder("pkg" + packages++);
		// One replacing entry per package: isnew false with compareby NONE overwrites the file
		// whatever its date or content, as the ZipExtractor tests show.
		entry(file, content, "false", "NONE", "na");
		File buildFile = makePackage(dir, "fix", properties);
		// copyOf pads the four fixed arguments with nulls up to the full length, and arraycopy
		// fills those slots with the options; with one option the array has 5 slots and the option
		// sits at index 4.
		String[] args = Arrays.copyOf(new String[] { "-sashome", sasHome.getPath(), "-file", buildFile.getPath() }, 4 + options.length);
		System.arraycopy(options, 0, args, 4, options.length);
		return run(args);
	}

	/**
	 * Base install properties: product PROD01 on host lax in English, with ProductVersion set and
	 * no maintenance properties.
	 */
	private static String base(String version) {
		return product("PROD01") + property("ProductVersion", version);
	}

	/**
	 * A maintenance package for 9.2: required is the level that must already be installed, maint
	 * the level it brings, and language lets a test ask for one the base did not install.
	 */
	private static String maintenance(String language, String required, String maint) {
		return property("12ByteCode", "PROD01") + property("host", "lax") + property("ProductLanguage", language)
				+ property("CreateBackupLoc", "true") + property("RequiredProductVersion", "9.2")
				+ property("RequiredMaintVersion", required) + property("MaintVersion", maint);
	}

	/**
	 * Reuses the maintenance properties with MaintVersion equal to RequiredMaintVersion; for
	 * example, hotfix("1", "h1") needs level 1 and leaves the level at 1.
	 */
	private static String hotfix(String required, String id) {
		return maintenance("en", required, required) + property("HotFixVersion", id);
	}

	/**
	 * Opens a new RegistryAccess on the jar for each call; only recordedLevels closes the one it
	 * gets.
	 */
	private RegistryAccess registry() throws Exception {
		RegistryAccess registry = new RegistryAccess(registryJar);
		registry.open();
		return registry;
	}

	/**
	 * The build files give the code as PROD01 while the registry is queried with prod01, so the
	 * code must be stored in lower case; installing 9.2 after 9.1 leaves 9.2 as the only version.
	 */
	@Test
	public void baseInstallReplacesOtherVersions() throws Exception {
		assertEquals(MITController.SUCCESS, apply(base("9.1"), "tool.txt", "9.1"));
		assertEquals(MITController.SUCCESS, apply(base("9.2"), "tool.txt", "9.2"));
		RegistryAccess registry = registry();
		assertArrayEquals(new String[] { "9.2" }, registry.getInstallVersions("prod01", "lax"));
		assertEquals(sasHome.getPath(), registry.getInstallLoc("prod01", "9.2", "lax"));
		// A base install records maintenance level 0 and the language of its build file.
		assertEquals("0", registry.getMaintLevel("prod01", "9.2", "lax"));
		assertArrayEquals(new String[] { "en" }, registry.getInstallLanguages("prod01", "9.2", "lax"));
	}

	@Test
	public void maintenanceAndHotfixAreRecorded() throws Exception {
		apply(base("9.2"), "tool.txt", "9.2");
		assertEquals(MITController.SUCCESS, apply(maintenance("en", "0", "1"), "tool.txt", "9.2 M1"));
		assertEquals(MITController.SUCCESS, apply(hotfix("1", "h1"), "tool.txt", "9.2 M1 h1"));
		assertEquals("9.2 M1 h1", read(new File(sasHome, "tool.txt")));
		RegistryAccess registry = registry();
		assertEquals("1", registry.getMaintLevel("prod01", "9.2", "lax"));
		// The version list keeps 0, 1 and h1 in install order, while getMaintLevel stays at 1
		// because a hotfix does not raise the level.
		assertArrayEquals(new String[] { "0", "1", "h1" }, registry.getMaintVersions("prod01", "9.2", "lax"));
		assertEquals("9.2_M1", registry.getMaintDisplayName("prod01", "9.2", "lax", "1"));
		assertEquals("Hotfix h1", registry.getMaintDisplayName("prod01", "9.2", "lax", "h1"));
	}

	/**
	 * The steps build on one another. The first package fails because nothing is installed. After
	 * the base, German is refused until -skiplanguagecheck lets level 2 in. Then a second level 2
	 * counts as already applied, level 1 as older than the installed level, and h3 as missing
	 * level 3, which -skipversioncheck overrides.
	 */
	@Test
	public void packagesThatFailAChecksAreSkippedWithTheirReason() throws Exception {
		assertEquals(MITController.NOT_APPLIED, apply(maintenance("en", "0", "1"), "a.txt", "a"));
		assertTrue(view.getReportText().contains("The required product version is not installed."));
		apply(base("9.2"), "tool.txt", "9.2");
		assertEquals(MITController.NOT_APPLIED, apply(maintenance("de", "0", "2"), "a.txt", "a"));
		assertTrue(view.getReportText().contains("The language German is not installed for this product."));
		assertEquals(MITController.SUCCESS, apply(maintenance("de", "0", "2"), "a.txt", "a", "-skiplanguagecheck"));
		assertEquals(MITController.NOT_APPLIED, apply(maintenance("en", "0", "2"), "a.txt", "a"));
		assertTrue(view.getReportText().contains("This maintenance has already been applied."));
		assertEquals(MITController.NOT_APPLIED, apply(maintenance("en", "0", "1"), "a.txt", "a"));
		assertTrue(view.getReportText().contains("A newer maintenance level is already installed."));
		assertEquals(MITController.NOT_APPLIED, apply(hotfix("3", "h3"), "a.txt", "a"));
		assertTrue(view.getReportText().contains("The required maintenance level 3 is not installed."));
		assertEquals(MITController.SUCCESS, apply(hotfix("3", "h3"), "a.txt", "a", "-skipversioncheck"));
	}

	@Test
	public void reinstalledBaseKeepsTheMaintenanceRollback() throws Exception {
		apply(base("9.2"), "tool.txt", "9.2");
		apply(maintenance("en", "0", "1"), "tool.txt", "9.2 M1");
		assertEquals(MITController.SUCCESS, apply(base("9.2"), "tool.txt", "9.2 again"));
		assertEquals(MITController.SUCCESS, apply(base("9.2"), "tool.txt", "9.2 once more"));
		String uninstall = read(new File(sasHome, "InstallMisc/uninstall.xml"));
		// split yields one piece more than there are markers, so subtracting one counts the
		// rollback records: exactly two remain after two base reinstalls.
		assertEquals(2, uninstall.split("<rollback>").length - 1);
		// (?s) lets .* cross line breaks and \s* allows whitespace, so this checks that the level
		// 1 rollback stays inside its maintenance element.
		assertTrue(uninstall.matches("(?s).*<maintenance id=\"1\">\\s*<rollback>.*"));
	}

	@Test
	public void registryUpdateByScriptLeavesTheRegistryAlone() throws Exception {
		// With RegistryUpdateByScript the registry calls are written to DepRegUpdateData.xml as
		// method and param attributes, and the registry itself stays empty.
		assertEquals(MITController.SUCCESS, apply(base("9.2") + property("RegistryUpdateByScript", "true"), "tool.txt", "9.2"));
		String script = read(new File(sasHome, "InstallMisc/DepRegUpdateData.xml"));
		assertTrue(script.contains("method=\"setInstallLoc\" param1=\"prod01\" param2=\"9.2\" param3=\"lax\" param4=\"" + sasHome.getPath() + "\""));
		assertEquals(0, registry().getInstallVersions("prod01", "lax").length);
	}

	@Test
	public void recordedRollbackUndoesTheHotfix() throws Exception {
		apply(base("9.2"), "tool.txt", "9.2");
		apply(maintenance("en", "0", "1"), "tool.txt", "9.2 M1");
		File dir = folder.newFolder("hotfix");
		entry("tool.txt", "9.2 M1 h1", "false", "NONE", "na");
		entry("patch.txt", "h1", "true", "NONE", "na");
		// This hotfix changes tool.txt and adds patch.txt, so the rollback must both restore one
		// file and remove the other.
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-file", makePackage(dir, "h1", hotfix("1", "h1")).getPath()));
		// Replays the command that the hotfix wrote to uninstall.xml, with -uninstall appended.
		assertEquals(MITController.SUCCESS, runRecordedRollback());
		assertEquals("9.2 M1", read(new File(sasHome, "tool.txt")));
		assertFalse(new File(sasHome, "patch.txt").exists());
		// After the rollback the registry loses h1 and uninstall.xml loses its hotfix record,
		// while level 1 stays in both.
		assertNull(registry().getMaintDisplayName("prod01", "9.2", "lax", "h1"));
		assertEquals("9.2_M1", registry().getMaintDisplayName("prod01", "9.2", "lax", "1"));
		String uninstall = read(new File(sasHome, "InstallMisc/uninstall.xml"));
		assertTrue(uninstall.contains("<maintenance id=\"1\">"));
		assertFalse(uninstall.contains("<hotfix"));
	}

	@Test
	public void anotherUserIsRefusedUnlessTheCheckIsSkipped() throws Exception {
		String user = System.getProperty("user.name");
		// user.name is changed only around the base install and restored in finally, so the later
		// runs use the real user and a failing install cannot leave the fake name behind.
		try {
			System.setProperty("user.name", "someoneelse");
			apply(base("9.2"), "tool.txt", "9.2");
		} finally {
			System.setProperty("user.name", user);
		}
		assertEquals(MITController.NOT_APPLIED, apply(maintenance("en", "0", "1"), "tool.txt", "9.2 M1"));
		assertTrue(view.getReportText().contains("The current user (" + user + ") is not the user that last installed to this SAS Home (someoneelse)."));
		// The refused maintenance leaves tool.txt at its base content; -skipusercheck then lets
		// the same package through.
		assertEquals("9.2", read(new File(sasHome, "tool.txt")));
		assertEquals(MITController.SUCCESS, apply(maintenance("en", "0", "1"), "tool.txt", "9.2 M1", "-skipusercheck"));
	}

	@Test
	public void buildFileWithout12ByteCodeIsRefused() throws Exception {
		// Without 12ByteCode the package is refused before any file is written, so tool.txt never
		// appears.
		assertEquals(MITController.NOT_APPLIED, apply(property("ProductVersion", "9.2") + property("host", "lax"), "tool.txt", "9.2"));
		assertTrue(view.getReportText().contains("The build file does not name the product (12ByteCode)."));
		assertFalse(new File(sasHome, "tool.txt").exists());
	}

	@Test
	public void missingRegistryJarFails() throws Exception {
		registryJar.delete();
		// A missing jar gives FAILED, not NOT_APPLIED, and the report names the jar's absolute
		// path.
		assertEquals(MITController.FAILED, apply(base("9.2"), "tool.txt", "9.2"));
		assertTrue(view.getReportText().contains("The deployment registry could not be loaded from " + registryJar.getAbsolutePath()));
	}

	/** A registry with product prod01 9.2 on lax at level 1 after 0, with hotfixes h1 to h3 after it. */
	private SASController recordedLevels(String required, String maint) throws Exception {
		// Writes the rows directly: the install location, a display name equal to each version's
		// id, and level 1, then closes the registry before the controller reads it.
		RegistryAccess registry = registry();
		registry.setInstallLoc("prod01", "9.2", "lax", sasHome.getPath());
		for (String version : new String[] { "0", "1", "h1", "h2", "h3" })
			registry.setMaintDisplayName("prod01", "9.2", "lax", version, version);
		registry.setMaintLevel("prod01", "9.2", "lax", "1");
		registry.close();
		// This path parses no arguments, so the home is given through the SASHome property;
		// missingSasHomeIsAUsageError clears it again.
		System.setProperty("SASHome", sasHome.getPath());
		MITController controller = new MITController();
		controller.setProperty("12ByteCode", "PROD01");
		controller.setProperty("RequiredProductVersion", "9.2");
		controller.setProperty("host", "lax");
		controller.setProperty("RequiredMaintVersion", required);
		controller.setProperty("MaintVersion", maint);
		return new SASController(controller);
	}

	@Test
	public void hotfixNeedsTheExactLevelAndMaintenanceAnyLevelAtOrAbove() throws Exception {
		// Level 1 is recorded. When MaintVersion equals RequiredMaintVersion the exact level is
		// needed, so 1 passes and 0 fails; otherwise the recorded level must be at or above the
		// required one, so 0 passes and 2 fails.
		assertTrue(recordedLevels("1", "1").hasRequiredMaintenanceLevel(true));
		assertFalse(recordedLevels("0", "0").hasRequiredMaintenanceLevel(true));
		assertTrue(recordedLevels("0", "2").hasRequiredMaintenanceLevel(true));
		assertFalse(recordedLevels("2", "3").hasRequiredMaintenanceLevel(true));
	}

	@Test
	public void removableHotfixesAreTheHotfixAndThoseAfterIt() throws Exception {
		SASController controller = recordedLevels("1", "1");
		// Asking for h2 gives it and the hotfixes recorded after it, a null host gives the same
		// list, and level 0, which is not a hotfix, gives an empty list.
		assertEquals(Arrays.asList("h2", "h3"), controller.getRemovableHotfixes("h2", "PROD01", "9.2", "lax"));
		assertEquals(Arrays.asList("h2", "h3"), controller.getRemovableHotfixes("h2", "PROD01", "9.2", null));
		assertEquals(Arrays.asList(), controller.getRemovableHotfixes("0", "PROD01", "9.2", "lax"));
	}
}
