/*
 * Base for GET tasks: the subclass's createURI, applied to the inherited baseUrl, supplies the
 * full address, and the request is built with no body.
 */
package com.pelsavio.dcs.autoticketing.http;

import com.amazonaws.HttpMethod;
import com.pelsavio.dcs.autoticketing.exception.HttpException;

import java.net.URI;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;

/**
 *
 * Implementation of GET request
 *
 */
public abstract class HttpGetTask<T> extends HttpTask<T> {

	@Override
	protected HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	protected HttpUriRequest createHttpUriRequest() throws HttpException {
		URI uri = createURI(this.baseUrl);
		// A JSON Content-Type header is set on every GET even though no entity is attached.
		return RequestBuilder.get().setUri(uri).setHeader("Content-Type", "application/json").build();
	}

}
