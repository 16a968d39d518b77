package com.pelsavio.dcs.autoticketing.http;

import com.amazonaws.HttpMethod;
import com.pelsavio.dcs.autoticketing.exception.HttpException;

import java.net.URI;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 *
 * Implementation of POST request
 *
 */
public abstract class HttpPostTask<T> extends HttpTask<T> {

	/**
	 * POST Method
	 */
	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	/**
	 * Abstract implementation of POST HttpUriRequest All the subclasses have the same implementation method
	 */
	@Override
	protected HttpUriRequest createHttpUriRequest() throws HttpException {
		URI uri = createURI(this.baseUrl);

		// All four parts are requested on every call, in this order; subclasses return null for
		// whichever of the entity or form pairs they do not use.
		return createPostRequest(uri, getStringEntity(), getContentType(), getNameValuePairs());
	}

	/**
	 * Need to be implemented by concrete subclass to get specif Entity To transform different object to entity
	 *
	 * @return
	 * @throws HttpException
	 */
	protected abstract StringEntity getStringEntity() throws HttpException;

	/**
	 * Need to be implemented by concrete subclass to get specific content type
	 *
	 * @return
	 */
	protected abstract ContentType getContentType();

	/**
	 * Need to be implemented by concrete subclass to get name value pair
	 *
	 * @return
	 */
	protected abstract NameValuePair[] getNameValuePairs();
}
