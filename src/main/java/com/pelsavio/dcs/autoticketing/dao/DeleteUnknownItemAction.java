/*
 * Writes a condition-guarded delete of one event row, keyed by EventId and EventDateTime. It
 * succeeds only when the stored Handled attribute is the string "unknown", the value that
 * UpdateUnknownItemAction writes, and the stored Type equals the event's type text. A row still
 * marked "false" or "true" is left in place, so this delete cannot remove an event that is pending
 * or was ticketed normally. A failed condition is rethrown as a DynamoDBException with the key and
 * type. Other service errors propagate unchanged.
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
public class DeleteUnknownItemAction {
	private static final Logger logger = Logger
			.getLogger(DeleteUnknownItemAction.class);

	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	private DynamoDB dynamoDB;

	public void doAction(Event dynamoDBEvent) throws DynamoDBException {
		Table table = dynamoDB.getTable(tableName);
		// The condition differs from DeleteItemAction only in the Handled value it requires. Type
		// goes through the #s placeholder via the name map.
		DeleteItemSpec deleteItemSpec = new DeleteItemSpec()
				.withPrimaryKey("EventId", dynamoDBEvent.getEventId(),
						"EventDateTime", dynamoDBEvent.getEventDateTime())
				.withConditionExpression("Handled = :val1 and #s = :val2")
				.withNameMap(new NameMap().with("#s", "Type"))
				.withValueMap(
						new ValueMap().withString(":val1", "unknown").with(":val2",
								dynamoDBEvent.getType().getTypeText()))
				.withReturnValues(ReturnValue.ALL_OLD);
		try {
			table.deleteItem(deleteItemSpec);
			logger.info("Deleted unknown item: " + dynamoDBEvent);
		} catch (ConditionalCheckFailedException e) {
			// A missing row, a row in another Handled state, and a Type mismatch all end up here
			// with the same error code.
			throw new DynamoDBException(e,
					ErrorCode.CONDITIONAL_CHECK_FAILED_ON_DELETION,
					dynamoDBEvent.getEventId(), dynamoDBEvent.getEventDateTime(),
					dynamoDBEvent.getType().getTypeText());
		}
	}
}
