package com.dranenix;

/**
 * An account URL split into its parts, cached on the account.
 */
public final class ParsedUrl {
	public String scheme;
	public String host;
	public String path;

	public ParsedUrl(String url) {
		java.net.URI uri = java.net.URI.create(url);
		scheme = uri.getScheme();
		host = uri.getHost();
		path = uri.getPath();
	}
}
