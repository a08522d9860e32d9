/*
 * Default strings for two preference keys, used by BrowserPreferences when nothing is stored.
 */
package com.obdator.security.browser;

import java.util.HashMap;

@SuppressWarnings("serial")
final class DefaultPrefMap extends HashMap {

    DefaultPrefMap() {
        put("PREF_BROWSER_SEARCH_PROVIDER", "https://www.google.com/search?q=");
        put("PREF_BROWSER_SAFE_SEARCH_CRITERIA", "Off");
    }
}
