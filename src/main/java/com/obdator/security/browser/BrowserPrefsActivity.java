/*
 * Loads the browser preferences from XML, shows only the browser-settings sub-screen, and passes
 * each start-page edit through URLUtil.guessUrl so a full URL is saved in place of the raw text.
 */
package com.obdator.security.browser;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.URLUtil;

import com.obdator.security.R;

public class BrowserPrefsActivity extends PreferenceActivity
{
	PreferenceScreen m_browserSettings;
	EditTextPreference m_startPageSetting;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.browser_preferences);
		
		m_browserSettings = (PreferenceScreen)findPreference("PREF_SCREEN_BROWSER_SETTINGS");
	    // Makes the nested screen the root, so only the browser settings are shown.
	    setPreferenceScreen(m_browserSettings);
	    
	    m_startPageSetting = (EditTextPreference)findPreference(BrowserPreferences.PREF_BROWSER_START_PAGE);
	    m_startPageSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
	    {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				String value = (String) newValue;
				// guessUrl turns loose input such as a bare host name into a URL with a scheme.
				value = URLUtil.guessUrl(value);
				
				// Store the normalized URL ourselves instead of the raw input
				preference.getEditor().putString(BrowserPreferences.PREF_BROWSER_START_PAGE, value).commit();
				
				// Returning false stops the preference from storing the raw text, leaving only the
				// committed normalized value.
				return false;
			}
		});
	}
}
