/*
 * Keeps a saved list of upload and download items, feeds them to a background TransferQueueThread,
 * and backs a list adapter for showing them. New requests go into a batch list first. saveList
 * moves the batch into the main list, writes the storable items as JSON to the private file
 * "BackupTransferQueue", refreshes the view delegate and nudges the thread. It saves at once when
 * fewer than 10 items are running or a minute has passed since the last save; otherwise it posts a
 * retry to the main looper 10 seconds later. The constructor loads the saved list before starting
 * the thread, which pulls work through getQueuedItem.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdator.security.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncFileTransferQueue
{
	private TransferQueueAdapter m_adapter = null;
	private Context m_context;
	private ViewUpdater m_delegate = null;
	/**
	 * Items in display and processing order; every access locks on the list itself, including the
	 * thread's reads through getQueuedItem.
	 */
	private final LinkedList<TransferQueueItem> m_transferItems = new LinkedList<TransferQueueItem>();
	/**
	 * Staging area for requests; saveList only moves these into m_transferItems on its saving
	 * branch, so they stay hidden from the adapter until then.
	 */
	private final ArrayList<TransferQueueItem> m_batchToAdd = new ArrayList<TransferQueueItem>();
	/**
	 * Static, so all instances share one save time. It starts at 0, so the first save always
	 * passes the one-minute test.
	 */
	private static long m_savelistLastSaved = 0;
	/**
	 * Runs deferred saves on the main thread; m_savelistScheduled keeps at most one of them
	 * pending.
	 */
	final Handler m_savelistHandler = new Handler(Looper.getMainLooper());
	private boolean m_savelistScheduled = false;
	private final Runnable m_saveListRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The flag is cleared before saving so that a save which defers again can schedule a
			// new retry.
			m_savelistScheduled = false;
			saveList(false);
		}
	};
	private TransferQueueThread m_queueThread;
	/**
	 * Count of storable items as of the last save or recount; startProcessing only wakes the
	 * thread when this is above zero.
	 */
	private int m_runningCount;
	/**
	 * Weak references keep registration from holding stoppables alive; entries whose target is
	 * gone stay here but are skipped.
	 */
	private final ArrayList<WeakReference<Stoppable>> m_stoppables = new ArrayList<WeakReference<Stoppable>>();
	
	public SyncFileTransferQueue(Context context, Class<?> notifyClass, String alarmName)
	{
		m_context = context;
		// Loads before the thread starts so that restored items are there for its first pass.
		m_runningCount = loadListFromFile();
		m_queueThread = new TransferQueueThread(m_context, this, notifyClass, alarmName);
		m_queueThread.start();			
	}		
	
	private TransferQueueItem getFromBatch()
	{
		TransferQueueItem item = null;
		synchronized(m_batchToAdd)
		{
			if (!m_batchToAdd.isEmpty())
			{
				item = m_batchToAdd.remove(0);
			}
		}
		
		return item;
	}
	
	/**
	 * Returns the first item, in list order, that is not processed, failed or canceled, or null if
	 * there is none; moveUp relies on this by moving an item to index 0.
	 */
	protected final TransferQueueItem getQueuedItem()
	{
		TransferQueueItem item = null;
		synchronized (m_transferItems)
		{
			for (TransferQueueItem tqi : m_transferItems)
			{
				if (!tqi.getProcessed() && !tqi.getError() && !tqi.getCanceled())
				{
					item = tqi;			
					break;
				}
			}
		}
		return item;
	}
	
	
	/**
	 * Two items match when both file name and target path are equal ignoring case; the first match
	 * is returned.
	 */
	private TransferQueueItem find(TransferQueueItem item)
	{
		synchronized(m_transferItems)
		{
			for (TransferQueueItem tqi : m_transferItems)
			{
				if (tqi.getFileName().equalsIgnoreCase(item.getFileName()) && 
					tqi.getTargetFilePath().equalsIgnoreCase(item.getTargetFilePath()))
				{
					return tqi;
				}
			}
	
			return null;
		}
	}
	
	

	private void addUnique(TransferQueueItem item)
	{
		TransferQueueItem oldItem = find(item);
		synchronized (m_transferItems)
		{
			// A duplicate is not added again; the existing entry keeps its place and its flags are
			// reset so it can run again.
			if (oldItem == null)
				m_transferItems.add(item);
			else
				oldItem.resetFlags();

		}
	}
	
	/**
	 * Immediate items are added and saved at once; others go to the batch, and saveListLater may
	 * still save at once under saveList's rules.
	 */
	private void processItem(TransferQueueItem item, boolean immediate)
	{
		if (item != null)
		{
			if (immediate)
			{
				addUnique(item);	
				saveListNow();		
				Log.d("Added an item to SyncFileTransfer Queue: " + sizeOfQueue());
			}
			else
			{
				synchronized(m_batchToAdd)
				{
					m_batchToAdd.add(item);
				}
				Log.d("Added an item to SyncFileTransfer Batch");
				saveListLater();
			}
		}
	}
	
	private void saveList(boolean immediate)
	{
		boolean save = false;
		long nowTime = new Date().getTime();
		// With, say, 3 running items every call saves at once; at 10 or more, saves happen at most
		// once per 60000 ms unless called with immediate.
		if (m_runningCount < 10)   //less than 10 items?  Save list right away!
			immediate = true;
			
		// Example: last saved at 100000 ms and now 130000 gives 100000 < 70000, false, so the save
		// is deferred; at 160001 it goes ahead.
		if (immediate || m_savelistLastSaved < nowTime - 60000)
		{
			m_savelistLastSaved = nowTime;
			Log.v("Saving list at " + m_savelistLastSaved);
			TransferQueueItem item = null;
			// Each batched item goes through addUnique, so repeated requests reset an existing
			// entry instead of duplicating it.
			while ((item = getFromBatch()) != null)
			{
				save = true;
				addUnique(item);
			}
			
			// The count of items written becomes the new running count.
			m_runningCount = saveListToFile();
			notifyDataSetChanged();
			m_queueThread.updateProgress();
			//if immediate, or batch is collected, start processing
			if (save || immediate)
				startProcessing();
			// The time is taken again so that the minute counts from the end of this save.
			m_savelistLastSaved = new Date().getTime();
			Log.v("Done saving list at " + m_savelistLastSaved);			
		}
		else
		{	
			// Recounts in memory without writing; batched items are not counted until they are
			// moved in.
			m_runningCount = calculateRunningCount();
			if (!m_savelistScheduled)
			{
				m_savelistScheduled = true;
				// The retry calls saveList(false) and may defer again if the minute has not passed
				// and 10 or more items are running.
				m_savelistHandler.postDelayed(m_saveListRunnable, 10000);
			}	
		}
	}
	
	private void saveListNow()
	{
		saveList(true);
	}
	
	protected final void saveListLater()
	{
		saveList(false);
	}
	
	private void notifyDataSetChanged()
	{
		if (m_delegate != null)
			m_delegate.updateView();
	}
	
	public void registerStoppable(Stoppable stoppable)
	{
		m_stoppables.add(new WeakReference<Stoppable>(stoppable));
	}
	
	/**
	 * Matches by identity and removes every entry that refers to the given object.
	 */
	public void unregisterStoppable(Stoppable reference)
	{
		Iterator<WeakReference<Stoppable>> iter = m_stoppables.iterator();		
		while (iter.hasNext())
		{
			WeakReference<Stoppable> weakRef = iter.next();	
			if (weakRef.get() == reference)
				iter.remove();
		}
	}
	
	private void stopStoppables()
	{
		for (WeakReference<Stoppable> weakRef : m_stoppables)
		{
			Stoppable stoppable = weakRef.get();
			if (stoppable != null)
				stoppable.stop();
		}
	}
	
	protected final void deleteAllCanDelete()
	{
		// Registered stoppables are stopped before deletable items are removed, then the list is
		// saved at once.
		stopStoppables();
		synchronized(m_transferItems)
		{
			Iterator<TransferQueueItem> it = m_transferItems.iterator();
			while (it.hasNext())
			{
				TransferQueueItem tqi = it.next();
				if (tqi.canDelete())
					it.remove();
			}		
		}
		saveListNow();
	}
	
	protected final void moveUp(int index)
	{
		// Resets the item and moves it to the front so getQueuedItem returns it next;
		// LinkedList.get throws IndexOutOfBoundsException for a bad index.
		synchronized (m_transferItems)
		{
			TransferQueueItem item = m_transferItems.get(index);
			item.resetFlags();
			m_transferItems.remove(item);
			m_transferItems.add(0, item);
		}
		saveListNow();
		startProcessing();		
	}
	
	protected final void retry(int index)
	{
		TransferQueueItem item;
		synchronized (m_transferItems)
		{
			item = m_transferItems.get(index);
			item.resetFlags();
			// The item is removed and then re-added through processItem, which appends it at the
			// end and saves.
			m_transferItems.remove(item);
		}
		processItem(item, true);
	}
	
	protected final void cancel(int index)
	{
		synchronized (m_transferItems)
		{
			TransferQueueItem item = m_transferItems.get(index);
			// Only sets the flag; nothing is saved and the view is not refreshed here.
			item.setCanceled(true);
		}
	}
	
	protected final void delete(int index)
	{
		synchronized (m_transferItems)
		{
			m_transferItems.remove(index);
		}
		saveListNow();
	}
	
	
	protected final int sizeOfQueue()
	{
		synchronized (m_transferItems)
		{
			return m_transferItems.size();
		}			
	}
	
	/**
	 * Cached value from the last save or recount, so it can lag behind the list.
	 */
	protected final int getRunningCount()
	{
		return m_runningCount;
	}

	private TransferQueueItem getQueueItem(int index)
	{
		synchronized (m_transferItems)
		{
			return m_transferItems.get(index);
		}			
	}
	
	private void cleanUpMemory()
	{
		synchronized(m_transferItems)
		{
			Iterator<TransferQueueItem> it = m_transferItems.iterator();
			while (it.hasNext())
			{
				TransferQueueItem tqi = it.next();
				// Items that can't be stored are dropped from memory; setProgressDelegate calls
				// this when the view delegate is cleared.
				if (!tqi.canStore())
				{
					it.remove();
				}
			}
		}
	}
	
	private int calculateRunningCount()
	{
		int count = 0;
		synchronized(m_transferItems)
		{
			for (int x = 0; x < m_transferItems.size(); x++)
			{
				TransferQueueItem tqi = m_transferItems.get(x);
				if (tqi.canStore())
					count++;
			}
		}
		return count;
		
	}
	
	/**
	 * A partial wake lock keeps the CPU running during the write and is released in finally even
	 * when the write fails.
	 */
	private synchronized int saveListToFile()
	{
		PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackupTransferQueue::Save");
		wakeLock.acquire();
		try
		{
			int itemCount = 0;
			JSONArray downloads = new JSONArray();
			JSONArray uploads = new JSONArray();
						
			synchronized (m_transferItems)
			{
				for (int x=0; x < m_transferItems.size(); x++)
				{
					TransferQueueItem item = m_transferItems.get(x);
					// Only storable items are counted and written, downloads and uploads in
					// separate arrays.
					if (item.canStore())
					{
						itemCount++;														
						if (item instanceof TransferQueueItem.DownloadQueueItem)
						{			
							downloads.put(item.toJSON());
						}
						else if (item instanceof TransferQueueItem.UploadQueueItem)
						{			
							uploads.put(item.toJSON());
						}
					}
				}
			}
			
			// With no storable items the file is deleted, so the next load starts empty.
			if (itemCount > 0)
			{
				JSONObject obj = new JSONObject();
				try
				{
					obj.put("downloads", downloads);
					obj.put("uploads", uploads);
				}
				catch (JSONException e)
				{
				}
				
				try
				{
					// Mode 0 is the private mode, which replaces any earlier contents.
					FileOutputStream fos = m_context.openFileOutput("BackupTransferQueue", 0);				
					try
					{
						fos.write(obj.toString().getBytes());	
					}
					finally
					{
						fos.close();
					}
				}
				catch (FileNotFoundException ffe)
				{
					Log.e("FileNotFoundException writing Transfer Queue", ffe);	
				}
				catch (IOException ioe)
				{
					Log.e("IOException writing Transfer Queue", ioe);
				}	
			}
			else
			{
				m_context.deleteFile("BackupTransferQueue");
			}
			return itemCount;
		}
		finally
		{
			wakeLock.release();
		}
	}
	
	/**
	 * Rebuilds the list from the file, downloads first and then uploads, so earlier mixed order is
	 * not kept. A corrupt item is logged and skipped; a missing array stops parsing but keeps what
	 * was added. With no file the list is left as it was, and the result is the full list size.
	 */
	private synchronized int loadListFromFile()
	{		
		try
		{ 
			FileInputStream fis = m_context.openFileInput("BackupTransferQueue");
			byte[] data;
			try
			{
				// available() is taken as the file length and the whole file is read in one call.
				data = new byte[fis.available()];
				fis.read(data);
			}
			finally
			{
				fis.close();
			}
			String fileStr = new String(data);
			
			try
			{
				m_transferItems.clear();
				JSONObject obj = new JSONObject(fileStr);
				
				JSONArray arr = obj.getJSONArray("downloads");
				for(int i=0; i < arr.length(); i++)
				{
					try
					{
						JSONObject jItem = arr.getJSONObject(i);						
						TransferQueueItem item = new TransferQueueItem.DownloadQueueItem(m_context, this, jItem);						
						m_transferItems.add(item);
					}
					catch (JSONException e)
					{
						Log.e("Corrupt item found in downloads array", e);
					}
				}	
				Log.d("Loaded " + arr.length() + " download items");
				
				arr = obj.getJSONArray("uploads");
				for(int i=0; i < arr.length(); i++)
				{
					try
					{
						JSONObject jItem = arr.getJSONObject(i);
						TransferQueueItem item = new TransferQueueItem.UploadQueueItem(m_context, this, jItem);						
						m_transferItems.add(item);
					}
					catch (JSONException e)
					{
						Log.e("Corrupt item found in uploads array", e);
					}
				}						
				Log.d("Loaded " + arr.length() + " upload items");
			}	
			catch (JSONException e)
			{			
				Log.e("Corrupt item found", e);
			}		
		}
		catch (FileNotFoundException ffe)
		{
		}
		catch (IOException ioe)
		{
			Log.e("IOException loading transfer queue", ioe);
		}
		return m_transferItems.size();
	}
	
	public synchronized void  setProgressDelegate(ViewUpdater delegate)
	{
		// Clearing the delegate with null also drops items that can't be stored.
		m_delegate = delegate;
		if (m_delegate == null)
		{
			cleanUpMemory();
		}
	}
	
	/**
	 * Any exception from the delegate is caught here, and the result is always true.
	 */
	protected final boolean reportProgressToDelegate()
	{
		if (m_delegate != null)
		{
			try
			{
				m_delegate.updateView();
			}
			catch (Exception e)
			{
				
			}
		}	
		
		return true;
	}
	
	public synchronized void startProcessing()
	{
		//start thread processing
		if (getRunningCount() > 0)
			m_queueThread.nudge();
	}	
	
	public void uploadFileToServer(Context context, String relPath, String name, String containerId)
	{			
		// A null or empty path adds nothing.
		if (relPath != null && !relPath.equalsIgnoreCase(""))
		{
			TransferQueueItem item = new TransferQueueItem.UploadQueueItem(context, this, containerId, name, relPath);
			processItem(item, false);
			Log.v("Added to upload queue: " + relPath);
		}
	}

	public void downloadFileFromServer(Context context, String fileId, String downloadPath, String displayName)
	{		
		// Ensures a trailing separator, so "/sdcard/Download" becomes "/sdcard/Download/".
		if (!downloadPath.endsWith(File.separator))
			downloadPath += File.separator;
		
		TransferQueueItem item = new TransferQueueItem.DownloadQueueItem(context, this, fileId, downloadPath, displayName);
		processItem(item, false);
		Log.v("Added to download queue: " + displayName);
	}
	
	public int getProgress()
	{
		return m_queueThread.getProgress();
	}
	
	public String getProgressAsString()
	{
		return m_queueThread.getProgressAsString();
	}
	
	public BaseAdapter getAdapter(ViewBuilder vbuilder)
	{
		// The adapter is built once; later calls return it and ignore their vbuilder argument.
		if (m_adapter == null)
		{
			m_adapter = new TransferQueueAdapter(this, vbuilder);
		}
		
		return m_adapter;
	}	
	
	 /**
	  * Adapter positions map straight onto list indices, and each item id is its position.
	  */
	 public class TransferQueueAdapter extends BaseAdapter
	 {
		 private SyncFileTransferQueue m_owner;
		 private ViewBuilder m_vbuilder;
		 
		 public TransferQueueAdapter(SyncFileTransferQueue owner, ViewBuilder vbuilder)
		 {
			 m_owner = owner;
			 m_vbuilder = vbuilder;
		 }
	        
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{			
			View layout = null;
			
			// Without a view builder no view is produced and null is returned.
			if (m_vbuilder != null)
			{
				TransferQueueItem item = (TransferQueueItem) getItem(position);
				layout = m_vbuilder.getView(m_owner, convertView, parent, item);
			}
			return layout;
		}
	      
		@Override
		public int getCount()
		{
			return sizeOfQueue();
		}
	
		@Override
		public Object getItem(int position)
		{
			return getQueueItem(position);
		}
	
		@Override
		public long getItemId(int position)
		{
			return position;
		}	    
	}
	 
	 interface ViewUpdater
	 {
		 public void updateView();
	 }

	 interface ViewBuilder
	 {
		 public View getView(SyncFileTransferQueue owner, View convertView, ViewGroup parent, TransferQueueItem item);
	 }
	 
	 interface Stoppable
	 {
		 void stop();
	 }
	 
}
