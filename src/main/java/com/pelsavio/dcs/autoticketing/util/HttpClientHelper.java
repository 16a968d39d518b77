/*
 * Wraps an Apache HttpClient that logs in to the server at the injected jiraUrl with form
 * credentials, then uses its REST API to read issue-creation field metadata, create an issue and
 * comment on one. init must run first, since every request URI is resolved against baseUrl. Each
 * REST call starts with initHttpClient, which closes any earlier client, builds a new one with its
 * own cookie store and logs in. The call then closes that client after reading the response, so a
 * session lasts one call. httpClient and baseUrl are shared unsynchronised fields, and failures
 * surface as HttpException carrying an ErrorCode.
 */
package com.pelsavio.dcs.autoticketing.util;

import com.pelsavio.dcs.autoticketing.bean.FieldDefinition;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HttpClientHelper {
	
	private static final Log logger = LogFactory.getLog(HttpClientHelper.class);
	
	/**
	 * Injected base address of the server; initBaseUrl appends a trailing slash to this field in
	 * place, so a second call adds none.
	 */
	@Autowired
	@Qualifier(value = "jiraUrl")
	private String jiraUrl;
	
	@Autowired
	@Qualifier(value = "jira_username")
	private String username;
	
	@Autowired
	@Qualifier(value = "jira_password")
	private String password;
	
	/**
	 * Replaced by each initHttpClient; close does not clear it, so between calls it still refers
	 * to the last, closed client.
	 */
	private CloseableHttpClient httpClient;
	private URL baseUrl;
	
	/**
	 * baseUrl is set before the client is built because initHttpClient logs in and login resolves
	 * login.jsp against baseUrl; the logged-in client created here stays open until the next
	 * initHttpClient closes it.
	 */
	public void init() throws HttpException {
		initBaseUrl();
		initHttpClient();
	}

	private void initBaseUrl() throws HttpException {
		
		if (!jiraUrl.endsWith("/")) {
			jiraUrl = new StringBuilder(jiraUrl).append("/").toString();
		}
		
		try {
			baseUrl = new URL(jiraUrl);
		} catch (MalformedURLException e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_PROTOCOL_ERROR);
		}
	}
	
	private void initHttpClient() throws HttpException {
		// A previous client is closed first; if that close throws, the exception propagates and no
		// new client is built.
		if (httpClient != null) {
			close();
		}
		try {
			// The fresh cookie store holds the session cookie that login receives, so only
			// requests through this client carry it.
			httpClient = HttpClients.custom()
					.setDefaultCookieStore(new BasicCookieStore())
					.setSslcontext(createSslContext())
					.build();
		} catch (KeyManagementException e) {
			throw new HttpException(e, ErrorCode.SSL_INIT_FAILED);
		} catch (NoSuchAlgorithmException e) {
			throw new HttpException(e, ErrorCode.SSL_INIT_FAILED);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
		
		// login runs outside the try, so its HttpException reaches the caller as is rather than
		// being rewrapped as UNKNOWN_ERROR.
		login();
	}
	
	private void close() throws HttpException {
		try {
			httpClient.close();
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.HTTPCLIENT_CLOSE_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * Posts os_username and os_password as form parameters to login.jsp under the base URL; the
	 * response body is discarded and success is judged by status code alone.
	 */
	public void login() throws HttpException {
		URI uri = createURL(baseUrl, "login.jsp");
		HttpUriRequest login = createPostRequest(uri, null, ContentType.APPLICATION_FORM_URLENCODED,
				new BasicNameValuePair("os_username", username),
				new BasicNameValuePair("os_password", password));
		CloseableHttpResponse response = executeHttpRequest(login);
		
		int statusCode = response.getStatusLine().getStatusCode();
		// Only 200 counts as a successful login; any other status closes the response and the client
		// and fails with the status code and user name.
		if (HttpStatus.SC_OK != statusCode) {
			logger.info(String.format("Login Failed! User=[%s], Host=[%s]", username, baseUrl));
			consumeEntity(response);
			close();
			throw new HttpException(ErrorCode.LOGIN_FAIELD, statusCode, username);
		}
		
		logger.info(String.format("Login Success! User=[%s], Host=[%s]", username, baseUrl));
		// On success the client stays open so the caller's next request reuses its session cookie.
		consumeEntity(response);
	}
	
	public Map<String, FieldDefinition> queryAllFields() throws HttpException {
		// a fresh http client is created for each call, since each call closes it
		initHttpClient();
		URI uri = createURL(baseUrl, "rest/api/2/issue/createmeta");
		URI paramUri = null;

		try {
			// The multi-argument URI constructor percent-encodes the query, which filters
			// createmeta to project SOC and issue type Incident and expands their field
			// definitions.
			paramUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(),
					"projectKeys=SOC&issuetypeNames=Incident&expand=projects.issuetypes.fields", uri.getFragment());
		} catch (URISyntaxException e) {
			throw new HttpException(e, ErrorCode.URL_CANNOT_BE_CONVERTED_TO_URI_ERROR, uri.toString());
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}

		HttpUriRequest httpget = createGetRequest(paramUri);
		CloseableHttpResponse response = executeHttpRequest(httpget);

		int statusCode = response.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK != statusCode) {
			// The entity is consumed and the client closed before throwing.
			consumeEntity(response);
			close();
			throw new HttpException(ErrorCode.QUERY_FIELDS_FAILED, statusCode);
		}

		logger.info("Query fields Successfully!");
		String content = getContent(response);
		consumeEntity(response);
		close();

		JSONObject jsonObject = new JSONObject(content);
		// Only the first project and its first issue type are read; JSON errors from here on
		// propagate as JSONException rather than HttpException.
		JSONObject projectObject = (JSONObject) jsonObject.getJSONArray("projects").get(0);
		
		JSONArray issueTypes =  projectObject.getJSONArray("issuetypes");
		JSONObject issueTypeObject = (JSONObject) issueTypes.get(0);
		
		JSONObject fieldsObject = issueTypeObject.getJSONObject("fields");
		Map<String, FieldDefinition> map = new HashMap<String, FieldDefinition>();
		// The map is keyed by display name, so two fields sharing a name keep whichever one the
		// key iterator yields last.
		Iterator<String> keyIterator = fieldsObject.keys();
		while (keyIterator.hasNext()) {
			String id = keyIterator.next();
			JSONObject field = fieldsObject.getJSONObject(id);
			String name = field.getString("name");
			// Custom fields take option text from "value" while other fields take it from "name";
			// both use "id" as the option id, and fields without allowedValues are stored with the
			// flag false and no options.
			if (id.startsWith("customfield")) {
				if (field.has("allowedValues")) {
					FieldDefinition fd = new FieldDefinition(name, id, true);
					JSONArray optionArray = field.getJSONArray("allowedValues");
					int n = optionArray.length();
					for (int i = 0; i < n; i++) {
						JSONObject optionObject = (JSONObject) optionArray.get(i);
						String optionText = optionObject.getString("value");
						String optionId = optionObject.getString("id");
						if (name.equals("Service")) {
							// Keeps the text between the first "(" and the final character, so
							// "Mail (SMTP)" becomes "SMTP"; with no "(" indexOf gives -1, the
							// substring starts at 0 and only the last character is dropped.
							optionText = optionText.substring(optionText.indexOf("(") + 1, optionText.length() - 1);
						}
						fd.addOption(optionText, optionId);
					}
					map.put(name, fd);
				} else {
					FieldDefinition fd = new FieldDefinition(name, id, false);
					map.put(name, fd);
				}
			} else {
				if (field.has("allowedValues")) {
					FieldDefinition fd = new FieldDefinition(name, id, true);
					JSONArray optionArray = field.getJSONArray("allowedValues");
					int n = optionArray.length();
					for (int i = 0; i < n; i++) {
						JSONObject optionObject = (JSONObject) optionArray.get(i);
						String optionText = optionObject.getString("name");
						String optionId = optionObject.getString("id");
						fd.addOption(optionText, optionId);
					}
					map.put(name, fd);
				} else {
					FieldDefinition fd = new FieldDefinition(name, id, false);
					map.put(name, fd);
				}
			}
		}
		return map;
	}
	
	// ssl context using the platform's default trust managers
	private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		sslcontext.init(null, null, new SecureRandom());
		return sslcontext;
	}
	
	public String createTicket(JSONObject jsonObject) throws HttpException {
		// a fresh http client is created for each call, since each call closes it
		initHttpClient();
		// Sends jsonObject.toString() unchanged and returns the "key" string from the 201 response
		// body; a body without "key" makes getString throw JSONException.
		URI uri = createURL(baseUrl, "rest/api/2/issue");
		StringEntity entity = null;
		String jsonText = jsonObject.toString();
		try {
			entity = new StringEntity(jsonText, ContentType.APPLICATION_JSON);
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e, ErrorCode.CHARSET_UNSUPPORTED);
		} catch (IllegalArgumentException e) {
			throw new HttpException(e, ErrorCode.MESSAGE_TO_BE_SENT_CANNOT_BE_EMPTY);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
		HttpUriRequest request = createPostRequest(uri, entity, ContentType.APPLICATION_JSON);
		CloseableHttpResponse response = executeHttpRequest(request);
		
		int statusCode = response.getStatusLine().getStatusCode();
		// Only 201 Created is accepted; on failure the response and client are closed.
		if (HttpStatus.SC_CREATED != statusCode) {
			consumeEntity(response);
			close();
			throw new HttpException(ErrorCode.CREATE_TICKET_FAILED, statusCode);
		}
		
		String content = getContent(response);
		consumeEntity(response);
		close();
		
		JSONObject responseJsonObject = null;
		try {
			responseJsonObject = new JSONObject(content);
		} catch (JSONException e) {
			throw new HttpException(e, ErrorCode.JSON_SYNTAX_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
		return responseJsonObject.getString("key");
	}
	
	public void leaveComment(JSONObject jsonObject, String ticketKey) throws HttpException {
		// a fresh http client is created for each call, since each call closes it
		initHttpClient();
		// ticketKey is inserted into the path as is, so ABC-12 gives
		// rest/api/2/issue/ABC-12/comment and a null key becomes the text null.
		URI uri = createURL(baseUrl, String.format("rest/api/2/issue/%s/comment", ticketKey));
		StringEntity entity = null;
		String jsonText = jsonObject.toString();
		try {
			entity = new StringEntity(jsonText, ContentType.APPLICATION_JSON);
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e, ErrorCode.UNSUPPORTED_CHARSET_ERROR);
		} catch (IllegalArgumentException e) {
			throw new HttpException(e, ErrorCode.CONTENT_NULL_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
		HttpUriRequest request = createPostRequest(uri, entity, ContentType.APPLICATION_JSON);
		CloseableHttpResponse response = executeHttpRequest(request);
		
		int statusCode = response.getStatusLine().getStatusCode();
		// A new comment must return 201; other statuses release the response and client and throw.
		if (HttpStatus.SC_CREATED != statusCode) {
			consumeEntity(response);
			close();
			throw new HttpException(ErrorCode.LEAVE_COMMENT_FAILED, statusCode);
		}
		
		// The body returned for the new comment is not read, only released.
		consumeEntity(response);
		close();
	}
	
	/**
	 * Resolves spec against url by java.net.URL rules, then converts the result to a URI; toURI
	 * fails with URISyntaxException on characters a URI rejects, such as a space in the spec.
	 */
	private URI createURL(URL url, String spec) throws HttpException {
		try {
			return new URL(url, spec).toURI();
		} catch (URISyntaxException e) {
			throw new HttpException(e, ErrorCode.URL_CANNOT_BE_CONVERTED_TO_URI_ERROR, url.toExternalForm());
		} catch (MalformedURLException e) {
			throw new HttpException(e, ErrorCode.URL_WITHOUT_PROTOCOL_ERROR, url.toExternalForm());
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * When entity is null and pairs are given, RequestBuilder.build encodes the pairs as a
	 * URL-encoded form body for this POST, and login sends its credentials this way.
	 */
	private HttpUriRequest createPostRequest(URI uri, 
			StringEntity entity, ContentType contentType, NameValuePair... pairs) {
		RequestBuilder requestBuilder = RequestBuilder.post();
		requestBuilder.setUri(uri);
		if (entity != null) {
			requestBuilder.setEntity(entity);
		}
		if (pairs != null && pairs.length > 0) {
			for (NameValuePair pair : pairs) {
				requestBuilder.addParameter(pair.getName(), pair.getValue());
			}
		}
		// The header is set explicitly on every POST; for the JSON calls it matches the type
		// already on the entity.
		requestBuilder.setHeader("Content-Type", contentType.getMimeType());
		return requestBuilder.build();
	}
	
	private HttpUriRequest createGetRequest(URI uri) {
		return RequestBuilder
				.get()
				.setUri(uri)
				.build();
	}
	
	/**
	 * Returns the open response for any status, since execute does not throw on error codes; each
	 * caller checks the status and must release the response with consumeEntity.
	 */
	private CloseableHttpResponse executeHttpRequest(HttpUriRequest httpUriRequest) throws HttpException {
		CloseableHttpResponse response = null;
		try {
			response =  httpClient.execute(httpUriRequest);
		} catch (ClientProtocolException e) {
			throw new HttpException(e, ErrorCode.HTTP_PROTOCOL_ERROR, 
					httpUriRequest.getURI().toString());
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.CONNECTION_PROBLEM_ERROR, 
					httpUriRequest.getURI().toString());
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
		return response;
	}
	
	/**
	 * Reads the whole body into one String, so callers must call this before consumeEntity closes
	 * the response.
	 */
	private String getContent(CloseableHttpResponse response) throws HttpException {
		HttpEntity responseEntity = response.getEntity();
		try {
			return EntityUtils.toString(responseEntity);
		} catch (ParseException e) {
			throw new HttpException(e, ErrorCode.HEADER_ELEMENTS_CANNOT_BE_PARSED);
		} catch (UnsupportedCharsetException e) {
			throw new HttpException(e, ErrorCode.UNSUPPORTED_CHARSET_ERROR);
		} catch (IllegalArgumentException e) {
			// The declared content length picks the code: zero or negative (-1 means unknown)
			// gives RESPONSE_CONTENT_IS_NULL, and anything larger gives
			// RESPONSE_CONTENT_IS_TOO_LONG.
			long length = responseEntity.getContentLength();
			if (length <= 0) {
				throw new HttpException(e, ErrorCode.RESPONSE_CONTENT_IS_NULL);
			}
			throw new HttpException(e, ErrorCode.RESPONSE_CONTENT_IS_TOO_LONG);
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.READING_INPUT_STREAM_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * Drains any unread body so the pooled connection can be reused, then closes the response in
	 * finally; a failed close is only logged, while a failed drain still throws after the close.
	 */
	private void consumeEntity(CloseableHttpResponse response) throws HttpException {
		try {
			HttpEntity entity = response.getEntity();
			EntityUtils.consume(entity);
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.READING_INPUT_STREAM_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		} finally {
			try {
				response.close();
			} catch (IOException e) {
				logger.warn("Exception occurs when closing http response.");
			}
		}
	}
}
