/*
 * Writes a condition-guarded delete of one event row in the DynamoDB table. The row is found by
 * its EventId and EventDateTime composite key. It is removed only when its stored Handled
 * attribute is already the string "true" and its Type still equals the event's type text. The
 * table name and client are injected, so doAction can only run on a wired bean. A failed condition
 * becomes a DynamoDBException carrying the key and type. Other service errors from deleteItem
 * propagate unchanged.
 */
package com.pelsavio.dcs.autoticketing.dao;

import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.DeleteItemSpec;
import com.amazonaws.services.dynamodbv2.document.utils.NameMap;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.exception.DynamoDBException;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DeleteItemAction {
	private static final Logger logger = Logger
			.getLogger(DeleteItemAction.class);

	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	private DynamoDB dynamoDB;

	public void doAction(Event dynamoDBEvent) throws DynamoDBException {
		Table table = dynamoDB.getTable(tableName);
		// Handled is compared as a string, matching the "true" that the update actions store. Type
		// is referenced through the #s name placeholder rather than written literally in the
		// expression.
		DeleteItemSpec deleteItemSpec = new DeleteItemSpec()
				.withPrimaryKey("EventId", dynamoDBEvent.getEventId(),
						"EventDateTime", dynamoDBEvent.getEventDateTime())
				.withConditionExpression("Handled = :val1 and #s = :val2")
				.withNameMap(new NameMap().with("#s", "Type"))
				.withValueMap(
						new ValueMap().withString(":val1", "true").with(":val2",
								dynamoDBEvent.getType().getTypeText()))
				.withReturnValues(ReturnValue.ALL_OLD);
		try {
			table.deleteItem(deleteItemSpec);
			logger.info("Deleted DynamoDB item: " + dynamoDBEvent);
		} catch (ConditionalCheckFailedException e) {
			// This branch covers a row that is already gone, is not yet handled, or has a
			// different Type; the exception does not say which.
			throw new DynamoDBException(e,
					ErrorCode.CONDITIONAL_CHECK_FAILED_ON_DELETION,
					dynamoDBEvent.getEventId(), dynamoDBEvent.getEventDateTime(),
					dynamoDBEvent.getType().getTypeText());
		}
	}
}
