/*
 * Turns an event into a ticket. The transformer maps the event to a bean, the bean's JSON goes to
 * the create-ticket HTTP task under the key jsonObject, and the returned ticket key is passed to
 * the event processor. A transform failure only logs and returns without calling the processor,
 * while any failure in the HTTP step is logged and reported through onCreateTicketFailed.
 */
package com.pelsavio.dcs.autoticketing.jira;

import com.pelsavio.dcs.autoticketing.bean.CreateTicketBean;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.event.EventProcessor;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.TransformException;
import com.pelsavio.dcs.autoticketing.http.HttpCreateTicketTask;
import com.pelsavio.dcs.autoticketing.transformer.EventToCreateTicketBeanTransformer;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateTicketAction {
	private static final Logger logger = Logger.getLogger(CreateTicketAction.class);
	
	@Autowired
	private EventProcessor eventProcessor;
	
	@Autowired
	private EventToCreateTicketBeanTransformer eventToCreateTicketBeanTransformer;
	
	@Autowired
	private HttpCreateTicketTask createTicketTask;
	
	@Autowired
	@Qualifier("jiraUrl")
	private String jiraUrl;
	
	public void doAction(Event event) {
		CreateTicketBean createTicketBean = null;
		try {
			createTicketBean = eventToCreateTicketBeanTransformer.transformer(event);
		} catch (TransformException e) {
			ErrorCode errorCode = e.getErrorCode();
			// Only these three transform codes are logged, each with the exception's first
			// argument cast to a String; any other code returns with no log line.
			if(errorCode == ErrorCode.CANNOT_MAP_TOPIC_ARN) {
				String topicArn = (String)e.getArguments()[0];
				logger.error(ErrorCode.getErrorMessage(ErrorCode.CANNOT_MAP_TOPIC_ARN, topicArn), e);
			}else if(errorCode == ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM) {
				String field = (String)e.getArguments()[0];
				logger.error(ErrorCode.getErrorMessage(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, field), e);
			}else if(errorCode == ErrorCode.EVENT_MESSAGE_CANNOT_BE_TRANSFORMED_TO_JSON) {
				String messageText = (String)e.getArguments()[0];
				logger.error(ErrorCode.getErrorMessage(ErrorCode.EVENT_MESSAGE_CANNOT_BE_TRANSFORMED_TO_JSON, messageText), e);
			}
			
			return;
		}
		
		JSONObject createTicketJsonObject = createTicketBean.composeJsonObject();
		
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("jsonObject", createTicketJsonObject);
			// The returned key is the one assigned by the server, and the browse link logged below
			// is built from it.
			String ticketKey = createTicketTask.doTask(paramMap);
			logger.info(String.format("***** Ticket created! ***** [%s]: %s/browse/%s ", ticketKey, jiraUrl, ticketKey));
			logger.debug(String.format("Ticket created! content=[%s]", createTicketJsonObject.toString()));
			
			eventProcessor.onCreateTicketDone(event, ticketKey);
		} catch (Exception e) {
			logger.error("Ticket created FAILED!!!", e);
			eventProcessor.onCreateTicketFailed(event);
		} 
	}
}
