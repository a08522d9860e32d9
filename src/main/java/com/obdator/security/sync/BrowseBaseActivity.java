/*
 * Shows one folder at a time in a ListView, either a local directory or a remote listing from
 * DeviceDataSource, and marks each file with a sync state by comparing local MD5 hashes and
 * timestamps with the remote entries. A subclass calls initialize, which seeds the path-to-URL
 * cache and calls goToFolder; goToFolder updates the synchronized flag, records m_curBrowsePath
 * and starts an EnumerateNetworkFoldersTask. The task's doInBackground picks a local, remote or
 * favorites enumeration, and onPostExecute, only if its path is still current, rebuilds the
 * parallel lists m_fileInfos and m_thumbNails through createFileInfos. The adapter reads those
 * lists directly, and the browser cache is shared by the UI thread and the task under its own
 * monitor.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.BaseActivity;
import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Subclasses must call initialize after onCreate, because isRootPath, getRelativeBrowsePath and
 * Back handling all dereference m_rootPath, which only initialize sets.
 */
public abstract class BrowseBaseActivity extends BaseActivity {
	/**
	 * Seeds the browser cache for the root path and, when browsing remotely at the root, replaces
	 * the task's URL in doInBackground.
	 */
	private String m_rootUri = "";
	private String m_rootLPath; // Used only for handling synchronization
	private String m_rootRPath; // Used only for handling synchronization
	private String m_rootPath; // File path for root
	/**
	 * Set only by updateSynchronizedFlag, always with a trailing slash; while m_synchronizedFolder
	 * is true, paths under it skip the DeviceDataSource query.
	 */
	private String m_currentSyncRoot; // Top folder that is/was synchronized
	private View m_listView;
	/**
	 * Parallel to m_thumbNails: index i of each describes the same row. Both are rebuilt together
	 * in createFileInfos, and this list is nulled while a listing loads so the adapter reports
	 * zero rows.
	 */
	private ArrayList<HashMap<String, String>> m_fileInfos;
	private ArrayList<Drawable> m_thumbNails;
	private BrowseFoldersAdapter m_listAdapter;
	/**
	 * Copied from the intent extra in onCreate and only read back through isSyncableFolder.
	 */
	private boolean m_isSyncablePath;
	/**
	 * Set in goToFolder before the task starts, so onPostExecute can tell whether its result still
	 * belongs to the folder on screen.
	 */
	private String m_curBrowsePath;
	/**
	 * True while the current folder, or a checked ancestor recorded in m_currentSyncRoot, is
	 * synchronized; it switches the header icon and the local sync marking.
	 */
	private boolean m_synchronizedFolder = false;

	/**
	 * Intent extra keys read in onCreate; the icon id extra is a string that setRootIcon parses as
	 * a resource id.
	 */
	public static final String BROWSE_ROOT_NAME = "root-name";
	public static final String BROWSE_ROOT_URL = "root-url";
	public static final String BROWSE_ROOT_ICONID = "root-iconid";
	public static final String BROWSE_ROOT_LPATH = "root-lpath";
	public static final String BROWSE_ROOT_RPATH = "root-rpath";
	public static final String BROWSE_ROOT_SYNCABLE = "root-syncable"; // whether the root path of this folder is syncable

	// Browser types
	public enum BrowserType {BASE, DEVICE, FOLDERS, LOCAL, MAGIC, PICTURES}

	/**
	 * Subclasses override this; within this class only FOLDERS changes behaviour, through
	 * hideFiles.
	 */
	protected BrowserType getBrowserType() {
		return BrowserType.BASE;
	}

	private boolean hideFiles() {
		return getBrowserType() == BrowserType.FOLDERS;
	}

	/**
	 * Stored as the tag of each row view so recycled rows skip findViewById; handleItemClick also
	 * reads fileName from it to build the child path.
	 */
	protected static final class ViewHolder {
		TextView fileName;
		ImageView fileThumb;
		TextView fileLastModified;
		TextView fileSize;
	}

	/**
	 * Preference key shared by setLocalDefaultFolder and goToLocalDefaultFolder.
	 */
	private static final String SYNC_LOCAL_DEFAULT_FOLDER = "SYNC_LOCAL_DEFAULT_FOLDER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the launch extras and builds the header, but starts no listing; that waits for the
		// subclass's initialize call.
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.new_sync_devicebrowse);
		m_listView = findViewById(android.R.id.list);
		m_rootUri = getIntent().getStringExtra(BROWSE_ROOT_URL);
		m_rootLPath = getIntent().getStringExtra(BROWSE_ROOT_LPATH);
		// The trailing slash lets getCurrentLPath append the relative browse path directly, e.g.
		// "/x/y/" plus "a/b/".
		if (m_rootLPath != null)
			m_rootLPath = SyncUtils.addTrailingSlash(m_rootLPath);
		m_rootRPath = getIntent().getStringExtra(BROWSE_ROOT_RPATH);
		// The appended colon makes getCurrentRPath yield "A:B:" at the root and "A:B:a/b/" below
		// it, which doInBackground splits on colons.
		if (m_rootRPath != null)
			m_rootRPath += ":";
		// m_synchronizedFolder is still false here, so the icon comes from the icon id extra.
		setRootIcon();
		m_isSyncablePath = getIntent().getBooleanExtra(BROWSE_ROOT_SYNCABLE, false);
		String rootName = getIntent().getStringExtra(BROWSE_ROOT_NAME);
		if (rootName == null)
			rootName = "Unspecified";
		((TextView) findViewById(R.id.device_name)).setText(rootName);
		View quitBtn = findViewById(R.id.quit_image);
		quitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Only logs and shows a toast; the activity keeps running without external storage.
		checkSdCard();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back climbs one folder level instead of closing the activity; at the root, or before any
		// folder was opened, the default handling runs. The null URL makes goToFolder take the
		// parent's URL from the browser cache.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (m_curBrowsePath != null) && !isRootPath(m_curBrowsePath)) {
			handled = true;
			goToFolder(getParentPathFromPath(m_curBrowsePath), null);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return(handled);
	}

	@Override
	protected void onPause() {
		SyncActivity.pingPin(this);
		super.onPause();
	}

	/**
	 * The cache is cleared and seeded with root to m_rootUri before goToFolder, so the root lookup
	 * finds its URL; createListAdapter wires the list only on its first call.
	 */
	protected final void initialize(String rootPath) {
		m_rootPath = addTrailingSlash(rootPath);
		createBrowserCache(m_rootPath, m_rootUri);
		createListAdapter();
		goToFolder(m_rootPath, null);
		registerForContextMenu(m_listView);
	}

	public static String getLocalSynchronizedRoot() {
		// Builds the folder path under the external storage root and calls SyncUtils.createNomedia
		// on it on every call.
		String lsr = SyncUtils.getExternalStorageRoot() + "WebrootAnywhere/";

		SyncUtils.createNomedia(lsr, true);

		return(lsr);
	}

	public static String getLocalFavoritesFolder() {
		return(getLocalSynchronizedRoot() + "WebrootFavorites/");
	}

	protected static String addTrailingSlash(String s) {
		return(SyncUtils.addTrailingSlash(s));
	}

	protected final String getParentFromBrowserCache(String path) {
		// Returns the URL recorded for the parent folder, or null if that parent was never cached;
		// the remote listing uses it for its parent entry.
		return (getFromBrowserCache(getParentPathFromPath(path)));
	}

	/**
	 * Example: root "/mnt/sd/" and current "/mnt/sd/a/b" give "/mnt/sd/a/b/", then "a/b/". A path
	 * outside the root is returned whole, minus a leading slash.
	 */
	protected final String getRelativeBrowsePath() {
		String result = addTrailingSlash(m_curBrowsePath);

		if(result.startsWith(m_rootPath)) {
			result = result.substring(m_rootPath.length());
		}

		return(SyncUtils.removeLeadingSlash(result));
	}

	protected final String getCurrentLPath() {
		// Null when the launch intent had no local path extra; getCurrentRPath follows the same
		// rule for the remote one.
		return m_rootLPath == null ? null : (m_rootLPath + getRelativeBrowsePath());
	}

	protected final String getCurrentRPath() {
		return m_rootRPath == null ? null : (m_rootRPath + getRelativeBrowsePath());
	}

	protected final String getCurrentBrowsePath() {
		return m_curBrowsePath;
	}

	protected final void refreshView() {
		// The null URL makes goToFolder reuse the cached URL for the current path.
		goToFolder(m_curBrowsePath, null);
	}

	protected final BaseAdapter getListAdapter() {
		return m_listAdapter;
	}

	// Protected virtual methods

	protected boolean isRootPath(String path) {
		// Both sides end in a slash (m_rootPath since initialize), so "/r" and "/r/" count as the
		// root.
		return m_rootPath.equals(addTrailingSlash(path));
	}

	protected boolean isSyncableFolder() {
		return m_isSyncablePath;
	}

	protected boolean isFolderSynchronized(String path) {
		// A null path asks only the cached flag; otherwise a folder counts as synchronized if the
		// flag is set or DeviceDataSource reports that path.
		return path == null ? m_synchronizedFolder : (m_synchronizedFolder || isFolderSynchronized(path, null));
	}

	protected boolean isFolderSynchronized(String path, String url) {
		return DeviceDataSource.isSynchronizedFolder(this, path, url);
	}

	protected void updateSynchronizedFlag(String path, String url) {
		// Re-queries unless already synchronized and the new path lies under the recorded sync
		// root. Example: root "/r/a/" keeps the flag for "/r/a/b" with no query, but "/r/c" is
		// checked again. m_currentSyncRoot is only read when the flag is true, and the flag only
		// becomes true together with setting it.
		if (!m_synchronizedFolder || (m_currentSyncRoot.length() <= 0) ||
			!addTrailingSlash(path).startsWith(m_currentSyncRoot)) {
			if (isFolderSynchronized(path, url)) {
				m_synchronizedFolder = true;
				m_currentSyncRoot = addTrailingSlash(path);
			} else {
				m_synchronizedFolder = false;
			}
			// The header icon is refreshed after every re-query, as the flag may have flipped
			// either way.
			setRootIcon();
		}
	}

	/**
	 * The synced-folder icon overrides the intent's icon; with no icon id extra the image is
	 * hidden.
	 */
	private void setRootIcon() {
		ImageView imageview = (ImageView) findViewById(R.id.device_image);

		if (m_synchronizedFolder) {
			imageview.setVisibility(View.VISIBLE);
			imageview.setImageResource(R.drawable.sync_folder_synced);
		} else {
			String strIconId = getIntent().getStringExtra(BROWSE_ROOT_ICONID);
			if (strIconId == null) {
				imageview.setVisibility(View.GONE);
			} else {
				imageview.setVisibility(View.VISIBLE);
				// A non-numeric icon id extra makes parseInt throw NumberFormatException.
				imageview.setImageResource(Integer.parseInt(strIconId));
			}
		}
	}

	// Private methods

	private void updateListAdapter() {
		// Must follow any change to m_fileInfos or m_thumbNails, since the adapter holds no copy
		// of its own.
		m_listAdapter.notifyDataSetChanged();
	}

	private String getParentPathFromPath(String path) {
		String s = SyncUtils.extractParentPathFromPath(path);
		
		// A null parent falls back to File.separator, so the result is never null.
		return(s == null ? File.separator : s);
	}

	/**
	 * Maps slash-terminated paths to URLs as the user navigates, so Back and refresh, which pass a
	 * null URL, can recover them. It is read from the background task too, hence the monitor.
	 */
	private final HashMap<String, String> m_browserCache = new HashMap<String, String>();
	private final Object m_browserCacheMonitor = new Object();

	private void addToBrowserCache(String path, String url) {
		// Null or empty paths and URLs are ignored, so navigating with an uncached URL stores
		// nothing.
		if((path != null) && (url != null) && (path.length() > 0) && (url.length() > 0)) {
			String s = addTrailingSlash(path);
			synchronized(m_browserCacheMonitor) {
				// The first URL stored for a path is kept; later ones for the same path are
				// dropped.
				if(m_browserCache.get(s) == null) {
					m_browserCache.put(s, url);
				}
			}
		}
	}

	private String getFromBrowserCache(String path) {
		synchronized(m_browserCacheMonitor) {
			return(path == null ? null : m_browserCache.get(addTrailingSlash(path)));
		}
	}

	private void createBrowserCache(String path, String url) {
		synchronized(m_browserCacheMonitor) {
			// addToBrowserCache takes the same monitor again, which Java's reentrant locks allow.
			m_browserCache.clear();
			addToBrowserCache(path, url);
		}
	}

	private Drawable getThumb(int iconId) {
		return(getResources().getDrawable(iconId));
	}

	private String getDisplayName(HashMap<String, String> fileInfo) {
		String lname = fileInfo.get("lname");
		// The "lname" key, set in createFileInfos when an entry's map key differs from its "name",
		// wins when non-empty.
		return(((lname == null) || (lname.length() <= 0)) ? fileInfo.get("name") : lname);
	}

	/**
	 * Returns false on null without touching the lists; otherwise it replaces both lists, sorted,
	 * with one thumbnail per entry.
	 */
	private boolean createFileInfos(HashMap<String, HashMap<String, String>> folderContents) {
		if(folderContents == null) {
			return(false);
		}

		// modifies folderContents (removes files)
		if (hideFiles()) {
			// In FOLDERS mode every entry whose isfolder is not "1", including ones without the
			// key, is removed from the caller's map, so the empty label set in onPostExecute
			// counts only folders.
			Iterator<Map.Entry<String, HashMap<String, String>>> it = folderContents.entrySet().iterator();
			HashMap<String, String> fileInformation;
			while (it.hasNext()) {
				Map.Entry<String, HashMap<String, String>> pairs = it.next();
				fileInformation = pairs.getValue();
				if (!"1".equals(fileInformation.get("isfolder"))) {
					it.remove(); // removes the current element
				}
			}
		}

		int listSize = folderContents.size();
		m_thumbNails = new ArrayList<Drawable>(listSize);
		m_fileInfos = new ArrayList<HashMap<String, String>>(listSize);
		// Each drawable is loaded once per listing and shared by all rows that use it.
		Drawable folderThumb = getThumb(R.drawable.sync_folder);
		Drawable folderSyncedThumb = getThumb(R.drawable.sync_folder_synced);
		Drawable fileThumb = getThumb(R.drawable.file);
		Drawable fileOkThumb = getThumb(R.drawable.sync_file_ok);
		Drawable fileUpThumb = getThumb(R.drawable.sync_file_up);
		Drawable fileDownThumb = getThumb(R.drawable.sync_file_down);
		Drawable fileUpRedThumb = getThumb(R.drawable.sync_file_up_red);
		Drawable fileDownRedThumb = getThumb(R.drawable.sync_file_down_red);
		Drawable fileErrorThumb = getThumb(R.drawable.sync_file_error);

		for (Map.Entry<String, HashMap<String, String>> entry : folderContents.entrySet()) {
			String filename = entry.getKey();
			HashMap<String, String> fileInformation = entry.getValue();
			// Keeps the map key as the display name when it differs from the entry's own name.
			if (!filename.equals(fileInformation.get("name"))) {
				fileInformation.put("lname", filename);
			}
		}

		m_fileInfos.addAll(folderContents.values());
		// Order: ".." first, then folders before files, each group by case-sensitive
		// String.compareTo, so "B" sorts before "a". An entry missing name or isfolder throws
		// inside the try and compares as equal.
		Collections.sort(m_fileInfos, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> m1, HashMap<String, String> m2) {
				try {
					String name1 = m1.get("name");
					String name2 = m2.get("name");
					boolean isfolder1 = m1.get("isfolder").equals("1");
					boolean isfolder2 = m2.get("isfolder").equals("1");

					if (name1.equals("..")) {
						return(-1);
					}
					if (name2.equals("..")) {
						return(1);
					}
					if (isfolder1 == isfolder2) {
						return(name1.compareTo(name2));
					} else if (isfolder1) {
						return(-1);
					} else if (isfolder2) {
						return(1);
					}
				} catch (Exception e) {}
				return(0);
			}
		});

		for (HashMap<String, String> fileInformation : m_fileInfos) {
			// Every entry must carry isfolder here; unlike the comparator, this loop does not
			// catch a missing key.
			boolean directory = fileInformation.get("isfolder").equals("1");

			logVerbose("BrowseBaseActivity:createFileInfos: adding " +
					   (directory ? "folder " : "file ") +
					   fileInformation.get("name") +
					   " at url " +
					   fileInformation.get("url"));

			// Any non-null synchronize value gives a folder the synced icon; for files the value
			// is matched case-insensitively, and unknown values keep the plain file icon.
			String sync = fileInformation.get("synchronize");
			if (directory) {
				if (sync == null) {
					m_thumbNails.add(folderThumb);
				} else {
					m_thumbNails.add(folderSyncedThumb);
				}
			} else {
				Drawable thumb = fileThumb;
				if (sync != null) {
					if (sync.equalsIgnoreCase("ok")) {
						thumb = fileOkThumb;
					}
					if (sync.equalsIgnoreCase("up")) {
						thumb = fileUpThumb;
					}
					if (sync.equalsIgnoreCase("down")) {
						thumb = fileDownThumb;
					}
					if (sync.equalsIgnoreCase("up-red")) {
						thumb = fileUpRedThumb;
					}
					if (sync.equalsIgnoreCase("down-red")) {
						thumb = fileDownRedThumb;
					}
					if (sync.equalsIgnoreCase("error")) {
						thumb = fileErrorThumb;
					}
				}
				m_thumbNails.add(thumb);
			}
		}

		return(true);
	}

	private void checkSdCard() {
		// Only MEDIA_MOUNTED counts as available; a read-only mount also triggers the warning
		// toast.
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = true;
		}

		if(externalStorageAvailable) {
			// External storage is available
			Log.v("SD card is writable");
		} else {
			// We cannot find a writable external storage directory
			Log.e("SD card is not writable");
			WebrootToast.showLongToast(this, R.string.sync_sdcard_missing, 1);
		}
	}

	// Enumerates the contents of a local folder and, when urlToSync is given, compares it with its network copy,
	// storing the result in each file's "synchronize" entry.
	// isRoot indicates that this is the root path, and therefore no parent folder entry is added.
	private HashMap<String, HashMap<String, String>> enumerateLocalFolderContents(String path, String urlToSync, boolean isRoot) {
		// Only absolute paths are listed; returning null makes the task report failure and show
		// the no-items label.
		if ((path == null) || (path.length() < 1) || !path.startsWith("/")) {	// Invalid path
			return(null);
		}

		HashMap<String, String> fileInformation;
		HashMap<String, HashMap<String, String>> remoteFolderContents = null;

		if (urlToSync != null) {
			// Fetches the remote counterpart of this folder, without a parent entry, to compare
			// against the local files.
			remoteFolderContents = getRemoteFolderContents(getApplicationContext(), urlToSync, false, "");

			if (remoteFolderContents != null) {
				Iterator<Map.Entry<String, HashMap<String, String>>> it = remoteFolderContents.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, HashMap<String, String>> pairs = it.next();
					fileInformation = pairs.getValue();
					// Remote subfolders are created locally, one level and ignoring the result,
					// and removed from the remote map so only files are left to match. This runs
					// before listFiles, so the new folders appear in the listing.
					if ("1".equals(fileInformation.get("isfolder"))) {
						new File(addTrailingSlash(path) + fileInformation.get("name")).mkdir();
						it.remove(); // removes the current element
					}
				}
			}
		}

		File[] files = new File(path).listFiles();
		if (files == null) {
			return(null);
		}

		HashMap<String, HashMap<String, String>> folderContents = new HashMap<String, HashMap<String, String>>();

		// The root gets no ".." entry; elsewhere the entry points at the parent path and is marked
		// parent-folder for handleItemClick.
		if (!isRoot) {
			fileInformation = new HashMap<String, String>();
			fileInformation.put("name", "..");
			fileInformation.put("url", getParentPathFromPath(path));
			fileInformation.put("isfolder", "1");
			fileInformation.put("parent-folder", "1");
			folderContents.put("..", fileInformation);
		}

		for (File file : files) {
			fileInformation = new HashMap<String, String>();
			String name = file.getName();
			String fpath = file.getPath();
			fileInformation.put("name", name);
			fileInformation.put("url", fpath);
			if (file.isDirectory()) {
				fileInformation.put("isfolder", "1");
				// The marker "folder" makes createFileInfos show the synced-folder icon for this
				// subfolder.
				if (isFolderSynchronized(fpath)) {
					fileInformation.put("synchronize", "folder");
				}
			} else {
				fileInformation.put("isfolder", "0");
				fileInformation.put("size", file.length() + "");
				fileInformation.put("timestamp", SyncUtils.millisecondsToYYYYMMDDhhmmss(file.lastModified()));

				// If we have a synchronized folder
				if (remoteFolderContents != null) {
					// Decision order: no remote file of that name gives "up-red"; equal hashes
					// give "ok"; otherwise a missing remote timestamp gives "error", and
					// compareTimestamps below zero gives "up", above zero "down", zero "error".
					HashMap<String, String> sfileInformation = remoteFolderContents.get(name);
					// If there's no corresponding file on the network
					if (sfileInformation == null) {
						fileInformation.put("synchronize", "up-red");
					} else {
						// Matched files leave the remote map, so whatever remains afterwards
						// exists only remotely.
						remoteFolderContents.remove(name);
						fileInformation.put("rurl", sfileInformation.get("url")); // Remote URL (don't overwrite URL, it points to local)
						String localHash = SyncUtils.computeMD5Hash(file);
						String remoteHash = sfileInformation.get("hash");
						// A missing remote hash makes equalsIgnoreCase return false, so the entry
						// falls through to the timestamp test.
						if (localHash.equalsIgnoreCase(remoteHash)) {
							fileInformation.put("synchronize", "ok");
						} else {	// hashes don't match
							String timestamp = sfileInformation.get("timestamp");
							if (timestamp == null) {
								fileInformation.put("synchronize", "error");
							} else {
								int temp = SyncUtils.compareTimestamps(timestamp, file);
								if (temp < 0) {
									fileInformation.put("synchronize", "up");
								} else if (temp > 0) {
									fileInformation.put("synchronize", "down");
								} else {
									fileInformation.put("synchronize", "error");
								}
							}
						}
					}
				} else if (isFolderSynchronized(null)) { // remoteFolderContents == null, but we still have a synchronized local folder
					fileInformation.put("synchronize", "up-red");
				}
			}

			folderContents.put(name, fileInformation);
		}

		// Remote-only files are added as "down-red" and keep their remote url, since no local file
		// exists.
		if (remoteFolderContents != null) {
			Collection<HashMap<String, String>> values = remoteFolderContents.values();
			for (Iterator<HashMap<String, String>> iter = values.iterator(); iter.hasNext(); ) {
				fileInformation = iter.next();
				fileInformation.put("synchronize", "down-red");
				fileInformation.remove("hash");

				folderContents.put(fileInformation.get("name"), fileInformation);
			}
		}

		return(folderContents);
	}

	/**
	 * True when any non-folder entry carries a synchronize value, which decides whether the
	 * favorites folder is overlaid.
	 */
	private boolean areThereFavorites(HashMap<String, HashMap<String, String>> folderContents) {
		if (folderContents != null) {
			Collection<HashMap<String, String>> values = folderContents.values();
			for (Iterator<HashMap<String, String>> iter = values.iterator(); iter.hasNext(); ) {
				HashMap<String, String> fileInformation = iter.next();

				if (!"1".equals(fileInformation.get("isfolder"))) {
					if (fileInformation.get("synchronize") != null) {
						return (true);
					}
				}
			}
		}

		return(false);
	}

	private HashMap<String, HashMap<String, String>> enumerateRemoteFolderContents(String url, String pathToSync, boolean isRoot) {
		if (url == null) {	// Invalid url
			return(null);
		}

		HashMap<String, String> fileInformation;
		HashMap<String, HashMap<String, String>> folderContents;

		// Below the root the listing gets a parent entry whose URL is the cached parent of the
		// current path.
		if (isRoot) {
			folderContents = getRemoteFolderContents(getApplicationContext(), url, false, null);
		} else {
			folderContents = getRemoteFolderContents(getApplicationContext(), url, true, getParentFromBrowserCache(m_curBrowsePath));
		}

		File[] files = null;
		boolean favorites = false;
		// For a synchronized folder the local mirror is found through getCurrentLPath; with no
		// local root path the remote listing is returned untouched, before the hash keys are
		// stripped.
		if (isFolderSynchronized(null)) {
			String currentLPath = getCurrentLPath();
			if (currentLPath == null) {
				return(folderContents);
			}
			File currentSynced = new File(SyncUtils.removeTrailingSlash(currentLPath));
			// Creating the mirror first lets listFiles return an array even for a folder never
			// synced, and remote subfolders then get matching local folders.
			currentSynced.mkdirs(); // if not there yet
			files = currentSynced.listFiles();
			if (files != null) {
				if (folderContents == null) {
					// A failed remote listing still yields a map, so local files can be shown as
					// "up-red".
					folderContents = new HashMap<String, HashMap<String, String>>();
				} else {
					Collection<HashMap<String, String>> values = folderContents.values();
					for (Iterator<HashMap<String, String>> iter = values.iterator(); iter.hasNext(); ) {
						fileInformation = iter.next();
						if ("1".equals(fileInformation.get("isfolder"))) {
							new File(currentLPath + fileInformation.get("name")).mkdir();
						}
					}
				}
			}
		} else if (areThereFavorites(folderContents)) {
			// With no synchronized folder but some marked remote files, the favorites folder is
			// compared; the favorites flag stops local-only files from being added.
			favorites = true;
			String localFolder = getLocalFavoritesFolder();
			files = new File(localFolder).listFiles();
		}

		// folderContents is non-null whenever files is: the synced branch creates it, and
		// areThereFavorites returns false for null.
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory()) {
					String name = file.getName();

					fileInformation = folderContents.get(name);
					// A local file missing remotely is added as "up-red" only in the synchronized
					// case; in favorites mode it is skipped.
					if (fileInformation == null) {
						if (!favorites) {
							fileInformation = new HashMap<String, String>();
							fileInformation.put("name", name);
							fileInformation.put("isfolder", "0");
							fileInformation.put("synchronize", "up-red");
						}
					} else {
						// Remote entries without a synchronize mark are left as they are; marked
						// ones keep their remote URL in "rurl" and get the same hash and timestamp
						// rules as the local enumeration.
						if (fileInformation.get("synchronize") == null) {
							fileInformation = null;
						} else {
							fileInformation.put("rurl", fileInformation.get("url")); // Remote URL
							String localHash = SyncUtils.computeMD5Hash(file);
							String remoteHash = fileInformation.get("hash");
							if (localHash.equalsIgnoreCase(remoteHash)) {
								fileInformation.put("synchronize", "ok");
							} else {	// hashes don't match
								String timestamp = fileInformation.get("timestamp");
								if (timestamp == null) {
									fileInformation.put("synchronize", "error");
								} else {
									int temp = SyncUtils.compareTimestamps(timestamp, file);
									if (temp < 0) {
										fileInformation.put("synchronize", "up");
									} else if (temp > 0) {
										fileInformation.put("synchronize", "down");
									} else {
										fileInformation.put("synchronize", "error");
									}
								}
							}
						}
					}
					// Overlaid entries now point "url" at the local file and show its local size
					// and modification time.
					if (fileInformation != null) {
						fileInformation.put("url", file.getPath()); // Local path
						fileInformation.put("size", file.length() + "");
						fileInformation.put("timestamp", SyncUtils.millisecondsToYYYYMMDDhhmmss(file.lastModified()));
						folderContents.put(name, fileInformation);
					}
				}
			}
		}

		if (folderContents != null) {
			// Every entry leaves without its "hash" key.
			Collection<HashMap<String, String>> values = folderContents.values();
			for (Iterator<HashMap<String, String>> iter = values.iterator(); iter.hasNext(); ) {
				fileInformation = iter.next();
				fileInformation.remove("hash");
			}
		}

		return(folderContents);
	}

	/**
	 * Lists favorites through DeviceDataSource, passing the current connection state, and compares
	 * only local files whose names match an entry; local-only files are not added. A null listing
	 * is returned as is.
	 */
	private HashMap<String, HashMap<String, String>> enumerateFavoritesContents() {
		HashMap<String, HashMap<String, String>> folderContents = DeviceDataSource.enumFavorites(getApplicationContext(), isOnline());
		if (folderContents != null) {
			String localFolder = getLocalFavoritesFolder();
			File[] files = new File(localFolder).listFiles();
			if (files != null) {
				for (File file : files) {
					String fName = file.getName();
					HashMap<String, String> fileInformation = folderContents.get(fName);

					if (fileInformation != null) {
						if (file.isFile()) {
							fileInformation.put("rurl", fileInformation.get("url")); // Remote URL
							String localHash = SyncUtils.computeMD5Hash(file);
							String remoteHash = fileInformation.get("hash");
							boolean identical = localHash.equalsIgnoreCase(remoteHash);
							if (identical) {
								fileInformation.put("synchronize", "ok");
							} else {	// hashes don't match
								String timestamp = fileInformation.get("timestamp");
								if (timestamp == null) {
									fileInformation.put("synchronize", "error");
								} else {
									int temp = SyncUtils.compareTimestamps(timestamp, file);
									if (temp < 0) {
										fileInformation.put("synchronize", "up");
									} else if (temp > 0) {
										fileInformation.put("synchronize", "down");
									} else {
										fileInformation.put("synchronize", "error");
									}
								}
							}
							fileInformation.put("url", file.getPath()); // Local path
							fileInformation.put("size", file.length() + "");
							fileInformation.put("timestamp", SyncUtils.millisecondsToYYYYMMDDhhmmss(file.lastModified()));
							folderContents.put(fName, fileInformation);
						}
					}
				}
			}

			Collection<HashMap<String, String>> values = folderContents.values();
			for (Iterator<HashMap<String, String>> iter = values.iterator(); iter.hasNext(); ) {
				HashMap<String, String> fileInformation = iter.next();
				fileInformation.remove("hash");
			}
		}
		return(folderContents);
	}

	/**
	 * Reads the outer lists directly, so it shows zero rows while m_fileInfos is null during
	 * loading.
	 */
	private class BrowseFoldersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return((m_fileInfos == null) ? 0 : m_fileInfos.size());
		}

		@Override
		public Object getItem(int position) {
			return(m_fileInfos.get(position));
		}

		@Override
		public long getItemId(int position) {
			return(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Recycled rows reuse the holder from their tag; new rows are inflated and tagged
			// once.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.new_sync_folderentry, parent, false);
				vh = new ViewHolder();
				vh.fileName = (TextView) convertView.findViewById(R.id.fileName);
				vh.fileThumb = (ImageView) convertView.findViewById(R.id.fileThumb);
				vh.fileLastModified = (TextView) convertView.findViewById(R.id.fileLastModifiedTime);
				vh.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> fileInformation = m_fileInfos.get(position);
			// The thumbnail index relies on m_thumbNails staying parallel to m_fileInfos.
			vh.fileThumb.setImageDrawable(m_thumbNails.get(position));
			vh.fileName.setText(getDisplayName(fileInformation));
			vh.fileLastModified.setText(SyncUtils.formatLastModified(fileInformation.get("timestamp")));
			vh.fileSize.setText(SyncUtils.formatSize(fileInformation.get("size")));
			return(convertView);
		}
	}

	// Verbose logging is disabled.
	private void logVerbose(String msg) {
	}

	/**
	 * One task per goToFolder call, so several may overlap; only the one whose path is still
	 * current updates the list and re-enables it.
	 */
	private class EnumerateNetworkFoldersTask extends AsyncTask<Void, Void, Boolean> {
		private String m_path;
		private String m_url;
		private HashMap<String, HashMap<String, String>> m_folderContents = null;

		EnumerateNetworkFoldersTask(String path, String url) {
			m_path = path;
			m_url = url;
			logVerbose("Requested: " + m_path + "->" + urlFragment());
		}

		@Override
		protected void onPreExecute() {
			// if m_listView is already disabled, then ignore this and just let the other one continue. UI is already blocked anyway
			if (m_listView.isEnabled()) {	// ok to do this since this code is being executed on the UI thread
				setProgressBarIndeterminateVisibility(true);
				setNoitemsLabel(false);
				// Clearing the rows lets the list's empty view show the loading label until the
				// result arrives.
				m_fileInfos = null;
				updateListAdapter();
				m_listView.setEnabled(false);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = true;
			// Evaluated from the path before m_url may be replaced with the root URI.
			boolean isRoot = isRootPath(m_path);

			if (SyncUtils.isLocalFile(m_url)) { // local browsing
				if (isFolderSynchronized(m_url)) {
					String topFolderUrl = null;
					String relativePath = null;
					String rpath = getCurrentRPath();
					// Without a remote root path only the favorites folder gets a favorites
					// listing; other paths continue with a null top folder URL and relative path.
					if (rpath == null) {
						if (getLocalFavoritesFolder().equals(m_path)) {
							m_folderContents = enumerateFavoritesContents();
							return(m_folderContents != null);
						}
					} else {
						// Example: "A:B:sub/dir/" splits into "A", "B", "sub/dir/", giving top
						// "A:B" and relative "sub/dir". At the root "A:B:" splits into two parts,
						// since split drops trailing empties, so relative is "".
						String[] ids = rpath.split(":");
						topFolderUrl = ids[0] + ":" + ids[1];
						if (ids.length > 2) {
							relativePath = SyncUtils.removeTrailingSlash(ids[2]);
						} else {
							relativePath = "";
						}
					}

					String url = DeviceDataSource.getItemUrlByPath(getApplicationContext(), m_url, topFolderUrl, relativePath, true);
					// The local branch hands its listing back through m_folderContents, which
					// onPostExecute turns into m_fileInfos on the UI thread.
					m_folderContents = enumerateLocalFolderContents(m_path, url, isRoot);
				} else {
					m_folderContents = enumerateLocalFolderContents(m_path, null, isRoot);
				}
				res = (m_folderContents != null);
			} else { // remote browsing
				if (isRoot) {
					// At the root the remote listing always uses the intent's root URI, whatever
					// URL was cached.
					m_url = m_rootUri;
				}
				m_folderContents = enumerateRemoteFolderContents(m_url, m_path, isRoot);
				res = (m_folderContents != null);
			}

			return(res);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			logVerbose((result ? "Success: " : "Failed: ") + m_path + "->" + urlFragment());
			// Results for a folder the user already left are dropped, leaving the list disabled
			// for the newer task to enable.
			if (m_curBrowsePath.equalsIgnoreCase(m_path)) {
				if (m_folderContents != null) {
					createFileInfos(m_folderContents);
					// The size is read after createFileInfos, which may have removed files in
					// FOLDERS mode.
					setNoitemsLabel(m_folderContents.size() < 1);
				}
				if (!result) {
					setNoitemsLabel(true);
				}
				updateListAdapter();
				setProgressBarIndeterminateVisibility(false);
				m_listView.setEnabled(true);
			}
		}

		private void setNoitemsLabel(boolean noItems) {
			((TextView) findViewById(R.id.emptyList)).setText(noItems ? R.string.no_items : R.string.loading);
		}

		private String urlFragment() {
			// Used only for log text; a null URL or one without a colon is returned unchanged.
			if ((m_url == null) || (m_url.indexOf(":") < 0)) {
				return m_url;
			}
			String id = m_url.split(":", 3)[1]; // at most the first ten characters of the item id
			return id.substring(0, Math.min(10, id.length()));
		}
	}

	/**
	 * Wires the list only on the first call, so repeated initialize calls keep one adapter and
	 * listener.
	 */
	private void createListAdapter() {
		if (m_listAdapter == null) {
			m_listAdapter = new BrowseFoldersAdapter();
			ListView v = (ListView) findViewById(android.R.id.list);
			v.setEmptyView(findViewById(R.id.emptyList));
			v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					handleItemClick(parent, view, position, id);
				}
			});
			v.setAdapter(m_listAdapter);
		}
	}

	private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> fileInformation = m_fileInfos.get(position);
		// Clicks on files do nothing. A child path is built from the row's displayed text, so
		// "lname" becomes the path segment, while the URL comes from the entry.
		if (fileInformation.get("isfolder").equals("1")) {
			String newPath;
			if (fileInformation.containsKey("parent-folder")) {
				newPath = getParentPathFromPath(m_curBrowsePath);
			}
			else {
				ViewHolder holder = (ViewHolder) view.getTag();
				newPath = addTrailingSlash(m_curBrowsePath) + holder.fileName.getText();
			}
			goToFolder(newPath, fileInformation.get("url"));
		}
	}

	private String ellipsizedBrowsePath() {
		// Example: a 200-character path gives its first 7 characters, "...", and substring(60,
		// 200), the last 140, for exactly 150 characters.
		int MAXLEN = 150;
		String txt = m_curBrowsePath;
		int len = txt.length();
		return(len > MAXLEN ? (txt.substring(0, 7) + "..." + txt.substring(len + 10 - MAXLEN, len)) : txt);
	}

	/**
	 * Order matters: the cache is read and filled first, the sync flag and icon are updated for
	 * the new path, and m_curBrowsePath is set before the task runs so its result can be matched.
	 */
	private void goToFolder(String path, String url) {
		if (url == null) {
			url = getFromBrowserCache(path);
		}
		addToBrowserCache(path, url);
		updateSynchronizedFlag(path, url);
		m_curBrowsePath = path;
		((TextView) findViewById(R.id.device_browse_path)).setText(ellipsizedBrowsePath());

		new EnumerateNetworkFoldersTask(path, url).execute();
	}

	protected final void setLocalDefaultFolder(String path) {
		// Null, empty or root paths clear the preference instead of storing the root.
		if((path == null) || (path.length() <= 0) || isRootPath(path)) {
			AppPreferences.removePreference(this, SYNC_LOCAL_DEFAULT_FOLDER);
		} else {
			AppPreferences.setStringPreference(this, SYNC_LOCAL_DEFAULT_FOLDER, path);
		}
	}

	protected final void goToLocalDefaultFolder() {
		// Runs only if the saved path still exists. After 100 ms on this thread's Handler, each
		// segment below the root is cached with its own path as URL and passed to
		// updateSynchronizedFlag, so Back finds URLs and a synced ancestor is detected. Example:
		// root "/r/", saved "/r/a/b" visits "/r/a" and "/r/a/b"; a path outside the root is
		// ignored.
		final String path = AppPreferences.getStringPreference(this, SYNC_LOCAL_DEFAULT_FOLDER);

		if((path != null) && (path.length() > 0)) {
			File f = new File(path);
			if(f.exists()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						String defaultPath = path;
						String relPath = addTrailingSlash(defaultPath);

						if(relPath.startsWith(m_rootPath)) {
							relPath = relPath.substring(m_rootPath.length());
							relPath = SyncUtils.removeLeadingSlash(relPath);
							String[] parts = relPath.split(File.separator);
							String p = SyncUtils.removeTrailingSlash(m_rootPath);
							for(String s : parts) {
								if(s.length() > 0) {
									p += File.separator + s;
									addToBrowserCache(p + File.separator, p);
									updateSynchronizedFlag(p + File.separator, p);
								}
							}
							goToFolder(defaultPath, null);
						}
					}
				}, 100);
			}
		}
	}

	protected boolean isOnline() {
		return isOnline(getApplicationContext());
	}

	private static boolean isOnline(Context context) {
		// True only when a ConnectivityManager and an active network exist and that network
		// reports connected.
		boolean result = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				result = ni.isConnected();
			}
		}

		return(result);
	}

	// Return contents of folder at folderUrl.
	protected static HashMap<String, HashMap<String, String>> getRemoteFolderContents(Context context, String folderUrl, boolean addParent, String folderParentUrl) {
		// Passes the current connectivity into DeviceDataSource along with the folder and parent
		// URLs.
		return(DeviceDataSource.enumRemoteFolderContents(context, folderUrl, addParent, folderParentUrl, isOnline(context)));
	}
}
