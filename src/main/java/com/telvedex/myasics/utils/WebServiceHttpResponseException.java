/*
 * A checked exception that carries the HTTP status code alongside the response body, and is never
 * changed after it is built.
 */
package com.telvedex.myasics.utils;

/**
 * Thrown by WebServiceUtil when the server answers with an error status. The message is the
 * response body. It is not an IOException, so callers can tell a server error from a network one.
 */
public class WebServiceHttpResponseException extends Exception {

	private static final long serialVersionUID = 3512209548911876412L;

	private final int mStatusCode;

	public WebServiceHttpResponseException(int statusCode, String responseBody) {
		super(responseBody);
		mStatusCode = statusCode;
	}
}
