/*
 * Keeps bookmarks and browsing history in one database table through a single static
 * SiteHistoryDatabase, and caches the two lists built from it. Every database method first calls
 * initializeDb, which opens the database once and creates the empty caches, so no setup call is
 * needed beforehand. A row counts as a bookmark when its bookmark column is positive and as
 * history when its visit count is positive, so one row can be both. Writes go straight to the
 * database and leave the caches as they are until refreshBookmarks or refreshHistory reloads them,
 * which the get methods do when asked or when a cache is empty.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.obdator.security.Log;
import com.obdator.security.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class SiteManager {

	/**
	 * Sort modes; SiteManagerTab compares its own per-tab mode against these same values.
	 */
	public final static int SM_BY_TITLE = 1;
	public final static int SM_BY_VISITS = 2;
	public final static int SM_BY_DATE = 3;
	
	/**
	 * One sort mode shared by the whole process, starting as by date; setting it does not re-sort
	 * any list.
	 */
	private static int m_sortMode = SM_BY_DATE;
	public static void setSortMode(int sm) { m_sortMode = sm; }
	public static int  getSortMode() { return m_sortMode; }

	static final String TAG = "WebrootSecurity";
	
	private static SiteHistoryDatabase m_historyDb = null;
	
	/**
	 * Cached lists, null until initializeDb runs; the getters hand out these same objects, so a
	 * later refresh clears and refills a list that a caller may still hold.
	 */
	private static ArrayList<Site> m_bookmarks = null;
	private static ArrayList<Site> m_history = null;
	
	/**
	 * Reloads from the database only when refresh is true or the cache is empty, so an empty
	 * bookmark table is queried again on every call.
	 */
	public static ArrayList<Site> getBookmarks(Context ctx, boolean refresh)
	{
	    initializeDb(ctx);
	    
        if (refresh || m_bookmarks.size() == 0)
            refreshBookmarks(ctx);
        
        return m_bookmarks;
	}

    /**
     * Encodes the bitmap as PNG, where the quality argument of 100 has no effect because PNG is
     * lossless; a null bitmap gives null rather than an empty array.
     */
    public static byte[] BitmapToByteArray(Bitmap bm)    
    {
        byte[] ba = null;
        
        if (bm != null)
        {
            BitmapDrawable bd = new BitmapDrawable(bm);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bd.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
            ba = bos.toByteArray();
        }
        
        return ba;
    }
    
    /**
     * Marks the row for url as a bookmark, creating it when lookupIdByUrl reports -1. Both
     * branches pass bookmark 1, and neither touches the cached lists.
     */
    public static void addBookmark(Context ctx, String title, String url, String furl, Bitmap fav)
    {
        initializeDb(ctx);

        int id = m_historyDb.lookupIdByUrl(url, furl);

        byte[] favArray = null;
        
        if (fav != null)
            favArray = BitmapToByteArray(fav);
        
        // A new bookmark gets date 0 and zero visits, which keeps it out of refreshHistory, since
        // that method skips rows without visits.
        if (id == -1) // there is no record currently
        {
            m_historyDb.insertHistoryRecord(title, url, favArray, 0L, 0, 1);
        }
        else // there is already a record in the history table
        {
            // Read from the database, not from the cached lists, which may be stale.
            Integer visits = m_historyDb.lookupVisitsById(id);
            
            // A null count from the lookup is passed on to the update as null.
            if (visits != null)
                visits = visits + 1;
            
            // Bookmarking an existing row also counts as a visit and stamps it with the current
            // time, so a row with 3 visits is written back with 4.
            m_historyDb.updateHistoryRecord(id, title, url, favArray, new Date().getTime(), visits, 1);
        }
    }
    
    public static void deleteBookmark(Context ctx, int bookmarkId)
    {
        initializeDb(ctx);

        m_historyDb.deleteBookmarkRecord(bookmarkId);
    }
    
    /**
     * Rebuilds the bookmark cache from every row of the history cursor, keeping rows whose
     * bookmark flag is positive. The cache is cleared first, so a null cursor leaves it empty, and
     * the finally block closes the cursor even when reading a column throws.
     */
    public static void refreshBookmarks(Context ctx)
    {
        initializeDb(ctx);

        m_bookmarks.clear();
        Cursor cursor = m_historyDb.getHistoryCursor();
        
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast())
                    {
                        Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String url = cursor.getString(cursor.getColumnIndex("url"));
                        // Dates are read as epoch milliseconds; bookmarks created by addBookmark
                        // carry 0 here.
                        Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                        Integer visits = cursor.getInt(cursor.getColumnIndex("visits"));
                        byte[] favicon = cursor.getBlob(cursor.getColumnIndex("favicon"));
                        Integer bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
                        boolean isBookmark = (bookmark > 0) ? true : false;
                        
                        if (isBookmark)
                        {
                            Site item = new Site(title, url, favicon, date, visits, isBookmark, id);
                            m_bookmarks.add(item);
                        }
                        
                        cursor.moveToNext();
                    }
                }
                
            }
            finally
            {
                cursor.close();
            }
        }
        
        Log.d(TAG, "Bookmarks: " + m_bookmarks.size());
        
    }
    
    /**
     * The refresh afterwards makes the cache include the imported bookmarks.
     */
    public static void importBookmarks(Context ctx)
    {
        initializeDb(ctx);
        m_historyDb.importStockBookmarks();
        refreshBookmarks(ctx);
    }
	
    public static ArrayList<Site> getHistory(Context ctx, boolean refresh)
    {
        initializeDb(ctx);

        if (refresh || m_history.size() == 0)
            refreshHistory(ctx);
        
        return m_history;
    }   
	
	/**
	 * Idempotent: only the first call creates and opens the database, with the context given then;
	 * contexts passed later are not used for it.
	 */
	public static void initializeDb(Context ctx)
	{
        if (m_historyDb == null) // initialize database
        {
            m_historyDb = new SiteHistoryDatabase(ctx);
            m_historyDb.open();
        }
        
        if (m_history == null)
            m_history = new ArrayList<Site>();
        
        if (m_bookmarks == null)
            m_bookmarks = new ArrayList<Site>();
	}
	
	/**
	 * Rebuilds the history cache from at most the first 100 rows of the cursor, in the cursor's
	 * order. The count covers rows read, not rows kept, so unvisited rows use up the limit: if 30
	 * of the first 100 rows are bookmarks with zero visits, the cache holds 70 sites.
	 */
	public static void refreshHistory(Context ctx)
	{
	    int count = 0;
	    
        initializeDb(ctx);

	    m_history.clear();
	    Cursor cursor = m_historyDb.getHistoryCursor();
	    
	    if (cursor != null)
	    {
	        try
	        {
    	        if (cursor.moveToFirst())
    	        {
    	            while (!cursor.isAfterLast() && count < 100)
    	            {
    	                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
    	                String title = cursor.getString(cursor.getColumnIndex("title"));
    	                String url = cursor.getString(cursor.getColumnIndex("url"));
    	                int visits = cursor.getInt(cursor.getColumnIndex("visits"));
                        Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
    	                byte[] favicon = cursor.getBlob(cursor.getColumnIndex("favicon"));
    	                
    	                if (visits > 0)
    	                {
        	                // History entries are built with the bookmark flag false, even for
        	                // rows that are also bookmarks.
        	                Site item = new Site(title, url, favicon, date, visits, false, id);
        	                m_history.add(item);
    	                }

    	                count++;
    	                
    	                cursor.moveToNext();
    	            }
    	        }
    	        
	        }
	        finally
	        {
	            cursor.close();
	        }
	    }
	    
	    Log.d(TAG, "History: " + m_history.size());
	} 
	
	/**
	 * Searches the history cache first and then the bookmark cache, loading either one only if it
	 * is empty. Because both lists come from the same table, one id can appear in both, and the
	 * history copy is returned; null means no match in either.
	 */
	public static Site findSiteById(Context ctx, int id)
	{
	    int checkId;
        Site site = null;
        
        Iterator<Site> itr = getHistory(ctx, false).iterator();
        
	    while (itr.hasNext())
        {
	        site = itr.next();
            checkId = site.getId();
            
            if (checkId == id)
                return site;
        }
	    
	    site = null;
        
        itr = getBookmarks(ctx, false).iterator();
        
        while (itr.hasNext())
        {
            site = itr.next();
            checkId = site.getId();
            
            if (checkId == id)
                return site;
        }
        
        return null;
	}
	
	/**
	 * Records a visit to url, and a null url does nothing. A new row starts with one visit, the
	 * current time and bookmark 0, so it appears in history but not among the bookmarks.
	 */
	public static void updateHistoryRecord(Context ctx, String title, String url, String furl, Bitmap fav)
	{
	    if (url != null)
	    {

	        initializeDb(ctx);
	        
            byte[] favArray = null;
            
            if (fav != null)
                favArray = BitmapToByteArray(fav);
            
            int id = m_historyDb.lookupIdByUrl(url, furl);
            
            if (id == -1) // there is no record currently
            {
                m_historyDb.insertHistoryRecord(title, url, favArray, new Date().getTime(), 1, 0);
            }
            else // there is already a record in the history table
            {
                // The visit count is read from the database, not from the cached lists, which may
                // be stale. The bookmark argument is null here, unlike addBookmark's 1.
                Integer visits = m_historyDb.lookupVisitsById(id);
                // When the lookup yields no count the row is left unchanged and only an error is
                // logged; otherwise the count goes up by one, so 4 becomes 5.
                if (visits != null)
                    m_historyDb.updateHistoryRecord(id, title, url, favArray, new Date().getTime(), visits + 1, null);

                if (visits == null)
                    Log.e(TAG, "site not found!");
            }
	    }
	}
	
	/**
	 * Deletes from the database only; the cached history still lists the site until refreshHistory
	 * runs.
	 */
	public static void deleteHistoryRecord(Context ctx, int historyId)
	{
        initializeDb(ctx);

	    m_historyDb.deleteHistoryRecord(historyId);
	}
	
	/**
	 * Empties the history table in one call; the cached lists keep their contents until refreshed.
	 */
	public static void clearHistory(Context ctx)
	{
	    initializeDb(ctx);
	    
	    m_historyDb.clearHistoryTable();
	}
	
	//
	// Shares the page's URL and title through a chooser of send targets.
	//
    public static void shareSite(Activity act, String title, String url)
    {
        // The URL travels as the message body and the title as the subject, as plain text.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        
        try
        {
            // A chooser lets the user pick the target each time, titled from the string resource.
            act.startActivity(Intent.createChooser(send, act.getString(R.string.browser_share_page)));    
        }
        catch (ActivityNotFoundException ex)
        {
            // no activity can handle the share; ignore
        }
    }
}
