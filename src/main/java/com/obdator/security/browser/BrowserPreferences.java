/*
 * Reads and writes browser settings as strings in the app's default SharedPreferences, filling
 * gaps from DefaultPrefMap. The preferences handle is opened once and cached statically for all
 * callers. Getters fall back to defaults on any failure, while setters let exceptions through.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import com.obdator.security.R;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class BrowserPreferences {

    public static final String PREF_BROWSER_START_PAGE = "PREF_BROWSER_START_PAGE";

    private static final Map emptyMap = Collections.unmodifiableMap(new EmptyPrefMap());
    private static final Map spareMap = Collections.unmodifiableMap(new SpareMap());
    private static final Map defaults = Collections.unmodifiableMap(new DefaultPrefMap());
    private static final Set toolbarPrefKeys = Collections.unmodifiableSet(new ToolbarPrefKeySet());
    /**
     * Null until the first call with a non-null context; later calls reuse it whatever context
     * they pass.
     */
    private static SharedPreferences prefs = null;

    private static void initPreferences(final Context context) {
        if (context != null && prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    /**
     * Keys absent from DefaultPrefMap, such as PREF_BROWSER_USER_AGENT, give the empty string
     * rather than null.
     */
    private static String getDefaultValue(final String key) {
        String def = (String) defaults.get(key);
        return def != null ? def : "";
    }

    public static String getPreference(final Context context, final String key, final String def) {
        String value = def;
        // If no context has ever set prefs, or the stored value is not a String, getString throws
        // and def is returned unchanged.
        try {
            initPreferences(context);
            value = prefs.getString(key, def);
        } catch (Exception ex) { }
        return value;
    }

    public static String getPreferenceOrDefault(final Context context, final String key) {
        return getPreference(context, key, getDefaultValue(key));
    }

    public static void setPreference(final Context context, final String key, final String value) {
        initPreferences(context);
        // commit() writes synchronously; with a null context and no cached prefs this call throws,
        // unlike getPreference.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Until a start page is stored, the default home page is used.
     */
    public static String getStartPage(final Context context) {
        String page = getPreferenceOrDefault(context, PREF_BROWSER_START_PAGE);
        // An empty stored value falls back to the default home screen string, which
        // URLUtil.guessUrl expands into a full URL, for example by adding a scheme.
        return page.length() > 0 ? page : URLUtil.guessUrl(context.getString(R.string.browser_default_homescreen));
    }

    public static void setStartPage(final Context context, final String url) {
        setPreference(context, PREF_BROWSER_START_PAGE, url);
    }

    public static String getUserAgent(final Context context) {
        return getPreferenceOrDefault(context, "PREF_BROWSER_USER_AGENT");
    }

    public static String getSearchProvider(final Context context) {
        return getPreferenceOrDefault(context, "PREF_BROWSER_SEARCH_PROVIDER");
    }
}
