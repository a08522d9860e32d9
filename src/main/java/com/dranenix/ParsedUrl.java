package com.dranenix;

/**
 * An account URL split into its parts, cached on the account (LPAccount.parsed_url).
 */
public final class ParsedUrl {
	public String scheme;
	public String host;
	public String path;
}
