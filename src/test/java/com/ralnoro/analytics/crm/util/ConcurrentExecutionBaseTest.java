/*
 * Checks, through a recording subclass, the order in which ConcurrentExecutionBase calls its
 * hooks. A run with concurrency 2 must call parseArgs and createInitialContext, then executeOn for
 * Retail, all of Retail's flow calls, then executeOn for Wholesale, its one flow and
 * processingComplete last. The flows must run on exactly two threads other than the test's, and
 * the context must end up disconnected.
 */
package com.ralnoro.analytics.crm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.analytics.crm.bctx.client.BusinessContextDO;
import com.ralnoro.analytics.crm.client.LockableDO;
import com.ralnoro.analytics.crm.flow.client.FlowInterface;
import com.ralnoro.analytics.crm.util.client.UtilitiesRun;

public class ConcurrentExecutionBaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Records the calls of the base. */
	private static class Recorder extends ConcurrentExecutionBase {

		/**
		 * Synchronized because executeOnFlow appends from worker threads while the base's own
		 * thread appends too.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final Set<Thread> workers = Collections.synchronizedSet(new HashSet<Thread>());
		/**
		 * Kept so the test can check after the run that the context was disconnected.
		 */
		ExecutionContext ctxt;

		protected void parseArgs(String[] args) {
			// args[0] is the concurrency level; "2" here is why two worker threads are expected.
			calls.add("parseArgs " + args[0]);
			setConcurrencyLevel(Integer.parseInt(args[0]));
		}

		protected ExecutionContext createInitialContext() throws Exception {
			calls.add("createInitialContext");
			ctxt = new ExecutionContext();
			ctxt.connect("alice", "secret");
			return ctxt;
		}

		@Override
		protected void executeOn(ExecutionContext c, BusinessContextDO bcdo) throws Exception {
			calls.add("executeOn " + bcdo.getName());
			// Records before calling super, so the base still does its own work for each business
			// context.
			super.executeOn(c, bcdo);
		}

		protected void executeOnFlow(ExecutionContext c, FlowInterface fi, LockableDO ldo) throws Exception {
			workers.add(Thread.currentThread());
			// Keeps each flow busy long enough for flows to overlap, so both workers get work.
			Thread.sleep(10);
			calls.add(c.getUser().getBusinessContext().getName() + " " + ldo.getName());
		}

		protected void processingComplete() {
			calls.add("processingComplete");
		}

		protected String createUserReadableText(LockableDO ldo) {
			return ldo.getName();
		}
	}

	@Test
	public void eachBusinessContextEndsBeforeTheNextAndTheCompleteComesLast() throws Exception {
		new UtilitiesRun(folder);
		Recorder recorder = new Recorder();
		recorder.execute(new String[] { "2" });

		List<String> calls = recorder.calls;
		assertEquals("[parseArgs 2, createInitialContext, executeOn Retail]", calls.subList(0, 3).toString());
		// 16 calls: 3 leading calls, executeOn Wholesale at index 13, its one flow and
		// processingComplete, which leaves the 10 calls at indices 3 to 12 for Retail's flows.
		assertEquals(16, calls.size());
		int wholesale = calls.indexOf("executeOn Wholesale");
		for (String call : calls.subList(3, wholesale)) {
			assertTrue(call, call.startsWith("Retail "));
		}
		// Only four Retail names are checked; the loop above checks that all ten calls belong to
		// Retail.
		assertTrue(calls.containsAll(List.of("Retail Spring Sale", "Retail Locked", "Retail Scoring", "Retail Single Item")));
		assertEquals("[Wholesale Bulk Deals, processingComplete]", calls.subList(wholesale + 1, 16).toString());
		assertEquals(2, recorder.workers.size());
		assertTrue(!recorder.workers.contains(Thread.currentThread()));
		// A disconnected context throws NullPointerException here, which the test takes as proof
		// that the run disconnected it.
		try {
			recorder.ctxt.getBusinessContextMgr();
			fail("still connected");
		} catch (NullPointerException e) {
			// disconnected
		}
	}
}
