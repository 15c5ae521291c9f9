/*
 * Runs the clientjmstest utility against an in-memory ActiveMQ broker and checks the exact text it
 * prints for four published events. The utility runs on its own daemon thread and prints to a
 * buffer that replaces System.out. UtilitiesRun is built only to point the utility at a fresh data
 * file. The broker URL property must be set before that thread starts, and System.out is restored
 * in finally even when an assertion fails.
 */
package com.ralnoro.analytics.crm.util.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientJMSTestTest {

	private static final String BROKER = "vm://clientjmstest?broker.persistent=false&broker.useJmx=false";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** Waits up to ten seconds for the text to be printed. */
	private boolean printed(String text) throws InterruptedException {
		// Polls every 100 ms, at most 100 times, and stops early once the text shows up; the check
		// after the loop gives the answer when the limit is hit.
		for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		return printed.toString().contains(text);
	}

	@Test
	public void printsEachPublishedEvent() throws Exception {
		new UtilitiesRun(folder);
		System.setProperty("ma.jms.brokerURL", BROKER);
		PrintStream out = System.out;
		// Autoflush is on, so each printed line reaches the buffer at once and the polling can see
		// it.
		System.setOut(new PrintStream(printed, true));
		try {
			// the utility waits for events until the JVM ends
			Thread utility = new Thread(() -> Utilities.run(new String[] { "clientjmstest", "-userid", "alice", "-password", "secret" }));
			// A daemon thread lets the JVM exit after the tests, even though the utility's loop
			// never returns.
			utility.setDaemon(true);
			utility.start();
			// The publisher must not start before the utility is subscribed, because a non-durable
			// topic subscriber never gets messages published before it subscribed.
			assertTrue(printed.toString(), printed("Waiting for events..."));

			TopicConnection connection = new ActiveMQConnectionFactory(BROKER).createTopicConnection();
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicPublisher publisher = session.createPublisher(new ActiveMQTopic("MAClientEvent"));
			// The expected output below shows how each id is handled: 100 prints a node-text line,
			// 103 prints a completion block, 107 prints an error block with ErrorMsg, and 402
			// prints the task-ready line.
			for (int event : new int[] { 100, 103, 107, 402 }) {
				Message message = session.createMessage();
				message.setIntProperty("MAEventId", event);
				message.setStringProperty("MAEventType", "TASK");
				message.setStringProperty("MASessionId", "S1");
				message.setStringProperty("MANodeId", "N" + event);
				message.setStringProperty("ErrorMsg", "table locked");
				publisher.publish(message);
			}
			connection.close();

			// The line for 402, the last event published, tells the test the whole batch has been
			// printed before System.out is put back.
			assertTrue(printed.toString(), printed("   Event TASK READY Received"));
		} finally {
			System.setOut(out);
		}
		// Carriage returns are removed so the expected "\n" text also matches where println writes
		// "\r\n".
		String text = printed.toString().replace("\r", "");
		assertTrue(text, text.contains("Waiting for events...\nReceived message: Node text changed event.\n"
				+ "Received message for event: Execution successfully completed\n   Event type: TASK\n   Event id: 103\n"
				+ "   Event session id: S1\n   Event node id: N103\n   Execution successfully completed message received\n"
				+ "Received message for event: Execution error\n   Event type: TASK\n   Event id: 107\n"
				+ "   Event session id: S1\n   Event node id: N107\n   Event Error: table locked\n"
				+ "Received message for event: Task ready\n"));
	}
}
