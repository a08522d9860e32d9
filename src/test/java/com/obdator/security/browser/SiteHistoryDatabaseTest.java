/*
 * Exercises SiteHistoryDatabase directly and through SiteManager. The first test inserts, looks
 * up, updates, clears and deletes one row whose address holds both kinds of quote; the second
 * counts visits after many other pages are recorded. Two helpers scan the history cursor for a row
 * id and read one column from that row.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** History and bookmarks keep the real address, quotes included, and find it again. */
@RunWith(RobolectricTestRunner.class)
public class SiteHistoryDatabaseTest
{
   /**
    * Scans from the first row, returns null when no row has the id, and closes the cursor on every
    * path.
    */
   private static String urlOf(SiteHistoryDatabase db, int id)
   {
      Cursor c = db.getHistoryCursor();
      try
      {
         while (c.moveToNext())
         {
            if (c.getInt(c.getColumnIndex(SiteHistoryDatabase.FIELD_KEY_ID)) == id)
               return c.getString(c.getColumnIndex(SiteHistoryDatabase.FIELD_URL));
         }
         return null;
      }
      finally
      {
         c.close();
      }
   }

   /**
    * Same scan as urlOf, but it returns -1 when the id is absent, so a missing row fails the count
    * check.
    */
   private static int visitsOf(SiteHistoryDatabase db, int id)
   {
      Cursor c = db.getHistoryCursor();
      try
      {
         while (c.moveToNext())
         {
            if (c.getInt(c.getColumnIndex(SiteHistoryDatabase.FIELD_KEY_ID)) == id)
               return c.getInt(c.getColumnIndex(SiteHistoryDatabase.FIELD_VISITS));
         }
         return -1;
      }
      finally
      {
         c.close();
      }
   }

   @Test
   public void urlsAreStoredAsGivenAndLookedUp()
   {
      SiteHistoryDatabase db = new SiteHistoryDatabase(RuntimeEnvironment.getApplication());
      db.open();
      // An apostrophe and double quotes in one address check that storing and lookup keep the text
      // as given.
      String url = "http://example.com/it's?q=\"a\"";
      db.insertHistoryRecord("Page", url, null, System.currentTimeMillis(), 1, 0);
      // lookupIdByUrl returns -1 when nothing matches, as the last check shows.
      int id = db.lookupIdByUrl(url, url);
      assertNotEquals(-1, id);
      assertEquals(url, urlOf(db, id));

      // saved as a bookmark later: same row, same address
      db.updateHistoryRecord(id, "Page", url, null, 0L, 2, 1);
      assertEquals(id, db.lookupIdByUrl(url, url));
      assertEquals(url, urlOf(db, id));

      // clearing history keeps the bookmark row
      db.clearHistoryTable();
      assertEquals(id, db.lookupIdByUrl(url, url));
      assertEquals(1, db.deleteBookmarkRecord(id));
      // An address never stored, looked up with a null second argument, gives -1.
      assertEquals(-1, db.lookupIdByUrl("http://example.com/other", null));
      db.close();
   }

   @Test
   public void everyVisitIsCountedAfterAMonthOfBrowsing() throws Exception
   {
      // SiteManager keeps its database and lists in static fields, so these are cleared before
      // counting.
      BrowserTestState.reset();
      Context app = RuntimeEnvironment.getApplication();
      for (int i = 0; i < 100; i++)
         SiteManager.updateHistoryRecord(app, "Page " + i, "http://example.com/" + i, null, null);
      String url = "http://example.org/news";
      for (int i = 0; i < 3; i++)
         SiteManager.updateHistoryRecord(app, "News", url, null, null);

      SiteHistoryDatabase db = new SiteHistoryDatabase(app);
      db.open();
      // Three records of one address must give a visit count of 3.
      assertEquals(3, visitsOf(db, db.lookupIdByUrl(url, url)));
      db.close();
   }
}
