package com.facebook;

/**
 * Stand-in for the Facebook SDK's graph response: its error is null on success.
 */
public class GraphResponse {
	private final FacebookRequestError error;

	GraphResponse(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
