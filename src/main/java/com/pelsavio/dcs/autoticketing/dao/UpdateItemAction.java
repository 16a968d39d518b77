/*
 * Marks one event row as handled by changing its Handled attribute from "false" to "true". The
 * update is conditioned on the stored row still being "false" and having the event's Type. Because
 * of this condition, only the first of two competing callers succeeds. On success the in-memory
 * Event is updated to match the stored row. Any service error, a failed condition included,
 * becomes UPDATE_ITEM_FAILED with the key and type attached.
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
public class UpdateItemAction {
	private static final Logger logger = Logger
			.getLogger(UpdateItemAction.class);

	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	private DynamoDB dynamoDB;

	public void doAction(Event dynamoDBEvent) throws DynamoDBException {
		Table table = dynamoDB.getTable(tableName);
		// The key identifies the row, and the condition guards the state change. A row that is
		// missing, already handled, or of another type fails the condition.
		UpdateItemSpec updateItemSpec = new UpdateItemSpec()
				.withPrimaryKey("EventId", dynamoDBEvent.getEventId(),
						"EventDateTime", dynamoDBEvent.getEventDateTime())
				.withReturnValues(ReturnValue.ALL_NEW)
				.withUpdateExpression("SET Handled = :after")
				.withConditionExpression("Handled = :before and #s = :type")
				.withNameMap(new NameMap().with("#s", "Type"))
				.withValueMap(
						new ValueMap().withString(":after", "true")
								.withString(":before", "false")
								.withString(":type", dynamoDBEvent.getType().getTypeText()));
		try {
			table.updateItem(updateItemSpec);
			// This runs only after updateItem returns, so a failed update leaves the caller's
			// Event unchanged.
			dynamoDBEvent.setHandled("true");
			logger.info(String.format("Update attribute: HANDLED=%s @ %s", "true",
					dynamoDBEvent));
		} catch (AmazonServiceException e) {
			// ConditionalCheckFailedException is a subtype of AmazonServiceException, so condition
			// failures are caught here too.
			throw new DynamoDBException(e, ErrorCode.UPDATE_ITEM_FAILED,
					dynamoDBEvent.getEventId(), dynamoDBEvent.getEventDateTime(),
					dynamoDBEvent.getType().getTypeText());
		}
	}
}
