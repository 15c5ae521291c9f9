/*
 * Connects to the application server with the parsed user id and password, then builds a Spring
 * context from spring-config/ci-app-config.xml and takes from it a JMS topic connection factory
 * and the MAClientEvent topic. A non-durable subscriber on that topic hands each incoming message
 * to TestMessageListener, which logs the event id and its properties. Meanwhile execute keeps the
 * main thread asleep so that delivery can go on.
 */
package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.task.client.TaskType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class ClientJMSTest extends Utilities implements MAUtility {

    protected TopicConnection _topicConnection;
    protected TopicSession _topicSession;
    protected TopicSubscriber _topicSubscriber;

    protected Topic _topic;

    protected TestMessageListener _msgListener;

    /**
     * Returns 0 on every path that returns. A failure while setting up JMS prints the stack trace
     * and returns before the wait loop starts.
     */
    public int execute(String[] args) {
        parseArgs(args);
        Connection conn = null;
        try{
            conn = new Connection();
            _user = conn.makeAppServerConnection(_userid, _password,5);
            logMessage(_helper.getResource("Utilities.Connection.ok.txt"));
            boolean repeat = true;
            try{

                org.springframework.context.ApplicationContext context = new org.springframework.context.support.ClassPathXmlApplicationContext("spring-config/ci-app-config.xml");
                org.springframework.beans.factory.BeanFactory beanFactory = context;
                javax.jms.TopicConnectionFactory factory = (javax.jms.TopicConnectionFactory)beanFactory.getBean("MAJMSTopicConnectionFactory");
                _topicConnection = factory.createTopicConnection();
                // The session is non-transacted with AUTO_ACKNOWLEDGE, so the session acknowledges
                // each message once onMessage returns.
                _topicSession = _topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
                _topicConnection.start();
                // The reporter is passed as null; the listener logs through Utilities.logMessage.
                _msgListener = new TestMessageListener(this,null);


                _topic = (javax.jms.Topic)beanFactory.getBean("MAClientEvent");
                // noLocal is false, so messages published over this same connection are delivered
                // as well.
                _topicSubscriber = _topicSession.createSubscriber(_topic,"",false);
                _topicSubscriber.setMessageListener(_msgListener);
            }catch(Exception e) {
                e.printStackTrace();
                return 0;
            }

            logMessage("Waiting for events...");
            // repeat is never set to false, so this loop ends only when the sleep is interrupted.
            // System.exit then ends the process, and the finally block below does not run on that
            // path.
            while(repeat) {
                try{Thread.sleep(1000);}
                catch (InterruptedException ie){
                    logMessage("Interrupted.");
                    System.exit(0);}
            }
        }catch(Exception e) {
            logError(_helper.getResource("Utilities.Connection.failed.txt"));
            logException(e);
            return 0;
        }finally{
            // Runs when execute returns or an exception propagates; the app server connection is
            // closed only if it is still connected.
            if(conn.isConnected()){
                conn.closeAppServerConnection(_user);
            }
        }
        return 0;
    }

    protected void parseArgs(String[] args){
        super.parseArgs(args);
    }

    /**
     * Maps an event id to its display name through TaskType.eventString; this gives the first line
     * of each logged block for events other than 100.
     */
    protected String eventString(int eventNumber){
        return TaskType.eventString(eventNumber);
    }



    public class TestMessageListener implements MessageListener {

        public ClientJMSTest _test;
        public Log _reporter;

        public TestMessageListener(ClientJMSTest thisTest,Log reporter){
            _test = thisTest;
            _reporter = reporter;
        }

        /**
         * Reads the MAEventId int property. Event 100 is logged as a single line, and every other
         * event as a block with its name, type, id, session id and node id. A further line is
         * added for events 103 or 109, for 107 together with its ErrorMsg property, and for 402.
         */
        public void onMessage(Message message) {
            // Locks on the outer test object, so listeners that share it log one message at a time
            // and their lines do not interleave.
            synchronized (_test) {
                try{
                    int event = message.getIntProperty("MAEventId");

                    // Do not pollute the console with a lot of messages
                    if ( event == 100 ) {
                        logWithTimestamp("Received message: Node text changed event.");
                    }else{

                        StringBuilder builder = new StringBuilder(256);
                        builder.append("Received message for event: ")
                        .append(eventString(event))
                        .append("\n   Event type: ")
                        .append(message.getStringProperty("MAEventType"))
                        .append("\n   Event id: ")
                        .append(message.getIntProperty("MAEventId"))
                        .append("\n   Event session id: ")
                        .append(message.getObjectProperty("MASessionId"))
                        .append("\n   Event node id: ")
                        .append(message.getStringProperty("MANodeId"));
                        logWithTimestamp(builder.toString());
                    }
                    if ( event == 103 || event == 109 ) {
                        logWithTimestamp("   Execution successfully completed message received");
                    } else if ( event == 107 ) {
                        logWithTimestamp("   Event Error: "+message.getStringProperty("ErrorMsg"));
                    } else if ( event == 402 ) {
                        logWithTimestamp("   Event TASK READY Received");
                    }

                }catch( javax.jms.JMSException e ) {
                    // A JMSException from reading a property is logged and printed rather than
                    // rethrown, so it does not propagate out of onMessage to the session.
                    logWithTimestamp("Trouble processing message.");
                    e.printStackTrace();
                }
            }
        }

        private final DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        /**
         * Passes the text unchanged to the static Utilities.logMessage.
         */
        private void logWithTimestamp(String message){
            Utilities.logMessage(message);
        }

    }
}
