/*
 * Moves one event row from Handled "false" to "unknown", conditioned on the stored Type matching
 * the event. The "unknown" value is the state that DeleteUnknownItemAction requires before it
 * removes a row, so calling this first is what makes that delete possible. Once the row is
 * "unknown", the scan for "false" rows no longer returns it. On success the in-memory Event's
 * Handled is set to the same value. Service errors become UPDATE_ITEM_FAILED.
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

public class UpdateUnknownItemAction {
	private static final Logger logger = Logger
			.getLogger(UpdateUnknownItemAction.class);

	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	private DynamoDB dynamoDB;

	public void doAction(Event dynamoDBEvent) throws DynamoDBException {
		Table table = dynamoDB.getTable(tableName);
		// The condition is the same as in UpdateItemAction; only the value written differs.
		UpdateItemSpec updateItemSpec = new UpdateItemSpec()
				.withPrimaryKey("EventId", dynamoDBEvent.getEventId(),
						"EventDateTime", dynamoDBEvent.getEventDateTime())
				.withReturnValues(ReturnValue.ALL_NEW)
				.withUpdateExpression("SET Handled = :after")
				.withConditionExpression("Handled = :before and #s = :type")
				.withNameMap(new NameMap().with("#s", "Type"))
				.withValueMap(
						new ValueMap().withString(":after", "unknown")
								.withString(":before", "false")
								.withString(":type", dynamoDBEvent.getType().getTypeText()));
		try {
			table.updateItem(updateItemSpec);
			// This step is reached only after updateItem succeeds, so a failed condition leaves
			// the Event at its previous value.
			dynamoDBEvent.setHandled("unknown");
			logger.info(String.format("Update attribute: HANDLED=%s @ %s",
					"unknown", dynamoDBEvent));
		} catch (AmazonServiceException e) {
			throw new DynamoDBException(e, ErrorCode.UPDATE_ITEM_FAILED,
					dynamoDBEvent.getEventId(), dynamoDBEvent.getEventDateTime(),
					dynamoDBEvent.getType());
		}
	}
}
