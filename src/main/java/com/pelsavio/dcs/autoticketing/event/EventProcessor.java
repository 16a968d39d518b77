/*
 * Polls stored events and routes alarm events to ticket creation and OK events to the alarm they
 * close, or to a warning email when no alarm matches. The run loop scans storage, handles each
 * event with a half-second pause between them, then waits ten seconds before scanning again. The
 * acker callbacks implemented here write action results back to storage and delete finished
 * alarm/OK pairs. The handled flag, kept as the string "false" while pending, decides whether an
 * action still needs to run for an event on a later scan.
 */
package com.pelsavio.dcs.autoticketing.event;

import com.pelsavio.dcs.autoticketing.acker.CreateTicketAcker;
import com.pelsavio.dcs.autoticketing.acker.LeaveCommentAcker;
import com.pelsavio.dcs.autoticketing.acker.SendWarningEmailAcker;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.exception.DynamoDBException;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.jira.CreateTicketAction;
import com.pelsavio.dcs.autoticketing.jira.LeaveCommentAction;
import com.pelsavio.dcs.autoticketing.jira.SendWarningEmailAction;
import com.pelsavio.dcs.autoticketing.storage.StorageService;

import java.util.ArrayList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * EventProcessor who read event messages from DynamoDB and filter alarm and OK events.
 */
@Component
public class EventProcessor extends Thread implements CreateTicketAcker, LeaveCommentAcker, SendWarningEmailAcker {
	private final Logger logger = Logger.getLogger(EventProcessor.class);

	@Autowired
	private StorageService storageService;
	@Autowired
	private CreateTicketAction createTicketAction;
	@Autowired
	private LeaveCommentAction leaveCommentAction;
	@Autowired
	private SendWarningEmailAction sendWarningEmailAction;

	public EventProcessor(String threadName) {
		super(threadName);
	}

	@Override
	public void run() {
		// Runs for the life of the thread; each pass scans every stored event, handles each one,
		// then waits.
		while (true) {
			ArrayList<Event> eventList = null;
			try {
				eventList = storageService.scanEvents();
			} catch (DynamoDBException e) {
				logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()), e);
			}
			// A failed scan leaves eventList null, which CollectionUtils.isEmpty treats like an
			// empty result, so both cases go straight to the next scan.
			if (CollectionUtils.isEmpty(eventList)) {
				logger.debug("No messages.");
				continue;
			}
			for (Event event : eventList) {
				logger.info(new StringBuilder("==================== next message ==================== ")
						.append(event.getEventId()).append(":").append(event.getEventDateTime()).toString());
				try {
					switch (event.getType()) {
					case ALARM:
						processAlarm(event);
						break;
					case OK:
						processOK(event);
						break;
					// Unknown events are only logged and fall through to default, so they stay in
					// storage untouched.
					case UNKNOWN:
						logger.error(ErrorCode.getErrorMessage(ErrorCode.UNKNOWN_TYPE_OF_MESSAGE,
								event.getEventId(), event.getEventDateTime()));
					default:
						break;
					}
					// Any exception from a handler is caught below and logged, so one bad event
					// does not stop the rest of the batch.
					Thread.sleep(500l);
				} catch (Exception e) {
					logger.error("Unknown exception...", e);
				}
			}
			try {
				Thread.sleep(10000l);
			} catch (InterruptedException e) {
				logger.error(ErrorCode.getErrorMessage(ErrorCode.SLEEP_INTERRUPT_ERROR), e);
			}
		}
	}

	/**
	 * Only a handled value of exactly "false" triggers a ticket; any other value, null included,
	 * skips the alarm.
	 */
	private void processAlarm(Event alarmEvent) {
		if ("false".equals(alarmEvent.getHandled())) {
			createTicketAction.doAction(alarmEvent);
		}
	}

	/**
	 * Looks up alarm events stored under the OK event's id. With none found, a warning email is
	 * sent for the OK. Otherwise the last alarm in the list is used: a ticket is created for it
	 * first if still pending, then an unhandled OK leaves a comment on it, while an already
	 * handled OK has the pair deleted directly.
	 */
	private void processOK(Event okEvent) {
		ArrayList<Event> alarmEventList = null;
		try {
			alarmEventList = storageService.queryAlarmEvents(okEvent.getEventId());
		} catch (DynamoDBException e) {
			logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()), e);
			// The OK row stays unhandled and is tried again on the next scan.
			return;
		}
		if (CollectionUtils.isEmpty(alarmEventList)) {
			sendWarningEmailAction.doAction(okEvent);
		} else {
			Event alarmEvent = alarmEventList.get(alarmEventList.size() - 1);
			if ("false".equals(alarmEvent.getHandled())) {
				createTicketAction.doAction(alarmEvent);
			}
			if ("false".equals(okEvent.getHandled())) {
				leaveCommentAction.doAction(alarmEvent, okEvent);
			} else {
				deleteEvents(alarmEvent, okEvent);
			}
		}
	}

	@Override
	public void onCreateTicketDone(Event event, String ticketKey) {
		try {
			storageService.updateMessage(event, ticketKey);
		} catch (DynamoDBException e) {
			logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()), e);
		} catch (Exception e) {
			logger.error(ErrorCode.getErrorMessage(ErrorCode.UNKNOWN_ERROR), e);
		}
	}

	@Override
	public void onCreateTicketFailed(Event event) {
	}

	@Override
	public void onLeaveCommentDone(Event alarmEvent, Event okEvent) {
		try {
			storageService.updateMessage(okEvent);
		} catch (DynamoDBException e) {
			logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()), e);
			return;
		} catch (Exception e) {
			logger.error(ErrorCode.getErrorMessage(ErrorCode.UNKNOWN_ERROR), e);
			return;
		}

		deleteEvents(alarmEvent, okEvent);
	}

	/**
	 * The alarm is deleted before the OK; if the alarm delete throws, the OK delete is skipped and
	 * the OK remains stored.
	 */
	private void deleteEvents(Event alarmEvent, Event okEvent) {
		try {
			storageService.deleteMessage(alarmEvent);
			storageService.deleteMessage(okEvent);
		} catch (DynamoDBException e) {
			logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()), e);
		} catch (Exception e) {
			logger.error(ErrorCode.getErrorMessage(ErrorCode.UNKNOWN_ERROR), e);
		}
	}

	@Override
	public void onLeaveCommentFailed(Event alarmEvent, Event okEvent) {
	}

	@Override
	public void onSendWarningEmailDone(Event okEvent) {
		try {
			storageService.updateUnknownMessage(okEvent);
		} catch (DynamoDBException e) {
			ErrorCode errorCode = e.getErrorCode();
			if (ErrorCode.UPDATE_ITEM_FAILED == errorCode) {
				logger.error(ErrorCode.getErrorMessage(errorCode, e.getArguments()), e);
			}
		} catch (Exception e) {
			logger.error("Unknown error!", e);
		}
		try {
			storageService.deleteUnknownMessage(okEvent);
		} catch (DynamoDBException e) {
			ErrorCode errorCode = e.getErrorCode();
			if (ErrorCode.CONDITIONAL_CHECK_FAILED_ON_DELETION == errorCode) {
				logger.error(ErrorCode.getErrorMessage(errorCode, e.getArguments()), e);
			}
		} catch (Exception e) {
			logger.error("Unknown error", e);
		}
	}

	@Override
	public void onSendWarningEmailFailed(Event event) {
	}

}
