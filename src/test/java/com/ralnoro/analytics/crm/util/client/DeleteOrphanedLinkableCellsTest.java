/*
 * Tests deleteorphanedlinkablecells through UtilitiesRun. A run without a key reports each
 * linkable cell, marks its campaign as found or not, and prints an eight-letter delete key; a
 * second run given that key removes the orphaned cells' steps from the data file. The key depends
 * on the current cells, so key() runs a fresh report each time it is called. Other tests cover a
 * wrong key, a campaign that fails to load, a context with no orphans, and missing arguments.
 */
package com.ralnoro.analytics.crm.util.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeleteOrphanedLinkableCellsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UtilitiesRun _utilities;

	@Before
	public void setUp() throws Exception {
		_utilities = new UtilitiesRun(folder);
	}

	/**
	 * The fixed options come first and any extra ones are added at the end.
	 */
	private String deleteOrphans(String bcName, String... more) {
		String[] args = { "-deleteorphanedlinkablecells", "-userid", "alice", "-password", "secret", "-bcname", bcName,
				"-servername", "localhost", "-serverport", "8561", "-serveruser", "alice", "-serverpass", "secret" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return _utilities.run(all);
	}

	private String key() {
		// Finds the key in the report's "-deletekey XXXXXXXX" line and fails the test if no such
		// line is printed.
		Matcher key = Pattern.compile("-deletekey ([A-Z]{8})\n").matcher(deleteOrphans("Retail"));
		assertTrue(key.find());
		return key.group(1);
	}

	@Test
	public void reportsTheOrphansAndDeletesTheirStepsWithTheKey() throws Exception {
		String out = deleteOrphans("Retail");
		// The first line lists every linkable cell with its campaign in brackets; the blocks that
		// follow group the cells by campaign and mark each campaign as found or not found.
		assertTrue(out, out.contains("Churners(Old Campaign), HighValue(Spring Sale), Lapsed(Old Campaign)\n"));
		assertTrue(out, out.contains("===\nCampaign \\Campaigns\\Seasonal\\Spring Sale\nCell nodes are {HighValue}\n"
				+ "Found campaigns list end."));
		assertTrue(out, out.contains("===\nCampaign \\Campaigns\\Old\\Old Campaign\nCell nodes are {Churners, Lapsed}\n"
				+ "*NOT FOUND* campaigns list end."));

		// key() runs a report first, so the key matches the file as it stands right now.
		out = deleteOrphans("Retail", "-deletekey", key());
		assertTrue(out, out.contains("Attempting to delete orphaned cell Churners from missing campaign "
				+ "\\Campaigns\\Old\\Old Campaign\nChurners successfully deleted\n"));
		assertTrue(out, out.contains("Lapsed successfully deleted\nFinished deleting orphaned cell(s)"));
		String data = _utilities.data();
		// The steps of the two orphaned cells are gone, and the remaining step is kept.
		assertFalse(data.contains("<step id=\"B0000002\""));
		assertFalse(data.contains("<step id=\"B0000003\""));
		assertTrue(data.contains("<step id=\"B0000001\""));
	}

	@Test
	public void theKeyStaysForTheSameCellsAndChangesWithAnyCell() throws Exception {
		String key = key();
		assertEquals(key, key());
		// Changing one cell's text gives a new key, so a key taken before a change no longer
		// matches afterwards.
		_utilities.edit("High value customers", "High value clients");
		assertNotEquals(key, key());
	}

	@Test
	public void aWrongKeyDeletesNothing() throws Exception {
		String before = _utilities.data();
		String out = deleteOrphans("Retail", "-deletekey", "AAAAAAAA");
		// The run repeats the key it was given but deletes nothing, and the file stays the same.
		assertTrue(out, out.contains("This delete key was supplied as a parameter                                  : AAAAAAAA"));
		assertFalse(out, out.contains("Deleting"));
		assertEquals(before, _utilities.data());
	}

	@Test
	public void aCampaignThatFailsToLoadEndsTheRunWithoutAKey() throws Exception {
		// The loadfails attribute makes loading this campaign fail, which ends the run with status
		// 1 before any key is printed.
		_utilities.edit("id=\"CAMP000000000001\"", "id=\"CAMP000000000001\" loadfails=\"true\"");
		String out = deleteOrphans("Retail");
		assertEquals(1, _utilities.status);
		assertTrue(out, out.contains("lost while loading CAMP000000000001"));
		assertFalse(out, out.contains("-deletekey"));
	}

	@Test
	public void cellsWhoseCampaignsAreFoundNeedNoKey() {
		String out = deleteOrphans("Wholesale");
		// Wholesale's only cell has its campaign found, so no key is offered.
		assertTrue(out, out.contains("Campaign \\Trade\\Bulk Deals\nCell nodes are {Dealers}\nFound campaigns list end."));
		assertTrue(out, out.contains("No orphaned cells were found."));
		assertFalse(out, out.contains("-deletekey"));
	}

	@Test
	public void missingArgumentsPrintTheirMessagesAndTheUsage() {
		String out = _utilities.run("deleteorphanedlinkablecells", "-userid", "alice", "-bcname", "Retail");
		// The trigger without a dash is accepted; each missing parameter is reported in order,
		// then the usage, and no checking starts.
		assertTrue(out, out.startsWith("The parameter -password is missing.\nThe parameter -servername is missing.\n"));
		assertTrue(out, out.contains("The parameter -serverpass is missing.\nUsage\n"));
		assertFalse(out, out.contains("Checking"));
	}
}
