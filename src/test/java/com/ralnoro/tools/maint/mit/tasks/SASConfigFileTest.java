/*
 * Tests SASConfigFile on its own, without the installer. The tests parse a config into a DOM tree
 * and check its shape, write the tree back and re-parse it, sort path lists under different setOS
 * codes, and remove options. Each test writes its text to sasv9.cfg in a fresh JUnit temporary
 * folder.
 */
package com.ralnoro.tools.maint.mit.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class SASConfigFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * newFile refuses an existing name, so a test can build only one config through this helper.
	 */
	private File config(String text) throws Exception {
		File file = tmp.newFile("sasv9.cfg");
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void parsedTreeIsWrittenBackToTextThatParsesToTheSameTree() throws Exception {
		// The text covers a comment, a SET-wrapped option, a scalar, a flag, a two-line quoted
		// list, and an '=' list whose item holds a quoted space.
		File file = config("/* test config */\n-SET sasroot \"/opt/sas\"\n-locale en_US\n-DBCS\n"
				+ "-sashelp ('!SASROOT/nls/en/sascfg'\n   '!SASROOT/sashelp')\n-JREOPTIONS=(-Dx=\"a b\" -Xmx128m)\n");
		SASConfigFile cfg = new SASConfigFile(file);
		Element root = cfg.getConfigDocument().getDocumentElement();
		assertEquals("SASCONFIG", root.getNodeName());
		// The first child of the root holds the comment text without its delimiters.
		assertEquals(" test config ", root.getFirstChild().getTextContent());
		assertEquals("SET", cfg.getConfigDocument().getElementsByTagName("sasroot").item(0).getParentNode().getNodeName());
		assertEquals("\"/opt/sas\"", cfg.getScalarOptionValue("sasroot"));
		assertEquals("en_US", cfg.getScalarOptionValue("locale"));
		assertFalse(cfg.getConfigDocument().getElementsByTagName("DBCS").item(0).hasChildNodes());
		Element sashelp = (Element) cfg.getConfigDocument().getElementsByTagName("sashelp").item(0);
		assertEquals("2", sashelp.getAttribute("size"));
		// The separator attribute keeps what stood between the option name and its list: a space
		// here, '=' for JREOPTIONS.
		assertEquals(" ", sashelp.getAttribute("separator"));
		assertEquals(Arrays.asList("'!SASROOT/nls/en/sascfg'", "'!SASROOT/sashelp'"), cfg.getArrayOption("sashelp"));
		Element jre = (Element) cfg.getConfigDocument().getElementsByTagName("JREOPTIONS").item(0);
		assertEquals("=", jre.getAttribute("separator"));
		assertEquals("entry", jre.getFirstChild().getNodeName());
		// -Dx="a b" stays one item even though it contains a space inside quotes.
		assertEquals(Arrays.asList("-Dx=\"a b\"", "-Xmx128m"), cfg.getArrayOption("JREOPTIONS"));

		cfg.writeConfigFile();
		SASConfigFile reread = new SASConfigFile(file);
		// The round trip compares trees, not text, and the file text serves as the failure
		// message. Layout may change as long as the re-parse gives an equal tree.
		assertTrue(Files.readString(file.toPath()), root.isEqualNode(reread.getConfigDocument().getDocumentElement()));
	}

	/**
	 * Six quoted paths in mixed case, including one, "zzz", that names no reference.
	 */
	private static final List<String> PATHS = Arrays.asList("\"!sasroot\\core\\sashelp\"", "\"zzz\"",
			"\"!sasroot\\dbcs\\sashelp\"", "\"!sasext0\\nls\\ja\\sashelp\"", "\"!SASCFG\\sashelp\"", "\"a\\testauto\"");

	/**
	 * Builds a SASConfigFile with no file, sets the OS code, blanks _nlsPath and sorts a copy of
	 * PATHS.
	 */
	private Vector<String> sort(int os) {
		SASConfigFile cfg = new SASConfigFile();
		cfg.setOS(os);
		cfg._nlsPath = "";
		return cfg.sortArrayOption(new Vector<String>(PATHS));
	}

	@Test
	public void windowsSortsPathListsByPriorityBucket() {
		// Under code 1 the order is not alphabetical: testauto comes first, then !SASCFG, the
		// sasext0 nls path, dbcs, core, and zzz last.
		assertEquals(Arrays.asList("\"a\\testauto\"", "\"!SASCFG\\sashelp\"", "\"!sasext0\\nls\\ja\\sashelp\"",
				"\"!sasroot\\dbcs\\sashelp\"", "\"!sasroot\\core\\sashelp\"", "\"zzz\""), sort(1));
	}

	@Test
	public void otherSystemsSortPathListsAlphabetically() {
		// Plain string order: every entry starts with a quote, and '!' sorts before letters, so
		// "a\testauto" follows all the ! references.
		assertEquals(Arrays.asList("\"!SASCFG\\sashelp\"", "\"!sasext0\\nls\\ja\\sashelp\"", "\"!sasroot\\core\\sashelp\"",
				"\"!sasroot\\dbcs\\sashelp\"", "\"a\\testauto\"", "\"zzz\""), sort(2));
	}

	@Test
	public void vmsKeepsPathListsInTheirOrder() {
		// Code 6 returns the input order untouched.
		assertEquals(PATHS, sort(6));
	}

	@Test
	public void removeOptionTakesItsSetWrapperAlong() throws Exception {
		File file = config("-SET sasroot \"/opt/sas\"\n-locale en_US\n-nodms\n");
		SASConfigFile cfg = new SASConfigFile(file);
		assertTrue(cfg.removeOption("sasroot"));
		assertTrue(cfg.removeOption("locale"));
		// A second removal of the same option returns false.
		assertFalse(cfg.removeOption("locale"));
		cfg.writeConfigFile();
		// The sasroot line went with its SET wrapper, so only -nodms remains.
		assertEquals("-nodms\n", Files.readString(file.toPath()));
	}

	@Test
	public void removeArrayOptionValuePassesOverText() throws Exception {
		// locale holds a scalar, not a list, so removing a list value from it reports false.
		assertFalse(new SASConfigFile(config("-locale en_US\n")).removeArrayOptionValue("locale", "en_US"));
	}
}
