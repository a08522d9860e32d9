package com.obdator.engine;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains a list of URLs and domains that will be ignored by the web protection.
 */
public class UrlIgnoreList
{
	//////////////////////////////////////////////////////////////////////
	// CONSTANTS

	/** File name for the persisted data */
	private static final String FILE_NAME = "UrlIgnoreList";

	//////////////////////////////////////////////////////////////////////
	// CLASS VARIABLES

	/** List of URlIgnoreItems that are being ignored */
	private static ArrayList<UrlIgnoreItem> m_ignoreList = null;

	/** The context used to read and write the persisted list */
	private static Context m_context;

	//////////////////////////////////////////////////////////////////////
	// METHODS

	/**
	 * Prevent instantiation.
	 */
	private UrlIgnoreList()
	{
	}

	/**
	 * Adds {@code url} with {@code classification} to the ignore list.
	 * @param context       the application context
	 * @param url           the URL to be added to the ignore list
	 * @param classification the {@link UrlClassificationEnum} stored with the entry
	 * @param ignoreDomain <code>true</code> to ignore the domain rather than the url
	 */
	public synchronized static void add(Context context, String url, UrlClassificationEnum classification, boolean ignoreDomain)
	{
		// Every entry point must call this first, because load and save read the context it
		// stores.
		checkIgnoreListLoaded(context);

		// The URL is normalized and a trailing '/' is dropped, so "a.com/x/" and "a.com/x" become
		// one entry.
		url = SecureWebBrowsing.normalizeUrl(url);
		if (url.charAt(url.length() - 1) == '/')
			url = url.substring(0, url.length() - 1);

		Logging.d("adding " + url + " to ignore list - ignore domain: " + ignoreDomain);

		// A matching domain entry also counts as present, so a URL under an ignored domain is not
		// added again.
		int index = indexOf(context, url);
		// don't let the same url in there twice..or thrice
		if (index < 0)
		{
			m_ignoreList.add(new UrlIgnoreItem(url, classification, ignoreDomain));
			// The whole list is rewritten on every change.
			save();
		}
	}

	/** checks the ignore list is loaded.
	 * @param context Context reference to load the ignore list.
	 */
	private static void checkIgnoreListLoaded(Context context)
	{
		// The latest context is always kept, even when the list is already loaded. The file is
		// read only once per process.
		m_context = context;

		if (m_ignoreList == null)
			load();

	}

	/**
	 * Clears the current ignore list
	 * @param context       the application context
	 */
	public synchronized static void clear(Context context)
	{
		checkIgnoreListLoaded(context);
		m_ignoreList.clear();
		save();
	}

	/**
	 * Retrieves a reference to the {@link UrlIgnoreItem} in the ignore list that is located at the provided <code>index</code> location
	 * @param context the application context
	 * @param index   index location of the item in the ignore list
	 * @return a reference to the {@link UrlIgnoreItem} located at the given <code>index</code> in the ignore list
	 * @throws IndexOutOfBoundsException if <code>index</code> is less than zero or beyond the size of the ignore list
	 */
	public synchronized static UrlIgnoreItem get(Context context, int index)
	{
		checkIgnoreListLoaded(context);
		// Valid indexes are 0 to size-1. They shift after a remove, so an index from indexOf is
		// stale after any change.
		return m_ignoreList.get(index);
	}

	/**
	 * Checks to see if the URL passed in is in the list
	 * @param context       the application context
	 * @param url           the url to look for inthe list
	 * @return the index in the ignore list of the match, or -1 if not found <br>
	 * The comparison is caseless. Entries that ignore a domain are matched against the url's domain, other entries
	 * against the whole url; if nothing matches, the lookup is repeated with a leading www. added or removed.
	 */
	public synchronized static int indexOf(Context context, String url)
	{
		checkIgnoreListLoaded(context);

		// First look for the url specifically

		// See if the url was added as a domain
		String domain = url;
		if (url.contains("/"))
			domain = url.substring(0, url.indexOf("/"));

		// The first matching entry wins, in list order.
		for (int i = 0; i < m_ignoreList.size(); i++)
		{
			if (m_ignoreList.get(i).getIgnoreDomain())
			{
				if (m_ignoreList.get(i).getUrl().compareToIgnoreCase(domain) == 0)
				{
					return i;
				}
			}
			else
			{
				if (m_ignoreList.get(i).getUrl().compareToIgnoreCase(url) == 0)
				{
					return i;
				}
			}
		}

		// if the url starts with www., remove it, otherwise add it, and compare again
		String noWWWurl;
		String noWWWdomain;

		if (url.startsWith("www."))
		{
			noWWWurl = url.substring(4, url.length());
			noWWWdomain = domain.substring(4, domain.length());
		}
		else
		{
			noWWWurl = "www." + url;
			noWWWdomain = "www." + domain;
		}

		// let's look again with the www. prefix toggled
		for (int i = 0; i < m_ignoreList.size(); i++)
		{
			if (m_ignoreList.get(i).getIgnoreDomain())
			{
				if (m_ignoreList.get(i).getUrl().compareToIgnoreCase(noWWWdomain) == 0)
				{
					return i;
				}
			}
			else
			{
				if (m_ignoreList.get(i).getUrl().compareToIgnoreCase(noWWWurl) == 0)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Loads any previously persisted ignore list
	 */
	private synchronized static void load()
	{
		try
		{
			// The list exists before any read, so a missing or unreadable file leaves an empty
			// list. Load is then not tried again for this process.
			if (m_ignoreList == null)
				m_ignoreList = new ArrayList<UrlIgnoreItem>();

			FileInputStream fis = m_context.openFileInput(FILE_NAME);

			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			String dataString = new String(data);

			// Attempt super specific first
			try
			{
				// This is the format save writes: an object whose "array" holds one object per
				// item.
				JSONObject json = new JSONObject(dataString);

				JSONArray jArray = json.getJSONArray("array");
				for (int i = 0; i < jArray.length(); i++)
				{
					// An item that fails to parse is skipped, and the rest still load.
					try
					{
						JSONObject object = jArray.getJSONObject(i);
						UrlIgnoreItem item = new UrlIgnoreItem(object);
						m_ignoreList.add(item);
					}
					catch (JSONException e)
					{
						// if there's an item we can't convert, just assume it's unexpected
						// and ignore it
						Logging.e("Corrupt item found in UrlIgnoreList array", e);
					}
				}
			}
			catch (JSONException e)
			{
				Logging.e("Corrupt Ignore list found, try old style", e);

				try
				{
					// This is a fallback for a plain array of URL strings, read when the object
					// format fails to parse.
					JSONArray array = new JSONArray(dataString);

					for (int i = 0; i < array.length(); i++)
					{
						try
						{
							UrlIgnoreItem item = new UrlIgnoreItem(array.getString(i));
							m_ignoreList.add(item);
						}
						catch (JSONException e1)
						{
							// if there's a string we can't convert, just assume it's unexpected
							// and ignore it
							Logging.e("Corrupt item found in url ignore array", e);
						}
					}
				}
				catch (JSONException e1)
				{
					// If neither format parses, the list stays empty, and the next save overwrites
					// the file.
					Logging.e("Corrupt url ignore array found", e);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// this will be found when there is no persisted file
		}
		catch (IOException e)
		{
			Logging.e("IOException loading Ignore list", e);
		}
	}

	/**
	 * Removes a URL from the ignore list.
	 * @param context       the application context
	 * @param url           the URL to be removed from the ignore list.
	 */
	public synchronized static void remove(Context context, String url)
	{
		checkIgnoreListLoaded(context);
		// The raw URL is tried first, then its normalized form, so both spellings of a stored
		// entry can be removed.
		int index = indexOf(context, url);
		if (index < 0)
			index = indexOf(context, SecureWebBrowsing.normalizeUrl(url));

		if (index >= 0)
		{
			m_ignoreList.remove(index);
			save();
		}
	}

	/**
	 * Persists the current ignore list
	 */
	protected synchronized static void save()
	{
		JSONArray array = new JSONArray();

		for (int i = 0; i < m_ignoreList.size(); i++)
		{
			array.put(m_ignoreList.get(i).toJSON());
		}

		JSONObject json = new JSONObject();
		try
		{
			// TODO move string to a defined place
			json.put("array", array);
		}
		catch (JSONException ignore)
		{
		}

		try
		{
			// MODE_PRIVATE truncates and replaces the existing file. On failure the error is only
			// logged, and the in-memory list keeps the change.
			FileOutputStream fos = m_context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			// No charset is given here or when loading, so both use the platform default.
			fos.write(json.toString().getBytes());
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			Logging.e("FileNotFoundException writing UrlIgnoreList", e);
		}
		catch (IOException e)
		{
			Logging.e("IOException writing UrlIgnoreList", e);
		}
	}

	/**
	 * retrieve the size of the ignore list
	 * @param context Context to be used to retrieve the list's size.
	 * @return the size of the ignore list
	 */
	public synchronized static int size(Context context)
	{
		checkIgnoreListLoaded(context);
		return m_ignoreList.size();
	}
	
}
