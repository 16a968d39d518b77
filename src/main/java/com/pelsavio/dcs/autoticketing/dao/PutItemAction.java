/*
 * Turns one SQS message into a new row of the DynamoDB table. The injected transformer parses the
 * message body into JSON, and the nested "Message" object supplies the row's key and type. The
 * whole parsed JSON is stored as EventMessage, with Handled set to "false", the state that the
 * scan and the conditional updates look for. Each stage has its own error code: parsing, reading
 * the alarm fields, and the service rejecting the write.
 */
package com.pelsavio.dcs.autoticketing.dao;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.sqs.model.Message;
import com.pelsavio.dcs.autoticketing.exception.DynamoDBException;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.transformer.SqsMessageToJsonTransformer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class PutItemAction {
	private static final Logger logger = Logger.getLogger(PutItemAction.class);

	@Autowired
	@Qualifier("tableName")
	private String tableName;

	@Autowired
	private SqsMessageToJsonTransformer transformer;

	@Autowired
	private DynamoDB dynamoDB;

	public void doAction(Message sqsMessage) throws DynamoDBException {
		JSONObject json = null;
		try {
			json = transformer.transformer(sqsMessage);
		} catch (JSONException e) {
			// Only the SQS message id is attached, since no alarm fields have been read yet.
			throw new DynamoDBException(e,
					ErrorCode.SQS_MESSAGE_JSON_PARSE_ERROR,
					sqsMessage.getMessageId());
		}

		// message指的是 alarm object
		// The "Message" field must already be a JSON object here; if it is missing or a plain
		// string, the cast or get throws before any row is written.
		JSONObject message = (JSONObject) json.get("Message");

		String eventId;
		String eventDateTime;
		String type;
		String eventMessage;
		try {
			eventId = getEventId(message);
			// StateChangeTime becomes the sort key and NewStateValue becomes Type. getString
			// throws JSONException when either is missing, which leads to
			// SQS_MESSAGE_COMPOSE_TAG_ERROR.
			eventDateTime = message.getString("StateChangeTime");
			type = message.getString("NewStateValue");

			// The full envelope is stored, not just the inner alarm object.
			eventMessage = json.toString();

		} catch (JSONException e) {
			throw new DynamoDBException(e,
					ErrorCode.SQS_MESSAGE_COMPOSE_TAG_ERROR);
		}

		Table table = dynamoDB.getTable(tableName);
		try {
			Item item = new Item()
					.withPrimaryKey("EventId", eventId, "EventDateTime", eventDateTime)
					.withString("Handled", "false").withString("Type", type)
					.withString("EventMessage", eventMessage);
			// putItem has no condition here, so a message with the same EventId and EventDateTime
			// as an existing row replaces that row and resets its Handled to "false".
			table.putItem(item);

			logger.debug("Put item action - ok");
		} catch (AmazonServiceException e) {
			throw new DynamoDBException(e,
					ErrorCode.SAVE_TO_DYNAMODB_ERROR_AWS_REJECT,
					sqsMessage.getMessageId());
		}
	}

	/**
	 * Uses the message's eventID when it is present and non-empty. Otherwise it builds an id from
	 * five alarm fields, using only the first entry of Trigger.Dimensions and its lowercase
	 * "value" key. For example, account 123, region r1, namespace N, dimension value v and metric
	 * M give "[123][r1][N][v][M]". An empty Dimensions array or any missing field throws
	 * JSONException.
	 */
	private String getEventId(JSONObject message) throws JSONException {
		// Get event_id
		String eventId = message.optString("eventID");
		if (StringUtils.isEmpty(eventId)) {
			String awsAccountId = message.getString("AWSAccountId");
			String region = message.getString("Region");
			JSONObject trigger = message.getJSONObject("Trigger");
			String namespace = trigger.getString("Namespace");
			String metricName = trigger.getString("MetricName");
			JSONArray dimensions = trigger.getJSONArray("Dimensions");
			JSONObject dimension = (JSONObject) dimensions.get(0);
			String dimensionValue = dimension.getString("value");

			eventId = String.format("[%s][%s][%s][%s][%s]", awsAccountId, region,
					namespace, dimensionValue, metricName);
		}
		return eventId;
	}
}
