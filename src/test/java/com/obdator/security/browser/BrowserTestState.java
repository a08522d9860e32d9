package com.obdator.security.browser;

import java.lang.reflect.Field;

/** Drops the browser's static caches, which would otherwise hold a previous test's application. */
final class BrowserTestState
{
   static void reset() throws Exception
   {
      Field prefs = BrowserPreferences.class.getDeclaredField("prefs");
      prefs.setAccessible(true);
      prefs.set(null, null);
   }
}
