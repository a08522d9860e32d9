/*
 * Keeps the ordered list of browser tabs, with a launcher tab at slot 0 and page tabs after it,
 * and tracks the focused tab. The constructor restores saved page tabs from an app-private JSON
 * file. saveListToFile writes that file, and closeTab calls it after every removal. Each tab's
 * stored index must match its list position, so additions set it and removals reindex the list.
 * Once more than four page tabs are active, the least recently refreshed non-current ones are
 * deactivated to keep the count down.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.WebView;

import com.obdator.security.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserTabList
{
	static final String TAG = "WebrootSecurity";
	
	/**
	 * Slot 0 holds the launcher. Save, deactivate and load treat every later slot as a
	 * SecureBrowserTab.
	 */
	private ArrayList<BrowserTab> m_browserTabs = null;
	private SecureWebActivity.SecureWebChromeClient m_webChromeClient = null;
	/**
	 * Stays null until the first switchBrowserTab call.
	 */
	private BrowserTab m_currentTab = null;
	private SecureWebActivity m_swa = null;
	private Context m_context;
	
	public BrowserTabList(SecureWebActivity context, SecureWebActivity.SecureWebChromeClient client)
	{
		m_context = context;			
		m_swa = context;
		m_webChromeClient = client;
		
		m_browserTabs = new ArrayList<BrowserTab>();
		BrowserTab bt = new SecureBrowserTabLauncher(m_context);
		// The launcher is added before loading, so restored tabs start at index 1.
		m_browserTabs.add(bt);
		
		loadListFromFile();
	}
	
	public int size()
	{
		return m_browserTabs.size();
	}
	
	public ArrayList<BrowserTab> getList()
	{
		return m_browserTabs;
	}
	
	public synchronized BrowserTab getCurrent()
	{
		return m_currentTab;
	}
	
	public synchronized void openInNewTab(String url)
	{
		SecureBrowserTab sbt = new SecureBrowserTab(m_swa, this);
		sbt.setUrl(url);
		
		m_browserTabs.add(sbt);
		// The new tab's index is its slot. For example, with the launcher and two page tabs, the
		// new tab becomes index 3.
		int index = m_browserTabs.size() - 1;
		sbt.setIndex(index);
		
		if (!sbt.isActive()) { sbt.setFocus(true, m_webChromeClient); }
		// A null url skips the initial load.
		if (url != null) { sbt.loadUrl(url); }
	}
	
	public BrowserTab switchBrowserTab(int index)
	{
		if (index >= m_browserTabs.size())
		{
			// An index past the end falls back to the launcher. For example, with 3 tabs, index 5
			// becomes 0.
			index = 0;
		}
		
		if (m_currentTab != null)
		{
			// The previous tab loses focus, with a null client, before the new one gains focus.
			m_currentTab.setFocus(false, null);
		}
		
		if (index < m_browserTabs.size())
		{
			m_currentTab = m_browserTabs.get(index);
		}
		else
		{
			m_currentTab = m_browserTabs.get(1);
		}
		m_currentTab.setFocus(true, m_webChromeClient);
		
		return m_currentTab;
	}
	
	public void closeTab(int index)
	{
		BrowserTab tab = m_browserTabs.get(index);
		tab.close();
		m_browserTabs.remove(index);
		// Later tabs shift down when one is removed. For example, closing index 2 of 5 moves tabs
		// 3 and 4 to 2 and 3, so the indexes are rewritten.
		reindexOpenTabs();
		saveListToFile();
	}
	
	public Context findWebView(WebView wv)
	{
		Context result = null;
		
		for (Iterator<BrowserTab> itr = m_browserTabs.iterator(); itr.hasNext();)
		{
			BrowserTab bt = itr.next();
			// Matches by identity. If several tabs match, the last one wins, and it is returned
			// cast to Context. The result is null if no tab matches.
			if ((bt.getView() instanceof WebView && bt.getView() == wv))
			{
				result = (Context)bt;
			}
		}
		
		return result;
	}
	
	public void optimizeOpenTabs()	
	{
		// The size check counts the launcher, but only active SecureBrowserTabs count toward the
		// limit of four.
		if (m_browserTabs.size() > 4)
		{
			Log.d(TAG, "optimizeOpenPages");
			int activeCount = 0;
			
			// Count how many pages are active
			for (Iterator<BrowserTab> itr = m_browserTabs.iterator(); itr.hasNext();)
			{
				BrowserTab tab = itr.next();
				if (tab instanceof SecureBrowserTab)
				{
					SecureBrowserTab sbt = (SecureBrowserTab)tab;
					if (sbt.isActive()) { activeCount++; }
				}
			}
			
			while (activeCount > 4)
			{
				if (deactivateOldestTab())
				{
					activeCount--;
				}
			}
		}
		
		// Requests a collection whether or not any tab was deactivated.
		System.gc();
	}
	
	public boolean deactivateOldestTab()
	{
		boolean result = false;
		
		if (m_browserTabs.size() > 1)
		{
			Log.d(TAG, "deactivateOldestPage");
			int current = m_currentTab.getIndex();
			
			// Starts from the first active tab that is not current, or from 1 if there is none.
			int oldest = 1;
			int x;
			// We do this to make sure that we don't set it to be the current tab
			for (x = 1; x < m_browserTabs.size(); x++)
			{
				if (m_browserTabs.get(x).isActive() && x != current)
				{
					oldest = x;
					break;
				}
			}
			
			// Keeps the active non-current tab with the smallest refresh time. For example, with
			// tab 1 current, tab 2 refreshed at 50 and tab 3 at 20, the start is 2 and the result
			// is 3.
			for (x = 1; x < m_browserTabs.size(); x++)
			{
				if (m_browserTabs.get(x).isActive())
				{
					BrowserTab bt = m_browserTabs.get(x);
					if (bt.getLastRefresh().getTime() < m_browserTabs.get(oldest).getLastRefresh().getTime() && x != current)
					{
						oldest = x;
					}
				}
			}
			
			// We have identified the oldest page, deactivate it
			deactivate(oldest);
			result = true;
		}
		return result;
	}
	
	public void deactivateAllTabs()
	{
		for (Iterator<BrowserTab> itr = m_browserTabs.iterator(); itr.hasNext();)
		{
			BrowserTab tab = itr.next();
			if (tab instanceof SecureBrowserTab)
			{
				SecureBrowserTab sbt = (SecureBrowserTab)tab;
				sbt.deactivate();
			}
		}
	}
	
	private void deactivate(int oldest)
	{
		// Index 0, the launcher, is never deactivated.
		if (oldest > 0)
		{
			SecureBrowserTab sbt = (SecureBrowserTab)m_browserTabs.get(oldest);
			sbt.deactivate();
		}
	}
	
	private void reindexOpenTabs()
	{
		Log.d(TAG, "Reindexing WebViews");
		
		for (int x = 0; x < m_browserTabs.size(); x++)
		{
			m_browserTabs.get(x).setIndex(x);
		}
	}
	
	private synchronized void loadListFromFile()
	{
		String fileStr;
		
		try
		{
			FileInputStream fis = m_context.openFileInput("SecureWebOpenPages");
			try
			{
				// Reads the whole file into one buffer sized by available() and decodes it with
				// the platform default charset.
				byte[] data = new byte[fis.available()];
				fis.read(data);
				
				fileStr = new String(data);
			}
			finally
			{
				fis.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// No file means nothing was saved, so the list keeps only the launcher.
			return;
		}
		catch (IOException e)
		{
			Log.e(TAG, "IOException loading open pages", e);
			return;
		}
		
		JSONObject obj;
		JSONArray openPages;
		
		try
		{
			obj = new JSONObject(fileStr);
			openPages = obj.getJSONArray("openPages");
			
			for (int x = 0; x < openPages.length(); x++)
			{
				// Each entry has its own try block, so a bad entry is logged and skipped while the
				// rest still load.
				try
				{
					obj = openPages.getJSONObject(x);
					
					SecureBrowserTab sbt = new SecureBrowserTab(m_swa, obj, this);
					
					m_browserTabs.add(sbt);
					// Index is the tab's actual slot, after the launcher.
					sbt.setIndex(m_browserTabs.size() - 1);
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Corrupt item found in open pages array", e);
				}
			}
			
			// The count is the number of array entries, including any that were skipped.
			Log.d(TAG, "Loaded (" + openPages.length() + " pages)");
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Corrupt item found", e);
		}
	}
	
	public synchronized void saveListToFile()
	{
		PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SecureWebActivity::Save");
		// A partial wake lock keeps the CPU running during the write. It is released in finally,
		// even on failure.
		wl.acquire();
		
		try
		{
			JSONArray openPages = new JSONArray();
			
			// Starts at 1 to leave out the launcher, so the saved order matches tab order.
			for (int x = 1; x < m_browserTabs.size(); x++)
			{
				SecureBrowserTab sbt = (SecureBrowserTab)m_browserTabs.get(x);
				openPages.put(sbt.toJSON());
			}
			
			JSONObject object = new JSONObject();
			// Putting a non-null key cannot fail here, so the exception is ignored.
			try { object.put("openPages", openPages); } catch (JSONException ignore) { }
			
			try
			{
				// MODE_PRIVATE replaces the previous file on every save.
				FileOutputStream fos = m_context.openFileOutput("SecureWebOpenPages", Context.MODE_PRIVATE);
				try
				{
					fos.write(object.toString().getBytes());
				}
				finally
				{
					fos.close();
				}
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "FileNotFoundException writing open pages", e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "IOException writing open pages", e);
			}
		}
		finally
		{
			wl.release();
		}
	}
	
	public void closeAllTabs()
	{
		// Counting down keeps each remaining index valid and stops before the launcher. Each
		// closeTab call also rewrites the file.
		for (int x = (m_browserTabs.size() - 1); x > 0; x--)
		{
			closeTab(x);
		}
	}
}
