/*
 * Stand-in for the app server that publishes the campaign clients' events (a server that can't be
 * had here): it starts an ActiveMQ broker on the loopback broker URL of
 * spring-config/ci-app-config.xml and publishes one event on that file's topic for each line read
 * from standard input.
 */
package com.ralnoro.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Reads lines of {@code MAEventId MAEventType MASessionId MANodeId ErrorMsg} (separated by blanks;
 * the error message is the rest of the line, and the fields after the id may be left out) and
 * publishes each as a message with those properties, until the end of the input.
 */
public class ClientEventPublisher {

	private static final String[] PROPERTIES = { "MAEventType", "MASessionId", "MANodeId", "ErrorMsg" };

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring-config/ci-app-config.xml");
		ActiveMQConnectionFactory factory = context.getBean("MAJMSTopicConnectionFactory", ActiveMQConnectionFactory.class);
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(factory.getBrokerURL());
		broker.start();
		TopicConnection connection = factory.createTopicConnection();
		TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		TopicPublisher publisher = session.createPublisher(context.getBean("MAClientEvent", Topic.class));
		System.out.println("Broker at " + factory.getBrokerURL()
				+ "; publishing a line of MAEventId MAEventType MASessionId MANodeId ErrorMsg as one event");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] fields = line.trim().split("\\s+", PROPERTIES.length + 1);
			if (fields[0].length() > 0) {
				Message message = session.createMessage();
				message.setIntProperty("MAEventId", Integer.parseInt(fields[0]));
				for (int i = 1; i < fields.length; i++) {
					message.setStringProperty(PROPERTIES[i - 1], fields[i]);
				}
				publisher.publish(message);
			}
		}
		connection.close();
		broker.stop();
		context.close();
	}
}
