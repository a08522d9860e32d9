package com.obdator.security.browser;

import org.robolectric.util.ReflectionHelpers;

/**
 * Drops the static caches and password-manager session the browser reads through, which would
 * otherwise hold a previous test's application or state, and marks the device as set up.
 */
final class BrowserTestState
{
   static void reset() throws Exception
   {
      ReflectionHelpers.setStaticField(BrowserPreferences.class, "prefs", null);
      ReflectionHelpers.setStaticField(SiteManager.class, "m_historyDb", null);
      ReflectionHelpers.setStaticField(SiteManager.class, "m_history", null);
      ReflectionHelpers.setStaticField(SiteManager.class, "m_bookmarks", null);
      ReflectionHelpers.setStaticField(com.obdator.security.AppPreferences.class, "m_shared", null);
      java.util.Timer reprompt = ReflectionHelpers.getStaticField(LastPassWrapper.class, "m_showRepromptTimer");
      if (reprompt != null)
         reprompt.cancel();
      for (String name : new String[] {"m_lastPassMobile", "m_lastPassCallback", "m_showRepromptTimer", "m_passwordDialog", "m_loggedInUserName"})
         ReflectionHelpers.setStaticField(LastPassWrapper.class, name, null);
      ReflectionHelpers.setStaticField(LastPassWrapper.class, "m_loggedIn", false);
      ReflectionHelpers.setStaticField(LastPassWrapper.class, "m_prompted", false);
      ReflectionHelpers.setStaticField(LastPassWrapper.class, "m_showReprompt", true);
      ReflectionHelpers.setStaticField(LastPassWrapper.class, "m_dialogVisible", false);
      ReflectionHelpers.setStaticField(LastPassWrapper.class, "m_sites", new java.util.Vector<Object>());
      ReflectionHelpers.setStaticField(LastPassWrapper.class, "m_formFills", new java.util.Vector<Object>());
      LoginDialog.setIsDisplayed(false);
      if (com.dranenix.lpandroid.LP.instance != null)
      {
         // a previous test's vault threads may still answer: they report to no one now
         ReflectionHelpers.setField(com.dranenix.lpandroid.LP.instance, "loginCallback", null);
      }
      com.dranenix.lpandroid.LP.instance = null;
      com.dranenix.VaultClient.current = null;
      // a device whose first-run setup is done, so no screen is sent to the configurator
      com.obdator.security.AppPreferences.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
            "PREF_CONFIGURATOR_COMPLETE", true);
   }
}
