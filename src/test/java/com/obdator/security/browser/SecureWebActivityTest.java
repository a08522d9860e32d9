/*
 * Drives SecureWebActivity as a user would: each test builds it through Robolectric with an intent
 * and then acts through the address bar, context-menu items, new intents and the screens it
 * starts. It checks the current tab's last loaded URL, the tab strip count, history and bookmarks.
 * Screens the browser starts are taken from the shadow's started-activity queue and built from
 * that intent, so their extras carry over. The secure-browsing test restores its preference and
 * stops its lookup server in a finally block.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdator.engine.SecureWebBrowsing;
import com.obdator.engine.UrlClassificationEnum;
import com.obdator.engine.UrlLookupServer;
import com.obdator.security.AppPreferences;
import com.obdator.security.R;
import com.obdator.security.SafeBrowsingAlertActivity;
import com.obdator.security.ScanService;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The browser's jobs, driven through its screens as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class SecureWebActivityTest
{
   @Before
   public void setUp() throws Exception
   {
      BrowserTestState.reset();
   }

   private static SecureWebActivity open(Intent intent)
   {
      return Robolectric.buildActivity(SecureWebActivity.class, intent).setup().get();
   }

   private static Intent view(String url)
   {
      return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
   }

   /**
    * The holder's first child is the tab now shown, so after a tab is closed or switched this
    * returns a different WebView.
    */
   private static WebView page(Activity a)
   {
      return (WebView) ((FrameLayout) a.findViewById(R.id.secureWebViewHolder)).getChildAt(0);
   }

   /**
    * With one page open the adapter counts 2 and this returns 1.
    */
   private static int tabs(Activity a)
   {
      // the tab strip lists the new-tab entry and then each open page
      return ((Gallery) a.findViewById(R.id.webViewGallery)).getAdapter().getCount() - 1;
   }

   /**
    * Sends a whole key press, down then up; the history check in the search test expects one load
    * from the pair.
    */
   private static void enter(Activity a, String text)
   {
      EditText address = a.findViewById(R.id.addressEdit);
      address.setText(text);
      address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
      address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
   }

   /** Loads url in the current tab with the page-load callbacks a real WebView gives. */
   private static void finishLoading(Activity a, String url)
   {
      // The callbacks run for the page already in the tab, then the new address is entered, and
      // idling the main looper lets work posted by both finish before the test reads state.
      shadowOf(page(a)).performSuccessfulPageLoadClientCallbacks();
      enter(a, url);
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Pops the next activity started by from, fails unless it is of the given type, and builds that
    * screen from the same intent; if no screen was started, next is null and the call throws.
    */
   private static <T extends Activity> T startedScreen(Activity from, Class<T> type)
   {
      Intent next = shadowOf(from).getNextStartedActivity();
      assertEquals(type.getName(), next.getComponent().getClassName());
      return Robolectric.buildActivity(type, next).setup().get();
   }

   @Test
   public void intentUrlOpensInTab()
   {
      SecureWebActivity a = open(view("http://example.com/page"));
      assertEquals("http://example.com/page", shadowOf(page(a)).getLastLoadedUrl());
      assertEquals(1, tabs(a));

      // Shared text that is an address opens in a new tab, so the count rises to 2.
      a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.org/shared"));
      assertEquals("https://example.org/shared", shadowOf(page(a)).getLastLoadedUrl());
      assertEquals(2, tabs(a));
   }

   @Test
   public void sendWithoutAddressOpensStartPage()
   {
      // Text with no address in it falls back to the configured start page.
      SecureWebActivity a = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "just words"));
      assertEquals(BrowserPreferences.getStartPage(a), shadowOf(page(a)).getLastLoadedUrl());
   }

   @Test
   public void addressBarSearchesOrLoads()
   {
      SecureWebActivity a = open(view("http://example.com/"));
      WebView wv = page(a);
      finishLoading(a, "news today");
      // Text that is not an address becomes a search, with its words joined by a plus sign.
      assertEquals("https://www.google.com/search?q=news+today", shadowOf(wv).getLastLoadedUrl());
      Site visited = SiteManager.getHistory(a, true).get(0);
      assertEquals("https://www.google.com/search?q=news+today", visited.getUrl());
      assertEquals("one load per Enter", 1, visited.getVisits());

      enter(a, "example.org");
      // A bare host gets the http scheme and a trailing slash.
      assertEquals("http://example.org/", shadowOf(wv).getLastLoadedUrl());
      enter(a, "https://example.net/a/b");
      // An address that already has a scheme loads exactly as typed.
      assertEquals("https://example.net/a/b", shadowOf(wv).getLastLoadedUrl());
   }

   @Test
   public void finishedPageLandsInHistoryAndReopens()
   {
      SecureWebActivity a = open(view("http://example.com/"));
      // The apostrophe in the path checks that the address reaches history unescaped.
      finishLoading(a, "http://example.com/it's/here");

      a.onContextItemSelected(new RoboMenuItem(102));
      SiteManagerActivity manager = startedScreen(a, SiteManagerActivity.class);
      assertTrue(manager.getIntent().hasExtra("HISTORY"));
      // The history tab is built on its own rather than inside the manager, and it still lists
      // what the browser recorded.
      HistoryManagerTab history = Robolectric.buildActivity(HistoryManagerTab.class).setup().get();
      ListView list = history.findViewById(R.id.url_list_view);
      assertEquals(View.VISIBLE, list.getVisibility());
      // The list may hold other rows, so the page's row is searched for rather than assumed; -1
      // means it was never recorded.
      int row = -1;
      for (int i = 0; i < list.getAdapter().getCount(); i++)
         if ("http://example.com/it's/here".equals(((Site) list.getAdapter().getItem(i)).getUrl()))
            row = i;
      assertTrue(row >= 0);

      // Clicking a row starts an activity whose url extra is fed back to the browser as a new
      // intent.
      list.performItemClick(null, row, row);
      Intent reopen = shadowOf(history).getNextStartedActivity();
      assertEquals("http://example.com/it's/here", reopen.getStringExtra("url"));
      a.onNewIntent(reopen);
      assertEquals("http://example.com/it's/here", shadowOf(page(a)).getLastLoadedUrl());
   }

   @Test
   public void bookmarkIsSavedListedOpenedAndDeleted()
   {
      SecureWebActivity a = open(view("http://example.com/"));
      finishLoading(a, "http://example.com/news");
      a.onContextItemSelected(new RoboMenuItem(201));

      // The button opens the site manager on its bookmarks tab, marked by the BOOKMARKS extra.
      a.findViewById(R.id.webrootButton).performClick();
      SiteManagerActivity manager = startedScreen(a, SiteManagerActivity.class);
      assertTrue(manager.getIntent().hasExtra("BOOKMARKS"));
      BookmarkManagerTab bookmarks = Robolectric.buildActivity(BookmarkManagerTab.class).setup().get();
      ListView list = bookmarks.findViewById(R.id.url_list_view);
      // The bookmark store started empty, so exactly one row with the loaded page is expected.
      assertEquals(1, list.getAdapter().getCount());
      assertEquals("http://example.com/news", ((Site) list.getAdapter().getItem(0)).getUrl());

      list.performItemClick(null, 0, 0);
      assertEquals("http://example.com/news", shadowOf(bookmarks).getNextStartedActivity().getStringExtra("url"));

      // The override hands the tab row position 0, as a long press on the first row would.
      RoboMenuItem delete = new RoboMenuItem(2)
      {
         @Override
         public ContextMenu.ContextMenuInfo getMenuInfo()
         {
            return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
         }
      };
      bookmarks.onContextItemSelected(delete);
      // Deleting must empty both the list on screen and the stored bookmarks.
      assertEquals(0, list.getAdapter().getCount());
      assertEquals(0, SiteManager.getBookmarks(bookmarks, true).size());
   }

   @Test
   public void tabsAreClosedAndRestored()
   {
      // The controller is kept so the first browser can be paused, stopped and destroyed, after
      // which a new browser reads back the saved tabs.
      ActivityController<SecureWebActivity> first = Robolectric.buildActivity(SecureWebActivity.class, view("http://example.com/one")).setup();
      SecureWebActivity a = first.get();
      finishLoading(a, "http://example.com/one");
      a.onNewIntent(view("http://example.com/two"));
      finishLoading(a, "http://example.com/two");
      a.onNewIntent(view("http://example.com/three"));
      finishLoading(a, "http://example.com/three");
      assertEquals(3, tabs(a));

      a.onContextItemSelected(new RoboMenuItem(303));     // close the current tab
      assertEquals(2, tabs(a));
      first.pause().stop().destroy();

      SecureWebActivity b = Robolectric.buildActivity(SecureWebActivity.class, new Intent()).setup().get();
      // Only the two tabs left after the close come back, and the first of them is shown.
      assertEquals(2, tabs(b));
      assertEquals("http://example.com/one", shadowOf(page(b)).getLastLoadedUrl());

      b.onContextItemSelected(new RoboMenuItem(304));     // close all
      // Closing all still leaves one tab open.
      assertEquals(1, tabs(b));
   }

   @Test
   public void tabStripDrawsThumbnailsAgainWhenCellsAreReused()
   {
      SecureWebActivity a = open(view("http://example.com/"));
      a.findViewById(R.id.switchImage).performClick();
      Gallery strip = a.findViewById(R.id.webViewGallery);
      assertEquals(View.VISIBLE, strip.getVisibility());

      // Position 0 is the new-tab entry; its bitmap is kept so it can be checked after the cell is
      // reused for a page and then for that entry again.
      View cell = strip.getAdapter().getView(0, null, strip);
      Bitmap newTab = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
      cell = strip.getAdapter().getView(1, cell, strip);
      cell = strip.getAdapter().getView(0, cell, strip);
      // Reusing a cell must not recycle a bitmap that the new-tab entry still draws.
      assertFalse(newTab.isRecycled());
   }

   @Test
   public void oldestTabIsDeactivatedPastFourOpen()
   {
      SecureWebActivity a = open(view("http://example.com/0"));
      WebView oldest = page(a);
      // Opens four more tabs, five in all; the first tab's WebView is destroyed while that tab
      // stays listed in the strip.
      for (int i = 1; i <= 4; i++)
      {
         a.onNewIntent(view("http://example.com/" + i));
         finishLoading(a, "http://example.com/" + i);
      }
      assertTrue(shadowOf(oldest).wasDestroyCalled());
      assertEquals(5, tabs(a));
   }

   @Test
   public void badUrlOpensAlertAndIsBlocked() throws Exception
   {
      Application app = RuntimeEnvironment.getApplication();
      // A local lookup server answers the safe-browsing queries, and the preference turns the
      // check on; both are undone in the finally block so later tests browse without them.
      UrlLookupServer lookup = new UrlLookupServer();
      SecureWebBrowsing.setLookupURL(lookup.getLookupURL());
      AppPreferences.setBooleanPreference(app, "PREF_SHIELDS_SECURE_BROWSING", true);
      try
      {
         SecureWebActivity a = open(view("http://example.com/"));
         finishLoading(a, "http://bad.example/page");

         Intent alert = null;
         // Polls up to 500 times with 20 ms sleeps, draining every started activity each round and
         // keeping only one aimed at the alert screen.
         for (int i = 0; i < 500 && alert == null; i++)
         {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
               if (next.getComponent() != null && SafeBrowsingAlertActivity.class.getName().equals(next.getComponent().getClassName()))
                  alert = next;
         }
         assertNotNull(alert);
         assertEquals(UrlClassificationEnum.KnownBadPage, alert.getSerializableExtra("result"));
         assertEquals("http://bad.example/page", alert.getStringExtra("originalUrl"));
         // The blocked page is replaced by about:blank in the tab.
         assertEquals("about:blank", shadowOf(page(a)).getLastLoadedUrl());

         // "continue this once" goes back to the page in this browser through ScanService
         SafeBrowsingAlertActivity shown = Robolectric.buildActivity(SafeBrowsingAlertActivity.class, alert).setup().get();
         shown.findViewById(R.id.Button2).performClick();
         Intent redirect = shadowOf(shown).getNextStartedService();
         while (redirect.getAction() == null)     // the frame also starts the service plainly
            redirect = shadowOf(shown).getNextStartedService();
         assertEquals(ScanService.ACTION_REDIRECT_BROWSER, redirect.getAction());
         // The service is run directly with flags 0 and start id 1, and it starts the browser
         // again with the original address.
         Robolectric.buildService(ScanService.class, redirect).create().startCommand(0, 1);
         Intent back = shadowOf(app).getNextStartedActivity();
         assertEquals(SecureWebActivity.class.getName(), back.getComponent().getClassName());
         // Delivering that intent loads the blocked page in the same tab, as chosen on the alert.
         a.onNewIntent(back);
         assertEquals("http://bad.example/page", shadowOf(page(a)).getLastLoadedUrl());
      }
      finally
      {
         AppPreferences.setBooleanPreference(app, "PREF_SHIELDS_SECURE_BROWSING", false);
         lookup.stop();
      }
   }

   @Test
   public void savedTabsAfterACorruptEntryCloseTheTabShown() throws Exception
   {
      Application app = RuntimeEnvironment.getApplication();
      // Writes the browser's saved-tabs file before the browser starts; the first entry is a bare
      // string, not a page object, so restoring must skip it.
      FileOutputStream saved = app.openFileOutput("SecureWebOpenPages", Context.MODE_PRIVATE);
      saved.write(("{\"openPages\":[\"corrupt\","
            + "{\"title\":\"One\",\"url\":\"http://example.com/one\",\"thumb\":\"one\",\"safe\":false},"
            + "{\"title\":\"Two\",\"url\":\"http://example.com/two\",\"thumb\":\"two\",\"safe\":false}]}").getBytes());
      saved.close();

      SecureWebActivity a = open(new Intent());
      // Only the two well-formed pages become tabs, and the first of them is shown.
      assertEquals(2, tabs(a));
      assertEquals("http://example.com/one", shadowOf(page(a)).getLastLoadedUrl());
      a.onContextItemSelected(new RoboMenuItem(303));     // close the current tab
      assertEquals(1, tabs(a));
      // Closing the shown tab removes One, not Two, so the skipped entry did not shift positions.
      assertEquals("http://example.com/two", shadowOf(page(a)).getLastLoadedUrl());
   }
}
