package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's link share content: the text of the post.
 */
public final class ShareLinkContent {
	private final String quote;

	private ShareLinkContent(Builder builder) {
		this.quote = builder.quote;
	}

	public String getQuote() {
		return quote;
	}

	public static class Builder {
		private String quote;

		public Builder setQuote(String quote) {
			this.quote = quote;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
