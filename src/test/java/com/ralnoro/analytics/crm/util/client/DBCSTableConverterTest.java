/*
 * Tests the dbcsconvert utility through UtilitiesRun, each test on a fresh copy of the example
 * data, and calls two DBCSTableConverter methods directly. The command-line tests cover the
 * trigger and option forms (with or without a dash, any case), renaming key columns to an
 * underscore form and back, converting a business context whose tables sit in another library, and
 * a wrong magic key that leaves the file untouched. The direct tests trace buildRenameStatement
 * and how buildDataSteps splits its statements into chunks.
 */
package com.ralnoro.analytics.crm.util.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.analytics.crm.custdata.client.VarInfoDO;
import com.ralnoro.analytics.crm.flow.client.MATableStats;
import com.ralnoro.analytics.crm.util.ExecutionContext;

public class DBCSTableConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UtilitiesRun _utilities;

	@Before
	public void setUp() throws Exception {
		// @Before makes a new copy for each test, so one test's conversion or edits never reach
		// another.
		_utilities = new UtilitiesRun(folder);
	}

	@Test
	public void dbcsconvertRenamesTheKeyColumnsBothWays() throws Exception {
		// The magic value C0FFEE matches the campaign server's debugkey in the example data, and
		// leaving out a dash on options is accepted.
		String out = _utilities.run("dbcsconvert", "-userid", "alice", "-password", "secret", "magic", "C0FFEE",
				"tounderscore", "clevel", "2");
		assertEquals(out, 0, _utilities.status);
		assertTrue(out, out.endsWith("nothing to do.\nProcessing complete.\n"));
		String data = _utilities.data();
		assertFalse(data, data.contains("<column name=\"顧客ID\""));
		// Splitting on the tag and subtracting one counts its occurrences: three key columns now
		// carry the underscore name.
		assertEquals(3, data.split("<column name=\"__ID\"/>").length - 1);
		assertTrue(data.contains("<column name=\"HouseholdID\"/>"));

		// With no tounderscore option the run converts back, and the upper-case trigger and dashed
		// options are accepted too.
		out = _utilities.run("-DBCSCONVERT", "-userid", "alice", "-password", "secret", "-magic", "C0FFEE",
				"-bcname", "Retail");
		assertEquals("Connecting to the campaign server...\nConnected to the campaign server.\nProcessing complete.\n", out);
		assertEquals(3, _utilities.data().split("<column name=\"顧客ID\"/>").length - 1);
	}

	@Test
	public void eachBusinessContextIsConvertedInItsOwnLibrary() throws Exception {
		// Both the libref and the table names are edited, so Wholesale's tables consistently live
		// in library Trade.
		_utilities.edit("\"Wholesale\" matableslibref=\"MATables\"", "\"Wholesale\" matableslibref=\"Trade\"");
		_utilities.edit("MATables.W", "Trade.W");
		String out = _utilities.run("dbcsconvert", "-userid", "alice", "-password", "secret", "magic", "C0FFEE",
				"tounderscore", "forcefake");
		assertFalse(out, out.contains("could not be converted"));
		String data = _utilities.data();
		// With forcefake, valid names also get their first character replaced, so DealerID and
		// HouseholdID become _ealerID and _ouseholdID.
		assertTrue(data, data.contains("<column name=\"_ealerID\"/>") && data.contains("<column name=\"_ouseholdID\"/>"));
	}

	@Test
	public void aWrongMagicKeyStopsBeforeAnyChange() throws Exception {
		String before = _utilities.data();
		String out = _utilities.run("dbcsconvert", "-userid", "alice", "-password", "secret", "magic", "BEEF",
				"tounderscore");
		assertEquals(1, _utilities.status);
		assertTrue(out, out.contains("The magic key is not valid. Nothing was changed."));
		assertFalse(out, out.contains("Processing complete."));
		// The file must be identical to what it was before the run.
		assertEquals(before, _utilities.data());
	}

	@Test
	public void renameStatementsSwapTheFirstCharacterOfValidNamesBothWays() throws Exception {
		DBCSTableConverter converter = new DBCSTableConverter();
		List<VarInfoDO> keys = Arrays.asList(new VarInfoDO("顧客ID"), new VarInfoDO("CustID"));
		// Without forcefake only 顧客ID is renamed, to __ID, and CustID is left out of the
		// statement.
		assertEquals("rename 顧客ID=__ID;", converter.buildRenameStatement(keys, true));
		assertEquals("rename __ID=顧客ID;", converter.buildRenameStatement(keys, false));
		converter.parseArgs(new String[] { "forcefake" });
		keys = Arrays.asList(new VarInfoDO("CustID"), new VarInfoDO("_id"), new VarInfoDO("x"));
		// With forcefake, each valid name swaps its first character: C becomes _, a leading _
		// becomes A, and the one-letter x becomes _; the reverse statement swaps each pair back.
		assertEquals("rename CustID=_ustID _id=Aid x=_;", converter.buildRenameStatement(keys, true));
		assertEquals("rename _ustID=CustID Aid=_id _=x;", converter.buildRenameStatement(keys, false));
	}

	@Test
	public void dataStepsSplitAfterTheBoundary() throws Exception {
		// buildDataSteps needs a connected context, which is closed once the steps are built.
		ExecutionContext ctxt = new ExecutionContext();
		ctxt.connect("alice", "secret");
		List<MATableStats> stats = new ArrayList<MATableStats>();
		// Fixed-width names TABLE_0000 to TABLE_0599 give every statement the same 42-character
		// length.
		for (int i = 0; i < 600; i++) {
			stats.add(new MATableStats("customer", String.format("MATables.TABLE_%04d", i)));
		}
		List<String> steps = new DBCSTableConverter().buildDataSteps(ctxt, stats);
		ctxt.disconnect();

		String header = "proc datasets library=MATables force nolist;\n";
		String statement = "modify TABLE_0000; rename __ID=顧客ID; run;\n";
		assertEquals(2, steps.size());
		StringBuilder all = new StringBuilder();
		for (String step : steps) {
			assertTrue(step, step.startsWith(header) && step.endsWith(";\nquit;\n"));
			// Each step's header and closing quit are cut off, so joined together the bodies must
			// be exactly the 600 statements in order.
			all.append(step.substring(header.length(), step.length() - "quit;\n".length()));
		}
		int first = steps.get(0).length() - "quit;\n".length();
		// With a 45-character header, 475 statements make 19995 characters, one over 19994, while
		// 474 make 19953; the first chunk is closed just after the statement that crosses the
		// limit, leaving 125 for the second.
		assertTrue(first > 20000 - 6 && first - statement.length() <= 20000 - 6);
		// 600 statements of 42 characters each come to 25200 characters.
		assertEquals(600 * statement.length(), all.length());
		assertTrue(all.toString().startsWith(statement) && all.toString().endsWith(statement.replace("0000", "0599")));
	}
}
