package com.obdator.security.browser;

import java.lang.reflect.Field;

/**
 * Drops the static caches the browser reads through, which would otherwise hold a previous test's
 * application, and marks the device as set up.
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
      clear(LastPassWrapper.class, "m_lastPassMobile");
      set(LastPassWrapper.class, "m_loggedIn", false);
      set(LastPassWrapper.class, "m_prompted", false);
      set(LastPassWrapper.class, "m_showReprompt", true);
      set(LastPassWrapper.class, "m_dialogVisible", false);
      set(LastPassWrapper.class, "m_sites", new java.util.Vector<Object>());
      com.dranenix.lpandroid.LP.instance = null;
      com.dranenix.VaultClient.current = null;
      // a device whose first-run setup is done, so no screen is sent to the configurator
      com.obdator.security.AppPreferences.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
            "PREF_CONFIGURATOR_COMPLETE", true);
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
