/*
 * Adds a recovery comment to the ticket opened for an alarm event, taking the comment's content
 * from the matching OK event. The alarm event must already carry a ticket key. The OK event is
 * transformed into a recovery bean, whose JSON goes to the leave-comment HTTP task together with
 * that key. Each outcome is reported to the event processor, as done or failed, for the pair of
 * events.
 */
package com.pelsavio.dcs.autoticketing.jira;

import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.bean.RecoveryBean;
import com.pelsavio.dcs.autoticketing.event.EventProcessor;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;
import com.pelsavio.dcs.autoticketing.exception.TransformException;
import com.pelsavio.dcs.autoticketing.http.HttpLeaveCommentTask;
import com.pelsavio.dcs.autoticketing.transformer.EventToRecoveryBeanTransformer;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class LeaveCommentAction {
	private static final Logger logger = Logger.getLogger(LeaveCommentAction.class);
	
	@Autowired
	private EventProcessor eventProcessor;
	
	@Autowired
	private EventToRecoveryBeanTransformer transformer;
	
	@Autowired
	private HttpLeaveCommentTask leaveCommentTask;
	
	@Autowired
	@Qualifier("jiraUrl")
	private String jiraUrl;
	
	public void doAction(Event alarmEvent, Event okEvent) {
		String ticketKey = alarmEvent.getTicketKey();
		// A null or empty key means the alarm has no ticket, so nothing is sent and the pair is
		// reported as failed.
		if(StringUtils.isEmpty(ticketKey)) {
			logger.error(ErrorCode.getErrorMessage(ErrorCode.TICKET_KEY_SHOULD_NOT_BE_EMPTY, 
					alarmEvent.getEventId(), alarmEvent.getEventDateTime()));
			eventProcessor.onLeaveCommentFailed(alarmEvent, okEvent);
			return;
		}
		
		RecoveryBean recoveryBean = null;
		try {
			recoveryBean = transformer.transformer(okEvent);
		} catch (TransformException e) {
			// Transform failures are reported to the processor without any log line.
			eventProcessor.onLeaveCommentFailed(alarmEvent, okEvent);
			return;
		}
		JSONObject recoveryJsonObject = recoveryBean.composeJsonObject();
		
		try {
			// This map becomes the HTTP task's argumentsMap, where its hooks can read the key and
			// the payload.
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("ticketKey", ticketKey);
			paramMap.put("jsonObject", recoveryJsonObject);
			leaveCommentTask.doTask(paramMap);
			logger.info(String.format("***** Leave Comment! ***** [%s]: %s/browse/%s ", ticketKey, jiraUrl, ticketKey));
			eventProcessor.onLeaveCommentDone(alarmEvent, okEvent);
		}  catch (HttpException e) {
			ErrorCode errorCode = e.getErrorCode();
			if(ErrorCode.LEAVE_COMMENT_FAILED == errorCode) {
				int statusCode = (Integer)e.getArguments()[0];
				logger.error(ErrorCode.getErrorMessage(ErrorCode.LEAVE_COMMENT_FAILED, statusCode), e);
			}
			eventProcessor.onLeaveCommentFailed(alarmEvent, okEvent);
		} 
	}
	
}
