package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdator.security.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings screen stores the start page that new tabs open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class BrowserPrefsActivityTest
{
   @Test
   public void startPageSettingOpensInNewTab() throws Exception
   {
      // Clearing the static preference cache first makes getStartPage read what this test stores,
      // not a copy kept from an earlier test.
      BrowserTestState.reset();
      BrowserPrefsActivity prefs = Robolectric.buildActivity(BrowserPrefsActivity.class).setup().get();
      Preference startPage = prefs.findPreference(BrowserPreferences.PREF_BROWSER_START_PAGE);
      startPage.getOnPreferenceChangeListener().onPreferenceChange(startPage, "example.org/news");
      assertEquals("http://example.org/news", BrowserPreferences.getStartPage(prefs));

      // An intent with no action or data gives the browser no address, so its first tab opens the
      // stored start page.
      SecureWebActivity browser = Robolectric.buildActivity(SecureWebActivity.class, new Intent()).setup().get();
      WebView page = (WebView) ((FrameLayout) browser.findViewById(R.id.secureWebViewHolder)).getChildAt(0);
      assertEquals("http://example.org/news", shadowOf(page).getLastLoadedUrl());
   }

   @Test
   public void startPageKeepsTheCaseOfItsPath() throws Exception
   {
      BrowserTestState.reset();
      BrowserPrefsActivity prefs = Robolectric.buildActivity(BrowserPrefsActivity.class).setup().get();
      Preference startPage = prefs.findPreference(BrowserPreferences.PREF_BROWSER_START_PAGE);
      // The path has capitals; only the scheme may be added, and the rest must come back
      // unchanged.
      startPage.getOnPreferenceChangeListener().onPreferenceChange(startPage, "example.org/Reports/Q3.html");
      assertEquals("http://example.org/Reports/Q3.html", BrowserPreferences.getStartPage(prefs));
   }
}
