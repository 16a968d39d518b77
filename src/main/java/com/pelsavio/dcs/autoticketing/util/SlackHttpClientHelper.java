/*
 * Posts incident notifications to Slack over Apache HttpClient. init() adds a trailing slash to
 * the base URL if missing, builds a client and caches the workspace's channel name-to-id map from
 * channels.list. postMessage resolves the channel from that cache, creating it first if absent,
 * then sends a formatted attachment through chat.postMessage. Each public API method opens its own
 * client, sends one POST through executeHttpRequestByPost and closes the client. init() must run
 * before postMessage, because channelMap stays null until then.
 */
package com.pelsavio.dcs.autoticketing.util;

import com.pelsavio.dcs.autoticketing.bean.SlackMessageBean;
import com.pelsavio.dcs.autoticketing.bean.SlackResponseBean;
import com.pelsavio.dcs.autoticketing.bean.Type;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.HttpException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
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
import org.springframework.http.HttpStatus;

public class SlackHttpClientHelper {

	/**
	 * Base address of the Web API; initBaseUrl may append a slash to it once at startup.
	 */
	@Autowired
	@Qualifier("slackUrl")
	private String SLACK_URL; // api url
	@Autowired
	@Qualifier("slackToken")
	private String token; // initial token for slack

	@Autowired
	@Qualifier("jiraUrl")
	private String jiraUrl;

	private CloseableHttpClient httpClient; // http client
	/**
	 * Cache from channel name to Slack channel id, filled by getChannels and extended by
	 * createChannel; postMessage reads it to avoid a lookup per message.
	 */
	private Map<String, String> channelMap; // channel name and id map

	/**
	 * The order matters: the URL must end with a slash before getChannels appends an endpoint name
	 * to it.
	 */
	public void init() throws HttpException {
		initBaseUrl();
		initHttpClient();
		channelMap = getChannels();
	}

	private void initBaseUrl() throws HttpException {
		// For example a base ending in "api" becomes "api/", so that appending "channels.list"
		// yields "api/channels.list" rather than "apichannels.list".
		if (!SLACK_URL.endsWith("/")) {
			SLACK_URL += "/";
		}
	}

	/**
	 * Initialize a Http client with a cookie store and the default SSL verification.
	 * 
	 * @throws HttpException
	 */
	private void initHttpClient() throws HttpException {
		// A previous client is closed before being replaced, so repeated calls from the public
		// methods do not leave clients open.
		if (httpClient != null) {
			close();
		}
		try {
			// The cookie store is new for each client, so cookies do not carry over between the
			// per-call clients.
			httpClient = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore())
					.setSslcontext(createSslContext()).build();
		} catch (KeyManagementException e) {
			throw new HttpException(e, ErrorCode.SSL_INIT_FAILED);
		} catch (NoSuchAlgorithmException e) {
			throw new HttpException(e, ErrorCode.SSL_INIT_FAILED);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}

	private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslcontext = SSLContext.getInstance("SSL");
		// null trust managers: the platform's default trust store is used
		sslcontext.init(null, null, new SecureRandom());
		return sslcontext;
	}

	/**
	 * Close the httpClient object.
	 * 
	 * @throws HttpException
	 */
	private void close() throws HttpException {
		// Any close failure, including a runtime one, is rethrown as HttpException, which escapes
		// from every public method that ends by calling close().
		try {
			httpClient.close();
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.HTTPCLIENT_CLOSE_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * 
	 * @param apiPath
	 *            API url
	 * @param parameters
	 *            The list of parameters
	 * @return builder holding the url and the parameters
	 * @throws URISyntaxException
	 */
	private URIBuilder getURIBuilder(String apiPath, List<NameValuePair> parameters) throws URISyntaxException {

		URIBuilder builder = new URIBuilder(apiPath);

		// An empty or null list leaves the path unchanged; setParameter replaces an existing
		// value, so a name given twice keeps only its last value.
		if (!CollectionUtils.isEmpty(parameters)) {
			for (NameValuePair nameValuePair : parameters) {
				builder.setParameter(nameValuePair.getName(), nameValuePair.getValue());
			}
		}
		return builder;
	}

	/**
	 * 
	 * @param uri
	 *            uri object contains API endpoint, parameters and others
	 * @return form-urlencoded POST request for the uri
	 */
	private HttpPost buildHttpPost(URI uri) {
		HttpPost httpPost = new HttpPost(uri);
		// The parameters travel in the URI query string built by getURIBuilder; this request sets
		// no entity of its own.
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		return httpPost;
	}

	public Map<String, String> getChannels() throws HttpException {
		// Called from init() after initHttpClient(), so the client built there is closed and
		// replaced here.
		this.initHttpClient();

		String URL = SLACK_URL + "channels.list";
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));

		SlackResponseBean slackResponseBean = executeHttpRequestByPost(URL, parameters);
		// Assumes the response content is the JSON object stored by executeHttpRequestByPost; a
		// reply without a "channels" array makes getJSONArray throw JSONException.
		JSONObject responseObject = (JSONObject) slackResponseBean.getResponseContent();
		// parse result
		JSONArray channelList = responseObject.getJSONArray("channels");
		Map<String, String> nameIdMap = new HashMap<String, String>();
		for (int i = 0; i < channelList.length(); i++) {
			JSONObject channelObject = (JSONObject) channelList.get(i);
			String id = channelObject.getString("id");
			String name = channelObject.getString("name");
			// If two channels share a name, the one listed later overwrites the earlier id.
			nameIdMap.put(name, id);
		}

		// Not reached when the request or parsing throws; the client is then closed when the next
		// call replaces it.
		this.close();
		
		return nameIdMap;
	}

	/**
	 * Adds the new channel's id to channelMap only when Slack reports ok; otherwise the map is
	 * left unchanged and no exception is raised here.
	 */
	public void createChannel(String channelName) throws HttpException {
		this.initHttpClient();

		String URL = SLACK_URL + "channels.create";
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("name", channelName));

		SlackResponseBean slackResponseBean = executeHttpRequestByPost(URL, parameters);
		if (slackResponseBean.isOk()) {
			JSONObject responseObject = (JSONObject) slackResponseBean.getResponseContent();
			JSONObject channelInfo = responseObject.getJSONObject("channel");

			String id = channelInfo.getString("id");
			// Requires channelMap to be initialised by init(), otherwise this put fails on null.
			channelMap.put(channelName, id);
		}

		this.close();
	}

	public void postMessage(String channelName, SlackMessageBean slackMessageBean, String ticketKey) throws HttpException {
		// createChannel opens and closes its own client, so the client for the message is built
		// afterwards.
		if (!channelMap.containsKey(channelName)) {
			createChannel(channelName);
		}
		// Is null if creation did not report ok, since no entry was added for the name.
		String channelId = channelMap.get(channelName);

		this.initHttpClient();

		String URL = SLACK_URL + "chat.postMessage";

		// construct the text string, build message

		JSONObject eventDateTime = new JSONObject();
		eventDateTime.put("title", "Event DateTime");
		eventDateTime.put("value", slackMessageBean.getEventDateTime());
		eventDateTime.put("short", true);
		JSONObject eventId = new JSONObject();
		eventId.put("title", "Event ID");
		eventId.put("value", slackMessageBean.getEventId());
		eventId.put("short", true);
		JSONObject priority = new JSONObject();
		priority.put("title", "Priority");
		priority.put("value", slackMessageBean.getPriority());
		priority.put("short", true);
		JSONObject service = new JSONObject();
		service.put("title", "Service");
		service.put("value", slackMessageBean.getService());
		service.put("short", true);
		JSONObject environment = new JSONObject();
		environment.put("title", "Environment");
		environment.put("value", slackMessageBean.getEnvironment());
		environment.put("short", true);

		// These five fields are all marked short, so the attachment can lay them out in pairs
		// rather than one per row.
		JSONArray attachmentArray = new JSONArray();
		attachmentArray.put(eventDateTime);
		attachmentArray.put(eventId);
		attachmentArray.put(priority);
		attachmentArray.put(service);
		attachmentArray.put(environment);

		JSONObject messageObject = new JSONObject();
		messageObject.put("fallback", "fallback");
		// ALARM events get red and every other type green; the same test later picks the
		// attachment text and the top-level text.
		if (slackMessageBean.getEventType() == Type.ALARM) {
			messageObject.put("color", "#AA0000");
		}
		else {
			messageObject.put("color", "#00AA00");
		}

		// For a type text T and summary S the title is "[T] S".
		messageObject.put("title", "[" + slackMessageBean.getEventType().getTypeText() + "] " + slackMessageBean.getSummary());

		if (ticketKey != null && !ticketKey.isEmpty()) {
			// With jiraUrl J and ticket ABC-1 the link is "J/browse/ABC-1"; a J already ending in
			// a slash gives a double slash.
			messageObject.put("title_link", String.format("%s/browse/%s", jiraUrl, ticketKey));
		}

		messageObject.put("fields", attachmentArray);
		if (slackMessageBean.getEventType() == Type.ALARM) {
			messageObject.put("text", "Please help to solve this incident.");
		}
		else {
			messageObject.put("text", "This incident is already auto-fixed.");
		}

		JSONArray messageArray = new JSONArray();
		messageArray.put(messageObject);

		// API parameters
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", token));
		parameters.add(new BasicNameValuePair("channel", channelId));
		parameters.add(new BasicNameValuePair("username", "IMS Notification"));
		// Slack expects attachments as a JSON array string, hence the one-element array serialised
		// here.
		parameters.add(new BasicNameValuePair("attachments", messageArray.toString()));
		if (slackMessageBean.getEventType() == Type.ALARM) {
			parameters.add(new BasicNameValuePair("text", "[ALARM] You got an alarm incident!"));
		}
		else {
			parameters.add(new BasicNameValuePair("text", "[AUTO-FIXED] You got an auto-fixed incident!"));
		}
		// The response is discarded, so a reply with ok set to false is not reported to the
		// caller.
		executeHttpRequestByPost(URL, parameters);
		this.close();
	}

	/**
	 * 
	 * @param URL
	 *            the http url
	 * @param parameters
	 *            the parameters
	 * @return slackResponseBean object
	 * @throws HttpException
	 *             if some error occurs
	 */
	private SlackResponseBean executeHttpRequestByPost(String URL, List<NameValuePair> parameters) throws HttpException {
		// Runs in fixed stages, building the URI, sending, checking status, reading the body and
		// parsing JSON, and each stage maps its failure to a distinct ErrorCode.
		HttpPost httpPost = null;
		HttpResponse response = null;
		// build uri
		try {
			URIBuilder builder = getURIBuilder(URL, parameters);
			URI uri = builder.build();
			httpPost = buildHttpPost(uri);
		} catch (URISyntaxException e) {
			throw new HttpException(e, ErrorCode.NOT_A_VALID_URI, URL);
		}
		// get response
		try {
			// Uses the client currently held in httpClient, so callers must have called
			// initHttpClient first.
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			throw new HttpException(e, ErrorCode.HTTP_PROTOCOL_ERROR, URL);
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.CONNECTION_PROBLEM_ERROR, URL);
		}
		// extract content
		int statusCode = response.getStatusLine().getStatusCode();
		// Only 200 is accepted; any other code, including other 2xx codes, is thrown with the code
		// attached.
		if (HttpStatus.OK.value() != statusCode) {
			throw new HttpException(ErrorCode.STATUS_NOT_OK, statusCode);
		}

		HttpEntity entity = response.getEntity();
		if (null == entity) {
			throw new HttpException(ErrorCode.RESPONSE_CONTENT_IS_NULL);
		}

		// extract content to String
		String entityStr = null;
		JSONObject responseJson = null;
		try {
			entityStr = EntityUtils.toString(entity);
		} catch (ParseException e) {
			throw new HttpException(e, ErrorCode.HEADER_ELEMENTS_CANNOT_BE_PARSED);
		} catch (IllegalArgumentException e) {
			// EntityUtils.toString throws IllegalArgumentException when the entity's content is
			// too large to fit in a String.
			throw new HttpException(e, ErrorCode.RESPONSE_CONTENT_IS_TOO_LONG);
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.READING_INPUT_STREAM_ERROR);
		}
		// parse content as a JSON object
		try {
			responseJson = new JSONObject(entityStr);
		} catch (JSONException e) {
			// The cause is not attached here, unlike the other wrapped failures.
			throw new HttpException(ErrorCode.RESPONSE_JSON_CONVERSION_FAILED);
		}

		// A body without an "ok" key makes getBoolean throw a JSONException that is not wrapped
		// into HttpException.
		boolean isOk = responseJson.getBoolean("ok");
		SlackResponseBean slackResponseBean = new SlackResponseBean();
		slackResponseBean.setOk(isOk);
		slackResponseBean.setResponseContent(responseJson);
		return slackResponseBean;
	}
}
