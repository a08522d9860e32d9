package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** History and bookmarks keep the real address, quotes included, and find it again. */
@RunWith(RobolectricTestRunner.class)
public class SiteHistoryDatabaseTest
{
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

   @Test
   public void urlsAreStoredAsGivenAndLookedUp()
   {
      SiteHistoryDatabase db = new SiteHistoryDatabase(RuntimeEnvironment.getApplication());
      db.open();
      String url = "http://example.com/it's?q=\"a\"";
      db.insertHistoryRecord("Page", url, null, System.currentTimeMillis(), 1, 0);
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
      assertEquals(-1, db.lookupIdByUrl("http://example.com/other", null));
      db.close();
   }
}
