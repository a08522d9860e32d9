/*
 * Caches the cloud store's folder listings in a local SQLite database and decides when a cached
 * folder has to be fetched again, using generation numbers per container that are kept in memory.
 * Reads go through updateFolderCaches, which asks isFresh whether a folder's Folders row still
 * matches its container's generation and, if it does not, replaces that folder's RemoteItems rows
 * from the online store inside one transaction. isFresh refreshes the container generation from
 * the store's change feed once the cached value is a minute old or more. Uploads, deletes and path
 * lookups refresh it every time they run, and the change feed records which parent folders
 * changed, so only those folders go stale. Around this sit single-file upload, download and
 * delete, path lookups that create missing remote items, and the Favorites, synchronized-folder
 * and Settings tables that mark which items stay in sync. The object is a lazily built singleton
 * whose database opens on first use.
 */
package com.obdator.security.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obdator.security.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataSource {

	/**
	 * Age limit for a cached container generation: 1 * 60 * 1000 = 60,000 ms. isFolderStale passes
	 * it to getCachedContainerGeneration, so a container is asked for its changes at most once per
	 * minute on that path.
	 */
	private static final long IS_STALE_MS = 1 * 60 * 1000; // stale if >= x minutes old
	/**
	 * Bound in place of a null id or path, so the SQL selections below always get a non-null
	 * argument for each "?".
	 */
	private static final String NON_EXISTENT_TOKEN = "x-bbfb2cc6-f4c1-4b7a-8c0b-1028e2958268";
	
	/**
	 * Built by the first instance() call and never replaced afterwards, so the Context passed to
	 * later calls is not used.
	 */
	private static DeviceDataSource m_singleton;
	private SyncDbHelper m_dbHelper;
	private SQLiteDatabase m_openDb;

	/**
	 * Wall-clock time in ms of the last purgeTables call. It starts at 0, so the first
	 * DeviceDataSource built in a process always purges.
	 */
	private static long m_purged = 0;
	/**
	 * Once a container's change list would hold more than this many folder ids, the list is
	 * dropped and trackingSince is raised instead, which makes every older folder stale.
	 */
	private static final int MAX_UPDATE_LIST_SIZE = 30;

	// local path -> "container:item" url
	private static HashMap<String, String> m_urlCache = new HashMap<String, String>();
	
	/**
	 * Tracks the last known generation of each container and the folders that changed since then.
	 * 
	 *  If the generation is the same, we know nothing in the container has changed.
	 *  Otherwise, if the folder is in the folders set of changes since the last check, 
	 *  or the folder's generation is older than trackingSince, then it is stale.
	 *  If the folder is NOT in the list of changes, no refresh is needed.
	 */
	private static class ContainerGenerationData
	{
		long generation;
		long trackingSince;
		/**
		 * Wall-clock ms of the last successful change-feed query. getCachedContainerGeneration
		 * compares it against its age limit.
		 */
		long lastCheckedTime;
		/**
		 * Parent folder ids that the change feed reported since tracking began. Each read and
		 * write locks on this set itself, because updates from the cloud and folder refreshes can
		 * reach it from different threads.
		 */
		final HashSet<String> folders = new HashSet<String>();
	}
	/**
	 * Container id mapped to its generation record, shared by all callers. Entries are only added
	 * by updateContainerGenerationFromCloud and only removed by purgeFolderCaches.
	 */
	private static final ConcurrentHashMap<String, ContainerGenerationData> m_containerGenerations = new ConcurrentHashMap<String, ContainerGenerationData>();


	/**
	 * The first call builds the instance, and that constructor may purge the cache tables. Every
	 * later call returns the same object.
	 */
	public static DeviceDataSource instance(Context context) {
		if (m_singleton == null) {
			m_singleton = new DeviceDataSource(context);
		}
		return m_singleton;
	}
	
	private DeviceDataSource(Context context)
	{
		m_dbHelper = SyncDbHelper.instance(context);
		// Runs at most once per construction. Because m_purged starts at 0, this always purges the
		// first time in a process.
		purgeTablesIfStale();
	}

	// lazy opening of the DB
	private final SQLiteDatabase getDatabase() throws SQLException {
		// The writable database is opened on first use and kept open. Every query in this class
		// goes through this one handle.
		if (m_openDb==null) {
			m_openDb = m_dbHelper.getWritableDatabase();
		}
		return m_openDb;
	}
	
    /**
     * Closes the helper when the singleton is collected and drops the open handle, so any later
     * use would reopen it through getDatabase.
     */
    @Override
    protected void finalize() {
    	try 
    	{
	        m_dbHelper.close();
	        m_openDb = null;
		} catch (Throwable t) {
			// finalizers don't throw
		}
    }
	
	
	/**
	 * Creates all five tables. Each statement uses "create table if not exists", so running this
	 * against an existing database leaves the existing tables as they are.
	 */
	public static void onCreate(SQLiteDatabase db) {
		RemoteItems.create(db);
		Folders.create(db);
		SynchronizedFolders.create(db);
		Favorites.create(db);
		Settings.create(db);
	}		
	
	/**
	 * Drops four tables, then recreates them with onCreate. Settings is not dropped, so its rows
	 * survive a schema upgrade, while favorites and synchronized folders are lost.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Favorites.drop(db);
		SynchronizedFolders.drop(db);
		Folders.drop(db);
		RemoteItems.drop(db);
		onCreate(db);
	}

	/**
	 * Records the purge time first, so a failing delete still counts as a purge for the 7-day
	 * check.
	 */
	private static void purgeTables(SQLiteDatabase db) {
		m_purged = new Date().getTime();
		try {
			// note that we do not remove favorites because those items must still live on the cloud.
			db.delete(RemoteItems.TABLE_NAME, "("+RemoteItems.COLUMN_ISSYNCED+"=0)", null);
			// A where clause of "1" matches every row, so each folder has no Folders row
			// afterwards and isFresh reports it as not fresh on its next read.
			db.delete(Folders.TABLE_NAME, "1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void purgeTablesIfStale()
	{
		long nowTime = new Date().getTime();
		// 7L * 24 * 60 * 60 * 1000 = 604,800,000 ms. A purge runs only when more than seven days
		// have passed since m_purged.
		if (nowTime > (m_purged + (7L * 24 * 60 * (60 * 1000))))	// every 7 days
		{
			purgeTables(getDatabase());
		}
	}
	
	// modified means a change has been logged against a container id since last check
	// or the generation number of the container has changed
	// or we are basically flying blind and have just created a new cache.
	private static boolean isFolderStale(SyncOnlineStore store, String containerId, String folderId, long generation)
	{
		logVerbose("isFolderStale("+containerId+", "+folderId+", "+generation+")");
		// Refreshes the container's generation from the cloud when it is missing or at least
		// IS_STALE_MS old. The value returned is what is cached after that refresh, or 0 when
		// nothing could be cached.
		long containerGeneration = getCachedContainerGeneration(store, containerId, IS_STALE_MS);
		// Example: the folder was stored at generation 50 and the container is still at 50, so
		// nothing in the container changed and no folder refresh is needed.
		if (containerGeneration == generation) {
			logVerbose("isFolderStale freshest of fresh");
			return false;	// freshest of the fresh!
		}
		else {
			// we have a newer generation than our argument generation
			ContainerGenerationData g = m_containerGenerations.get(containerId);
			// A null record means the refresh above stored nothing, for instance on a failed or
			// null response. The folder is then treated as stale.
			if (g == null) {
				// probably never going to get here since we call getCachedContainerGeneration() above.
				logVerbose("isFolderStale ERROR -- force refresh");
				return true;
			}
			else if (generation < g.trackingSince) {
				logVerbose("isFolderStale stale -- force refresh");
				return true;
			}
			else if (isInChangeList(g, folderId)) {
				logVerbose("isFolderStale contains folder in list -- force refresh");
				return true;
			}
    		logVerbose("isFolderStale folder not in list -- refresh not needed");
			return false;
		}
	}
	
	// returns the cached generation without updating it
	private static long getCachedContainerGeneration(String containerId)
	{
		// Returns 0 when the container has no record. Callers stamp Folders rows with this value,
		// and a row stamped 0 will not equal any generation that
		// updateContainerGenerationFromCloud stores, since it only stores generations above 0.
		ContainerGenerationData g = m_containerGenerations.get(containerId);
		long l = (g==null) ? 0 : g.generation; 
		logVerbose("getCachedContainerGeneration("+containerId+") returned " + l);
		return l;
	}

	private static void checkCachedContainerGeneration(SyncOnlineStore store, String containerId)
	{
		// Unlike the three-argument getCachedContainerGeneration, this only fetches when there is
		// no record at all. An existing record is never refreshed here, however old it is.
		ContainerGenerationData gd = getContainerGenerationData(containerId);
		if (gd == null) {
			logVerbose("getCachedContainerGeneration: Need update: gd == null");
			updateContainerGenerationFromCloud(store, containerId);
		}
	}
	
	// maintains and returns the cached generation. Updates it as necessary.
	private static long getCachedContainerGeneration(SyncOnlineStore store, String containerId, long updateIfOlderThanMs)
	{
		logVerbose("getCachedContainerGeneration("+containerId+", "+updateIfOlderThanMs+")");
		// A negative updateIfOlderThanMs turns off the age check, so an existing record is then
		// returned as it is.
		ContainerGenerationData gd = getContainerGenerationData(containerId); 		
		if (gd == null) {
			logVerbose("getCachedContainerGeneration: Need update: gd == null");
			updateContainerGenerationFromCloud(store, containerId);
		}
		else if (updateIfOlderThanMs >= 0)
		{
			// Example with 60,000 ms: a record checked 30 s ago is kept, while one checked 90 s
			// ago is fetched again.
			if (gd.lastCheckedTime < new Date().getTime()-updateIfOlderThanMs) {
				logVerbose("getCachedContainerGeneration: Need update: stale");
				updateContainerGenerationFromCloud(store, containerId);
			}
			else {
				logVerbose("getCachedContainerGeneration: container generation data is fresh");
			}
		}
		// Reads the map again after any update. If the update failed, the old generation, or 0, is
		// what comes back.
		return getCachedContainerGeneration(containerId);
	}
	
	private static boolean isInChangeList(ContainerGenerationData g, String folderId)
	{
		// The lock matches the one updateContainerGenerationFromCloud and
		// removeFolderFromChangeList take on the same set.
		synchronized (g.folders) {
			return g.folders.contains(folderId);
		}
	}
	
	// called as part of an online refresh of the folder item list by folder
	private static void removeFolderFromChangeList(String containerId, String folderId)
	{
		// Called once a folder's children have been stored again, so that folder no longer looks
		// stale because of changes it has already picked up. Does nothing when the container has
		// no record.
		ContainerGenerationData g = m_containerGenerations.get(containerId);
		if (g != null)
		{
			synchronized (g.folders) {
				g.folders.remove(folderId);
			}
		}
	}
	
	private static ContainerGenerationData getContainerGenerationData(String containerId)
	{
		return m_containerGenerations.get(containerId);
	}
	
	// gets the latest generation identifier, and note all the sub-container/folders which have
	// had direct mutation.
	private static void updateContainerGenerationFromCloud(SyncOnlineStore store, String containerId)	
    {
    	// Asks the store for changes since the cached generation, follows the feed's paging, then
    	// either records each changed parent folder or raises trackingSince when the list is too
    	// long. Any exception is logged and leaves the cache as it was.
    	try {
    		JSONObject jObject;
    		JSONArray jResults;
    		long generation;
    		boolean tooManyItems = false;

			// note that in the event of many changes, this loop could be many calls
    		long oldGeneration = 0;
    		// With no record, oldGeneration stays 0, so the first query asks for every change
    		// since generation 0.
    		ContainerGenerationData gd = getContainerGenerationData(containerId);
    		if (gd == null) {
    			logVerbose("updateContainerGenerationFromCloud: gd==null");
    		}
    		else {
    			oldGeneration = gd.generation;
    		}
    		
    		// A null answer returns before anything is stored, so the existing record, if any,
    		// stays untouched.
    		jObject = store.queryChanges(containerId, oldGeneration);
    		if (jObject==null)
    			return;

    		// getJSONObject throws JSONException when "__sync" is missing. The catch below logs
    		// it. A missing "generation" reads as -1, which is later rejected.
    		JSONObject jSync = jObject.getJSONObject("__sync");
    		generation = jSync.optLong("generation", -1);
    		// The loop keeps paging as long as the store reports more changes, and each pass
    		// replaces jSync and generation with those of the newer page.
    		while (jSync.optBoolean("moreChangesAvailable", false)) {
    			// The next page starts at the larger of the page's folderGeneration and its
    			// generation, so paging never goes backwards.
    			long newGeneration = jSync.optLong("folderGeneration", generation);	// this is the most recent folder in the list.
    			if (generation > newGeneration) {
    				newGeneration = generation;
    			}
    			// Happens once per call. On the first overflow the store is asked once with
    			// Long.MAX_VALUE in place of a generation, and tooManyItems stays set for the rest
    			// of the call.
    			if (!tooManyItems)
    			{
    				tooManyItems = true;
    				// when there are too many items, then re-query by 'all' so that the last change in
    				// the list addresses any previous changes in that series.
    				jObject = store.queryChanges(containerId, Long.MAX_VALUE);
    				if (jObject != null)
    				{
    					jSync = jObject.getJSONObject("__sync");
    					generation = jSync.optLong("generation", -1);
    					// The generation from that query is accepted only when it is positive and
    					// below this bound. The loop then ends with tooManyItems set, so the
    					// change list is cleared further down instead of being filled.
    					if (generation > 0 && generation < 9223372036853727232L) {
    						// problem solved!
    						break;
    					}
    				}
    			}
    			// Otherwise paging goes on from newGeneration. A null page returns without storing
    			// anything learned so far.
    			jObject = store.queryChanges(containerId, newGeneration);
    			if (jObject == null)
    				return;
    			
				jSync = jObject.getJSONObject("__sync");
    			generation = jSync.optLong("generation", -1);
    		}

    		// Only logs; it has no effect on what gets stored.
    		if (generation == oldGeneration) {
    			logVerbose("updateContainerGenerationFromCloud did not detect a generation change from "+oldGeneration);
    		}
    		else {
    			logVerbose("updateContainerGenerationFromCloud detected generation change from "+oldGeneration+" to "+generation);
    		}

    		// The change list is maintained only for a record that already exists. A record
    		// created below starts with an empty list and relies on its trackingSince alone.
    		if (generation >= 0 && gd != null) {
    			synchronized (gd.folders) {
    			// Example: if 31 folders are tracked already, 31 > 30 counts as too many, even
    			// when the feed did not overflow.
    			tooManyItems = tooManyItems || gd.folders.size() > MAX_UPDATE_LIST_SIZE;
    			if (tooManyItems) {
    				logVerbose("updateContainerGenerationFromCloud too many items!!!");
        			// force anything that can change into a stale state
	    			gd.trackingSince = generation;
	    			gd.folders.clear();
    			}
    			else {
    				// Each result's "ParentID" is the folder whose contents changed. Adding it to
    				// the set makes only that folder stale, and a repeated id is kept once.
    				jResults = jObject.getJSONArray("results");
	    			for (int i = 0; i < jResults.length(); i++)
	    			{
	    				JSONObject jResult = jResults.getJSONObject(i);
	    				gd.folders.add(jResult.getString("ParentID"));
	    			}
    			}
    			}
    		}

    		// A generation of 0 or -1 is not stored. The record keeps its previous generation and
    		// lastCheckedTime, so the next age check triggers another fetch.
    		if (generation > 0) {
	    		if (gd == null) {
	    			// update the tracking_since only when we are creating a new ContainerGenerationData object.
	    			// This is how we know when a generation is stale. It must be after the tracking_since value.
	    			gd = new ContainerGenerationData();
	    			// A new record treats everything before this generation as unknown, so any
	    			// folder stamped earlier counts as stale.
	    			gd.trackingSince = generation;
	    		}
	    		// now update the cached generation and last checked time
	    		gd.generation = generation;
	    		// Sets the time that the IS_STALE_MS check in getCachedContainerGeneration
	    		// compares against.
	    		gd.lastCheckedTime = new Date().getTime();
	    		// Also publishes a newly created record. For an existing record the put stores the
	    		// same object again.
	    		m_containerGenerations.put(containerId, gd);
	    		dump("updateCGFC", containerId);
    		}
		} catch (Exception e) {
			Log.e("updateContainerGenerationFromCloud exception ", e);
		}
	}
		
	private final static void logVerbose(String msg) {
	}

	private final static void dump(String msg, String containerId) {
	}
	
	/**
	 * Clears both layers together, the database rows and the in-memory generations, so the next
	 * freshness check fetches every container from generation 0 again.
	 */
	public static void purgeFolderCaches(Context context) { 
		SQLiteDatabase database = DeviceDataSource.instance(context).getDatabase();
		purgeTables(database);
		m_containerGenerations.clear();
	} 
	
	private static void invalidateFolderCache(Context context, SyncOnlineStore store, String containerId, String folderId)
	{
		// clear all the item id data from the generation cache object so the following
		// update and subsequent queries will bust the cache for downstream calls.
		updateContainerGenerationFromCloud(store, containerId);
		DeviceDataSource ds = DeviceDataSource.instance(context);
		SQLiteDatabase db = ds.getDatabase();
		// Refreshes only this folder. The call does nothing when isFresh still finds the folder
		// fresh.
		ds.updateFolderCaches(context, db, containerId, folderId);
		
		dump("invFC", containerId);
	}
	
	// given the current generation, is the folder up to date?
	private boolean isFresh(Context context, SQLiteDatabase db, String containerId, String folderId, boolean isSynced)
	{
		// Folders rows are matched on container and item id together, which is the same key that
		// updateFolderCaches deletes and inserts.
		String where = "("+Folders.COLUMN_CONTAINER_ID+"=?) AND ("+Folders.COLUMN_ITEM_ID+"=?) ";
		String[] selectionArgs = {containerId, folderId};
		Cursor cursor = db.query(Folders.TABLE_NAME, null, where, selectionArgs, null, null, null);
		if (cursor != null) {
			try {
				// -1 means the folder has no Folders row yet, so it has never been cached or was
				// purged.
				long generation = -1;
				boolean syncedStateChanged = false;
				if (cursor.moveToFirst())
				{
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, cv);
					generation = cv.getAsLong(Folders.COLUMN_UPDATED_GENERATION);
					// Example: the row was stored with is_synced 1 while the caller now passes
					// isSynced false, so syncedStateChanged is true and the folder is reported as
					// not fresh even when its generation is current.
					syncedStateChanged = (cv.getAsInteger(Folders.COLUMN_IS_SYNCED) != 0) != isSynced;  			// folder sync state change detected. Must update!
				}

				try {
					// Creating the store or querying the cloud can throw. The catch below then
					// treats the folder as not fresh.
					SyncOnlineStore store = SyncAccount.instance(context).createOnlineStore();
					// when the folder was just created there won't be a generation cached locally,
					// so only make sure the container generation is cached
					if (generation >= 0)
					{
						if (!isFolderStale(store, containerId, folderId, generation))
						{
							ContentValues cv = new ContentValues();
							// Moves the row up to the current container generation, so the next
							// check compares against this generation rather than the older one.
							generation = getCachedContainerGeneration(containerId);
							cv.put(Folders.COLUMN_UPDATED_GENERATION, generation);
							long nowTime = new Date().getTime();
							cv.put(Folders.COLUMN_UPDATED_MS, nowTime);	// of course, this can become stale too, but the comparison is only valid within the window of this method context.
							db.update(Folders.TABLE_NAME, cv, where, selectionArgs);
							// A fresh generation still returns false when the synced state
							// changed, so the caller refetches the children with the new isSynced
							// flags.
							return !syncedStateChanged;
						}
					}
					else {
						// With no row there is nothing to compare, so this only makes sure a
						// container record exists. The folder is then reported as not fresh.
						checkCachedContainerGeneration(store, containerId); 
					}
					
				} catch (Exception e) {
					// network or service is broken; treat the folder as not fresh
				}
				if (syncedStateChanged)
					return false;
			} finally {
				cursor.close();
			}
		}
		// A null cursor, a missing row, a stale folder or a failure all end here as "not fresh".
		return false;
	}
	
	// drops the cached folder entry of the item's parent so that it gets refreshed
	private void invalidateParentFolder(SQLiteDatabase db, String itemId)
	{
		// Looks up the item's parent in remote_items and deletes that parent's Folders row, so
		// isFresh finds no row and the parent is fetched again. Nothing happens when the item is
		// not cached.
		if (itemId != null && itemId.length() > 0)
		{
			String where = "("+RemoteItems.COLUMN_ITEM_ID + "=?) ";
			String[] args = {itemId};
			String[] columns = {RemoteItems.COLUMN_PARENT_ID};
			Cursor cursor = db.query(RemoteItems.TABLE_NAME, columns, where, args, null, null, null);
				if (cursor != null)
				{
					try {
						if (cursor.moveToFirst())
						{
							// The delete matches on item id only, so a parent with the same id is
							// invalidated in every container.
							db.delete(Folders.TABLE_NAME, "("+Folders.COLUMN_ITEM_ID+"=?) ", new String[]{cursor.getString(0)});
						}
					} finally {
						cursor.close();
					}
				}
		}
	}
	
	private boolean isSynchronizedFolder(SQLiteDatabase db, String localpath, String folderId)
	{
		// True when a SynchronizedFolders row matches either the local path or the folder id. A
		// null argument is replaced by the sentinel so that only the other argument can match.
		boolean result = false;
		if (localpath == null)
			localpath = NON_EXISTENT_TOKEN;
		if (folderId == null)
			folderId = NON_EXISTENT_TOKEN;
		String[] args = {localpath, folderId};
		String where = "(("+SynchronizedFolders.COLUMN_LOCAL_PATH+"=?) OR ("+SynchronizedFolders.COLUMN_ITEM_ID+"=?)) ";
		Cursor c = db.query(SynchronizedFolders.TABLE_NAME, new String[]{SynchronizedFolders.COLUMN_ITEM_ID}, where, args, null, null, null);
		if (c != null)
		{
			result = c.moveToFirst();
			c.close();
		}
		return result;
	}
	
	// returns TRUE if a database update was actually made
	private boolean updateFolderCaches(Context context, SQLiteDatabase db, String containerId, String folderId)
	{
		// Computed before isFresh so that a change in the folder's synced state alone forces a
		// refresh.
		boolean isSynced = isWithinSynchronizedBranch(db, folderId);
		if (isFresh(context, db, containerId, folderId, isSynced))
		{
			return false;	// false b/c nothing was updated.
		}
		
		// One transaction, so a failed fetch rolls the purge below back and the cached children stay.
		db.beginTransaction();
		// Everything from the delete to the folder-row insert is committed together. Any exception
		// caught below leaves setTransactionSuccessful uncalled, so the old rows come back.
		try {
			ContentValues cv = new ContentValues();
			
			// purge the whole folder contents first.
			String where = "("+RemoteItems.COLUMN_CONTAINER_ID+"=?) AND ("+RemoteItems.COLUMN_PARENT_ID+"=?) ";
			// Removes every cached child of the folder before the fresh list is written, so
			// children deleted in the cloud disappear from the cache.
			db.delete(RemoteItems.TABLE_NAME, where, new String[] {containerId, folderId});
			// now update the info for the folder
			SyncOnlineStore store = SyncAccount.instance(context).createOnlineStore();
			JSONObject jObject = null;
			JSONArray jResults;
			// Each call gets the previous response back, so the store can continue from it. A null
			// response ends the paging, even on the first call.
			do {
				jObject = store.getChildrenById(containerId, folderId, jObject);
				if (jObject == null)
					break;
				
				jResults = store.getResultsFromJObject(jObject);
				for (int i = 0; i < jResults.length(); i++) {
					JSONObject jResult = jResults.getJSONObject(i);
	
					cv.clear();
					String name = jResult.getString("Name");
					String id = jResult.getString("ID");
					String hash = jResult.getString("Hash");
	
					cv.put(RemoteItems.COLUMN_NAME, name);
					cv.put(RemoteItems.COLUMN_ITEM_ID, id);
					cv.put(RemoteItems.COLUMN_CONTAINER_ID, containerId);
					cv.put(RemoteItems.COLUMN_PARENT_ID, folderId);
					
					String size = jResult.getString("Size");
					cv.put(RemoteItems.COLUMN_SIZE, size);
					cv.put(RemoteItems.COLUMN_HASH, hash);
					String ts = SyncUtils.jsonUtcDateToLocalTimestamp(jResult.getString("LastModifiedUtc"));
					if (ts != null)
						cv.put(RemoteItems.COLUMN_TIMESTAMP, ts);
				
					// "Type" is compared without case. Anything other than "Container" is stored
					// as a file with isfolder 0.
					if (jResult.getString("Type").equalsIgnoreCase("Container"))
					{
						cv.put(RemoteItems.COLUMN_TYPE, "Container");
						cv.put(RemoteItems.COLUMN_ISFOLDER, 1);
						// A subfolder is synced when the folder being listed is within a
						// synchronized branch, or when the subfolder itself is registered in
						// SynchronizedFolders.
						int syncFolder = isSynced ? 1 : (isSynchronizedFolder(db, null, id) ? 1 : 0);
						cv.put(RemoteItems.COLUMN_ISSYNCED, syncFolder);
					}
					else {
						cv.put(RemoteItems.COLUMN_TYPE, "File");
						cv.put(RemoteItems.COLUMN_ISFOLDER, 0);
						// A file is synced when the folder being listed is within a synchronized
						// branch, or when the file has a Favorites row.
						int synced = isSynced ? 1 : (isSynchronizedFileById(db, id) ? 1 : 0);
						cv.put(RemoteItems.COLUMN_ISSYNCED, synced);
					}
					// replace works on the item_id primary key, so an item already cached under
					// another parent is moved here.
					db.replace(RemoteItems.TABLE_NAME, null, cv);
				}
			} while (true);
			
			// now add to folders table
			where = "("+Folders.COLUMN_CONTAINER_ID+"=?) AND ("+Folders.COLUMN_ITEM_ID+"=?) ";
			// Folders has no unique key on container and item, so the old row is deleted first to
			// keep one row per folder.
			db.delete(Folders.TABLE_NAME, where, new String[] {containerId, folderId});
			
			cv.clear();
			cv.put(Folders.COLUMN_ITEM_ID, folderId);
			cv.put(Folders.COLUMN_CONTAINER_ID, containerId);
			// Stamps the folder with the container generation as it is cached now. isFolderStale
			// compares later generations against this stamp.
			long generation = getCachedContainerGeneration(containerId);
			cv.put(Folders.COLUMN_UPDATED_GENERATION, generation);
			cv.put(Folders.COLUMN_IS_SYNCED, isSynced ? 1 : 0);
			long nowTime = new Date().getTime();
			cv.put(Folders.COLUMN_UPDATED_MS, nowTime);	// of course, this can become stale too, but the comparison is only valid within the window of this method context.
			db.insert(Folders.TABLE_NAME, null, cv);
			// Runs before the commit, but nothing between it and setTransactionSuccessful can
			// throw.
			removeFolderFromChangeList(containerId, folderId);
			db.setTransactionSuccessful();
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Commits when the transaction was marked successful and rolls back otherwise. A
			// rollback restores the children deleted above.
			db.endTransaction();
		}

		// Only a committed refresh returns true. A fresh folder or a failed fetch returns false.
		return false;
	}
	
	private boolean isWithinSynchronizedBranch(SQLiteDatabase db, String itemId)
	{
		boolean result = false;
		// Determine if the parent of this folder is tagged as a synchronized folder
		String parentId = NON_EXISTENT_TOKEN; // lets assume the parent Id is a weird random id. 
		String where = "("+RemoteItems.COLUMN_ITEM_ID + "=?) ";
		// Finds the parent of this item in the cache. An uncached item keeps the sentinel as its
		// parent, which the lookups below should not match.
		Cursor c = db.query(RemoteItems.TABLE_NAME, new String[]{RemoteItems.COLUMN_PARENT_ID}, where, new String[]{itemId}, null, null, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				parentId = c.getString(0);
			}
			c.close();
		}
		// code above guarantees that parentId is initialized/assigned before any conditional code below
		where = "(("+SynchronizedFolders.COLUMN_ITEM_ID+"=?) OR ("+SynchronizedFolders.COLUMN_ITEM_ID+"=?)) ";
		// Example: for a folder F whose cached parent is P, this is true when F or P is registered
		// as a synchronized folder.
		String[] selectionArgs = {itemId, parentId};
		Cursor c2 = db.query(SynchronizedFolders.TABLE_NAME, new String[]{SynchronizedFolders.COLUMN_ITEM_ID}, where, selectionArgs, null , null , null);
		if (c2 != null)
		{
			result = c2.moveToFirst();
			c2.close();
		}
		if (!result)
		{
			// Determine if the _parent_ was syncd
			where = "(" + RemoteItems.COLUMN_ITEM_ID + "=?) ";
			// Otherwise it uses P's own issynced flag. Because refreshes set that flag on children
			// of synced folders, sync status spreads downward one level with each refresh.
			Cursor c3 = db.query(RemoteItems.TABLE_NAME, new String[] { RemoteItems.COLUMN_ISSYNCED }, where, new String[] { parentId }, null, null, null);
			if (c3 != null)
			{
				if (c3.moveToFirst())
				{
					result = c3.getInt(0) != 0;
				}
				c3.close();
			}
		}
		return result;
	}
	
	
	// checks for null cursor
	// returns null on error 
	protected static HashMap<String, HashMap<String, String>> enumFavorites(Context context, boolean workOnline) {

		// Builds the favorites list from the local tables. When working online, it first refreshes
		// every folder that holds a favorite. Returns null when any exception occurs.
		HashMap<String, HashMap<String, String>> folderContentsByName = null;
		try {
			folderContentsByName = new HashMap<String, HashMap<String, String>>();
			DeviceDataSource ds = DeviceDataSource.instance(context);
			
			SQLiteDatabase database = ds.getDatabase();
			// Produces "favorites LEFT OUTER JOIN remote_items ON
			// (favorites.item_id=remote_items.item_id)", so favorites without a cached remote item
			// still come back, with null remote columns.
			String twoTables = String.format("%1$s LEFT OUTER JOIN %2$s ON (%1$s.%3$s=%2$s.%4$s)", Favorites.TABLE_NAME, RemoteItems.TABLE_NAME, Favorites.COLUMN_ITEM_ID, RemoteItems.COLUMN_ITEM_ID);
			
			if (workOnline)
			{
				String[] ids = { RemoteItems.COLUMN_CONTAINER_ID, RemoteItems.COLUMN_PARENT_ID };
				// The distinct query yields each container and parent pair once, so a folder that
				// holds several favorites is refreshed only once.
				Cursor c = database.query(true, twoTables, ids, null, null, null, null, null, null);
				if (c!=null)
				{
					while (c.moveToNext())
					{
						String containerId = c.getString(0);
						String itemId = c.getString(1);
						// Favorites with no cached remote row give nulls here and are skipped.
						if (containerId != null && itemId != null)
							ds.updateFolderCaches(context, database, containerId, itemId);
					}
					c.close();
				}
			}
			
			// now let's actually get the data...
			Projection p = new Projection(new String[] { 
					Favorites.TABLE_NAME+"."+Favorites.COLUMN_ITEM_ID,
					Favorites.TABLE_NAME+"."+Favorites.COLUMN_NAME, 
					Favorites.TABLE_NAME+"."+Favorites.COLUMN_LNAME, 
					RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_NAME,
					RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_CONTAINER_ID,
					RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_PARENT_ID,
					RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_SIZE,
					RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_HASH,
					RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_TIMESTAMP
				});
			
			// Positions within the projection, so the cursor is read by index in the same order
			// the columns are listed.
			final int index_ITEM_ID = p.index(Favorites.TABLE_NAME+"."+Favorites.COLUMN_ITEM_ID);
			final int index_NAME = p.index(Favorites.TABLE_NAME+"."+Favorites.COLUMN_NAME);
			final int index_LNAME = p.index(Favorites.TABLE_NAME+"."+Favorites.COLUMN_LNAME);
			final int index_RNAME = p.index(RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_NAME);
			final int index_CONTAINER_ID = p.index(RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_CONTAINER_ID);
			final int index_PARENT_ID = p.index(RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_PARENT_ID);
			final int index_SIZE = p.index(RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_SIZE);
			final int index_HASH = p.index(RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_HASH);
			final int index_TIMESTAMP = p.index(RemoteItems.TABLE_NAME+"."+RemoteItems.COLUMN_TIMESTAMP);
			
			Cursor cursor = database.query(twoTables, p.columns(), null, null, null, null, null);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String itemId = cursor.getString(index_ITEM_ID);
					String name = cursor.getString(index_NAME);
					String lname = cursor.getString(index_LNAME);
					String rname = cursor.getString(index_RNAME);
					
					HashMap<String, String> fileInformation = new HashMap<String, String>();

					// if not there, then item has been removed from the cloud.
					if (rname != null)
					{
						// A missing remote row means the item is gone from the cloud. The favorite
						// then keeps its stored name and gets no url, size or hash.
						if (!name.equals(rname))
							name = rname;
						
						String size = cursor.getString(index_SIZE);

						// zero length files are not downloadable, so no url for them.
						if (!"0".equals(size))
						{
							// Files of size "0" get no url, size, hash or folderurl, only the
							// fields added after this block.
							String containerId = cursor.getString(index_CONTAINER_ID);
							fileInformation.put("url", containerId+":"+itemId);
							fileInformation.put("size", size);
							fileInformation.put("hash", cursor.getString(index_HASH));
							// set up for user navigation
							fileInformation.put("folderurl", containerId+":"+cursor.getString(index_PARENT_ID));
							String ts = cursor.getString(index_TIMESTAMP);
							if (ts != null && ts.length() > 0)
								fileInformation.put("timestamp", ts);
						}
					}
	
					// These fields are set for every favorite, including ones no longer in the
					// cloud.
					fileInformation.put("name", name);
					fileInformation.put("itemid", itemId);
					fileInformation.put("isfolder", "0");
					fileInformation.put("synchronize", "down-red");
					// The key is the local name when one is stored, otherwise the name. Two
					// favorites with the same key keep only the row read last.
					folderContentsByName.put(lname.length() > 0 ? lname : name, fileInformation);
				}
				cursor.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failure midway discards the partial map and returns null.
			folderContentsByName = null;
		}
		
		return folderContentsByName;
	}
	
	// uses updateFolderCaches. checks for null cursor
	// returns null on error 
	protected static HashMap<String, HashMap<String, String>> enumRemoteFolderContentsForSync(Context context, String folderUrl) {
		// Always works online and purges favorites for synced files when the folder lies within a
		// synchronized branch.
		return enumRemoteFolderContentsPrim(context, folderUrl, false, null, true, true);
	}

	// uses updateFolderCaches when working online. checks for null cursor
	// returns null on error 
	protected static HashMap<String, HashMap<String, String>> enumRemoteFolderContents(Context context, String folderUrl, boolean addParent, String folderParentUrl, boolean workOnline) {
		// Never purges favorites. Caching depends on workOnline.
		return enumRemoteFolderContentsPrim(context, folderUrl, addParent, folderParentUrl, workOnline, false);
	}
	
	
	private static HashMap<String, HashMap<String, String>> enumRemoteFolderContentsPrim(Context context, String folderUrl, boolean addParent, String folderParentUrl, boolean workOnline, boolean purgeFavorites) {
		HashMap<String, HashMap<String, String>> folderContentsByName = null;
		try
		{
			folderContentsByName = new HashMap<String, HashMap<String, String>>();
			
			// The ".." entry is added before the url is parsed, so it is present even when
			// folderUrl is malformed.
			if (addParent)
			{
				// The TOP / ROOT doesn't have a parent, so we don't get back the ".."
				HashMap<String, String> fileInformation = new HashMap<String, String>();
				fileInformation.put("name", "..");
				fileInformation.put("url", folderParentUrl);
				fileInformation.put("isfolder", "1");
				fileInformation.put("parent-folder", "1");
				folderContentsByName.put("..", fileInformation);
			}
			// Only "container:folder" with exactly two parts is listed. Example: "c1:f9" gives
			// container c1 and folder f9, while any other shape returns just the ".." entry or an
			// empty map.
			String[] ids = folderUrl.split(":");
			if (ids.length == 2)
			{
				String containerId = ids[0];
				String folderId = ids[1];
				
				DeviceDataSource ds = DeviceDataSource.instance(context);
				SQLiteDatabase database = ds.getDatabase();
				
				// Offline reads return whatever the cache holds, which may be empty for a folder
				// never fetched.
				if (workOnline)
					ds.updateFolderCaches(context, database, containerId, folderId);
				// favorites are only purged when the folder is within a synchronized branch
				if (purgeFavorites)
					purgeFavorites = ds.isWithinSynchronizedBranch(database, folderId);

				// The purge decision is made once per folder, so every synced file in it is
				// treated the same way.
				String[] selectionArgs = new String[] {containerId, folderId};

				Projection p = new Projection(new String[] { RemoteItems.COLUMN_ITEM_ID, RemoteItems.COLUMN_NAME, RemoteItems.COLUMN_TYPE, RemoteItems.COLUMN_SIZE, RemoteItems.COLUMN_HASH, RemoteItems.COLUMN_TIMESTAMP, RemoteItems.COLUMN_ISSYNCED });
				final int index_ITEM_ID = p.index(RemoteItems.COLUMN_ITEM_ID);
				final int index_NAME = p.index(RemoteItems.COLUMN_NAME);
				final int index_TYPE = p.index(RemoteItems.COLUMN_TYPE);
				final int index_SIZE = p.index(RemoteItems.COLUMN_SIZE);
				final int index_HASH = p.index(RemoteItems.COLUMN_HASH);
				final int index_TIMESTAMP = p.index(RemoteItems.COLUMN_TIMESTAMP);
				final int index_ISSYNCED = p.index(RemoteItems.COLUMN_ISSYNCED);

				Cursor c = database.query(RemoteItems.TABLE_NAME, p.columns(), "("+RemoteItems.COLUMN_CONTAINER_ID+"=?) AND ("+RemoteItems.COLUMN_PARENT_ID+"=?) ", selectionArgs, null, null, null);
				
				if (c != null)
				{
					// Item id mapped to local name, for favorites that have a non-empty local
					// name.
					HashMap<String, String> lmap = createFavoritesMap(database);
					
					while (c.moveToNext())
					{
						String nonlocalfname = c.getString(index_NAME);
						String itemId = c.getString(index_ITEM_ID);
						boolean isSynced = c.getInt(index_ISSYNCED) != 0;
						
						HashMap<String, String> fileInfo = new HashMap<String, String>();
						fileInfo.put("name", nonlocalfname);
						fileInfo.put("url", containerId+":"+itemId);
						String ts = c.getString(index_TIMESTAMP);
						if (ts != null && ts.length() > 0)
							fileInfo.put("timestamp", ts);

						String key = nonlocalfname;
						boolean skipFile = false;
						String type = c.getString(index_TYPE);
						// Folders are always listed. Only synced folders are tagged with the
						// "folder" synchronize mode.
						if (type.equalsIgnoreCase("Container"))
						{
							fileInfo.put("isfolder", "1");
							if (isSynced)
								fileInfo.put("synchronize", "folder");
						}
						else {
							fileInfo.put("isfolder", "0");
							String size = c.getString(index_SIZE);
							// Zero-size files get their details filled in but are then left out of
							// the map.
							if ("0".equals(size))
								skipFile = true;
							fileInfo.put("size", size);
							fileInfo.put("hash", c.getString(index_HASH));
							
							// For a synced file in a synchronized branch, the Favorites row is
							// deleted while the listing is built, so the favorite entry is dropped
							// because the branch already covers the file.
							if (isSynced)
							{
								if (purgeFavorites)
									purgeFavoritesById(database, itemId);
								fileInfo.put("synchronize", "down-red");
								// list the file under its local file name when it has one
								String localfname = lmap.get(itemId);
								if (localfname != null)
									key = localfname;
							}
						}
						
						// Entries are keyed by name, so two children with the same name keep only
						// the one read last.
						if (!skipFile)
							folderContentsByName.put(key, fileInfo);
							
					}
					c.close();
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			folderContentsByName = null;
		}
		
		return folderContentsByName;
	}

	
	
	
	// refreshes the folder cache, then reads the children from the cache. checks for null cursor
	private static ArrayList<StorageItem> getChildrenById(Context context, String containerId, String folderId) 
	{
		// Always refreshes online before reading, so every call can reach the network and the
		// database.
		ArrayList<StorageItem> result = new ArrayList<StorageItem>();

		DeviceDataSource ds = DeviceDataSource.instance(context);
		SQLiteDatabase database = ds.getDatabase();
		
		// The result of the refresh is ignored. On failure, the children already cached are read
		// as they are.
		ds.updateFolderCaches(context, database, containerId, folderId);
		
		String[] selectionArgs = new String[] {containerId, folderId};

		Projection p = new Projection(new String[] {RemoteItems.COLUMN_ITEM_ID, RemoteItems.COLUMN_NAME, RemoteItems.COLUMN_TYPE, RemoteItems.COLUMN_SIZE, RemoteItems.COLUMN_HASH, RemoteItems.COLUMN_TIMESTAMP});
		final int index_ITEM_ID = p.index(RemoteItems.COLUMN_ITEM_ID);
		final int index_NAME = p.index(RemoteItems.COLUMN_NAME);
		final int index_TYPE = p.index(RemoteItems.COLUMN_TYPE);
		final int index_SIZE = p.index(RemoteItems.COLUMN_SIZE);
		final int index_HASH = p.index(RemoteItems.COLUMN_HASH);
		final int index_TIMESTAMP = p.index(RemoteItems.COLUMN_TIMESTAMP);
		
		Cursor c = database.query(RemoteItems.TABLE_NAME, p.columns(), "("+RemoteItems.COLUMN_CONTAINER_ID+"=?) AND ("+RemoteItems.COLUMN_PARENT_ID+"=?) ", selectionArgs, null, null, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				String itemId = c.getString(index_ITEM_ID);
				String fileName = c.getString(index_NAME);
				Date lastmodified = null;
				String ts = c.getString(index_TIMESTAMP);
				if (ts != null && ts.length() > 0)
					lastmodified = SyncUtils.convertYYYYMMDDhhmmssToDate(ts);
				String type = c.getString(index_TYPE);
				String size = "0";
				String hash = "";
				// Folders come back with size "0" and an empty hash whatever the row holds.
				if (!type.equalsIgnoreCase("Container"))
				{
					size = c.getString(index_SIZE);
					hash = c.getString(index_HASH);
				}
				
				result.add(new StorageItem(itemId, folderId, fileName, type, size, hash, lastmodified));
			}
			c.close();
		}
		
		return result;
	}
	
	
    /**
     * Walks fileOrPath one segment at a time through the cached listings. Example: "/a/b.txt"
     * loses its leading separator, then "a" is looked for among container children and the search
     * continues inside it with "b.txt". At each level the first match, compared without case,
     * wins. Returns null when nothing matches or anything throws.
     */
    private static StorageItem findFilePrim(Context context, String containerId, String folderId, String fileOrPath)
    {
		try 
		{		
			if (fileOrPath.startsWith(File.separator))
				fileOrPath = fileOrPath.substring(1);
			int i = fileOrPath.indexOf(File.separator);
			String childname = "";
			// With no separator left, childname stays "" and only files are compared with the
			// remaining name.
			if (i > -1)
			{
				childname = fileOrPath.substring(0, i);
				fileOrPath = fileOrPath.substring(i+1);
			}
			// Each level refreshes that folder's cache, so a deep path costs one freshness check,
			// and perhaps one fetch, per segment.
			ArrayList<StorageItem> children = getChildrenById(context, containerId, folderId);
			for (StorageItem item : children)
			{
				if ("Container".equalsIgnoreCase(item.getType()))
				{
					if (childname.equalsIgnoreCase(item.getName()))
						return findFilePrim(context, containerId, item.getId(), fileOrPath);
				}
				else if (item.getName().equalsIgnoreCase(fileOrPath))
				{
					return item;
				}
			}
		} catch (Exception e) {
		}
		return null;
    }


    // Finds a path in a remote folder, returning the item if it exists or null otherwise
    // IMPORTANT: THIS RETURNS THE FIRST INSTANCE OF A FILE SHOULD MORE THAN ONE EXIST UNDER THE SAME
    //            FOLDER HIERARCHY!
    private static StorageItem findFile(Context context, SyncOnlineStore store, String containerId, String folderId, String fileOrPath)
    {
		// Pulls the container's latest changes first, so the folder refreshes along the path see
		// recent uploads and deletes.
		updateContainerGenerationFromCloud(store, containerId);
		return findFilePrim(context, containerId, folderId, fileOrPath);
    }
    
    /**
     * Walks the path like findFilePrim, and returns the id of a file that already exists at that
     * path. Otherwise it asks the store to create the item. Returns null on any exception.
     */
    private static String createFileItemPrim(Context context, SyncOnlineStore store, String containerId, String folderId, String fileOrPath)
    {
    	String result = null;
		try 
		{
			if (fileOrPath.startsWith(File.separator))
				fileOrPath = fileOrPath.substring(1);
			int i = fileOrPath.indexOf(File.separator);
			String childname = "";
			if (i > -1)
			{
				childname = fileOrPath.substring(0, i);
				fileOrPath = fileOrPath.substring(i+1);
			}

			ArrayList<StorageItem> children = getChildrenById(context, containerId, folderId);
			for (StorageItem item : children)
			{
				if ("Container".equalsIgnoreCase(item.getType()))
				{
					if (childname.equalsIgnoreCase(item.getName()))
						return createFileItemPrim(context, store, containerId, item.getId(), fileOrPath);
				}
				else if (item.getName().equalsIgnoreCase(fileOrPath))
				{
					return item.getId();
				}
			}

			// Example: for "a/b.txt" under a folder with no "a" child, childname becomes "a/" and
			// the store is asked to create "a/b.txt" below folderId.
			if (childname.length() > 0)
				childname += File.separator;
			Log.v("Creating "+containerId+":"+folderId+File.separator+childname+fileOrPath);
			result = store.createFileItem(containerId, folderId, childname+fileOrPath);

		} catch (Exception e) {
		}
    	return result;
    }
    
    
    // Returns the item id of the file at the given path, creating a file item if none exists
    private static String createFileItem(Context context, SyncOnlineStore store, String containerId, String folderId, String fileOrPath)
    {
		// Same cache refresh as findFile, done before walking the path.
		updateContainerGenerationFromCloud(store, containerId);
		return createFileItemPrim(context, store, containerId, folderId, fileOrPath);
    }

    
    /**
     * Expects "container:item". A url without ':' throws on ids[1], and any failure returns null.
     */
    protected static Drawable getImageThumb(Context context, String url, int width, int height) {
    	BitmapDrawable bmp = null;
    	try {
    		String[] ids = url.split(":");
    		SyncAccount acct = SyncAccount.instance(context);
    		SyncOnlineStore store = acct.createOnlineStore();
    		InputStream bitmap = store.downloadThumbnailStreamFromCloud(ids[0], ids[1], width, height);
	    	if (bitmap != null) {
	    		try {
					bmp = new BitmapDrawable(context.getResources(), bitmap);
	    		} finally {
	    			// The stream is closed even when building the drawable throws.
	    			bitmap.close();
	    		}
		    }
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    	return bmp;
    	
    }

    
    // returns the parent folder item id when getParentId is set
    private static String deleteItemCache(Context context, String containerId, String itemId, boolean getParentId)
    {
    	// Deletes the item's row from remote_items. When getParentId is set, the parent id is read
    	// first, because it is gone after the delete.
    	String folderId = null;
    	String where = "("+RemoteItems.COLUMN_CONTAINER_ID+"=?) AND ("+RemoteItems.COLUMN_ITEM_ID+"=?) ";
		String[] args = {containerId, itemId};
		SQLiteDatabase database = DeviceDataSource.instance(context).getDatabase();	
		if (getParentId) {
			String[] columns = { RemoteItems.COLUMN_PARENT_ID };
			final int index_PARENT_ID = 0;
			Cursor c2 = database.query(RemoteItems.TABLE_NAME, columns, where, args, null, null, null);
			if (c2 != null) {
				if (c2.moveToFirst())
					folderId = c2.getString(index_PARENT_ID);
				
				c2.close();
			}
		}
		// Runs even when the parent lookup found no row, and then simply deletes nothing.
		database.delete(RemoteItems.TABLE_NAME, where, args);
		
		return folderId;
    }
    
    
    /**
     * Removes the item from the cache at once and deletes it from the cloud on a background
     * thread. Failures are logged there, and a malformed url is ignored.
     */
    protected static void deleteItem(final Context context, final String fileUrl) {
		try 
		{
			String[] ids = fileUrl.split(":");
			final String containerId = ids[0];
			final String fileId = ids[1];
			// The parent id has to be read here, before the row is deleted, because the background
			// thread needs it to invalidate the folder.
			final String folderId = deleteItemCache(context, containerId, fileId, true);	// cache the folder id for later
			new Thread() {
				@Override
				public void run() {
					try {
						SyncOnlineStore store = SyncAccount.instance(context).createOnlineStore();
						boolean success = store.deleteItem(containerId, fileId);
						if (success)
						{						     
						     // Deletes the row again, because a folder refresh between the first
						     // delete and the cloud delete can have re-inserted it.
						     deleteItemCache(context, containerId, fileId, false);
						     Log.v("DeviceDataSource::deleteItem successful; invalidating: " + containerId+":"+folderId);
						     // Refreshes the container generation and the parent folder, so the
						     // removed item drops out of later listings.
						     invalidateFolderCache(context, store, containerId, folderId);
						}
						
					} catch (Exception exc) {
						Log.e("Failed to delete "+fileUrl, exc);												 
					}
				}
			}.start();
			
		} catch (Exception e) {
		}
    }
    
	// Syncronize a single file from the device folder to the cloud (sync folder)
	protected final static boolean synchronizeFileToCloud(Context context, String srcFilepath, String fileOrFolderUrl, String syncFolderUrl, String syncPath, SyncUtils.FileProgressCallBack cb)
	{		
		// Chooses between upload and download. Upload happens when a local file exists and either
		// no remote url is given or the remote copy differs by hash and compareTimestamps returns
		// a negative result. Every other case falls through to downloadFileFromCloud.
		if (srcFilepath != null)
		{
			File file = new File(srcFilepath);
			if (file.exists())
			{
				boolean doui = true;
				// Without a usable remote url, doui stays true and an existing local file is
				// always uploaded.
				if (fileOrFolderUrl != null && fileOrFolderUrl.contains(":"))
				{
					String hash = "";
					long date = 0;
					try 
					{
						String[] ids = fileOrFolderUrl.split(":");
						SyncAccount acct = SyncAccount.instance(context);
						SyncOnlineStore store = acct.createOnlineStore();
						StorageItem item = store.findFile(ids[0], ids[1]);
						if (item != null && item.getHash().length() > 0)
						{
							hash = item.getHash();
							date = item.getLastmodified();
						}					
					} catch (Exception e) {	
						// todo: assume local timestamp is newer by setting date to zero.
					}
					
					// If the remote lookup failed, hash stays "" and date stays 0 for these
					// comparisons.
					int result = SyncUtils.compareTimestamps(date, file);
					boolean matches = hash.equalsIgnoreCase(SyncUtils.computeMD5Hash(file));
					// Matching hashes never upload. Differing hashes upload only when the
					// timestamp comparison is negative, and otherwise the remote file is
					// downloaded.
					doui = !matches && result < 0;
				}
				
				if (doui)
				{
					Log.v("Uploading "+srcFilepath+"...");
					return uploadFileToCloud(context, srcFilepath, syncFolderUrl, syncPath, cb, true);
				}
			}
		}
		
		// Also reached for a null or missing local file, which then gets downloaded to
		// srcFilepath.
		return downloadFileFromCloud(context, fileOrFolderUrl, srcFilepath, null, cb);
	}
	
	
	protected final static boolean uploadFileToCloud(Context context, String srcFilepath, String topSyncFolderResource, String syncPath, SyncUtils.FileProgressCallBack cb)
	{
		// The public entry point never forces, so it first looks for an existing remote file at
		// syncPath.
		return uploadFileToCloud(context, srcFilepath, topSyncFolderResource, syncPath, cb, false);
	}
	
	// when force is set, the existing-file check is skipped and a new remote item is created
	private final static boolean uploadFileToCloud(Context context, String srcFilepath, String topSyncFolderResource, String syncPath, SyncUtils.FileProgressCallBack cb, boolean force)
	{
		// Validates the inputs, finds or creates the remote item, skips the upload when hashes
		// already match, uploads, and then invalidates the parent folder's cache. Returns true on
		// upload or when the file is already identical, and false otherwise.
		if (srcFilepath == null)
		{
			Log.e("srcFilepath is null");
			return false;
		}
		
		if (topSyncFolderResource == null || topSyncFolderResource.indexOf(":")<0) {
			Log.e("Malformed remote top-folder resource. Expected: 'container:folder'; received: "+topSyncFolderResource);
			return false;
		}
		
		String[] ids = topSyncFolderResource.split(":");
		final String containerId = ids[0];
		final String topFolderId = ids[1];
		
		SyncAccount account = SyncAccount.instance(context);
		SyncOnlineStore store = account.createOnlineStore();
		
		String fileId;
		String md5Hash = null;
		StorageItem item = null;
		boolean fileFound = false;
		// With force set, the lookup is skipped. The item id then comes from createFileItem, which
		// still returns an existing file's id at that path, and md5Hash stays null.
		if (!force)
		{
			Log.v("Uploading: See if file exists on the server...");
			item = findFile(context, store, containerId, topFolderId, syncPath);
			fileFound = item != null;
			if (fileFound)
			{
				// A found item with an empty id is handled like a missing one, so a new item is
				// created.
				fileFound = item.getId().length() > 0;
			}
			// Cancellation is checked only after the lookup, which can take several network round
			// trips.
			if (cb != null && cb.getCanceled())
				return false;
		}
		
		if (fileFound)
		{
			Log.v("Uploading: File found, but do checksums match?");
			// todo: if remote last modified date < local source file modified date then update remote
			// todo: overwrite the dest file unless it matches hash and is newer
			File localFile = new File(srcFilepath);
			// The local hash is computed only for a found item and is passed on to the store's
			// upload below.
			md5Hash = SyncUtils.computeMD5Hash(localFile);
			boolean md5HashesMatch = md5Hash.equalsIgnoreCase(item.getHash());
			if (md5HashesMatch)
			{
				Log.v("Uploading: Identical file already exists on the server "+SyncUtils.extractFileName(srcFilepath));
				return true;
			} 
			Log.v("Uploading: Checksums do not match...");
			fileId = item.getId();
		}
		else
		{
			//Create the file item
			Log.d("Uploading: Creating a remote descriptor for: "+containerId+":"+topFolderId+":"+syncPath);
			// Creates any missing item along syncPath below the top folder, or returns the id of a
			// file already there.
			fileId = createFileItem(context, store, containerId, topFolderId, syncPath);
			if (fileId == null)
			{
				Log.v("Uploading: Failed to upload file "+srcFilepath+" [failed to create remote descriptor]");
				return false;
			}
		}

		//Perform the upload
		Log.v("Uploading: start upload to cloud...");
		try {
			if (fileId.length() > 0)
			{
				// md5Hash is null whenever no existing remote file was compared.
				if(store.uploadFileToCloud(containerId, fileId, srcFilepath, cb, md5Hash))
				{
					// after uploading, the folder needs to be changed.
					String folderId = store.getParentIdById(containerId, fileId);
					logVerbose("uploadFileToCloud invalidating: "+containerId+":"+folderId);
					invalidateFolderCache(context, store, containerId, folderId);
					Log.v("Uploading: Done uploading "+srcFilepath);
					return true;
				}
			}
			else
			{
				Log.v("Uploading: Failed to upload file "+srcFilepath+" [file id is empty]");
			}
		}
		catch (Exception exc)
		{
			// A cancellation is recognised only by an exception whose message is "Canceled",
			// compared without case.
			if ("Canceled".equalsIgnoreCase(exc.getMessage()))
			{
				Log.v("Uploading: User canceled upload of "+srcFilepath);
			}
			else
			{
				Log.v("Uploading: Failed to upload file "+srcFilepath+" due to exception ", exc);
			}
		}

		return false;
	}
	
	
	// if outFilepath is non-null, then the caller wants to know precisely where we downloaded the file to.
	protected final static boolean downloadFileFromCloud(Context context, String fileUrl, String dstFilepath, StringBuilder outFilepath, SyncUtils.FileProgressCallBack cb)
	{
		try 
		{
			// Downloads the item at "container:item". With no dstFilepath, the file goes into the
			// server cache folder. With one, the file goes through that cache and is then copied
			// to dstFilepath. Returns true when the destination already holds identical content or
			// the download succeeds.
			if (fileUrl == null || fileUrl.indexOf(":")<0) {
				Log.e("Malformed remote file resource. Expected: 'container:item'; received: "+fileUrl);
				return false;
			}
			
			String[] ids = fileUrl.split(":");
			String containerId = ids[0];
			String fileId = ids[1];
			SyncAccount account = SyncAccount.instance(context);
			SyncOnlineStore store = account.createOnlineStore();
			StorageItem item = store.findFile(containerId, fileId);
			// An item without a hash is not downloaded, since every shortcut below compares
			// against that hash.
			if (item == null || item.getHash().length() < 1)
				return false;
			
			String destRemoteFilepath;
			String destRemoteFilename;
			String destFilename;
			String destDir;
			boolean destFileSpecified = false;
			String remoteHash = item.getHash();
			String remoteFilename = item.getName();
			File destRealPath;
			long lastmodified = item.getLastmodified();

			// No destination given: the cache path itself becomes the destination. Example: hash H
			// and remote name "a.jpg" give the cache folder followed by "H.jpg".
			if (dstFilepath == null)
			{
				destRemoteFilepath = buildCachedPath(remoteHash, remoteFilename);
				dstFilepath = destRemoteFilepath;
				destRealPath = new File(destRemoteFilepath);
				destFilename = remoteFilename;
				destDir = SyncUtils.extractFilePath(destRemoteFilepath);
			}
			else
			{
				destFilename = SyncUtils.extractFileName(dstFilepath);
				destRemoteFilename = buildCachedPath(remoteHash, destFilename);
				destRemoteFilepath = destRemoteFilename;
				destRealPath = new File(dstFilepath);
				destDir = SyncUtils.extractFilePath(dstFilepath);
				destFileSpecified = true;
			}
			
			// outFilepath is filled before any check, so it holds the destination even when the
			// method later returns false.
			if (outFilepath != null) {
				outFilepath.setLength(0);
				outFilepath.append(dstFilepath);
			}
			
			// A destination that already hashes to the remote hash is kept as it is, with its
			// timestamp untouched.
			if (destRealPath.exists())
			{
				String destRealHash = SyncUtils.computeMD5Hash(destRealPath); // avoid compute cost by only calling conditionally
				if (remoteHash.equalsIgnoreCase(destRealHash))
				{
					Log.v("Identical file already exists locally "+destFilename);
					return true;
				}
			}
			boolean md5HashesMatch = false;
			if (destDir.length() > 0)
			{
				File dirObj = new File(destDir);
				if (!dirObj.exists()) { dirObj.mkdirs(); }
			}
			File dstFile = new File(destRemoteFilepath);
			// Only when a separate destination was given: a cached copy with the right hash is
			// copied instead of downloaded. If the copy fails, the code goes on to download.
			if (dstFile.exists() && destFileSpecified)	// if we didn't specify a destination file, then dstFile is the same as destRealPath, and already verified above.
			{
				String fileHash = SyncUtils.computeMD5Hash(dstFile);	// avoid compute cost by only calling conditionally
				md5HashesMatch = remoteHash.equalsIgnoreCase(fileHash);
				if (md5HashesMatch)
				{
					if (SyncUtils.copyFile(dstFile, destRealPath))
					{
						Log.v("Identical file already exists in file cache "+destFilename);
						destRealPath.setLastModified(lastmodified);
						return true;
					}
				}
			}
			
			// Checked only after the local shortcuts, so an identical file still returns true
			// after cancellation.
			if (cb != null && cb.getCanceled())
			{
				Log.w("Canceled file download: "+destFilename);
				return false;
			}
			
			long size = 0;
			try {
				// A size that does not parse is passed to the store as 0.
				size = Long.parseLong(item.getSize());
			} catch (Exception e) {	}
			Log.v("Downloading file from cloud server "+destFilename);
			boolean downloaded = store.downloadFileFromCloud(containerId, fileId, destRemoteFilepath, cb, size);
			if (downloaded)
			{
				// The downloaded cache copy is moved to the destination by copy and delete, and
				// the destination takes the remote modification time.
				if (destFileSpecified)
				{
					if (!SyncUtils.copyFile(dstFile, destRealPath))
					{
						Log.e("Failed to copy downloaded file to " + dstFilepath);
						return false;
					}
					destRealPath.setLastModified(lastmodified);
					dstFile.delete(); // cache file not needed anymore
				}
				Log.v("Successfully downloaded file from server "+destFilename);
				return true;
			}
			else
			{
				Log.e("Failed to download file " + destFilename);
				// Removes the partial file so a later attempt does not find a file with a wrong
				// hash in the cache.
				dstFile.delete(); // cache file is incomplete
			}
		} catch (Exception e) {
			Log.e("Failed to download file because of an exception ", e);
		}
		
		return false;
	}
	
	/**
	 * Cache files are named by content hash plus the extension of the given name. Example: hash H
	 * and "notes.txt" give the cache folder followed by "H.txt", while a name without extension
	 * gives just H.
	 */
	private static String buildCachedPath(String remoteHash, String remoteFilename)
	{
		String ext = SyncUtils.extractFileExtension(remoteFilename);
		if (ext.length() > 0)
			ext = "."+ext;
		return SyncUtils.getServerFileCacheFolder() + remoteHash + ext;
	}
	
	// returns the "container:item" url of a synchronized folder by its local path,
	// creating the remote folder below topFolderUrl when it isn't known yet
	protected static String getItemUrlByPath(Context context, String localpath, String topFolderUrl, String relativePath, boolean useCached)
	{
		// Resolves a local synchronized path to "container:item", in this order: the in-memory
		// cache, the SynchronizedFolders table, then creating the folder in the cloud. Returns
		// null when all three fail.
		String result = null;
		synchronized (m_urlCache)
		{
			// After more than 1000 entries the cache is emptied, and this call skips the cached
			// lookup.
			if (m_urlCache.size() > 1000)
			{
				m_urlCache.clear();
			}
			else if (useCached)
			{
				if (localpath != null && localpath.length() > 0)
					result = m_urlCache.get(localpath);
			}
			else
			{
				// With useCached false, the stale entry is dropped so the lookup below decides,
				// and its result replaces the entry.
				m_urlCache.remove(localpath);
			}
		}
		
		if (result == null)
		{
			String where = "(" + SynchronizedFolders.COLUMN_LOCAL_PATH + "=?) ";
			String[] args = { localpath };
			String[] columns = { SynchronizedFolders.COLUMN_CONTAINER_ID, SynchronizedFolders.COLUMN_ITEM_ID };
			SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
			Cursor c = db.query(SynchronizedFolders.TABLE_NAME, columns, where, args, null, null, null);
			if (c != null)
			{
				if (c.moveToFirst())
				{
					String containerId = c.getString(0);
					String itemId = c.getString(1);
					// A row with an empty container or item id is ignored, so the code goes on to
					// creation.
					if (containerId.length() > 0 && itemId.length() > 0)
						result = containerId + ":" + itemId;
				}
				c.close();
			}
			
			// Both topFolderUrl and relativePath are needed to create the folder. topFolderUrl has
			// to contain ':' or ids[1] throws.
			if (result == null && topFolderUrl != null && relativePath != null)
			{
				String[] ids = topFolderUrl.split(":");
				String containerId = ids[0];
				String topFolderId = ids[1];
				SyncOnlineStore store = SyncAccount.instance(context).createOnlineStore();
				// The new remote folder is not written to SynchronizedFolders, so after the
				// in-memory cache is cleared it is looked up or created again.
				String itemId = store.createFolderItem(containerId, topFolderId, relativePath);
				if (itemId != null)
					result = containerId + ":" + itemId;
			}
			
			synchronized (m_urlCache)
			{
				// Only non-null results are cached, so failures are retried on every call.
				if (result != null)
					m_urlCache.put(localpath, result);
			}
		}
		return result;
	}
	
	/**
	 * Holds a column list for a query and maps column names back to their cursor positions.
	 */
	private static class Projection {
		private String[] m_columns;

		public Projection(String[] columns) {
			m_columns = columns;
		}

		public String[] columns() {
			return m_columns;
		}

		// retuns -1 is no match
		public int index(String column) {
			// Linear search with exact string comparison. The names passed must be spelled exactly
			// as in the array, table prefix included.
			int j = 0;
			for (String s : m_columns)
			{
				if (s.equals(column))
					return j;
				++j;
			}
			return -1;
		}
	}
	
	/**
	 * One row per remote item, cached under its parent folder. The primary key is item_id alone,
	 * so an item id is stored once across all containers.
	 */
	private static class RemoteItems {
		public static final String TABLE_NAME = "remote_items";

		/**
		 * Item ids default to '', and the not-null columns make inserts without a container,
		 * parent, name or type fail.
		 */
		public static final String COLUMN_ITEM_ID = "item_id";
		public static final String COLUMN_CONTAINER_ID = "container_id";
		public static final String COLUMN_PARENT_ID = "parent_id";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_ISFOLDER = "isfolder";
		public static final String COLUMN_SIZE = "size";
		public static final String COLUMN_HASH = "hash";
		public static final String COLUMN_TIMESTAMP = "timestamp";
		public static final String COLUMN_ISSYNCED = "issynced";
		// note that we don't cache the local file path. Assume that files we have no record of have never been synced to the cloud. 

		private static final String TABLE_CREATE = "create table if not exists "
				+ TABLE_NAME + "( "
				+ COLUMN_ITEM_ID + " text not null default '', "
				+ COLUMN_CONTAINER_ID + " text not null, "
				+ COLUMN_PARENT_ID + " text not null, "
				+ COLUMN_NAME + " text not null, "
				+ COLUMN_TYPE + " text not null, "
				+ COLUMN_ISFOLDER + " integer not null default 0, "
				+ COLUMN_SIZE + " text not null default '0', "
				+ COLUMN_HASH + " text not null default '', "
				+ COLUMN_TIMESTAMP + " text not null default '', "
				+ COLUMN_ISSYNCED + " integer not null default 0, "
				+ "PRIMARY KEY ("+COLUMN_ITEM_ID+")" 
				+ ");";
		
		/**
		 * Used by onUpgrade and discards every cached listing.
		 */
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

		
	    public static void create(SQLiteDatabase dbase) {
	    	dbase.execSQL(TABLE_CREATE);
	    }
	    
	    public static void drop(SQLiteDatabase dbase) {
	    	dbase.execSQL(TABLE_DROP);	    
	    }
	}

	/**
	 * One row per cached folder, recording the container generation it was fetched at and whether
	 * it was synced then. isFresh and updateFolderCaches read and write it.
	 */
	private static class Folders {
		public static final String TABLE_NAME = "folders";

		/**
		 * The autoincrement id is the only key, so uniqueness of container and item is kept by
		 * delete-before-insert in updateFolderCaches.
		 */
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_ITEM_ID = "item_id";
		public static final String COLUMN_CONTAINER_ID = "container_id";
		public static final String COLUMN_UPDATED_GENERATION = "generation";
		public static final String COLUMN_UPDATED_MS = "updated_ms";
		public static final String COLUMN_IS_SYNCED = "is_synced";

		private static final String TABLE_CREATE = "create table if not exists "
				+ TABLE_NAME + "( "
				+ COLUMN_ID + " integer primary key autoincrement, "
				+ COLUMN_ITEM_ID + " text not null, "
				+ COLUMN_CONTAINER_ID + " text not null, "
				+ COLUMN_UPDATED_GENERATION + " integer not null default 0, "
				+ COLUMN_IS_SYNCED + " integer not null default 0, "
				+ COLUMN_UPDATED_MS + " integer not null default 0"
				+ ");"; 

		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

		public static void create(SQLiteDatabase dbase) {
			dbase.execSQL(TABLE_CREATE);
		}
	
		public static void drop(SQLiteDatabase dbase) {
	    	dbase.execSQL(TABLE_DROP);	    
	    }
	}
	
	
	/**
	 * Folders chosen for sync, keyed by item id and local path together, so replace overwrites
	 * only a row with the same pair.
	 */
	private static class SynchronizedFolders {
		public static final String TABLE_NAME = "syncd_folders";

		public static final String COLUMN_ITEM_ID = "item_id";
		public static final String COLUMN_CONTAINER_ID = "container_id";
		public static final String COLUMN_LOCAL_PATH = "localpath";

		public static final String COLUMN_LABEL = "label";

		private static final String TABLE_CREATE = "create table if not exists "
				+ TABLE_NAME + "( "
				+ COLUMN_ITEM_ID + " text not null default '', "
				+ COLUMN_CONTAINER_ID + " text not null default '', "
				+ COLUMN_LOCAL_PATH + " text not null default '', "
				+ COLUMN_LABEL + " text not null default '', "
				+ "PRIMARY KEY ("+COLUMN_ITEM_ID+", "+COLUMN_LOCAL_PATH+")" 
				+ ");";
		
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

		
	    public static void create(SQLiteDatabase dbase) {
	    	dbase.execSQL(TABLE_CREATE);
	    }
	    
	    public static void drop(SQLiteDatabase dbase) {
	    	dbase.execSQL(TABLE_DROP);	    
	    }
	}
	
	
	/**
	 * A file counts as synchronized exactly when it has a Favorites row. A null id returns false
	 * without a query.
	 */
	private static boolean isSynchronizedFileById(SQLiteDatabase db, String itemId)
	{
		boolean result = false;
		if (itemId != null) {
			String[] args = { itemId };
			String where = "(" + Favorites.COLUMN_ITEM_ID + "=?) ";
			Cursor c = db.query(Favorites.TABLE_NAME, new String[] { Favorites.COLUMN_NAME }, where, args, null, null, null);
			if (c != null) {
				result = c.moveToFirst();
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * With a "container:item" url the check goes by item id. Any other string is taken as a local
	 * file name and matched against favorite names and local names.
	 */
	protected static boolean isSynchronizedFile(Context context, String url) 
	{
		boolean result = false;
		
		String itemId = getIdFromUrl(url);
		if (itemId == null)
		{
			String fname = url;  // when passing in local file name
			if (fname != null)
			{
				SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();	
				String where = "((" + Favorites.COLUMN_NAME + "=?) OR (" + Favorites.COLUMN_LNAME + "=?)) ";
				Cursor c = db.query(Favorites.TABLE_NAME, new String[] { Favorites.COLUMN_LNAME }, where, new String[] {fname, fname}, null, null, null);
				if (c != null) {
	                while (c.moveToNext())
					{
						String s = c.getString(0);
						// Example: a row with name "foo.txt" and local name "/foo/foo.txt" matches
						// "foo.txt" by name but is not counted, because its local name is set and
						// different. Passing "/foo/foo.txt" counts.
						if (s.length() < 1 || s.equals(fname))
						{
							result = true;
							break;
						}
					}
					c.close();
				}
			}
		}
		else
		{
			result = isSynchronizedFileById(DeviceDataSource.instance(context).getDatabase(), itemId);
		}
		
		return result;
	}
	
	/**
	 * The url part is reduced to its item id. A null or ':'-less url leaves only the local path to
	 * match.
	 */
	protected static boolean isSynchronizedFolder(Context context, String localpath, String url) 
	{
		DeviceDataSource inst = DeviceDataSource.instance(context);
		return inst.isSynchronizedFolder(inst.getDatabase(), localpath, getIdFromUrl(url));
	}
	
	/**
	 * Only absolute paths, after the trailing slash is removed, are stored. The url's first part
	 * goes into the container id column and its second into the item id column.
	 */
	protected static void addSynchronizedFolder(Context context, String localpath, String url) {
		if (localpath != null)
		{
			localpath = SyncUtils.removeTrailingSlash(localpath);
			if (localpath.startsWith(File.separator))
			{
				String remoteItemId = "";
				String remoteFolderId = "";
				if (url != null && url.contains(":"))
				{
					String[] ids = url.split(":");
					remoteItemId = ids[0];
					remoteFolderId = ids[1];
				}

				ContentValues cv = new ContentValues();
				// Parts left empty are not put, so the table defaults of '' apply.
				if (remoteFolderId.length() > 0)
					cv.put(SynchronizedFolders.COLUMN_ITEM_ID, remoteFolderId);
				if (remoteItemId.length() > 0)
					cv.put(SynchronizedFolders.COLUMN_CONTAINER_ID, remoteItemId);
				cv.put(SynchronizedFolders.COLUMN_LOCAL_PATH, localpath);
				cv.put(SynchronizedFolders.COLUMN_LABEL, SyncUtils.extractFileName(localpath));

				DeviceDataSource ds = DeviceDataSource.instance(context);
				SQLiteDatabase db = ds.getDatabase();
				db.replace(SynchronizedFolders.TABLE_NAME, null, cv);
				// Invalidates the parent of the newly synced folder, so the next parent refresh
				// sets the folder's issynced flag again. With no url the lookup uses '' and finds
				// nothing.
				ds.invalidateParentFolder(db, remoteFolderId);
			}
		}
	}
	
	/**
	 * Takes either a url or an absolute local path. The unused half stays the sentinel, so only
	 * the given one matches. Relative paths are ignored.
	 */
	protected static void removeSynchronizedFolder(Context context, String urlOrPath) {
		if (urlOrPath != null) {			
			String itemId = NON_EXISTENT_TOKEN;
			String localpath = NON_EXISTENT_TOKEN;
			if (urlOrPath.contains(":"))
			{
				itemId = getIdFromUrl(urlOrPath);
			}
			else
			{
				localpath = SyncUtils.removeTrailingSlash(urlOrPath);
				// Paths without a leading separator return before anything is deleted.
				if (!localpath.startsWith(File.separator))
					return;
			}
			
			String[] args = { localpath, itemId };
			String where = "((" + SynchronizedFolders.COLUMN_LOCAL_PATH + "=?) OR (" + SynchronizedFolders.COLUMN_ITEM_ID + "=?)) ";
			
			DeviceDataSource ds = DeviceDataSource.instance(context);
			SQLiteDatabase db = ds.getDatabase();
			// Invalidates the parent folder so its children's issynced flags are computed again on
			// its next refresh.
			ds.invalidateParentFolder(db, itemId);
			db.delete(SynchronizedFolders.TABLE_NAME, where, args);
		}
	}

	/**
	 * Returns the text after the first ':'. Example: "c1:f9" gives "f9", "a:b:c" gives "b", and
	 * "c1:" gives null because split drops the trailing empty part.
	 */
	protected static String getIdFromUrl(String itemOrFolderUrl)
	{
		String itemId = null;
		if (itemOrFolderUrl != null && itemOrFolderUrl.contains(":")) 
		{ 
			String[] ids = itemOrFolderUrl.split(":");
			if (ids.length > 1)
				itemId = ids[1];
		}
		return itemId;
	}
	
	/**
	 * Adds or replaces a favorite and flags its cached remote item as synced, so listings and
	 * later refreshes treat it as kept in sync. Urls without an item id are ignored.
	 */
	protected static void addToFavorites(Context context, String itemUrl, String remotefile, String fullPath) 
	{
		String itemId = getIdFromUrl(itemUrl);

		if (itemId != null) {		
			ContentValues cv = new ContentValues();
			cv.put(Favorites.COLUMN_ITEM_ID, itemId);
			cv.put(Favorites.COLUMN_NAME, remotefile);
			// The local name is stored only when it differs from the remote name, otherwise the
			// column keeps its default ''.
			if (!remotefile.equals(fullPath))
				cv.put(Favorites.COLUMN_LNAME, fullPath);
			SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
			db.replace(Favorites.TABLE_NAME, null, cv);
			
			// now mark the remote file item as a 'favorite', which will be how this file is identified during future
			// online refreshes
			cv.clear();
			// Only a row already cached is flagged. An uncached item is flagged when its folder is
			// refreshed next, through isSynchronizedFileById.
			cv.put(RemoteItems.COLUMN_ISSYNCED, 1);
			db.update(RemoteItems.TABLE_NAME, cv, "("+RemoteItems.COLUMN_ITEM_ID+"=?) ", new String[]{itemId});
		}
	}
	
	/**
	 * Updates only an existing favorite. A missing item id changes no rows.
	 */
	protected static void updateFavoritesLnameById(Context context, String itemId, String lname)
	{
		ContentValues cv = new ContentValues();
		cv.put(Favorites.COLUMN_LNAME, lname);
		SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
		db.update(Favorites.TABLE_NAME, cv, "("+Favorites.COLUMN_ITEM_ID+"=?) ", new String[] {itemId});
	}

	/**
	 * True when at least one row was deleted.
	 */
	private static boolean purgeFavoritesById(SQLiteDatabase db, String itemId)
	{
		int result = db.delete(Favorites.TABLE_NAME, "("+Favorites.COLUMN_ITEM_ID+"=?) ", new String[]{itemId});
		return result > 0;
	}
	
	/**
	 * Returns the favorite's local name, or its remote name when the local one is empty, or ""
	 * when there is no favorite or no item id.
	 */
	protected static String getFavoritesLname(Context context, String url)
	{
		String result = "";
	
		String itemId = getIdFromUrl(url);
		if (itemId != null)
		{
			SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
			Cursor c = db.query(Favorites.TABLE_NAME, new String[]{Favorites.COLUMN_LNAME, Favorites.COLUMN_NAME}, "("+Favorites.COLUMN_ITEM_ID+"=?) ", new String[]{itemId},  null, null, null);
			if (c != null)
			{
				if (c.moveToFirst())
				{
					String lf = c.getString(0);
					if (lf.length() > 0)
						result = lf;
					else 
						result = c.getString(1);
				}
				c.close();
			}
		}	
		return result;
	}
	
	
	/**
	 * For the given favorite, remove it from favorites and clear the RemoteItem 'issynced' flag.
	 */
	protected static void purgeFavorites(Context c, String url)
	{
		// Clears the synced flag before deleting the favorite. Both run only for a url with an
		// item id.
		String itemId = getIdFromUrl(url);
		if (itemId != null)
		{
			SQLiteDatabase db = DeviceDataSource.instance(c).getDatabase();
			ContentValues cv = new ContentValues();
			cv.put(RemoteItems.COLUMN_ISSYNCED, 0);
			db.update(RemoteItems.TABLE_NAME, cv, "("+RemoteItems.COLUMN_ITEM_ID+"=?) ", new String[]{itemId});		
			purgeFavoritesById(db, itemId);
		}
	}
	
	// removes all favorites
	protected static void purgeFavorites(Context c)
	{
		// clear 'syncd' flag of all the remote items.
		SQLiteDatabase db = DeviceDataSource.instance(c).getDatabase();
		// Clears the flag on every cached item that is a favorite. This has to run before the
		// delete below, which empties the list it selects from.
		String sql = String.format("update %s set %s=0 where %s in (select distinct %s from %s)", RemoteItems.TABLE_NAME, RemoteItems.COLUMN_ISSYNCED, RemoteItems.COLUMN_ITEM_ID, Favorites.COLUMN_ITEM_ID, Favorites.TABLE_NAME);
		db.execSQL(sql);		
		db.delete(Favorites.TABLE_NAME, null, null);
	}
	
	/**
	 * Builds a map from item id to local name, so listings can show a synced file under its local
	 * name.
	 */
	private static HashMap<String, String> createFavoritesMap(SQLiteDatabase db)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		// Only favorites with a non-empty local name are included. An item missing from the map
		// keeps its remote name.
		Cursor c = db.query(Favorites.TABLE_NAME, new String[]{Favorites.COLUMN_ITEM_ID, Favorites.COLUMN_LNAME}, "("+Favorites.COLUMN_LNAME+"!='') ", null, null, null, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				result.put(c.getString(0), c.getString(1));
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Lists one SyncFolder per synchronized folder row, then adds one extra entry with empty
	 * strings and a true last argument when at least one favorite exists.
	 */
	protected static ArrayList<SyncFolder> getSyncFolders(Context context)
	{
		ArrayList<SyncFolder> result = new ArrayList<SyncFolder>();
		Projection p = new Projection(new String[] {SynchronizedFolders.COLUMN_ITEM_ID, SynchronizedFolders.COLUMN_CONTAINER_ID, SynchronizedFolders.COLUMN_LOCAL_PATH, SynchronizedFolders.COLUMN_LABEL});
		final int index_ITEM_ID = p.index(SynchronizedFolders.COLUMN_ITEM_ID);
		final int index_CONTAINER = p.index(SynchronizedFolders.COLUMN_CONTAINER_ID);
		final int index_LOCAL_PATH = p.index(SynchronizedFolders.COLUMN_LOCAL_PATH);
		final int index_LABEL = p.index(SynchronizedFolders.COLUMN_LABEL);
		SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
		Cursor c = db.query(SynchronizedFolders.TABLE_NAME, p.columns(), "1", null, null, null, null);
		if (c != null) {
			while (c.moveToNext())
			{
				result.add(new SyncFolder(c.getString(index_LABEL), c.getString(index_CONTAINER), c.getString(index_ITEM_ID), c.getString(index_LOCAL_PATH), false));
			}
			c.close();
		}
		// now add a folder for the favorites
		c = db.query(Favorites.TABLE_NAME, new String[]{Favorites.COLUMN_NAME}, null, null, null, null, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				// Added at most once, however many favorites exist.
				result.add(new SyncFolder("", "", "", "", true));
			}
			c.close();
		}
		
		return result;
	}
	
    /**
     * A key-value store in the same database. The key is the primary key and replace overwrites
     * it. Null or empty keys are ignored by every accessor.
     */
    public static class Settings {
		public final static String TABLE_NAME = "settings";
		public final static String COLUMN_KEY = "mykey";
		public final static String COLUMN_VALUE = "myvalue";
		
		private static final String TABLE_CREATE = "create table if not exists "+TABLE_NAME+"( "
		+ COLUMN_KEY + " text primary key, "
		+ COLUMN_VALUE + " text not null default '' "
		+ ");"; 
		
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
		
		public static void create(SQLiteDatabase db)
		{
			db.execSQL(TABLE_CREATE);
		}
		
		public static void drop(SQLiteDatabase db)
		{
			db.execSQL(TABLE_DROP);
		}
		
		
		/**
		 * Applied by every accessor, so a null or empty key never reaches the database.
		 */
		private static boolean isValidKey(String key) {
			return (key != null && key.length() > 0);
		}
		
		public static boolean containsKey(Context context, String key)
		{
			boolean result = false;
			if (isValidKey(key))
			{
				SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
				String where = "("+COLUMN_KEY+"=?) ";
				String[] selectionArgs = new String[] { key };
				Cursor c = db.query(TABLE_NAME, null, where, selectionArgs, null, null, null);
				if (c != null) {
					result = c.moveToFirst();
					c.close();
				}
			}
			return result;
		}
		
		public static void remove(Context context, String key)
		{
			if (isValidKey(key))
			{
				SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
				String where = "("+COLUMN_KEY+"=?) ";
				String[] selectionArgs = new String[] { key };
				db.delete(TABLE_NAME, where, selectionArgs);
			}
		}
		
		public static String getString(Context context, String key)
		{
			return getString(context, key, "");
		}

		/**
		 * Returns defaultVal for an invalid or missing key. A stored '' is returned as ''.
		 */
		public static String getString(Context context, String key, String defaultVal)
		{
			String result = defaultVal;
			
			if (isValidKey(key))
			{
				String where = "("+COLUMN_KEY+"=?) ";
				String[] selectionArgs = new String[] { key };
				String[] projection = new String[] { COLUMN_VALUE };
				SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
				Cursor c = db.query(TABLE_NAME, projection, where, selectionArgs, null, null, null);
				if (c != null) {
					if (c.moveToFirst())
					{
						result = c.getString(0);
					}
					c.close();
				}
			}
			
			return result;
		}
		
		/**
		 * Inserts or overwrites through the primary key. The value column is not null, so a null
		 * value makes the insert fail.
		 */
		public static void putString(Context context, String key, String value)
		{
			if (isValidKey(key))
			{
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_KEY, key);
				cv.put(COLUMN_VALUE, value);
				SQLiteDatabase db = DeviceDataSource.instance(context).getDatabase();
				db.replace(TABLE_NAME, null, cv);
			}
		}
    }
	
	/**
	 * Favorite files, one per item id. name is the remote file name and lname an optional local
	 * path, which defaults to ''.
	 */
	public static class Favorites {
		public static final String TABLE_NAME = "favorites";

		public static final String COLUMN_ITEM_ID = "item_id";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_LNAME = "lname"; // local file name

		private static final String TABLE_CREATE = "create table if not exists "
				+ TABLE_NAME + "( "
				+ COLUMN_ITEM_ID + " text primary key, "
				+ COLUMN_NAME + " text not null, " // "foo.txt"
				+ COLUMN_LNAME + " text not null default '' " // "/foo/foo.txt"
				+ ");";
		
		private static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

		
	    public static void create(SQLiteDatabase dbase) {
	    	dbase.execSQL(TABLE_CREATE);
	    }
	    
	    public static void drop(SQLiteDatabase db) {
	        db.execSQL(TABLE_DROP);	    
	    }	
	}
}
