/*
 * An empty HashMap subclass that BrowserPreferences wraps unmodifiable, so it stays empty.
 */
package com.obdator.security.browser;

import java.util.HashMap;

@SuppressWarnings("serial")
final class SpareMap extends HashMap {
}
