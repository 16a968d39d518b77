/*
 * Turns an event into a Slack message bean and posts it to Slack with a ticket key. doAction runs
 * the transformer first, then hands the bean to the HTTP helper. Failures in either step are
 * logged, not rethrown, so callers see no error.
 */
package com.pelsavio.dcs.autoticketing.slack;

import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.bean.SlackMessageBean;
import com.pelsavio.dcs.autoticketing.event.EventProcessor;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;
import com.pelsavio.dcs.autoticketing.exception.TransformException;
import com.pelsavio.dcs.autoticketing.transformer.EventToSlackBeanTransformer;
import com.pelsavio.dcs.autoticketing.util.SlackHttpClientHelper;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * After Jira ticket created(or recovered), post a message to slack.
 */
@Component
public class PostMessageAction {
	
	private static final Logger logger = Logger.getLogger(PostMessageAction.class);
	
	@Autowired
	private EventProcessor eventProcessor;
	
	/**
	 * The qualifier selects the transformer bean registered under this exact name.
	 */
	@Autowired
	@Qualifier("EventToSlackBeanTransformer")
	private EventToSlackBeanTransformer transformer;
	
	@Autowired
	private SlackHttpClientHelper httpClientHelper;

	/**
	 * Returns without posting when transformation fails.
	 */
	public void doAction(Event event, String ticketKey) {
		
		// 1. Transform event to bean
		SlackMessageBean slackBean = null;
		try {
			slackBean = transformer.transformer(event);
		} catch (TransformException e) {
			ErrorCode errorCode = e.getErrorCode();
			if (errorCode == ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM) {
				// For both handled codes, the first exception argument supplies the text for the
				// error message.
				String field = (String) e.getArguments()[0];
				logger.error(ErrorCode.getErrorMessage(ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM, field), e);
			} else if (errorCode == ErrorCode.EVENT_MESSAGE_CANNOT_BE_TRANSFORMED_TO_JSON) {
				String messageText = (String) e.getArguments()[0];
				logger.error(ErrorCode.getErrorMessage(ErrorCode.EVENT_MESSAGE_CANNOT_BE_TRANSFORMED_TO_JSON, messageText), e);
			}
			// Other error codes reach this return without being logged.
			return ;
		}
		
		// 2. Send message to slack
		try {
			// The bean's service name is lowercased before being passed with the bean and ticket
			// key.
			httpClientHelper.postMessage(slackBean.getService().toLowerCase(),slackBean, ticketKey);
		} catch (HttpException e) {
			// The error is logged and not rethrown.
			logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()), e);
		}
	}

}
