/*
 * Checked exception that carries only a message describing a parse failure.
 */
package com.obdator.security.browser;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String string) {
		super(string);
	}
}
