/*
 * Drives SASConfigEditor through whole installer runs. A @Before base install records product
 * sasfound at SASFoundation/9.2 and writes the same CONFIG text to the root cfg and to the en
 * language cfg. Each test then writes a maintenance build file of editor tasks, runs it, and
 * compares the resulting file text with CONFIG after plain String.replace edits. Tasks given as
 * attribute strings are wrapped in a SASConfigEditor task element, while strings starting with '<'
 * are inserted as written, so other task classes can run in the same file.
 */
package com.ralnoro.tools.maint.mit.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.tools.maint.mit.InstallerFixture;
import com.ralnoro.tools.maint.mit.MITController;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * SASConfigEditor's actions, each a task of a maintenance build file that the installer runs on
 * a product whose base install the deployment registry stand-in has recorded (language en).
 */
public class SASConfigEditorJobsTest extends InstallerFixture {

	/**
	 * Expected results are derived from this text by replace, so its exact layout is what the
	 * editor must produce. The exact layout includes the eight-space item indent and the closing
	 * parenthesis on its own line.
	 */
	private static final String CONFIG = "/* default config */\n-SET sasroot \"/opt/sas\"\n-sasext0 \"/opt/sas/nls\"\n"
			+ "-sasext1 \"/opt/sas/ext\"\n-sashelp (\n        '!SASROOT/nls/en/sascfg'\n        '!SASROOT/sashelp'\n        )\n"
			+ "-JREOPTIONS=(\n        -Dsas.jre.home=/opt/java\n        -Xmx128m\n        )\n-locale en_US\n-nonews\n";

	/**
	 * Set in baseInstall to the folder that RelativeProductHome names under sasHome.
	 */
	private File productHome;

	@Before
	public void baseInstall() throws Exception {
		useRegistryStandIn();
		productHome = new File(sasHome, "SASFoundation/9.2");
		write(new File(productHome, "sasv9.cfg"), CONFIG);
		// The en copy is the source that AddNewLanguage builds from and the file that
		// ReplaceOption with nlsUpdate edits.
		write(new File(productHome, "nls/en/sasv9.cfg"), CONFIG);
		File base = write(new File(folder.getRoot(), "base/install.xml"), "<install>" + product("sasfound")
				+ property("ProductVersion", "9.2") + property("RelativeProductHome", "SASFoundation/9.2") + "</install>");
		// Each test starts from a product recorded at version 9.2 with no maintenance yet.
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-file", base.getPath()));
	}

	/** Runs a maintenance build file with these tasks: SASConfigEditor attributes, or elements. */
	private int edit(String... tasks) throws Exception {
		// The required versions match the base install: product 9.2 and maintenance 0.
		StringBuilder xml = new StringBuilder("<install>" + product("sasfound") + property("RequiredProductVersion", "9.2")
				+ property("RequiredMaintVersion", "0") + property("MaintVersion", "1"));
		for (String task : tasks)
			xml.append(task.startsWith("<") ? task : "<task class=\"" + SASConfigEditor.class.getName() + "\" " + task + "/>");
		File buildFile = write(new File(folder.getRoot(), "edit/install.xml"), xml + "</install>");
		return run("-sashome", sasHome.getPath(), "-file", buildFile.getPath());
	}

	/**
	 * The SASConfigFile built from the same file is discarded. Its only effect on the test is
	 * whether its constructor accepts the written text.
	 */
	private String cfg(String path) throws Exception {
		String text = read(new File(productHome, path));
		new SASConfigFile(new File(productHome, path));
		return text;
	}

	@Test
	public void addNewLanguageBuildsItsConfigFromTheEnglishOne() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"AddNewLanguage\" langCode=\"ja\" langName=\"ja_JP\""));
		String sashelp = "-sashelp (\n        '!SASROOT/nls/en/sascfg'\n        '!SASROOT/sashelp'\n        )\n";
		// The whole sashelp block leaves its place and is re-added at the end. It holds the ja
		// sascfg and ja sashelp entries ahead of the en sascfg entry, without '!SASROOT/sashelp'.
		// A new -locale line with langName follows, and the en_US line stays.
		assertEquals(CONFIG.replace(sashelp, "") + "-sashelp (\n        '!SASROOT/nls/ja/sascfg'\n        '!SASROOT/nls/ja/sashelp'\n"
				+ "        '!SASROOT/nls/en/sascfg'\n        )\n-locale ja_JP\n", cfg("nls/ja/sasv9.cfg"));
		// The en source file is left unchanged.
		assertEquals(CONFIG, cfg("nls/en/sasv9.cfg"));
	}

	@Test
	public void backupCfgFilesTakesTheNextFreeNumber() throws Exception {
		// This file takes number 000, so the new backup must skip to 001 and leave this one as it
		// was.
		write(new File(productHome, "sasv9.000"), "older backup");
		assertEquals(MITController.SUCCESS, edit("updateAction=\"BackupCfgFiles\""));
		assertEquals("older backup", read(new File(productHome, "sasv9.000")));
		assertEquals(CONFIG, read(new File(productHome, "sasv9.001")));
		// Taking a backup leaves the cfg itself unchanged.
		assertEquals(CONFIG, cfg("sasv9.cfg"));
	}

	@Test
	public void replaceTextChangesEveryOccurrence() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"ReplaceText\" stringToChange=\"/opt/sas\" newString=\"/srv/sas\""));
		// The replacement also hits /opt/sas inside the longer paths /opt/sas/nls and
		// /opt/sas/ext.
		assertEquals(CONFIG.replace("/opt/sas", "/srv/sas"), cfg("sasv9.cfg"));
	}

	@Test
	public void replaceOptionWithNlsUpdateEditsTheRegisteredLanguagesFiles() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"ReplaceOption\" optionName=\"locale\" newValue=\"de_DE\" nlsUpdate=\"true\""));
		// With nlsUpdate only the en language file changes, while the root sasv9.cfg keeps en_US.
		assertEquals(CONFIG.replace("en_US", "de_DE"), cfg("nls/en/sasv9.cfg"));
		assertEquals(CONFIG, cfg("sasv9.cfg"));
	}

	@Test
	public void replaceArrayValueSwapsOneItem() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"ReplaceArrayValue\" optionName=\"sashelp\" optionValue=\"'!SASROOT/sashelp'\" newValue=\"*SASROOT*/sashelp2\""));
		// *SASROOT* is written as the lower-case reference !sasroot. The unquoted newValue gains
		// the single quotes the list items carry.
		assertEquals(CONFIG.replace("'!SASROOT/sashelp'", "'!sasroot/sashelp2'"), cfg("sasv9.cfg"));
	}

	@Test
	public void pathReferencesAreFoundInAnyCase() throws Exception {
		// The &quot; entities give the task a value in double quotes. The mixed-case *SasRoot*
		// must still become !sasroot.
		assertEquals(MITController.SUCCESS, edit("updateAction=\"ReplaceOption\" optionName=\"sasext1\" newValue=\"&quot;*SasRoot*/ext2&quot;\""));
		assertEquals(CONFIG.replace("\"/opt/sas/ext\"", "\"!sasroot/ext2\""), cfg("sasv9.cfg"));
	}

	@Test
	public void replaceTextAndRemoveArrayValueTakeTheirValuesLiterally() throws Exception {
		// Adds a space and parentheses to the sasroot value, making it "/opt/sas (x86)", and to
		// one sashelp item.
		write(new File(productHome, "sasv9.cfg"), CONFIG.replace("sas\"", "sas (x86)\"").replace("sashelp'", "sashelp (1)'"));
		// The parentheses in stringToChange and the '$' in newString must be taken as plain text,
		// not as pattern or replacement syntax.
		assertEquals(MITController.SUCCESS, edit("updateAction=\"ReplaceText\" stringToChange=\"/opt/sas (x86)\" newString=\"/srv/$sas\"",
				"updateAction=\"RemoveArrayValue\" optionName=\"sashelp\" optionValue=\"!SASROOT/sashelp (1)\""));
		assertEquals(CONFIG.replace("/opt/sas\"", "/srv/$sas\"").replace("        '!SASROOT/sashelp'\n", ""), cfg("sasv9.cfg"));
	}

	@Test
	public void addOptionAppendsItInItsWrapper() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"AddOption\" optionName=\"MYLIB\" optionPrefix=\"SET\" newValue=\"*SASNLS*/mylib\""));
		// The SET prefix wraps the new line. *SASNLS* comes out as !sasext0, the option in CONFIG
		// that holds /opt/sas/nls.
		assertEquals(CONFIG + "-SET MYLIB !sasext0/mylib\n", cfg("sasv9.cfg"));
	}

	@Test
	public void addArrayValueAddsAnItemInOrder() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"AddArrayValue\" optionName=\"JREOPTIONS\" newValue=\"-Xss4m\""));
		// The new item lands after -Xmx128m with the same eight-space indent.
		assertEquals(CONFIG.replace("-Xmx128m\n", "-Xmx128m\n        -Xss4m\n"), cfg("sasv9.cfg"));
	}

	@Test
	public void removeOptionDropsIt() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"RemoveOption\" optionName=\"nonews\""));
		assertEquals(CONFIG.replace("-nonews\n", ""), cfg("sasv9.cfg"));
	}

	@Test
	public void removeArrayValueDropsTheQuotedItem() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"RemoveArrayValue\" optionName=\"sashelp\" optionValue=\"!SASROOT/sashelp\""));
		// optionValue is given without quotes yet still matches the single-quoted item.
		assertEquals(CONFIG.replace("        '!SASROOT/sashelp'\n", ""), cfg("sasv9.cfg"));
	}

	@Test
	public void addArrayOptionAppendsAList() throws Exception {
		assertEquals(MITController.SUCCESS, edit("updateAction=\"AddArrayOption\" optionName=\"sasmsg\" optionPrefix=\"insert\" newValue=\"*SASEXT*/sasmsg\""));
		// *SASEXT* comes out as !sasext1, the option holding /opt/sas/ext. The new list gets the
		// insert prefix and one quoted item.
		assertEquals(CONFIG + "-insert sasmsg (\n        '!sasext1/sasmsg'\n        )\n", cfg("sasv9.cfg"));
	}

	@Test
	public void unrecognizedActionFailsBeforeAnyChange() throws Exception {
		// The valid ReplaceOption ahead of the unknown action must not touch the file, as the
		// check below shows.
		assertEquals(MITController.FAILED, edit("updateAction=\"ReplaceOption\" optionName=\"locale\" newValue=\"de_DE\"", "updateAction=\"Frobnicate\""));
		assertTrue(view.getReportText().contains("Installation failed: Unknown update action: Frobnicate"));
		assertEquals(CONFIG, cfg("sasv9.cfg"));
	}

	@Test
	public void aConfigThatCannotBeBuiltOrEditedFailsTheTask() throws Exception {
		// A plain file at nls/ja stands where the ja language folder has to go.
		write(new File(productHome, "nls/ja"), "a file where a folder is");
		assertEquals(MITController.FAILED, edit("updateAction=\"AddNewLanguage\" langCode=\"ja\" langName=\"ja_JP\""));
		// sasautos is not an option in CONFIG. This run must fail and the report must name the
		// root sasv9.cfg.
		assertEquals(MITController.FAILED, edit("updateAction=\"AddArrayValue\" optionName=\"sasautos\" newValue=\"!SASROOT/sasautos\""));
		assertTrue(view.getReportText().contains("The file " + new File(productHome, "sasv9.cfg").getAbsolutePath() + " could not be written."));
	}

	@Test
	public void rollbackRestoresTheNumberedBackup() throws Exception {
		// A folder is made at the path where the package entry below places a file, so the
		// ROLLBACK extraction fails and the whole run fails.
		new File(productHome, "blocker").mkdirs();
		entry("SASFoundation/9.2/blocker", "a file where a folder is", "false", "NONE", "na");
		makePackage(folder.newFolder("edit"), "fail", "");
		assertEquals(MITController.FAILED, edit("updateAction=\"BackupCfgFiles\"", "updateAction=\"ReplaceOption\" optionName=\"locale\" newValue=\"de_DE\"",
				"<task class=\"" + ZipExtractor.class.getName() + "\" filename=\"fail.xml\" action=\"ROLLBACK\" package_target=\"9.2\"/>"));
		// After the failed run the earlier ReplaceOption is undone and the backup it made is
		// removed again.
		assertEquals(CONFIG, cfg("sasv9.cfg"));
		assertFalse(new File(productHome, "sasv9.000").exists());
	}
}
