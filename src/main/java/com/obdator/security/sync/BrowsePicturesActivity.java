/*
 * Lists the image and video files of a remote album and lets the user open, download or delete
 * each one. onCreate reads the caption and album URL, finishing at once when the URL is missing.
 * It then starts EnumeratePicturesTask, which fills a fresh ThumbsHolder in the background and
 * publishes progress so the list appears first without thumbnails and then gains them row by row.
 * The ThumbsHolder is the shared state between the UI thread and the task, and each of its
 * accessors locks the holder per call. Adapter items are plain positions into that holder.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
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
import com.obdator.security.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Lists the pictures and videos of a remote album
 */
public class BrowsePicturesActivity extends BaseActivity {
	public static final String PICTURES_ALBUM_CAPTION = "album-caption";
	public static final String PICTURES_ALBUM_URL = "album-url";
	private ListView m_listView = null;
	private ThumbsHolder m_thumbsHolder;
	/**
	 * Request code that ties the folder pick started for a download to its handling in
	 * onActivityResult.
	 */
	static final int PICK_FOLDER_FOR_FILE_REQUEST = 12351;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.new_sync_picturelist);
		m_listView = (ListView) findViewById(R.id.ListView01);
		m_listView.setEmptyView(findViewById(R.id.ListViewEmpty));
		
		String caption = getIntent().getStringExtra(PICTURES_ALBUM_CAPTION);
		if (caption != null && caption.length() > 0) {
			TextView tv = (TextView) findViewById(R.id.myCaption);
			tv.setText(caption);
		}
		String url = getIntent().getStringExtra(PICTURES_ALBUM_URL);
		if (url == null) {
			finish();
			return;
		}
		
		EnumeratePicturesTask task = new EnumeratePicturesTask(url);
		task.execute();
		registerForContextMenu(m_listView);
		return;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The adapter's getItem returns the position itself, so counter equals the clicked row's
		// index into the ThumbsHolder.
		final int counter = (Integer) m_listView.getAdapter().getItem(adapterMenuInfo.position);
		menu.setHeaderTitle(getName(counter));
		// Item ids 1, 3 and 4 map to open, download and delete in onContextItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.sync_menu_ctx_fileopen);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.sync_menu_ctx_filedownload);
		menu.add(Menu.NONE, 4, Menu.NONE, R.string.sync_menu_ctx_filedelete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = (Integer) m_listView.getAdapter().getItem(menuInfo.position);
		switch (item.getItemId()) {
			case 1:
				SingleFileTask.openRemoteFile(this, getUrl(position), getName(position));
				return true;
			case 2:
				return true;
			case 3: {
				selectFolderAndDownloadFile(getUrl(position), getName(position));
				return true;
			}
			case 4:
				showDeleteFileOrFolderDialog(position);
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		SyncActivity.pingPin(this);
		super.onPause();
	}
	
	private void selectFolderAndDownloadFile(String paramUrl, String paramName) {
		String [] params = new String[2];
		params[0] = paramUrl;
		params[1] = paramName;
		// Only local containers are offered, so with a single local container the folder browser
		// opens straight on external storage. The url and name ride along as passthrough extras.
		BrowseFoldersActivity.startActivityForResult(this, PICK_FOLDER_FOR_FILE_REQUEST, params, true, false);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Paste returns RESULT_OK, while Cancel finishes without a result and so arrives as
		// RESULT_CANCELED.
		if (requestCode == PICK_FOLDER_FOR_FILE_REQUEST && resultCode != Activity.RESULT_CANCELED) {
			String dstPath = data.getStringExtra(BrowseFoldersActivity.BROWSE_FOLDER_RESULT);			
			String [] params = data.getStringArrayExtra(BrowseFoldersActivity.BROWSE_FOLDER_PASSTHRU);
			String url = null;
			String name = null;
			// The passthrough array must hold at least url and name, as built in
			// selectFolderAndDownloadFile; otherwise no download starts.
			if (params != null && params.length > 1) {
				url = params[0];
				name = params[1];
			}

			if (dstPath != null && url != null && name != null) {
				SingleFileTask.startDownloadOneFileTask(this, dstPath, true, name, url);
			}
		}
		return;		
	}
	
	private void showDeleteFileOrFolderDialog(final int counter) {	
		// The url is captured when the dialog opens, so the delete targets the item that was shown
		// even if rows change before OK is pressed.
		final String url = getUrl(counter);
		AlertDialog confirmDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.sync_dlg_title_confirm_delete_item)
		.setMessage(R.string.sync_dlg_msg_confirm_delete_item)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Thread thread = new Thread() {
				    @Override
				    public void run() {
				    	DeviceDataSource.deleteItem(getApplicationContext(), url);
				    }
				};
				// The server delete runs on its own thread while the row is removed from the list
				// immediately, without waiting for the delete to finish.
				thread.start();
				removeThumbAndNotify(counter);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		confirmDialog.show();
		return;
	}
	
	private void removeThumbAndNotify(int position) {
        m_thumbsHolder.removeThumb(position);
		ImageAdapter adapter = (ImageAdapter) m_listView.getAdapter();
		// Redraws the list after the holder shrinks, so positions after the removed row shift down
		// by one.
		adapter.notifyDataSetChanged();
	}
	
	private String getUrl(int position) {		
        return m_thumbsHolder.getUrl(position);
    }
    
    private String getName(int position) {		
        return m_thumbsHolder.getName(position);
    }
    
    private class ImageAdapter extends BaseAdapter {
		private android.graphics.drawable.Drawable m_defaultThumb;
		
		public ImageAdapter() {
			// Loading placeholder loaded once and shown for every row whose thumbnail has not
			// arrived yet.
			m_defaultThumb = getResources().getDrawable(R.drawable.sync_loading);
		}
		
		@Override
		public int getCount() {
			// Reports zero until onPreExecute has created the holder.
			return m_thumbsHolder == null ? 0 : m_thumbsHolder.getThumbCount();
		}
	
		@Override
		public Object getItem(int position) {	
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		//Get a View that displays the data at the specified position in the data set. You can either create a View manually or inflate it from an XML layout file. When the View is inflated, the parent View (GridView, ListView...) will apply layout parameters using layoutParams attribute of View passed to this method.
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once, and their views are cached in a ViewHolder tag so
			// recycled rows skip the findViewById calls.
			if (convertView == null) {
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
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Setup text values
			/*
			 * 1. set icon if we have an image or if not then set generic file type icon for this extension type
			 * 2. set primary text title (file name) and secondary text -- modified date, file size	 
			 */									
			ThumbsHolder.ThumbHolder th = m_thumbsHolder.findByPosition(position);
			setThumbnail(holder, th.drawable, th.name);
            holder.fileName.setText(th.name);
            holder.fileDate.setText(SyncUtils.formatLastModified(th.timestamp));
            holder.fileSize.setText(SyncUtils.formatSize(th.size)); 
			return convertView;
		}
	
	    private class ViewHolder {
	        ImageView thumbnail;
	        TextView thumbnail_ext;
	        TextView thumbnail_ext_bg;
	        TextView fileName;
	        TextView fileDate;
	        TextView fileSize;
	    }
	    
	    private void setThumbnail(ViewHolder holder, android.graphics.drawable.Drawable d, String name) {
	    	// Without a drawable, the placeholder shows the file extension in both text views.
	    	// With a real thumbnail those views are cleared, so a recycled row does not keep a
	    	// stale extension.
	    	if (d == null) {// use default icon 
				holder.thumbnail.setImageDrawable(m_defaultThumb);
				String extension = SyncUtils.extractFileExtension(name);	
				holder.thumbnail_ext.setText(extension);
				holder.thumbnail_ext_bg.setText(extension);
			} else {//use the real thumb
				holder.thumbnail.setImageDrawable(d);
				holder.thumbnail_ext.setText("");
				holder.thumbnail_ext_bg.setText("");
			}
	    }
	
	}
	
	private class EnumeratePicturesTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Requested thumbnail size in pixels, passed to getImageThumb.
		 */
		private final static int THUMB_WIDTH = 96;
		private final static int THUMB_HEIGHT = 96;
		
		private String m_rootUri;		
		
		public EnumeratePicturesTask(String rootUri) {
			m_rootUri = rootUri;
		}
	
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
			findViewById(R.id.ListViewEmptyProgBar).setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.ListViewEmptyText);
			tv.setText(R.string.loading);
			// Runs on the UI thread before doInBackground, so the background loop always fills a
			// fresh, empty holder.
			m_thumbsHolder = new ThumbsHolder();
		}
	
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The first progress update attaches the adapter, and later ones only ask it to
			// redraw.
			if (m_listView.getAdapter() == null) {
				m_listView.setAdapter(new ImageAdapter());
			}
			else {
				ImageAdapter adapter = (ImageAdapter) m_listView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
		
	    @Override
		protected Void doInBackground(Void... params) {
	    	HashSet<String> seenUrls = new HashSet<String>();
  			HashMap<String, HashMap<String, String>> contents;
  			
	    	// Each entry is a map keyed by isfolder, name, url, timestamp and size.
	    	contents = DeviceDataSource.enumRemoteFolderContents(getApplicationContext(), m_rootUri, false, null, true);
  			if (contents != null && contents.size() > 0){
  				for (HashMap<String, String> content : contents.values())
  				{
  					// Keeps only non-folders whose name maps to an image or video MIME type.
  					// Example: two entries with the same url add one row, because seenUrls.add
  					// returns false the second time.
  					if(!content.get("isfolder").equals("1") && isMediaFile(content.get("name"))) {
  						if (seenUrls.add(content.get("url"))) {
  							m_thumbsHolder.putThumb(content.get("url"), content.get("name"), content.get("timestamp"), content.get("size"));  							
  						}
  					}
  				}
  			}
  			seenUrls.clear();  			
  			
  			// show the list without thumbnails straight away
  			publishProgress(0);
  			
  			// The items are copied once under the holder's lock. Each fetched thumb publishes progress so rows
  			// fill in one by one.
  			ArrayList<ThumbsHolder.ThumbHolder> items;
  			synchronized (m_thumbsHolder) {
  			    items = new ArrayList<ThumbsHolder.ThumbHolder>(m_thumbsHolder.m_thumbs);
  			}
  			for (ThumbsHolder.ThumbHolder value : items) {
  			    if(value != null && value.drawable == null) {
  			        // This check returns true for every url, so every item without a drawable gets
  			        // a fetch.
  			        if(m_thumbsHolder.isBackendSupportedThumbnailType(value.url)) {
  			        	value.drawable = DeviceDataSource.getImageThumb(getApplicationContext(), value.url, THUMB_WIDTH, THUMB_HEIGHT);
  			        }

	  		        // Published for every item without a drawable, even when the fetch returned
	  		        // null, so the row redraws with either the thumbnail or the placeholder.
	  		        publishProgress(1);  			        
  			    }
  			}
  			
  			return null;
		}

		private boolean isMediaFile(String name) {
			String ext = SyncUtils.getMimeTypeFromExtension(name);
			// Example: a name that getMimeTypeFromExtension maps to image/jpeg passes, while a
			// name with no known MIME type gives null and is skipped.
			return ext != null && (ext.startsWith("image/") || ext.startsWith("video/"));	
		}

		@Override
		protected void onPostExecute(Void v) {
			// With no media found, the empty view's text switches from loading to no items. The
			// progress indicators are hidden in every case.
			if (m_thumbsHolder.getThumbCount() < 1) {
				TextView tv = (TextView) findViewById(R.id.ListViewEmptyText);
				tv.setText(R.string.no_items);
			}
			
			findViewById(R.id.ListViewEmptyProgBar).setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	public static class ThumbsHolder {
		/**
		 * Ordered list whose indices are the adapter positions. It is guarded by the holder's own
		 * monitor, which the task also locks when copying it.
		 */
		private final ArrayList<ThumbHolder> m_thumbs;
		
		public ThumbsHolder() {
			m_thumbs = new ArrayList<ThumbHolder>();			
		}
		
		private synchronized ThumbHolder findByPosition(int position) {
	        return m_thumbs.get(position);
	    }
		
		private synchronized void putThumb(String url, String name, String timestamp, String size) {
			m_thumbs.add(new ThumbHolder(url, name, timestamp, size));
		}
		
		/**
		 * Adds a thumb without timestamp and size.
		 * @param url Item url
		 * @param name File name
		 */
		public void putThumb (String url, String name) {
			// Adds the entry with a null timestamp and size.
			this.putThumb(url, name, null, null);
		}
		
		public synchronized int getThumbCount() {
			return m_thumbs.size();
		}
		
		private void removeThumb(int position) {
	        // The lookup takes and releases the lock before the removal block takes it again.
	        ThumbHolder value = findByPosition(position);
	    	synchronized (this) {	    		
		        if (value != null) {
		        	m_thumbs.remove(position);
		        }
	    	}
	    }
		
		public String getUrl(int position) {
			ThumbHolder th = findByPosition(position);
			// Returns null when the lookup yields no entry.
			return th!=null?th.url:null;
		}
		
		public String getName(int position) {
			ThumbHolder th = findByPosition(position);
			return th!=null?th.name:null;
		}
		
		public String getTimestamp(int position) {
			ThumbHolder th = findByPosition(position);
			return th!=null?th.timestamp:null;
		}
		private boolean isBackendSupportedThumbnailType(String url) {
			return true;
		}

		private static class ThumbHolder {
		    private String url;
		    /**
		     * Stays null until the task fetches the thumbnail, and a null value makes the adapter
		     * show the placeholder.
		     */
		    private Drawable drawable;
		    private String name;
		    private String timestamp;
		    private String size;

		    public ThumbHolder(String url, String name, String timestamp, String size){
		        this.url = url;
		        this.name = name;
		        this.timestamp = timestamp;
		        this.size = size;
		        drawable = null;
		    }
		}
		
	}
}
