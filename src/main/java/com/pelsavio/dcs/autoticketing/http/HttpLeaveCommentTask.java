/*
 * Posts a comment to an issue: the JSON body comes from the "jsonObject" entry and the issue key
 * from the "ticketKey" entry of the inherited argumentsMap, so both must be put there before the
 * request is built. The path is rest/api/2/issue/{ticketKey}/comment under the base URL, a 201
 * status counts as success, and LEAVE_COMMENT_FAILED is the error code handed to the base task.
 * The response body is not inspected; the result is always true.
 */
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
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpLeaveCommentTask extends HttpPostTask<Boolean> {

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
		JSONObject jsonObject = (JSONObject) this.argumentsMap.get("jsonObject");
		StringEntity entity = null;
		// A missing "jsonObject" entry leaves jsonObject null, so toString throws
		// NullPointerException here, outside the try, rather than an HttpException.
		String jsonText=jsonObject.toString();
		try {
			// APPLICATION_JSON carries the UTF-8 charset, so the entity is encoded as UTF-8 JSON.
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
	 * specific content type for leave comment post
	 */
	@Override
	protected ContentType getContentType() {
		return ContentType.APPLICATION_JSON;
	}

	@Override
	protected NameValuePair[] getNameValuePairs() {
		return null;
	}

	@Override
	protected boolean doPreTask() throws HttpException {
		return true;
	}

	// ---- Concrete methods for HttpPostTask(end) ----
	/**
	 * Get HttpUriRequest: {baseUrl}/rest/api/2/issue/{issueIdOrKey}/comment
	 * 
	 * @param baseUrl
	 * @return
	 * @throws HttpException
	 */
	@Override
	protected URI createURI(URL baseUrl) throws HttpException {
		String ticketKey = (String) this.argumentsMap.get("ticketKey");
		// Example: ticketKey "SOC-7" gives rest/api/2/issue/SOC-7/comment; a missing key is
		// formatted as "null".
		return createURL(baseUrl, String.format("rest/api/2/issue/%s/comment", ticketKey));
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
		return ErrorCode.LEAVE_COMMENT_FAILED;
	}

	@Override
	protected Boolean doPostProcess(String responseContent) throws HttpException {
		return true;
	}

	// ---- Concrete methods for HttpTask (end) ----

}
