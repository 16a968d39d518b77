package com.pelsavio.dcs.autoticketing;

import static org.junit.jupiter.api.Assertions.fail;

import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.pelsavio.dcs.autoticketing.main.AutoTicketingAgent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import standins.StandIns;

/**
 * Starts the stand-ins and then the agent through AutoTicketingAgent.main, once per JVM, and
 * reaches what the agent uses: its queue, its table and its log.
 */
final class RunningAgent {
	/** The sample notification; tests make theirs by replacing parts of it. */
	static final String SAMPLE = "{u'Type': u'Notification', u'MessageId': u'5e2f6b1c-0001', u'TopicArn': u'arn:aws:sns:us-east-1:123456789012:ims-P1-alarms', u'Subject': u'ALARM: \"mail-cpu-high\" in US East (N. Virginia)', u'Message': {u'AlarmName': u'mail-cpu-high', u'AlarmDescription': {u'Service': u'MAIL', u'Environment': u'Production', u'Priority': u'P1'}, u'AWSAccountId': u'123456789012', u'NewStateValue': u'ALARM', u'NewStateReason': u'Threshold Crossed', u'StateChangeTime': u'2026-12-12T07:00:00.000+0000', u'Region': u'US East (N. Virginia)', u'OldStateValue': u'OK', u'eventID': u'', u'Trigger': {u'MetricName': u'CPUUtilization', u'Namespace': u'AWS/EC2', u'Unit': None, u'Dimensions': [{u'name': u'InstanceId', u'value': u'i-0abc123'}], u'Threshold': 90.0}}, u'Timestamp': u'2026-12-12T07:00:00.123Z'}";
	static final String ALARM_TIME = "2026-12-12T07:00:00.000+0000";
	static final String OK_TIME = "2026-12-12T07:10:00.000+0000";

	/**
	 * Agent threads add to this list while tests stream over it, so it must tolerate concurrent
	 * use.
	 */
	static final List<String> LOG = new CopyOnWriteArrayList<String>();

	/**
	 * The synchronized check on the context runs main once per JVM, so all test classes share one
	 * agent, one queue, one table and one log.
	 */
	static synchronized void start() throws Exception {
		if (AutoTicketingAgent.context != null) {
			return;
		}
		StandIns.start();
		// Added before main, so log lines written during init are captured.
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// Only the rendered message is kept, without layout, level or logger name.
				LOG.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		AutoTicketingAgent.main(new String[0]);
	}

	static <T> T bean(Class<T> type) {
		return AutoTicketingAgent.context.getBean(type);
	}

	static String queueUrl() {
		return bean(AmazonSQSClient.class).getQueueUrl(StandIns.setting("queueName")).getQueueUrl();
	}

	/** The sample with each pair of texts replaced: the first by the second. */
	static String notification(String... replacements) {
		String text = SAMPLE;
		// Pairs apply in order to the text so far, and each replaces every match. An odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		return text;
	}

	/** The sample's OK, on the instance given. */
	static String recovery(String instance) {
		// ALARM_TIME appears only in StateChangeTime. The Timestamp ends in .123Z, so it keeps its
		// value.
		return notification("i-0abc123", instance, "NewStateValue': u'ALARM", "NewStateValue': u'OK",
				ALARM_TIME, OK_TIME);
	}

	static String send(String body) {
		return bean(AmazonSQSClient.class).sendMessage(queueUrl(), body).getMessageId();
	}

	/** The EventId composed for a sample notification without eventID. */
	static String eventId(String instance) {
		// Account, region, namespace, instance and metric of the sample, each in brackets. For
		// example, "i-p1" gives [123456789012][US East (N.
		// Virginia)][AWS/EC2][i-p1][CPUUtilization].
		return "[123456789012][US East (N. Virginia)][AWS/EC2][" + instance + "][CPUUtilization]";
	}

	static Item row(String eventId, String eventDateTime) {
		return bean(DynamoDB.class).getTable(StandIns.setting("tableName")).getItem("EventId", eventId,
				"EventDateTime", eventDateTime);
	}

	/** An attribute of the row, or null when the row or the attribute is absent. */
	static String attribute(String eventId, String eventDateTime, String name) {
		Item item = row(eventId, eventDateTime);
		return item == null ? null : item.getString(name);
	}

	/** The key of the ticket the Jira stand-in took with this summary, or null. */
	static String ticketKey(String summary) {
		return StandIns.jira.issues.entrySet().stream().filter(e -> e.getValue().getString("summary").equals(summary))
				.map(e -> e.getKey()).findFirst().orElse(null);
	}

	static boolean logged(String text) {
		return LOG.stream().anyMatch(line -> line.contains(text));
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// 300 tries 200 ms apart, about 60 seconds before the test fails.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(200);
		}
		fail("Timed out waiting for: " + what);
	}
}
