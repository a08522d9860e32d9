/*
 * Replaces WebIconDatabase.getInstance in tests that list this class in their Robolectric config,
 * returning one shared instance whose methods do nothing, so icon requests never reach a listener.
 */
package com.obdator.security.browser;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider for the favicon database; this one keeps nothing. */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase
{
   /**
    * One instance serves every call and every test; it holds no state, so sharing it carries
    * nothing between tests.
    */
   private static final WebIconDatabase EMPTY = new WebIconDatabase()
   {
      @Override public void open(String path) { }
      @Override public void close() { }
      @Override public void removeAllIcons() { }
      @Override public void requestIconForPageUrl(String url, IconListener listener) { }
      @Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
      @Override public void retainIconForPageUrl(String url) { }
      @Override public void releaseIconForPageUrl(String url) { }
   };

   @Implementation
   protected static WebIconDatabase getInstance()
   {
      return EMPTY;
   }
}
