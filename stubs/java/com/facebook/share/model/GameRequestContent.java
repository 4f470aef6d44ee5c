/*
 * Unlike the SDK, message has no getter.
 */
package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's game request content.
 */
public final class GameRequestContent {
	private final String message;

	private GameRequestContent(Builder builder) {
		this.message = builder.message;
	}

	public static class Builder {
		private String message;

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
