package com.pelsavio.dcs.autoticketing;

import static com.pelsavio.dcs.autoticketing.RunningAgent.ALARM_TIME;
import static com.pelsavio.dcs.autoticketing.RunningAgent.OK_TIME;
import static com.pelsavio.dcs.autoticketing.RunningAgent.attribute;
import static com.pelsavio.dcs.autoticketing.RunningAgent.await;
import static com.pelsavio.dcs.autoticketing.RunningAgent.eventId;
import static com.pelsavio.dcs.autoticketing.RunningAgent.logged;
import static com.pelsavio.dcs.autoticketing.RunningAgent.notification;
import static com.pelsavio.dcs.autoticketing.RunningAgent.recovery;
import static com.pelsavio.dcs.autoticketing.RunningAgent.row;
import static com.pelsavio.dcs.autoticketing.RunningAgent.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.StandIns;

class OkPathTest {
	@BeforeAll
	static void start() throws Exception {
		RunningAgent.start();
	}

	@Test
	void okAfterAlarmCommentsOnItsTicketAndDeletesBothRows() throws Exception {
		send(notification("i-0abc123", "i-recovered"));
		// The OK is sent only once the alarm row carries a ticket key; sent earlier, it would
		// reach the agent before there was a ticket to comment on.
		await("the alarm's ticket", () -> attribute(eventId("i-recovered"), ALARM_TIME, "TicketKey") != null);
		String ticketKey = attribute(eventId("i-recovered"), ALARM_TIME, "TicketKey");

		send(recovery("i-recovered"));
		// Both the ALARM and OK rows for the instance must be gone.
		await("both rows deleted", () -> row(eventId("i-recovered"), ALARM_TIME) == null
				&& row(eventId("i-recovered"), OK_TIME) == null);
		List<String> comments = StandIns.jira.comments.get(ticketKey);
		assertEquals(1, comments.size());
		assertTrue(comments.get(0).contains("*[ event cleared ]*"));
		// The bolded time is OK_TIME 2026-12-12T07:10:00.000+0000, rewritten as 2026/12/12
		// 07:10:00.000.
		assertTrue(comments.get(0).contains("*2026/12/12 07:10:00.000*"));
	}

	@Test
	void okWithoutAlarmMailsAWarningAndDeletesTheRow() throws Exception {
		String eventId = eventId("i-never-alarmed");
		send(recovery("i-never-alarmed"));
		// The prefix matches Event.toString, which the agent logs for the deleted row.
		await("the row deleted", () -> logged("Deleted unknown item: Event [EventId=" + eventId));
		assertNull(row(eventId, OK_TIME));

		// Filtering on this test's EventId keeps out mails that other tests in the same JVM
		// caused.
		List<MimeMessage> mails = Arrays.stream(StandIns.mail.getReceivedMessages())
				.filter(mail -> GreenMailUtil.getBody(mail).contains("EventID: " + eventId)).collect(Collectors.toList());
		// One delivery to each recipient of the one mail.
		assertEquals(2, mails.size());
		MimeMessage mail = mails.get(0);
		// The same Message-ID on both deliveries shows they are one mail sent to two recipients.
		assertEquals(mail.getMessageID(), mails.get(1).getMessageID());
		assertEquals(StandIns.setting("mail_from"), mail.getFrom()[0].toString());
		assertEquals("ops@localhost, oncall@localhost",
				Arrays.stream(mail.getRecipients(Message.RecipientType.TO)).map(Object::toString)
						.collect(Collectors.joining(", ")));
		assertEquals("[WARN] Recovery Notification without ALARM on AWS", mail.getSubject());
		String body = GreenMailUtil.getBody(mail);
		assertTrue(body.contains("EventDateTime: " + OK_TIME));
		assertTrue(body.contains("Type: OK"));
		assertTrue(body.contains("Original Event Message:"));
		// The original message appears in the mail as JSON, so the dimension value is
		// double-quoted.
		assertTrue(body.contains("\"value\":\"i-never-alarmed\""));
	}

	@Test
	void okWhoseAlarmHasNoTicketLeavesNoCommentAndKeepsBothRows() throws Exception {
		// The P3 topic leaves the alarm row without a ticket, as in AlarmPathTest.
		send(notification("ims-P1-alarms", "ims-P3-alarms", "i-0abc123", "i-unticketed", "mail-cpu-high",
				"unticketed"));
		await("the alarm row", () -> row(eventId("i-unticketed"), ALARM_TIME) != null);
		send(recovery("i-unticketed"));
		// The OK looks up its alarm row, finds no TicketKey and logs this line.
		await("the missing ticket key", () -> logged("Ticket Key of Alarm event should not be empty! EventId=["
				+ eventId("i-unticketed") + "], EventDateTime=[" + ALARM_TIME + "]"));
		assertNull(RunningAgent.ticketKey("Cloudwatch Alarm: unticketed"));
		// Neither row is deleted or marked handled when the comment cannot be made.
		assertEquals("false", row(eventId("i-unticketed"), ALARM_TIME).getString("Handled"));
		assertEquals("false", row(eventId("i-unticketed"), OK_TIME).getString("Handled"));
	}
}
