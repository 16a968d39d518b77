/*
 * Sends one logged-in HTTP request to the configured server and turns the response body into a
 * typed result. init resolves the base URL and logs in once. Each doTask then runs the subclass
 * pre-check, builds a new cookie-holding client, and logs in through login.jsp. It then executes
 * the subclass request, compares the status with the subclass's expected code, reads the body as
 * text, and closes the response and client before handing the text to doPostProcess. Subclasses
 * share baseUrl and argumentsMap, and the session cookies live only as long as one client.
 */
package com.pelsavio.dcs.autoticketing.http;

import com.amazonaws.HttpMethod;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * T is the result type returned by doPostProcess; subclasses supply the pre-check, the request,
 * the expected status and the error code through the abstract hooks.
 */
public abstract class HttpTask<T> {
	private static final Log logger = LogFactory.getLog(HttpTask.class);

	/**
	 * Injected server root; initBaseUrl rewrites it in place so that it ends with a slash.
	 */
	@Autowired
	@Qualifier("jiraUrl")
	private String jiraUrl;
	
	/**
	 * Sent by login as the os_username form field together with password as os_password; the
	 * username also appears in the login log lines and in the failure exception.
	 */
	@Autowired
	@Qualifier("jira_username")
	private String username;
	
	@Autowired
	@Qualifier("jira_password")
	private String password;
	
	/**
	 * Replaced on every initHttpClient; its cookie store carries the login session to the task
	 * request that follows.
	 */
	private CloseableHttpClient httpClient;
	
	/**
	 * Server root with a trailing slash, set by initBaseUrl; relative paths such as login.jsp
	 * resolve beneath it.
	 */
	protected URL baseUrl;
	
	/**
	 * Arguments of the current doTask call, stored before doPreTask runs so every subclass hook
	 * can read them.
	 */
	protected Map<String, Object> argumentsMap;
	
	/**
	 * Must run before doTask, because login resolves login.jsp against baseUrl and only
	 * initBaseUrl sets it; it also performs a first login.
	 */
	public void init() throws HttpException {
		initBaseUrl();
		initHttpClient();
	}
	
	private void initBaseUrl() throws HttpException {
		// Without the slash, resolving login.jsp against a base path ending in /jira would replace
		// jira and give /login.jsp; with it the result is /jira/login.jsp.
		if(!this.jiraUrl.endsWith("/")) {
			this.jiraUrl = new StringBuilder(this.jiraUrl).append("/").toString();
		}
		
		try {
			this.baseUrl = new URL(this.jiraUrl);
		} catch (MalformedURLException e) {
			// A string the URL class cannot parse, for example one with an unknown scheme, is
			// reported as an unknown protocol.
			throw new HttpException(e, ErrorCode.UNKNOWN_PROTOCOL_ERROR);
		}
	}
	
	/**
	 * Each call closes the previous httpClient and replaces it, and always ends with a login, so
	 * the cookie store of the new client carries the session for the next request.
	 */
	protected void initHttpClient() throws HttpException {
		if (httpClient != null) {
			close();
		}
		try {
			//初始化HttpClient，并且使用Cookie。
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
		
		login();
	}
	
	private void login() throws HttpException {
		try {
			// Waits one second before every login; an interrupt is only printed and the login goes
			// ahead.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Credentials travel as form parameters; with no entity given, the POST builder encodes
		// them as the URL-encoded request body.
		URI uri = createURL(baseUrl, "login.jsp");
		HttpUriRequest login = createPostRequest(uri, null, ContentType.APPLICATION_FORM_URLENCODED, 
				new BasicNameValuePair("os_username", username), new BasicNameValuePair("os_password", password));
		CloseableHttpResponse response = executeHttpRequest(login);
		
		int statusCode = response.getStatusLine().getStatusCode();
		// Only an exact 200 counts as a successful login; on failure the response and the client
		// are closed before the exception leaves.
		if (HttpStatus.SC_OK != statusCode) {
			logger.info(String.format("Login Failed! User=[%s], Host=[%s]", username, baseUrl));
			consumeEntity(response);
			close();
			throw new HttpException(ErrorCode.LOGIN_FAIELD, statusCode, username);
		}else{
			logger.info(String.format("Login Success! User=[%s], Host=[%s]", username, baseUrl));
		}
		
		// Consume entity
		consumeEntity(response);
	}

	/**
	 * Resolves spec relative to url, so a spec with a leading slash or its own scheme replaces the
	 * base path instead of extending it; each failure becomes an ErrorCode carrying the base URL.
	 */
	protected URI createURL(URL url, String spec) throws HttpException {
		try {
			return new URL(url, spec).toURI();
		} catch (URISyntaxException e) {
			throw new HttpException(e, ErrorCode.URL_CANNOT_BE_CONVERTED_TO_URI_ERROR, url.toExternalForm());
		} catch(MalformedURLException e) {
			throw new HttpException(e, ErrorCode.URL_WITHOUT_PROTOCOL_ERROR, url.toExternalForm());
		} catch(Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * contentType must not be null, since its MIME type is always written into the Content-Type
	 * header without a charset. When entity is null the POST builder turns params into a form
	 * body; when an entity is given, params go onto the query string instead.
	 */
	protected HttpUriRequest createPostRequest(URI uri, StringEntity entity, ContentType contentType, NameValuePair... params) {
		RequestBuilder requestBuilder = RequestBuilder.post();
		requestBuilder.setUri(uri);
		if(entity != null) {
			requestBuilder.setEntity(entity);
		}
		
		if(params != null && params.length > 0){
			for(NameValuePair param : params) {
				requestBuilder.addParameter(param.getName(), param.getValue());
			}
		}
		
		requestBuilder.setHeader("Content-Type", contentType.getMimeType());
		
		return requestBuilder.build();
	}
	
	/**
	 * The caller owns the returned response and must pass it to consumeEntity to release the
	 * connection; protocol and I/O failures carry the request URI.
	 */
	private CloseableHttpResponse executeHttpRequest(HttpUriRequest httpUriRequest) throws HttpException {
		try {
			return httpClient.execute(httpUriRequest);
		} catch (ClientProtocolException e) {
			throw new HttpException(e, ErrorCode.HTTP_PROTOCOL_ERROR,  httpUriRequest.getURI().toString());
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.CONNECTION_PROBLEM_ERROR,  httpUriRequest.getURI().toString());
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * Drains any remaining body so the connection can be released, then closes the response in
	 * finally even when draining fails; a failure to close is only logged.
	 */
	protected void consumeEntity(CloseableHttpResponse response) throws HttpException {
		try {
			HttpEntity entity = response.getEntity();
			EntityUtils.consume(entity);
		} catch (IOException e) {
			throw new HttpException(e, ErrorCode.READING_INPUT_STREAM_ERROR);
		}catch(Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		} finally {
			try {
				response.close();
			}catch(IOException e) {
				logger.warn("Exception occurs when closing http response.");
			}
		}
	}
	
	/**
	 * Ends the current client and its session; doTask and login call it after a task or on a
	 * failed status, and initHttpClient calls it before replacing the client.
	 */
	protected void close() throws HttpException {
		try {
			httpClient.close();
		}catch(IOException e) {
			throw new HttpException(e, ErrorCode.HTTPCLIENT_CLOSE_ERROR);
		} catch (Exception e) {
			throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        //创建一个使用默认信任管理器的SSLContext
        SSLContext sslcontext = SSLContext.getInstance("SSL");  
        sslcontext.init(null, null, new SecureRandom());
        
        return sslcontext;
	}
	
	private String getContent(CloseableHttpResponse response) throws HttpException {
		//读取server返回的内容
        HttpEntity responseEntity = response.getEntity();
        try {
        	// Decodes the whole body using the charset from the entity's Content-Type, or
        	// ISO-8859-1 when none is declared.
        	return EntityUtils.toString(responseEntity);
        } catch (ParseException e) {
        	throw new HttpException(e, ErrorCode.HEADER_ELEMENTS_CANNOT_BE_PARSED);
        } catch (UnsupportedCharsetException e) {
        	throw new HttpException(e, ErrorCode.UNSUPPORTED_CHARSET_ERROR);
        } catch (IllegalArgumentException  e) {
        	// The declared length picks the code: 0, or -1 for an unknown length, is reported as
        	// empty content, and any positive length as too long.
        	long length = responseEntity.getContentLength();
        	if (length <= 0) {
        		throw new HttpException(e, ErrorCode.RESPONSE_CONTENT_IS_NULL);
			}else{
				throw new HttpException(e, ErrorCode.RESPONSE_CONTENT_IS_TOO_LONG);
			}
        } catch (IOException e) {
        	throw new HttpException(e, ErrorCode.READING_INPUT_STREAM_ERROR);
        } catch (Exception e) {
        	throw new HttpException(e, ErrorCode.UNKNOWN_ERROR);
        } 
	}
	
	/**
	 * Each call opens a new client and logs in, so no earlier session is needed, but every task
	 * costs one login and one second of waiting. The client is closed before doPostProcess runs,
	 * so that hook works only on the body text.
	 */
	public T doTask(Map<String, Object> argumentsMap) throws HttpException {
		this.argumentsMap = argumentsMap;
		boolean isSuccess = doPreTask();
		if(!isSuccess) {
			// A false pre-check stops the task before any network call.
			throw new HttpException(ErrorCode.PRE_TASK_FAILED);
		}
		
		initHttpClient();
		
        HttpUriRequest httpUriRequest = createHttpUriRequest();
		CloseableHttpResponse response = executeHttpRequest(httpUriRequest);
		
		int statusCode = response.getStatusLine().getStatusCode();
        // On a status mismatch the body is never read; the response and client are closed.
        if (this.getSuccessHttpStatus() != statusCode) {
        	consumeEntity(response);
        	close();
        	throw new HttpException(getErrorCode(), statusCode);
        }
        
        // The body has to be read before consumeEntity, which would discard it and close the
        // response.
        String content = getContent(response);
        
        consumeEntity(response);
        
        close();
		
		return doPostProcess(content);
	}
	
	/**
	 * Returns false to abort doTask; runs after argumentsMap is set and before any client is
	 * built.
	 */
	protected abstract boolean doPreTask() throws HttpException;
	
	protected abstract URI createURI(URL url) throws HttpException;
	
	protected abstract HttpMethod getHttpMethod();
	
	/**
	 * Builds the task's request; called after login, so baseUrl is set and the session cookie is
	 * in place.
	 */
	protected abstract HttpUriRequest createHttpUriRequest() throws HttpException;
	
	/**
	 * The exact status that counts as success; any other code raises getErrorCode with the
	 * received status.
	 */
	protected abstract int getSuccessHttpStatus();
	
	protected abstract ErrorCode getErrorCode();
	
	/**
	 * Turns the raw body text into the task result; the client is already closed when this runs.
	 */
	protected abstract T doPostProcess(String content) throws HttpException;
	
}
