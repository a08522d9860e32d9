/*
 * A fixed set of five preference key names, including the JavaScript toggle, held unmodifiable by
 * BrowserPreferences as toolbarPrefKeys.
 */
package com.obdator.security.browser;

import java.util.HashSet;

@SuppressWarnings("serial")
final class ToolbarPrefKeySet extends HashSet {

      ToolbarPrefKeySet() {
          add("PREF_BROWSER_ENABLE_JAVASCRIPT");
          add("PREF_TOOLBAR_BACK");
          add("PREF_TOOLBAR_FORWARD");
          add("PREF_TOOLBAR_TABS");
          add("PREF_TOOLBAR_BOOKMARKS");
      }
}
