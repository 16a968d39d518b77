/*
 * Collects every row whose Handled attribute is the string "false" by scanning the injected index
 * and converting each row into an Event. A scan reads the whole index and applies the filter
 * afterwards, so its cost grows with the index size, not with the number of pending rows. The
 * iteration loop is inside the try, so a service error during the scan or while fetching later
 * pages becomes SCAN_ITEMS_FAILED.
 */
package com.pelsavio.dcs.autoticketing.dao;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Index;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.ScanOutcome;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.ScanSpec;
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
import org.springframework.stereotype.Component;

@Component
public class ScanItemAction {
	private static final Logger logger = Logger.getLogger(ScanItemAction.class);

	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	@Qualifier("indexName")
	private String scanIndexName;

	@Autowired
	private DynamoDB dynamoDB;

	@Autowired
	private ItemToEventTransformer transformer;

	public ArrayList<Event> doAction() throws DynamoDBException {
		Table table = dynamoDB.getTable(tableName);
		Index index = table.getIndex(scanIndexName);
		// Matching is by string equality, so rows marked "true" or "unknown" are both excluded.
		ScanSpec spec = new ScanSpec()
				.withFilterExpression("Handled = :val")
				.withValueMap(new ValueMap().withString(":val", "false"));

		try {
			ItemCollection<ScanOutcome> items = index.scan(spec);
			Iterator<Item> iterator = items.iterator();

			// Unhandled alarm events
			ArrayList<Event> unhandledEventList = new ArrayList<Event>();
			while (iterator.hasNext()) {
				Item item = iterator.next();
				Event unhandledAlarmEvent = null;
				// If conversion fails, the error is logged below and the loop moves on to the next
				// item.
				try {
					unhandledAlarmEvent = transformer.transformer(item);
				} catch (TransformException e) {
					ErrorCode errorCode = e.getErrorCode();
					// Other TransformException codes are not logged.
					if (errorCode == ErrorCode.NULL_IS_NOT_ALLOWED_IN_TRANSFORMER) {
						logger.error(ErrorCode.getErrorMessage(errorCode));
					} else if (errorCode == ErrorCode.NO_SUCH_FIELD_WHEN_TRANSFORM) {
						// For this code, the first exception argument names the missing field.
						String field = ((String) e.getArguments()[0]);
						logger.error(ErrorCode.getErrorMessage(errorCode, field));
					}
				}
				unhandledEventList.add(unhandledAlarmEvent);
			}
			return unhandledEventList;
		} catch (AmazonServiceException e) {
			throw new DynamoDBException(e, ErrorCode.SCAN_ITEMS_FAILED);
		}
	}
}
