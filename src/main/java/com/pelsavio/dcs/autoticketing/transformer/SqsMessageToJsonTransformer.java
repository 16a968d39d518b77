/*
 * Rewrites an SQS message body with ordered regex replacements and parses the result as a
 * JSONObject, whose constructor throws if the text is still not valid JSON.
 */
package com.pelsavio.dcs.autoticketing.transformer;

import com.amazonaws.services.sqs.model.Message;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SqsMessageToJsonTransformer implements Transformer<Message, JSONObject> {

	private static final Logger logger = Logger.getLogger(SqsMessageToJsonTransformer.class);
	
	@Override
	public JSONObject transformer(Message message) {
		
		String body = message.getBody();
		logger.debug(String.format("message body=[%s]", body));
		// the body is a Python-style dict literal (u'...' strings, None values); rewrite it into JSON

		body = body.replaceAll("u\"", "");
		body = body.replaceAll("\",", ",");
		// This step runs before the quote conversion below, so only double quotes already in the
		// text get escaped.
		body = body.replaceAll("\"", "\\\\\"");
		// Example: {u'a': u'b', u'c': None} becomes {"a": "b", "c": None}, and the next line turns
		// None into "None".
		body = body.replaceAll("\\bu'", "\"").replaceAll("'", "\"");
		body = body.replaceAll("None", "\"None\"");
		
		return new JSONObject(body);
	}
	
}
