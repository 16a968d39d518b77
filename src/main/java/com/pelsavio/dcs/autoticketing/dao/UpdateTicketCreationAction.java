/*
 * Marks one event row as handled and records the ticket key in the same conditional update.
 * Handled goes from "false" to "true" only if the stored Type matches the event's type text. Both
 * attributes are set by a single SET expression. Either both change or, when the condition fails,
 * neither does. The in-memory Event's Handled value is updated only after the write succeeds. All
 * service errors, a failed condition included, become UPDATE_ITEM_FAILED with the key and type.
 */
package com.pelsavio.dcs.autoticketing.dao;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.UpdateItemSpec;
import com.amazonaws.services.dynamodbv2.document.utils.NameMap;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.exception.DynamoDBException;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateTicketCreationAction {
	private static final Logger logger = Logger
			.getLogger(UpdateTicketCreationAction.class);

	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	private DynamoDB dynamoDB;

	public void doAction(Event dynamoDBEvent, String ticketKey) throws DynamoDBException {
		Table table = dynamoDB.getTable(tableName);
		UpdateItemSpec updateItemSpec = new UpdateItemSpec()
				.withPrimaryKey("EventId", dynamoDBEvent.getEventId(),
						"EventDateTime", dynamoDBEvent.getEventDateTime())
				.withReturnValues(ReturnValue.ALL_NEW)
				.withUpdateExpression("SET Handled = :after, TicketKey = :ticketKey")
				.withConditionExpression("Handled = :before and #s = :type")
				.withNameMap(new NameMap().with("#s", "Type"))
				.withValueMap(
						new ValueMap().withString(":after", "true")
								.withString(":before", "false")
								.withString(":ticketKey", ticketKey)
								.withString(":type", dynamoDBEvent.getType().getTypeText()));
		try {
			table.updateItem(updateItemSpec);
			// This step is skipped when updateItem throws, so the caller's Event reflects the
			// stored state.
			dynamoDBEvent.setHandled("true");
			logger.info(String.format("Update attribute: HANDLED=%s @ %s", "true",
					dynamoDBEvent));
		} catch (AmazonServiceException e) {
			throw new DynamoDBException(e, ErrorCode.UPDATE_ITEM_FAILED,
					dynamoDBEvent.getEventId(), dynamoDBEvent.getEventDateTime(),
					dynamoDBEvent.getType().getTypeText());
		}
	}
}
