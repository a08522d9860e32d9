package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen stores the start page that new tabs open. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPrefsActivityTest
{
   @Test
   public void startPageSettingIsStoredAsUrl() throws Exception
   {
      BrowserTestState.reset();
      BrowserPrefsActivity prefs = Robolectric.buildActivity(BrowserPrefsActivity.class).setup().get();
      Preference startPage = prefs.findPreference(BrowserPreferences.PREF_BROWSER_START_PAGE);
      startPage.getOnPreferenceChangeListener().onPreferenceChange(startPage, "example.org/news");
      assertEquals("http://example.org/news", BrowserPreferences.getStartPage(prefs));
   }
}
