/*
 * A final class with no members, so it supplies no constants.
 */
package com.obdator.security.browser;

public final class BrowserConstants {
}
