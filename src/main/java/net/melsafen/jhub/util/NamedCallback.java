/*
 * Passes a tag and HTTP method straight to HttpRequest, adding nothing.
 */
package net.melsafen.jhub.util;

import app.http.HttpRequest;

public class NamedCallback extends HttpRequest {

	public NamedCallback(String tag, HttpRequest.HttpMethod httpMethod) {
		super(tag, httpMethod);
	}

}
