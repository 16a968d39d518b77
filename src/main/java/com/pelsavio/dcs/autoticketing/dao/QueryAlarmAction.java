/*
 * Reads every row with a given EventId whose Type is "ALARM", through an injected secondary index,
 * and converts each row into an Event. The query call is wrapped so that a service failure becomes
 * QUERY_ITEMS_FAILED. Conversion then happens row by row: a row the transformer rejects is logged
 * and left out. The returned list can therefore be shorter than the number of matching rows, and
 * it is empty when nothing matches. Results come back in the index's sort order.
 */
package com.pelsavio.dcs.autoticketing.dao;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Index;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.QueryOutcome;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;
import com.amazonaws.services.dynamodbv2.document.utils.NameMap;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.exception.DynamoDBException;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.TransformException;
import com.pelsavio.dcs.autoticketing.transformer.ItemToEventTransformer;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class QueryAlarmAction {
	private static final Logger logger = Logger
			.getLogger(QueryAlarmAction.class);
	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	@Qualifier("queryIndexName")
	private String indexName;

	@Autowired
	private DynamoDB dynamoDB;

	@Autowired
	private ItemToEventTransformer transformer;

	public ArrayList<Event> doAction(String eventId) throws DynamoDBException {
		Table table = dynamoDB.getTable(tableName);
		Index index = table.getIndex(indexName);

		// Both attributes appear in the key condition, so the index must use EventId and Type as
		// its keys. Type is always fixed to "ALARM" and does not come from the caller.
		QuerySpec spec = new QuerySpec()
				.withKeyConditionExpression("EventId = :eventId and #s = :type")
				.withNameMap(new NameMap().with("#s", "Type")).withValueMap(
						new ValueMap().withString(":eventId", eventId).withString(
								":type", "ALARM"));

		ItemCollection<QueryOutcome> items = null;
		try {
			items = index.query(spec);
		} catch (AmazonServiceException e) {
			throw new DynamoDBException(e, ErrorCode.QUERY_ITEMS_FAILED);
		}
		Iterator<Item> iterator = items.iterator();

		ArrayList<Event> alarmEventList = new ArrayList<Event>();
		while (iterator.hasNext()) {
			Item item = iterator.next();

			try {
				Event alarmEvent = transformer.transformer(item);
				alarmEventList.add(alarmEvent);
			} catch (TransformException e) {
				// Only these two error codes are logged. A TransformException with any other code
				// drops the row with no log line.
				ErrorCode errorCode = e.getErrorCode();
				if (errorCode == ErrorCode.NULL_IS_NOT_ALLOWED_IN_TRANSFORMER) {
					logger.error(ErrorCode.getErrorMessage(errorCode));
				} else if (errorCode == ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM) {
					// For this code, the first exception argument is the name of the field that
					// was missing.
					String field = (String) e.getArguments()[0];
					logger.error(ErrorCode.getErrorMessage(errorCode, field));
				}
			}
		}
		return alarmEventList;
	}
}
