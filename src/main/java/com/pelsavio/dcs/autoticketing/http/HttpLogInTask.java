/*
 * Logs in by POSTing the injected credentials as form fields os_username and os_password to
 * login.jsp, resolved against the base URL. No entity is sent, the content type is form-urlencoded
 * to match, a 200 status counts as success, and LOGIN_FAIELD is the error code handed to the base
 * task. The response body is ignored and the result is always true.
 */
package com.pelsavio.dcs.autoticketing.http;

import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HttpLogInTask extends HttpPostTask<Boolean> {

	/**
	 * Credentials come from String beans qualified "jira_username" and "jira_password".
	 */
	@Autowired
	@Qualifier("jira_username")
	private String username;

	@Autowired
	@Qualifier("jira_password")
	private String password;

	// ---- Concrete methods for HttpPostTask ----
	/**
	 * No entity is sent; the login uses form parameters
	 *
	 * @return
	 */
	@Override
	protected StringEntity getStringEntity() {
		return null;
	}

	/**
	 * specific content type for login post
	 */
	@Override
	protected ContentType getContentType() {
		return ContentType.APPLICATION_FORM_URLENCODED;
	}

	@Override
	protected NameValuePair[] getNameValuePairs() {
		return new BasicNameValuePair[] { new BasicNameValuePair("os_username", this.username),
				new BasicNameValuePair("os_password", this.password) };
	}

	@Override
	protected URI createURI(URL baseUrl) throws HttpException {

		URI uri = null;

		try {
			// Relative resolution replaces the last path segment: a base path of /app/ gives
			// /app/login.jsp, but /app gives /login.jsp.
			uri = new URL(baseUrl, "login.jsp").toURI();
		} catch (URISyntaxException e) {
			throw new HttpException(e, ErrorCode.URL_CANNOT_BE_CONVERTED_TO_URI_ERROR, baseUrl.toExternalForm());
		} catch (MalformedURLException e) {
			// This code's description has no %s, so the base URL passed here does not appear in
			// the formatted message.
			throw new HttpException(e, ErrorCode.URL_WITHOUT_PROTOCOL_ERROR, baseUrl.toExternalForm());
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
		return uri;
	}

	// ---- Concrete methods for HttpPostTask(end) ----
	/**
	 * Expect status code: 200
	 */
	@Override
	protected int getSuccessHttpStatus() {
		return HttpStatus.SC_OK;
	}

	/**
	 * Specify the error code
	 *
	 * @return
	 */
	@Override
	protected ErrorCode getErrorCode() {
		return ErrorCode.LOGIN_FAIELD;
	}

	@Override
	protected Boolean doPostProcess(String responseContent) throws HttpException {
		return true;
	}

	@Override
	protected boolean doPreTask() {
		return true;
	}

	// ---- Concrete methods for HttpTask (end) ----
}
