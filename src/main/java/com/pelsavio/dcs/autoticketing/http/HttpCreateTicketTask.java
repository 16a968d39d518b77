package com.pelsavio.dcs.autoticketing.http;

import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;

import java.net.URI;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpCreateTicketTask extends HttpPostTask<String> {

	@Autowired
	private HttpLogInTask loginTask;

	// ---- Concrete methods for HttpPostTask ----
	/**
	 * Get StringEntity from a json String
	 *
	 * @return
	 * @throws HttpException
	 */
	@Override
	protected StringEntity getStringEntity() throws HttpException {
		// Requires a "jsonObject" entry in argumentsMap; if it is missing, the toString call below
		// throws NullPointerException outside the try block.
		JSONObject jsonObject = (JSONObject) this.argumentsMap.get("jsonObject");

		StringEntity entity = null;
		String jsonText=jsonObject.toString();
		try {
			// The JSON text is sent as UTF-8; the POST content type is taken separately from
			// getContentType.
			entity = new StringEntity(jsonText, ContentType.APPLICATION_JSON);
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e, ErrorCode.CHARSET_UNSUPPORTED);
		} catch (IllegalArgumentException e) {
			throw new HttpException(e, ErrorCode.MESSAGE_TO_BE_SENT_CANNOT_BE_EMPTY);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}

		return entity;
	}

	/**
	 * specific content type for create ticket post
	 */
	@Override
	protected ContentType getContentType() {
		return ContentType.APPLICATION_JSON;
	}

	@Override
	protected NameValuePair[] getNameValuePairs() {
		// No form parameters; the request body comes only from the JSON entity.
		return null;
	}

	@Override
	protected boolean doPreTask() throws HttpException {

		return true;
	}

	// ---- Concrete methods for HttpPostTask(end) ----
	/**
	 * Get HttpUriRequest: {baseUrl}/rest/api/2/issue
	 *
	 * @param baseUrl
	 * @return
	 * @throws HttpException
	 */
	@Override
	protected URI createURI(URL baseUrl) throws HttpException {
		// createURL resolves the relative path against baseUrl, so a baseUrl without a trailing
		// slash drops its last path segment.
		return createURL(baseUrl, "rest/api/2/issue");
	}

	/**
	 * Expect status code: 201
	 */
	@Override
	protected int getSuccessHttpStatus() {
		return HttpStatus.SC_CREATED;
	}

	/**
	 * Specify the error code
	 *
	 * @return
	 */
	@Override
	protected ErrorCode getErrorCode() {
		return ErrorCode.CREATE_TICKET_FAILED;
	}

	/**
	 * Get the ticket key of new created ticket
	 */
	@Override
	protected String doPostProcess(String responseContent) throws HttpException {
		JSONObject responseJsonObject = null;

		try {
			// The response must be a JSON object; getString below throws JSONException, not
			// HttpException, when "key" is absent.
			responseJsonObject = new JSONObject(responseContent);
		} catch (JSONException e) {
			throw new HttpException(e, ErrorCode.JSON_SYNTAX_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}

		return responseJsonObject.getString("key");

	}

	// ---- Concrete methods for HttpTask (end) ----

}
