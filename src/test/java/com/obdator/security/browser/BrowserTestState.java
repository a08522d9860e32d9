package com.obdator.security.browser;

import java.lang.reflect.Field;

/** Drops the browser's static caches, which would otherwise hold a previous test's application. */
final class BrowserTestState
{
   static void reset() throws Exception
   {
      clear(BrowserPreferences.class, "prefs");
      clear(SiteManager.class, "m_historyDb");
      clear(SiteManager.class, "m_history");
      clear(SiteManager.class, "m_bookmarks");
   }

   private static void clear(Class<?> c, String name) throws Exception
   {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, null);
   }
}
