/*
 * Shows the pictures of one remote album as a list with thumbnails and lets the user open, send or
 * download each one. onCreate reads the album URL from the launching intent and starts a
 * background task. That task fills a shared ThumbsHolder with file entries, then fetches a
 * thumbnail for each JPEG entry. Its progress callbacks attach the adapter on the first update and
 * refresh it after each thumbnail, while the adapter reads every row from the holder by position.
 * A row position equals the insertion order kept in the holder, which the context menu also uses
 * to map a row back to its URL and name.
 */
package com.obdator.security.oldsync;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.BaseActivity;
import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.SyncUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NewSyncBrowsePicturesActivity extends BaseActivity
{
	// these are used for launching this activity
	public static final String PICTURES_ALBUM_URL = "album-url";
	public static final String PICTURES_ALBUM_CAPTION = "album-caption";
	
	// these will be used internally to preserve the info in state changes
	static final String PASSTHROUGH_URI_STRING = "uri-string";
	/**
	 * Handed to the folder picker and read back from its result intent, so the chosen file's URL
	 * and name survive the round trip without activity fields.
	 */
	static final String PASSTHROUGH_NAME_STRING = "name-string";

	// request passing variables
	static final int PICK_FOLDER_FOR_FILE_REQUEST = 12351;

	/**
	 * Width and height requested from SyncCommunications.getImageThumb for every thumbnail fetch.
	 */
	private static final int THUMB_WIDTH = 96;
	private static final int THUMB_HEIGHT = 96;

	// view control varaiables
	private ListView m_listView = null;
	
	// the thumbs management structure
	private ThumbsHolder m_thumbsHolder;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call cannot move below
		// the next one; it enables the title-bar spinner that the enumeration task toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.new_sync_picturelist);

		m_listView = (ListView)findViewById(R.id.ListView01);
		// While no adapter is set or it is empty, the list shows this view; the enumeration task
		// switches its text between loading and no items.
		m_listView.setEmptyView(findViewById(R.id.ListViewEmpty));
		
		String albumCaption = getIntent().getStringExtra(PICTURES_ALBUM_CAPTION);
		if (albumCaption != null && albumCaption.length() > 0)
		{
			TextView tv = (TextView)findViewById(R.id.myCaption);
			tv.setText(albumCaption);
		}
		
		String albumUrl = getIntent().getStringExtra(PICTURES_ALBUM_URL);
		// A missing album URL ends the activity before the holder and task exist; an empty but
		// non-null URL continues and the task replaces it with the albums root.
		if (albumUrl == null)
		{
			finish();
			return;
		}

		// Must exist before the task starts, because the background thread writes into it while
		// the adapter reads it.
		m_thumbsHolder = new ThumbsHolder();

		// begin the enumeration of pictures for this folder (It will change the empty view's content)
		new EnumeratePicturesTask(albumUrl).execute();

		registerForContextMenu(m_listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The adapter's getItem returns the row position boxed as an Integer, which is the entry's
		// insertion order in the holder.
		Integer thumbNumber = (Integer)m_listView.getAdapter().getItem(info.position);

		menu.setHeaderTitle(getName(thumbNumber));

		// Item ids 1 to 3 are exactly the cases handled in onContextItemSelected, so changing one
		// side requires changing the other.
		menu.add(0, 1, 0, R.string.sync_menu_ctx_fileopen);
		menu.add(0, 2, 0, R.string.sync_menu_ctx_filesend);
		menu.add(0, 3, 0, R.string.sync_menu_ctx_filedownload);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Integer thumbNumber = (Integer)m_listView.getAdapter().getItem(info.position);
		
		switch (item.getItemId())
		{
		case 1:
			NewSyncBrowseBaseActivity.openRemoteFile(this, getUrl(thumbNumber), getName(thumbNumber));
			return true;
			
		case 2:
			NewSyncBrowseBaseActivity.sendEmailWithPublicLinkOrWithAttachment(this, getUrl(thumbNumber));
			return true;
			
		case 3:
			selectFolderAndDownloadFile(getUrl(thumbNumber), getName(thumbNumber));
			return true;
		
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Opens the folder browser rooted at the local filesystem; the download itself starts in
	 * onActivityResult when a folder comes back under the same request code. A launch failure is
	 * only logged.
	 */
	private void selectFolderAndDownloadFile(String paramUrl, String paramName)
	{
		Intent intent = new Intent(getApplicationContext(), NewSyncBrowseFoldersActivity.class);
		intent.putExtra("root-name",
				getString(R.string.sync_select_folder));
		intent.putExtra("root-url", SyncCommunications.getLocalFilesystemRoot());
		intent.putExtra(PASSTHROUGH_URI_STRING, paramUrl);
		intent.putExtra(PASSTHROUGH_NAME_STRING, paramName);
		try
		{
			startActivityForResult(intent, PICK_FOLDER_FOR_FILE_REQUEST);
		}
		catch (Exception e)
		{
			Log.e("WebrootSecurity", "Failed to start an activity for Folder Browse");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST && resultCode != RESULT_CANCELED)
		{
			String dstPath = data.getStringExtra("folder-result");
			String url = data.getStringExtra(PASSTHROUGH_URI_STRING);
			String name = data.getStringExtra(PASSTHROUGH_NAME_STRING);
			// The picker must echo both passthrough extras; if the folder or either extra is
			// absent, nothing is downloaded and no message is shown.
			if (dstPath != null && url != null && name != null)
			{
				new NewSyncBrowseBaseActivity.DownloadOneFileTask(this, dstPath, true).execute(name, url);
			}
		}
	}

	private String getUrl(int thumbNumber)
	{
		return m_thumbsHolder.getUrl(thumbNumber);
	}

	private String getName(int thumbNumber)
	{
		return m_thumbsHolder.getName(thumbNumber);
	}

	/**
	 * Serves rows 0 to getThumbCount()-1 and reads all row data from the shared holder by order,
	 * so it keeps no list of its own.
	 */
	private class ImageAdapter extends BaseAdapter
	{
		private Drawable m_defaultThumb;

		public ImageAdapter()
		{
			super();
			
			m_defaultThumb = getResources().getDrawable(R.drawable.sync_loading);
		}

		public int getCount()
		{
			return m_thumbsHolder.getThumbCount();
		}

		public Object getItem(int position)
		{
			return (Object)position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		private class ViewHolder
		{
			ImageView thumbnail; 
			TextView thumbnail_ext; 
			TextView thumbnail_ext_bg; 
			TextView fileName;
			TextView fileDate;
			TextView fileSize;
		}
		
		// get the view for the rows
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
	        // New rows inflate the layout and store a ViewHolder in the tag; recycled rows reuse
	        // it instead of repeating findViewById.
	        if (convertView == null)
	        {
	        	convertView = getLayoutInflater().inflate(R.layout.new_sync_picturelist_item, null);
	            holder = new ViewHolder();
	            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
	            holder.thumbnail_ext = (TextView) convertView.findViewById(R.id.thumbnail_ext);
	            holder.thumbnail_ext_bg = (TextView) convertView.findViewById(R.id.thumbnail_ext_bg);
	            holder.fileName = (TextView) convertView.findViewById(R.id.title);
	            holder.fileDate = (TextView) convertView.findViewById(R.id.desc1);
	            holder.fileSize = (TextView) convertView.findViewById(R.id.desc2);
	            convertView.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }

			setThumbnail(holder, position);

			holder.fileName.setText(m_thumbsHolder.getName(position));
			holder.fileDate.setText(SyncUtils.formatLastModified(m_thumbsHolder.getTimestamp(position)));
			holder.fileSize.setText(SyncUtils.formatSize(m_thumbsHolder.getSize(position)));
			
			return convertView;
		}

		private void setThumbnail(ViewHolder holder, int position)
		{
			Drawable d = m_thumbsHolder.getDrawable(position);
			// Without a drawable the row shows the loading image with the file extension in both
			// text views; once a thumbnail arrives the extension text is cleared, which matters
			// because a recycled row may still hold it.
			if (d == null)
			{
				holder.thumbnail.setImageDrawable(m_defaultThumb);
				String ext = SyncUtils.extractFileExtension(m_thumbsHolder.getName(position));
				holder.thumbnail_ext.setText(ext);
				holder.thumbnail_ext_bg.setText(ext);
			}
			else
			{
				holder.thumbnail.setImageDrawable(d);
				holder.thumbnail_ext.setText("");
				holder.thumbnail_ext_bg.setText("");
			}
		}
	}

	private class EnumeratePicturesTask extends AsyncTask<Void, Integer, Boolean>
	{
		private String m_rootUri;
		
		public EnumeratePicturesTask(String rootUri)
		{
			m_rootUri = rootUri;
		}

		@Override
		protected void onPreExecute()
		{
			setProgressBarIndeterminateVisibility(true);

			// activate the progress bar (and message)
			findViewById(R.id.ListViewEmptyProgBar).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.loading);
		}

		@Override
		protected void onProgressUpdate(Integer... updateType)
		{
			// The update value is ignored: the first call attaches the adapter, and every later
			// call just refreshes the rows.
			if (m_listView.getAdapter() == null)
			{
				m_listView.setAdapter(new ImageAdapter());
			}
			else
			{
				((ImageAdapter)m_listView.getAdapter()).notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Void... unused)
		{
			if (m_rootUri == null || m_rootUri.length() == 0)
				m_rootUri = SyncCommunications.getAlbumsUrl();

			HashMap<Integer, HashMap<String, String>> dirEntries;
			dirEntries = SyncCommunications.getFolderContents(Uri.parse(m_rootUri), "image/");
			// Only entries whose isfolder value is not "1" are added, so the holder ends up
			// holding files only.
			if (dirEntries != null && dirEntries.size() > 0)
			{
				for (HashMap<String, String> fileEntry : dirEntries.values())
				{
					String isFolder = fileEntry.get("isfolder");
					// folders are skipped, only files are listed
					if (!isFolder.equals("1"))
					{
						handleFileItem(fileEntry.get("url"), fileEntry.get("name"), fileEntry.get("timestamp"), fileEntry.get("size"));
					}
				}
			}
			
			// show the loaded entries before the thumbs are fetched
			publishProgress(0);
			
			// now build the thumbs for the loaded items
			for (String url : m_thumbsHolder.keySet())
			{
				// check if we support thumb for this image type
				if (m_thumbsHolder.isBackendSupportedThumbnailType(url))
					m_thumbsHolder.putThumb(url, SyncCommunications.getImageThumb(url, THUMB_WIDTH, THUMB_HEIGHT, true));
				
				// Published once per entry, JPEG or not, so with 5 entries the list refreshes 1 +
				// 5 times.
				publishProgress(1);
			}
			
			// indicate success
			return true;
		}

		private void handleFileItem(String url, String fileName, String timestamp, String size)
		{
			m_thumbsHolder.putThumb(url, fileName, timestamp, size);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// With no entries the empty view stays visible, so its text changes from loading to no
			// items.
			if (m_thumbsHolder.getThumbCount() < 1)
			{
				((TextView)findViewById(R.id.ListViewEmptyText)).setText(R.string.no_items);
			}
			
			// make progress bar invisible
			findViewById(R.id.ListViewEmptyProgBar).setVisibility(View.GONE);
			
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Maps each file URL to its row data and thumbnail. Every access except keySet takes
	 * m_thumbsMonitor, since the background task writes while the UI thread reads.
	 */
	public static class ThumbsHolder
	{
		private final HashMap<String, ThumbHolder> m_thumbs = new HashMap<String, ThumbHolder>();
		private final Object m_thumbsMonitor = new Object();
		
		public ThumbsHolder()
		{
		}
		
		/**
		 * A new URL gets an order equal to the current map size, so orders run 0, 1, 2 without
		 * gaps; putting an existing URL again updates its name, timestamp and size but keeps its
		 * order. Example: A, B, C get 0, 1, 2; putting B again leaves it at 1 and the count at 3.
		 */
		public void putThumb(String url, String name, String timestamp, String size)
		{
			synchronized(m_thumbsMonitor)
			{
				ThumbHolder th = m_thumbs.get(url);
				if (th == null)
				{
					th = new ThumbHolder(m_thumbs.size(), name, timestamp, size);
				}
				else
				{
					th.name = name;
					th.timestamp = timestamp;
					th.size = size;
				}
				m_thumbs.put(url, th);
			}
		}

		public void putThumb(String url, String name)
		{
			putThumb(url, name, null, null);
		}
		
		/**
		 * Attaches a thumbnail only to a URL already present; an unknown URL is ignored, so the
		 * entry must be put first.
		 */
		public void putThumb(String url, Drawable d)
		{
			synchronized(m_thumbsMonitor)
			{
				ThumbHolder th = m_thumbs.get(url);
				if (th != null)
				{
					th.drawable = d;
				}
			}
		}

		public int getThumbCount()
		{
			synchronized(m_thumbsMonitor)
			{
				return m_thumbs.size();
			}
		}

		/**
		 * Each lookup by order scans all entries, so it costs time linear in the count, and
		 * drawing one row makes several such lookups.
		 */
		public Drawable getDrawable(int thumbNumber)
		{
			synchronized(m_thumbsMonitor)
			{
				for (ThumbHolder th : m_thumbs.values())
				{
					if (thumbNumber == th.order)
						return th.drawable;
				}
				return null;
			}
		}

		public String getUrl(int thumbNumber)
		{
			synchronized(m_thumbsMonitor)
			{
				for (Map.Entry<String, ThumbHolder> pairs : m_thumbs.entrySet())
				{
					if (thumbNumber == pairs.getValue().order)
						return pairs.getKey();
				}
				return null;
			}
		}

		public String getName(int thumbNumber)
		{
			synchronized(m_thumbsMonitor)
			{
				for (ThumbHolder tn : m_thumbs.values())
				{
					if (thumbNumber == tn.order)
						return tn.name;
				}
				return null;
			}
		}

		public String getTimestamp(int thumbNumber)
		{
			synchronized(m_thumbsMonitor)
			{
				for (ThumbHolder tn : m_thumbs.values())
				{
					if (thumbNumber == tn.order)
						return tn.timestamp;
				}
				return null;
			}
		}

		public String getSize(int thumbNumber)
		{
			synchronized(m_thumbsMonitor)
			{
				for (ThumbHolder tn : m_thumbs.values())
				{
					if (thumbNumber == tn.order)
						return tn.size;
				}
				return null;
			}
		}

		/**
		 * Clearing also resets numbering: the next new URL put afterwards gets order 0.
		 */
		public void clear()
		{
			synchronized(m_thumbsMonitor)
			{
				m_thumbs.clear();
			}
		}
		
		private boolean isBackendSupportedThumbnailType(String url)
		{
			synchronized(m_thumbsMonitor)
			{
				ThumbHolder th = m_thumbs.get(url);
				if (th != null && th.name != null)
				{
					String fname = th.name;
					// Only names ending in .jpg, in any case, qualify: photo.JPG passes, while
					// photo.jpeg, photo.png and an entry with a null name get no thumbnail fetch.
					if (fname.toLowerCase().endsWith(".jpg"))
						return true;
				}
				return false;
			}
		}

		private Set<String> keySet()
		{
			return m_thumbs.keySet();
		}

		private static class ThumbHolder
		{
			/**
			 * Row position of this entry, fixed when it is first put; the adapter and context menu
			 * find entries by it.
			 */
			private int order;
			private String name;
			private String timestamp;
			private String size;
			private Drawable drawable;
			
			public ThumbHolder(int _order, String _name, String _timestamp, String _size)
			{
				order = _order;
				name = _name;
				timestamp = _timestamp;
				size = _size;
				drawable = null;
			}
		}
	}
}
