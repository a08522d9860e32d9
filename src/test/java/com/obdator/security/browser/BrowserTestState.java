package com.obdator.security.browser;

import java.lang.reflect.Field;

/**
 * Drops the static caches and password-manager session the browser reads through, which would
 * otherwise hold a previous test's application or state, and marks the device as set up.
 */
final class BrowserTestState
{
   static void reset() throws Exception
   {
      clear(BrowserPreferences.class, "prefs");
      clear(SiteManager.class, "m_historyDb");
      clear(SiteManager.class, "m_history");
      clear(SiteManager.class, "m_bookmarks");
      clear(com.obdator.security.AppPreferences.class, "m_shared");
      java.util.Timer reprompt = (java.util.Timer) get(LastPassWrapper.class, "m_showRepromptTimer");
      if (reprompt != null)
         reprompt.cancel();
      for (String name : new String[] {"m_lastPassMobile", "m_lastPassCallback", "m_showRepromptTimer", "m_passwordDialog", "m_loggedInUserName"})
         clear(LastPassWrapper.class, name);
      set(LastPassWrapper.class, "m_loggedIn", false);
      set(LastPassWrapper.class, "m_prompted", false);
      set(LastPassWrapper.class, "m_showReprompt", true);
      set(LastPassWrapper.class, "m_dialogVisible", false);
      set(LastPassWrapper.class, "m_sites", new java.util.Vector<Object>());
      set(LastPassWrapper.class, "m_formFills", new java.util.Vector<Object>());
      LoginDialog.setIsDisplayed(false);
      if (com.dranenix.lpandroid.LP.instance != null)
      {
         // a previous test's vault threads may still answer: they report to no one now
         Field callback = com.dranenix.lpandroid.LP.class.getDeclaredField("loginCallback");
         callback.setAccessible(true);
         callback.set(com.dranenix.lpandroid.LP.instance, null);
      }
      com.dranenix.lpandroid.LP.instance = null;
      com.dranenix.VaultClient.current = null;
      // a device whose first-run setup is done, so no screen is sent to the configurator
      com.obdator.security.AppPreferences.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
            "PREF_CONFIGURATOR_COMPLETE", true);
   }

   private static Object get(Class<?> c, String name) throws Exception
   {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   private static void clear(Class<?> c, String name) throws Exception
   {
      set(c, name, null);
   }

   private static void set(Class<?> c, String name, Object value) throws Exception
   {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
   }
}
