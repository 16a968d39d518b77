package com.pelsavio.dcs.autoticketing;

import static com.pelsavio.dcs.autoticketing.RunningAgent.ALARM_TIME;
import static com.pelsavio.dcs.autoticketing.RunningAgent.attribute;
import static com.pelsavio.dcs.autoticketing.RunningAgent.await;
import static com.pelsavio.dcs.autoticketing.RunningAgent.bean;
import static com.pelsavio.dcs.autoticketing.RunningAgent.eventId;
import static com.pelsavio.dcs.autoticketing.RunningAgent.logged;
import static com.pelsavio.dcs.autoticketing.RunningAgent.notification;
import static com.pelsavio.dcs.autoticketing.RunningAgent.row;
import static com.pelsavio.dcs.autoticketing.RunningAgent.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.PurgeQueueRequest;
import com.pelsavio.dcs.autoticketing.cache.CacheScheduler;
import com.pelsavio.dcs.autoticketing.cache.JiraFieldsCache;
import com.pelsavio.dcs.autoticketing.main.AutoTicketingAgent;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

import standins.StandIns;

class AlarmPathTest {
	@BeforeAll
	static void start() throws Exception {
		RunningAgent.start();
	}

	@Test
	void alarmsOnP1AndP2TopicsAreStoredTicketedAndLeaveTheQueue() throws Exception {
		// Without an eventID field the row is keyed by the composed id; with one, by the eventID.
		send(notification("i-0abc123", "i-p1", "mail-cpu-high", "p1-mail-cpu", "u'eventID': u'', ", ""));
		// Replacements run in order over the whole text, so "mail-cpu-high" changes in both the
		// Subject and AlarmName. The service goes from MAIL to WEB, the environment from
		// Production to Staging, and the empty eventID becomes evt-p2-web.
		// AlarmDescription.Priority is still P1, so the priority "2" expected below can only come
		// from the P2 topic.
		send(notification("ims-P1-alarms", "ims-P2-alarms", "mail-cpu-high", "p2-web-latency-延迟", "u'MAIL'", "u'WEB'",
				"u'Production'", "u'Staging'", "u'eventID': u''", "u'eventID': u'evt-p2-web'"));
		// ALARM_TIME is the sample's StateChangeTime, which serves as the EventDateTime half of
		// each row's key.
		await("both rows handled", () -> "true".equals(attribute(eventId("i-p1"), ALARM_TIME, "Handled"))
				&& "true".equals(attribute("evt-p2-web", ALARM_TIME, "Handled")));
		// The P1 message had its eventID removed, so its row is keyed by the composed id
		// [account][region][namespace][instance][metric].
		Item p1Row = row(eventId("i-p1"), ALARM_TIME);
		assertEquals("ALARM", p1Row.getString("Type"));
		// The stored EventMessage must parse as JSON, with the nested Message object and its
		// AlarmName intact.
		assertEquals("p1-mail-cpu", new JSONObject(p1Row.getString("EventMessage")).getJSONObject("Message")
				.getString("AlarmName"));

		// Option ids as stubs/createmeta.json names them.
		assertTicket(p1Row.getString("TicketKey"), "Cloudwatch Alarm: p1-mail-cpu", "1", "11681", "10958");
		// Compared with the P1 ticket, only priority, service and environment ids differ: 2, 11682
		// and 10959 against 1, 11681 and 10958.
		assertTicket(row("evt-p2-web", ALARM_TIME).getString("TicketKey"), "Cloudwatch Alarm: p2-web-latency-延迟", "2", "11682",
				"10959");

		// Both counts at zero mean the agent deleted both messages after handling them, rather
		// than leaving them in flight.
		Map<String, String> queue = bean(AmazonSQSClient.class).getQueueAttributes(RunningAgent.queueUrl(),
				List.of("ApproximateNumberOfMessages", "ApproximateNumberOfMessagesNotVisible")).getAttributes();
		assertEquals("0", queue.get("ApproximateNumberOfMessages"));
		assertEquals("0", queue.get("ApproximateNumberOfMessagesNotVisible"));
	}

	private static void assertTicket(String key, String summary, String priority, String service, String environment) {
		JSONObject fields = StandIns.jira.issues.get(key);
		assertEquals(summary, fields.getString("summary"));
		assertEquals("SOC", fields.getJSONObject("project").getString("key"));
		assertEquals("Incident", fields.getJSONObject("issuetype").getString("name"));
		assertEquals("sample_reporter", fields.getJSONObject("reporter").getString("name"));
		assertEquals(priority, fields.getJSONObject("priority").getString("id"));
		assertEquals(service, fields.getJSONObject("customfield_10650").getString("id"));
		assertEquals(environment, fields.getJSONObject("customfield_10000").getString("id"));
		assertEquals("12076", fields.getJSONObject("customfield_10854").getString("id"));
		assertEquals("12073", fields.getJSONObject("customfield_10853").getString("id"));
		assertEquals("[{\"id\":\"25751\"}]", fields.getJSONArray("customfield_10130").toString());
		assertEquals("24752", fields.getJSONObject("customfield_20051").getString("id"));
	}

	@Test
	void bodyThatCannotBeParsedStoresNoRowAndStaysInTheQueue() throws Exception {
		// The returned MessageId is what the agent's failure log line carries.
		String messageId = send("this is not a notification");
		await("the save failure", () -> logged("MessageId=[" + messageId + "]"));
		String queueUrl = RunningAgent.queueUrl();
		// One message not visible means the agent received this one and did not delete it, so it
		// stays in flight until its visibility timeout ends.
		assertEquals("1", bean(AmazonSQSClient.class).getQueueAttributes(queueUrl,
				List.of("ApproximateNumberOfMessagesNotVisible")).getAttributes()
				.get("ApproximateNumberOfMessagesNotVisible"));
		// Scans the whole table for the raw text to prove no row, under any key, was written for
		// it.
		assertFalse(StreamSupport.stream(bean(DynamoDB.class).getTable(StandIns.setting("tableName")).scan().spliterator(),
				false).anyMatch(item -> item.getString("EventMessage").contains("this is not")));
		// The purge keeps the stuck message from counting in any later check of the queue's
		// message numbers.
		bean(AmazonSQSClient.class).purgeQueue(new PurgeQueueRequest(queueUrl));
	}

	@Test
	void topicWithNeitherKeywordGivesNoTicketAndTheRowStaysUnhandled() throws Exception {
		// ims-P3-alarms contains neither P1 nor P2, so no priority can be mapped from the topic.
		send(notification("ims-P1-alarms", "ims-P3-alarms", "i-0abc123", "i-p3", "mail-cpu-high", "p3-unmapped"));
		await("the mapping error",
				() -> logged("TopicArn=[arn:aws:sns:us-east-1:123456789012:ims-P3-alarms]"));
		// The row is still saved, but no ticket key is attached and Handled stays "false".
		Item item = row(eventId("i-p3"), ALARM_TIME);
		assertEquals("false", item.getString("Handled"));
		assertFalse(item.isPresent("TicketKey"));
		assertNull(RunningAgent.ticketKey("Cloudwatch Alarm: p3-unmapped"));
	}

	@Test
	void ticketThatJiraRefusesIsLoggedAndTheRowStaysUnhandled() throws Exception {
		// A service that createmeta has no option for leaves the option id out.
		send(notification("i-0abc123", "i-refused", "mail-cpu-high", "refused", "u'MAIL'", "u'NOSUCH'"));
		await("the refusal", () -> logged("Ticket created FAILED!!!"));
		assertEquals("false", row(eventId("i-refused"), ALARM_TIME).getString("Handled"));
		assertNull(RunningAgent.ticketKey("Cloudwatch Alarm: refused"));
	}

	@Test
	void rowOfUnknownTypeIsLoggedAndStays() throws Exception {
		// Only NewStateValue changes. OldStateValue stays OK, and the rest of the key is the usual
		// composed id.
		send(notification("i-0abc123", "i-insufficient", "u'NewStateValue': u'ALARM'",
				"u'NewStateValue': u'INSUFFICIENT_DATA'"));
		await("the unknown type error", () -> logged(
				"Unknown type of message. EventId=[" + eventId("i-insufficient") + "], EventDateTime=[" + ALARM_TIME + "]"));
		Item item = row(eventId("i-insufficient"), ALARM_TIME);
		// The row keeps the raw state name as its Type, while the agent logs the type as unknown
		// and leaves the row unhandled.
		assertEquals("INSUFFICIENT_DATA", item.getString("Type"));
		assertEquals("false", item.getString("Handled"));
	}

	@Test
	void refreshIsScheduledAndMakesTheNextTicketReadCreatemetaAgainUntilItSucceeds() throws Exception {
		// In Spring cron, "0 35-45 21 * * ?" fires at second 0 of each minute from 21:35 to 21:45
		// every day, 11 runs. The runnable's text identifies CacheScheduler.refresh as the method
		// it calls.
		boolean scheduled = AutoTicketingAgent.context.getBeansOfType(ScheduledTaskHolder.class).values().stream()
				.flatMap(holder -> holder.getScheduledTasks().stream()).map(ScheduledTask::getTask)
				.anyMatch(task -> task instanceof CronTask && ((CronTask) task).getExpression().equals("0 35-45 21 * * ?")
						&& task.getRunnable().toString().equals(CacheScheduler.class.getName() + ".refresh"));
		assertTrue(scheduled);

		// The first call fills the cache if needed, so the count taken next is a baseline. The
		// second call must not reach createmeta.
		bean(JiraFieldsCache.class).getJiraFieldsMap();
		int createmetaCalls = StandIns.jira.createmetaCalls;
		bean(JiraFieldsCache.class).getJiraFieldsMap();
		assertEquals(createmetaCalls, StandIns.jira.createmetaCalls);

		// A read that fails while Jira is down is not kept: the next ticket reads createmeta again.
		StandIns.jira.unavailable = true;
		try {
			// Refreshes while Jira answers 503, so the next ticket has no cached createmeta and
			// must read it again.
			bean(CacheScheduler.class).refresh();
			send(notification("i-0abc123", "i-refresh", "mail-cpu-high", "refresh-check"));
			await("the failed read", () -> logged("Login failed! StatusCode=[503]"));
		} finally {
			// The reset sits in finally so a timed-out await does not leave Jira down for the
			// other tests.
			StandIns.jira.unavailable = false;
		}
		// The ticket appears once Jira is back, so the event is handled again after the failed
		// read.
		await("the ticket", () -> RunningAgent.ticketKey("Cloudwatch Alarm: refresh-check") != null);
		assertEquals(createmetaCalls + 1, StandIns.jira.createmetaCalls);
	}
}
