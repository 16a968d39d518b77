package com.pelsavio.dcs.autoticketing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsavio.dcs.autoticketing.event.EventProcessor;
import com.pelsavio.dcs.autoticketing.event.EventReceiver;

import org.junit.jupiter.api.Test;

import standins.StandIns;

class AgentStartTest {

	@Test
	void mainFindsTheQueueLogsInAndStartsBothThreads() throws Exception {
		// Returns at once when another test class in this JVM has already started the agent.
		RunningAgent.start();
		// This line is logged during init, so the appender must be in place before main runs.
		assertTrue(RunningAgent.logged("[init] Get queue URL=[" + RunningAgent.queueUrl() + "]"));
		assertTrue(RunningAgent.bean(EventReceiver.class).isAlive());
		assertTrue(RunningAgent.bean(EventProcessor.class).isAlive());
		// The three Jira tasks log in from their init method.
		assertTrue(StandIns.jira.logins >= 3);
	}
}
