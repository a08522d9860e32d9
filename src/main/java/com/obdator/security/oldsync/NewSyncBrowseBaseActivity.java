/*
 * Browses a folder tree in a ListView, listing either local directories or remote folders, and
 * runs single-file download, upload, synchronize and share jobs in background tasks. Subclasses
 * call initialize with a root path; it builds the adapter and calls their goToFolder, which fills
 * the listing through enumerateLocalFolderContents or updateNetworkBrowsePath, and through an
 * overridden findFoldersAtUri for remote folders. Every listing source hands a name-keyed map of
 * entry maps to createFileInfos. That method rebuilds the parallel m_fileInfos and m_thumbNails
 * lists, which the adapter and the click handler index by position. File transfer jobs report
 * through progress dialogs and toasts, and they refresh the list when the hosting activity is this
 * browser.
 */
package com.obdator.security.oldsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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
import com.obdator.security.SyncProgressDialog;
import com.obdator.security.SyncUtils;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class NewSyncBrowseBaseActivity extends BaseActivity {
	/**
	 * Intent extra keys read in onCreate: the display name, an icon resource id passed as a
	 * decimal string, and the root URL stored in m_rootUri.
	 */
	public static final String BROWSE_ROOT_NAME = "root-name";
	public static final String BROWSE_ROOT_ICONID = "root-iconid";
	public static final String BROWSE_ROOT_URL = "root-url";

	/**
	 * Replaced in onCreate by the intent's root URL, which is null if the extra is absent;
	 * root-level remote listings are requested with it.
	 */
	protected String m_rootUri = "";
	/**
	 * Normalised with addTrailingSlash in initialize and null before that, so isRootPath must not
	 * run before initialize.
	 */
	private String m_rootPath;
	private BrowseFoldersAdapter m_listAdapter;
	/**
	 * Current folder path; this class only reads it, for back navigation, refresh, item clicks and
	 * the path label, and never assigns it.
	 */
	protected String m_curBrowsePath;
	/**
	 * Entries of the current listing in display order; m_thumbNails holds the icon for the same
	 * index, and createFileInfos replaces both together.
	 */
	private ArrayList<HashMap<String, String>> m_fileInfos;
	private ArrayList<Drawable> m_thumbNails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The indeterminate progress feature must be requested before setContentView;
		// EnumerateNetworkFoldersTask toggles this spinner while loading.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.new_sync_devicebrowse);
		m_rootUri = getIntent().getStringExtra(BROWSE_ROOT_URL);
		String strIconId = getIntent().getStringExtra(BROWSE_ROOT_ICONID);
		// Without an icon extra the image is hidden; otherwise the string is parsed as a resource
		// id, so a non-numeric value throws NumberFormatException.
		if (strIconId == null) {
			findViewById(R.id.device_image).setVisibility(View.GONE);
		} else {
			ImageView iconView = (ImageView) findViewById(R.id.device_image);
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(Integer.parseInt(strIconId));
		}
		((TextView) findViewById(R.id.device_name)).setText(getIntent().getStringExtra(BROWSE_ROOT_NAME));
		// Only warns with a toast when external storage is not mounted; browsing goes on
		// regardless.
		checkSdCard();
	}

	/**
	 * Entry point for subclasses. The root is normalised first because goToFolder and isRootPath
	 * both read m_rootPath, and the adapter exists before the first listing so that the update can
	 * notify it.
	 */
	protected void initialize(String strRootPath) {
		m_rootPath = addTrailingSlash(strRootPath);
		createListAdapter();
		goToFolder(m_rootPath, null);
		registerForContextMenu(getListView());
	}

	/**
	 * The argument is normalised with addTrailingSlash, just as m_rootPath was, so both sides
	 * compare in the same form.
	 */
	protected boolean isRootPath(String strPath) {
		return m_rootPath.equals(addTrailingSlash(strPath));
	}

	protected static String addTrailingSlash(String strPath) {
		return SyncUtils.addTrailingSlash(strPath);
	}

	protected static String removeTrailingSlash(String strPath) {
		return SyncUtils.removeTrailingSlash(strPath);
	}

	protected static boolean copyFile(File from, File to) {
		return SyncUtils.copyFile(from, to);
	}

	protected static boolean deleteFileOrDirectoryRecursively(File fileOrDir) {
		return SyncUtils.deleteFileOrDirectoryRecursively(fileOrDir);
	}

	protected static boolean isLocalFile(String strLinkORfilename) {
		return SyncUtils.isLocalFile(strLinkORfilename);
	}

	/**
	 * Falls back to the separator when the helper finds no parent, so going up from a top-level
	 * path lands on "/".
	 */
	protected String getParentPathFromPath(String path) {
		final String parent = SyncUtils.extractParentPathFromPath(path);
		return (parent == null ? File.separator : parent);
	}

	/**
	 * The MIME type comes from the file extension; when no installed app handles it, the user gets
	 * a toast instead of a crash.
	 */
	protected static void viewFile(Context context, String filepath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Log.v("WebrootSecurity", "file uri " + Uri.fromFile(new File(filepath)));
		intent.setDataAndType(Uri.fromFile(new File(filepath)), SyncCommunications.getMimeTypeFromExtension(filepath));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.i("WebrootSecurity", "NewSyncBrowseBaseActivity:viewFile: no application available to open file");
			WebrootToast.showLongToast(context, R.string.sync_toast_no_application_to_open_file, 2);
		}
	}

	private Drawable getThumb(int resId) {
		return getResources().getDrawable(resId);
	}

	/**
	 * Returns false and keeps the previous lists when given null. Otherwise both lists are rebuilt
	 * from scratch, so entries from the prior folder are dropped. The isFolderFiles flag only
	 * selects the default file icon.
	 */
	private boolean createFileInfos(boolean isFolderFiles, HashMap<String, HashMap<String, String>> inFiles) {
		if (inFiles == null)
			return false;
		final int itemSize = inFiles.size();
		m_thumbNails = new ArrayList<Drawable>(itemSize);
		m_fileInfos = new ArrayList<HashMap<String, String>>(itemSize);
		final Drawable folderThumb, fileThumb;
		if (isFolderFiles) {
			folderThumb = getThumb(R.drawable.sync_folder);
			fileThumb = getThumb(R.drawable.sync_file_ok);
		} else {
			folderThumb = getThumb(R.drawable.sync_folder);
			fileThumb = getThumb(R.drawable.file);
		}
		final Drawable fileUpThumb = getThumb(R.drawable.sync_file_up);
		final Drawable fileDownThumb = getThumb(R.drawable.sync_file_down);
		final Drawable fileUpRedThumb = getThumb(R.drawable.sync_file_up_red);
		final Drawable fileDownRedThumb = getThumb(R.drawable.sync_file_down_red);
		// Map values have no defined order, so the list is sorted here to keep positions stable
		// for the adapter and the click handler.
		m_fileInfos.addAll(inFiles.values());
		Collections.sort(m_fileInfos, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
				try {
					final String name1 = o1.get("name");
					final String name2 = o2.get("name");
					final boolean isFolder1 = o1.get("isfolder").equals("1");
					final boolean isFolder2 = o2.get("isfolder").equals("1");
					if (name1.equals(".."))
						return -1;
					if (name2.equals(".."))
						return 1;
					if (isFolder1 == isFolder2)
						return name1.compareTo(name2);
					else if (isFolder1)
						return -1;
					else if (isFolder2)
						return 1;
					else
						return 0;
				} catch (Exception e) {
					return 0;
				}
			}
		});
		// Thumbnails are appended in the sorted order, which keeps index i of m_thumbNails paired
		// with index i of m_fileInfos.
		for (HashMap<String, String> fileInfo : m_fileInfos) {
			final boolean isFolder = fileInfo.get("isfolder").equals("1");
			Log.v("WebrootSecurity", "NewSyncBrowseBaseActivity:createFileInfos: adding " + (isFolder ? "folder " : "file ")
					+ fileInfo.get("name") + " at url " + fileInfo.get("url"));
			if (isFolder) {
				m_thumbNails.add(folderThumb);
			} else {
				Drawable fileIcon = fileThumb;
				// The synchronize value picks an arrow icon case-insensitively. The four values
				// are distinct, so at most one check matches, and any other value keeps the
				// default file icon.
				final String syncArrow = fileInfo.get("synchronize");
				if (syncArrow != null) {
					if (syncArrow.equalsIgnoreCase("up"))
						fileIcon = fileUpThumb;
					if (syncArrow.equalsIgnoreCase("down"))
						fileIcon = fileDownThumb;
					if (syncArrow.equalsIgnoreCase("up-red"))
						fileIcon = fileUpRedThumb;
					if (syncArrow.equalsIgnoreCase("down-red"))
						fileIcon = fileDownRedThumb;
				}
				m_thumbNails.add(fileIcon);
			}
		}
		return true;
	}

	/**
	 * Writable here means the storage state equals MEDIA_MOUNTED; a read-only mount reports false.
	 */
	public boolean isSdWritable() {
		String extStorageState = Environment.getExternalStorageState();
		final boolean bMounted = Environment.MEDIA_MOUNTED.equals(extStorageState);
		Log.v("WebrootSecurity", "SD card is " + (bMounted ? "writable" : "not writable"));
		return bMounted;
	}

	private void checkSdCard() {
		if (!isSdWritable()) {
			WebrootToast.showLongToast(this, R.string.sync_sdcard_missing, 1);
		}
	}

	/**
	 * Returns null when listFiles does, which happens when the path is not a readable directory.
	 * Entries are keyed by name. Folders other than the root get a synthetic ".." entry flagged
	 * parent-folder, whose url is the caller's URL or, if that is null, the parent path.
	 */
	private HashMap<String, HashMap<String, String>> getLocalFolderContents(String strFolderPath, String strUrl, boolean isRootPath) {
		final File[] files = new File(strFolderPath).listFiles();
		if (files == null)
			return null;
		HashMap<String, HashMap<String, String>> folderContents = new HashMap<String, HashMap<String, String>>();
		if (!isRootPath) {
			HashMap<String, String> fileInfo = new HashMap<String, String>();
			fileInfo.put("name", "..");
			if (strUrl == null) {
				fileInfo.put("url", getParentPathFromPath(strFolderPath));
			} else {
				fileInfo.put("url", strUrl);
			}
			fileInfo.put("isfolder", "1");
			fileInfo.put("parent-folder", "1");
			folderContents.put("..", fileInfo);
		}
		for (File file : files) {
			final boolean isFolder = file.isDirectory();
			HashMap<String, String> fileInfo = new HashMap<String, String>();
			fileInfo.put("name", file.getName());
			fileInfo.put("url", file.getPath());
			if (isFolder) {
				fileInfo.put("isfolder", "1");
			} else {
				fileInfo.put("isfolder", "0");
				// Only files get a size and timestamp; for folders the adapter's lookups of those
				// keys return null.
				fileInfo.put("size", "" + file.length());
				fileInfo.put("timestamp", SyncCommunications.millisecondsToTimestamp(file.lastModified()));
			}
			folderContents.put(file.getName(), fileInfo);
		}
		return folderContents;
	}

	protected boolean enumerateLocalFolderContents(String strFolderPath) {
		// Rejects null, empty or relative paths before touching the disk, so only absolute paths
		// are listed.
		if (strFolderPath == null || strFolderPath.length() == 0 || !strFolderPath.startsWith("/"))
			return false;
		return createFileInfos(false, getLocalFolderContents(strFolderPath, null, isRootPath(strFolderPath)));
	}

	/**
	 * Variant that tags every non-folder entry as up-red so it gets the red upload arrow, and
	 * lists with the isFolderFiles default icon set; the ".." entry is a folder and stays
	 * untagged.
	 */
	protected boolean enumerateLocalFolderContents(String strFolderPath, String strOriginalUrl) {
		if (strFolderPath == null || strFolderPath.length() == 0 || !strFolderPath.startsWith("/"))
			return false;
		HashMap<String, HashMap<String, String>> folderContents = getLocalFolderContents(strFolderPath, strOriginalUrl,
				isRootPath(strFolderPath));
		if (folderContents == null)
			return false;
		for (HashMap<String, String> fileInfo : folderContents.values()) {
			if (!"1".equals(fileInfo.get("isfolder"))) {
				fileInfo.put("synchronize", "up-red");
			}
		}
		return createFileInfos(true, folderContents);
	}

	/**
	 * Picks the listing mode for the background task. With no URL the current path is resolved to
	 * a remote resource; at the root the stored root URI is listed; otherwise the given URL is
	 * listed directly.
	 */
	protected void updateNetworkBrowsePath(String strUrl, boolean isFolderFiles) {
		if (strUrl == null)
			new EnumerateNetworkFoldersTask(isFolderFiles).execute("path", m_curBrowsePath);
		else if (isRootPath(m_curBrowsePath))
			new EnumerateNetworkFoldersTask(isFolderFiles).execute("uri-root", strUrl);
		else
			new EnumerateNetworkFoldersTask(isFolderFiles).execute("uri", strUrl);
	}

	/**
	 * Returning null makes the network task keep the previous listing, while it still refreshes
	 * the adapter and the path label.
	 */
	protected HashMap<String, HashMap<String, String>> findFoldersAtUri(String uri, boolean isRootUri) {
		// do nothing in default
		// sync method implement it
		return null;
	}

	/**
	 * Creates the adapter and click listener only once, so repeated calls do not register the
	 * listener again.
	 */
	protected void createListAdapter() {
		if (m_listAdapter == null) {
			m_listAdapter = new BrowseFoldersAdapter();
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					handleItemClick(parent, view, position, id);
				}
			});
			list.setAdapter(m_listAdapter);
		}
	}

	private View getListView() {
		return findViewById(android.R.id.list);
	}

	protected final BaseAdapter getListAdapter() {
		return m_listAdapter;
	}

	protected void updateListAdapter() {
		m_listAdapter.notifyDataSetChanged();
	}

	/**
	 * The single navigation step: initialize, refreshView, the back key and item clicks all route
	 * through it, and only item clicks pass the clicked entry's url.
	 */
	abstract protected void goToFolder(String strPath, String strOriginalUrl);

	protected void refreshView() {
		goToFolder(m_curBrowsePath, null);
	}
	
	protected static int compareTimestamps(String strTimestamp, File localFile) {
		return SyncUtils.compareTimestamps(strTimestamp, localFile);
	}

	/**
	 * Consumes only the first back-key event while below the root, moving to the parent folder; at
	 * the root, or before any path is set, the default back handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing the back key will navigate back within the folder hierarchy
		// by going to the current folder's parent folder.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (m_curBrowsePath != null)
				&& !isRootPath(m_curBrowsePath)) {
			goToFolder(getParentPathFromPath(m_curBrowsePath), null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes m_fileInfos, which works because the adapter renders the same list in
		// the same order. Clicks on files do nothing here.
		HashMap<String, String> fileInfo = m_fileInfos.get(position);
		if (fileInfo.get("isfolder").equals("1")) {
			String path;
			if (fileInfo.containsKey("parent-folder")) {
				path = getParentPathFromPath(m_curBrowsePath);
			} else {
				// The folder name is read back from the row's ViewHolder, which getView set as the
				// tag, and appended to the current path.
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				path = addTrailingSlash(m_curBrowsePath) + viewHolder.fileName.getText();
			}

			goToFolder(path, fileInfo.get("url"));
		}
	}

	/**
	 * Downloads with no local folder, so the file stays at its cache path, and opens it on
	 * success.
	 */
	public static void openRemoteFile(Activity context, String strUrl, String strFileName) {
		new DownloadOneFileTask(context, null, true).execute(strFileName, strUrl);
	}

	public static void sendEmailWithPublicLinkOrWithAttachment(Activity context, String urlORlocalPath) {
		new SendLinkOrAttachmentTask(context, urlORlocalPath).execute();
	}

	protected void sendEmailWithPublicLinkOrWithAttachment(String strUrlORlocalfile) {
		sendEmailWithPublicLinkOrWithAttachment(this, strUrlORlocalfile);
	}

	/**
	 * Download only, with autoOpen chosen by the caller; a null destination folder leaves the file
	 * at its cache path.
	 */
	protected static class DownloadOneFileTask extends HandleOneFileTask {
		public DownloadOneFileTask(Activity activity, String strDstFolder, boolean openAfterDownload) {
			super(activity, null, null, strDstFolder, false, true, openAfterDownload);
		}
	}

	/**
	 * Sets both upload and download, so doInBackground first checks whether the local copy should
	 * be pushed up and otherwise pulls the remote copy down; nothing is opened afterwards.
	 */
	protected static class SyncronizeOneFileTask extends HandleOneFileTask {
		public SyncronizeOneFileTask(Activity activity, String strRootURI, String strRemoteFolder, String strLocalFolder) {
			super(activity, strRootURI, strRemoteFolder, strLocalFolder, true, true, false);
		}
	}

	/**
	 * Runs one file transfer off the UI thread and shows it in a progress dialog. The flags choose
	 * the direction: both set means synchronize, and download alone means fetch. Progress arrives
	 * through reportProgress, passed as the callback to the SyncCommunications read and write
	 * calls.
	 */
	protected static class HandleOneFileTask extends AsyncTask<String, Integer, Boolean> implements SyncUtils.FileProgressCallBack {
		private Activity m_context;
		private SyncProgressDialog m_progDialog;

		private int m_progressMsgId;
		private int m_successMsgId;
		private int m_failureMsgId;

		private String m_dstPath;
		private String m_localFolder;
		private boolean m_upload;
		private boolean m_download;
		private boolean m_autoOpen;

		private String m_fileName;
		private String m_unit;
		private Integer m_sizeOfUnit;
		private boolean m_bFileNameIsInStatus;

		private boolean m_bFileSizeKnown;
		private long m_DownloadedBytes;
		private long m_MaximumBytes;

		private String m_rootUri;
		private String m_remoteFolder;

		public HandleOneFileTask(Activity activity, String strRootURI, String strRemoteFolder, String strLocalFolder,
				boolean upload, boolean download, boolean autoOpen) {
			m_context = activity;
			m_localFolder = strLocalFolder;
			m_upload = upload;
			m_download = download;
			m_autoOpen = autoOpen;
			m_rootUri = strRootURI;
			m_remoteFolder = strRemoteFolder;
		}

		@Override
		protected void onPreExecute() {
			// Progress state is reset so that the first reportProgress call sets up the units and
			// the first progress update writes the file name into the message.
			m_bFileNameIsInStatus = false;
			m_bFileSizeKnown = false;
			m_MaximumBytes = 0;
			m_DownloadedBytes = 0;

			m_progDialog = new SyncProgressDialog(m_context);
			m_progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_progDialog.setMessage(m_context.getString(R.string.sync_progress_accessing_file));
			// Message ids follow the direction flags: both set means synchronizing, download alone
			// means downloading, and anything else means uploading.
			if (m_upload && m_download) {
				m_progressMsgId = R.string.sync_progress_file_synchronizing;
				m_successMsgId = R.string.sync_progress_file_synchronization_success;
				m_failureMsgId = R.string.sync_progress_file_synchronization_failure;
			} else if (m_download) {
				m_progressMsgId = R.string.sync_progress_file_downloading;
				m_successMsgId = R.string.sync_progress_file_download_success;
				m_failureMsgId = R.string.sync_progress_file_download_failure;
			} else {
				m_progressMsgId = R.string.sync_progress_file_uploading;
				m_successMsgId = R.string.sync_progress_file_upload_success;
				m_failureMsgId = R.string.sync_progress_file_upload_failure;
			}
			m_progDialog.setCancelable(true);
			m_progDialog.show();
			// The numeric counter stays hidden until the total size is known and the handler makes
			// it visible.
			m_progDialog.setNumberVisibility(View.GONE);
		}

		/**
		 * Returns false when the remote file can be neither found nor created. After a successful
		 * write, the local file takes the remote date whenever that date is positive.
		 */
		private boolean syncUP(String strSrcFilepath) {
			Log.v("WebrootSecurity", "Uploading " + m_fileName + "...");
			boolean success = false;
			// The remote path is built from m_remoteFolder and the file name through the slash
			// helpers, and is resolved relative to m_rootUri.
			final String targetPath = SyncUtils.removeLeadingSlash(addTrailingSlash(m_remoteFolder)) + m_fileName;
			StringBuffer outUri = new StringBuffer();
			success = SyncCommunications.getResourceUri(m_rootUri, false, targetPath, outUri);
			if (success && outUri.length() > 0) {
				success = true;
			} else {
				success = false;
			}
			// True exactly when the lookup failed and createFile is tried next.
			final boolean bCreatedRemoteFile = !success;
			if (!success) {
				outUri.setLength(0);
				success = SyncCommunications.createFile(m_rootUri, targetPath,
						SyncCommunications.getMimeTypeFromExtension(strSrcFilepath), outUri);
				if (!success) {
					outUri.setLength(0);
					return false;
				}
			}
			File localFile = new File(strSrcFilepath);
			success = SyncCommunications.writeFile(outUri.toString(), localFile, this);
			if (success) {
				long newTimestamp = SyncCommunications.readRemoteFileDate(outUri.toString());
				if (newTimestamp > 0)
					localFile.setLastModified(newTimestamp);
			} else {
				// A failed write deletes the remote resource only when it was just created.
				if (bCreatedRemoteFile)
					SyncCommunications.deleteFile(outUri.toString());
				outUri.setLength(0);
			}
			return success;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the file name and params[1] the remote URL. The name is checked first,
			// so a name that resolves outside the local folder aborts before any file access.
			m_fileName = params[0];
			if (m_localFolder != null && !isInsideFolder(m_localFolder, new File(m_localFolder + m_fileName))) {
				Log.e("WebrootSecurity", "NewSyncBrowseBaseActivity:doInBackground: invalid file name " + m_fileName);
				return false;
			}
			// The returned cache path is also parsed by the extract helpers below to read the
			// remote timestamp, size and date.
			String strFilePath = SyncCommunications.readRemoteFileCache(params[1], m_fileName);

			if (m_upload && m_localFolder != null) {
				final File localFile = new File(m_localFolder + m_fileName);
				if (localFile.exists()) {
					final String strRemoteFileTimestamp = SyncCommunications.extractTimestampFromCachePrefix(strFilePath);
					final int diff = compareTimestamps(strRemoteFileTimestamp, localFile);
					final long remoteFileSize = SyncCommunications.extractSizeFromCachePrefix(strFilePath);
					
					// Uploads when the remote size is below 1 or the timestamp comparison is
					// negative; an upload-only task uploads whenever the local file exists.
					// Otherwise control falls through to the download branch.
					final boolean isDifferent = (remoteFileSize < 1 || diff < 0);
					if (isDifferent || !m_download) {
						return syncUP(m_localFolder + m_fileName);
					}
				}
			}
			
			if (m_download) {
				// With no local folder the download target is the cache path itself; otherwise the
				// folder is created if needed.
				if (m_localFolder == null)
					m_dstPath = strFilePath;
				else {
					m_dstPath = m_localFolder + m_fileName;
					new File(m_localFolder).mkdirs();
				}

				final File localFile = new File(m_dstPath);
				if (localFile.exists()) {
					final String strRemoteFileTimestamp = SyncCommunications.extractTimestampFromCachePrefix(strFilePath);
					// If the local file exists and the comparison is zero or below, the task ends
					// as a success without transferring anything.
					if (compareTimestamps(strRemoteFileTimestamp, localFile) <= 0) {
						return true;
					}
				}

				// True only when a local folder was given, since only then does the destination
				// differ from the cache path.
				boolean bAutomaticallyDeleteCachedFile = !strFilePath.equals(m_dstPath);
				final long remoteFileSize = SyncCommunications.extractSizeFromCachePrefix(strFilePath);
				final long remoteFileMs = SyncCommunications.extractDateFromCachePrefix(strFilePath).getTime();

				final File cachedFile = new File(strFilePath);
				// A cache file whose length already equals the remote size is copied instead of
				// downloaded again, and the copy takes the remote date.
				if (bAutomaticallyDeleteCachedFile && cachedFile.exists() && cachedFile.length() == remoteFileSize) {
					if (copyFile(cachedFile, localFile)) {
						localFile.setLastModified(remoteFileMs);
						return true;
					}
				}

				// Reached when the local file is missing or older than the remote one, and any
				// exception from the read counts as failure. On failure the partial cache file is deleted.
				{
					boolean success = false;
					try {
						success = SyncCommunications.readFile(params[1], strFilePath, remoteFileSize, this);
					} catch (Exception e) {
					}
					if (success) {
						if (bAutomaticallyDeleteCachedFile) {
							// When a separate destination exists, success also requires the copy,
							// and the cache file is removed only after a good copy.
							if (copyFile(cachedFile, localFile)) {
								localFile.setLastModified(remoteFileMs);
								cachedFile.delete();
							} else {
								success = false;
							}
						}
						Log.v("WebrootSecurity", "NewSyncBrowseBaseActivity:doInBackground: successfully downloaded file");
					} else {
						Log.e("WebrootSecurity", "NewSyncBrowseBaseActivity:doInBackground: failed to read file " + params[1]);
						cachedFile.delete();
					}
					return success;
				}
			}
			return true;
		}

		/**
		 * Compares canonical paths, so ".." segments and symbolic links are resolved first. For
		 * folder "/data/sync" and file "/data/sync/../x", the canonical "/data/x" does not start
		 * with "/data/sync/", so the check fails. The separator is appended so that a sibling such
		 * as "/data/syncer" does not match. An IOException also counts as outside.
		 */
		private static boolean isInsideFolder(String strFolder, File file) {
			try {
				String base = new File(strFolder).getCanonicalPath();
				if (!base.endsWith(File.separator))
					base = base + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The file name joins the status message once, on the first update.
			if (!m_bFileNameIsInStatus) {
				m_progDialog.setMessage(m_context.getString(m_progressMsgId) + " " + m_fileName);
				m_bFileNameIsInStatus = true;
			}
			m_progDialog.setProgress(values[0]);
		}

		/**
		 * Built when the task object is constructed, so its messages run on that thread's looper;
		 * it switches the dialog to a 0 to 100 scale labelled with the chosen unit.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				m_progDialog.setMax(100);
				m_progDialog.setNumberFormat("%d/%d " + m_unit);
				m_progDialog.setNumberVisibility(View.VISIBLE);
			}
		};

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// On success the bar is filled, then the file is opened or a success toast is
				// shown, and the list is refreshed when the task was started from a browser. The
				// dialog is dismissed in both cases.
				m_progDialog.setProgress(m_progDialog.getMax());
				if (m_autoOpen) {
					viewFile(m_context, m_dstPath);
				} else {
					WebrootToast.showLongToast(m_context, m_successMsgId, 2);
				}
				if (m_context instanceof NewSyncBrowseBaseActivity)
					((NewSyncBrowseBaseActivity) m_context).refreshView();
			} else {
				WebrootToast.showLongToast(m_context, m_failureMsgId, 2);
			}
			m_progDialog.dismiss();
		}

		@Override
		public boolean reportProgress(long currentLength, long totalLength) {
			// The first call fixes the total size and unit and asks the handler to show the
			// counter; later calls only publish progress.
			m_DownloadedBytes = currentLength;
			if (!m_bFileSizeKnown) {
				m_MaximumBytes = totalLength;
				m_unit = SyncUtils.getBestUnitForBytes(m_MaximumBytes);
				m_sizeOfUnit = SyncUtils.getSizeOfUnit(m_unit);
				m_bFileSizeKnown = true;
				handler.sendEmptyMessage(0);
			}
			// The percentage is computed in whole units with long division. For example, with a
			// unit size of 1024, 512000 of 1024000 bytes gives (500 * 100) / 1000 = 50.
			publishProgress((int) ((m_DownloadedBytes / m_sizeOfUnit * 100) / (m_MaximumBytes / m_sizeOfUnit)));
			return true;
		}

		@Override
		public boolean getCanceled() {
			return false;
		}
	}

	/**
	 * Lists a remote folder off the UI thread, disabling the list and showing the title-bar
	 * spinner until the result is applied on the UI thread.
	 */
	private class EnumerateNetworkFoldersTask extends AsyncTask<String, Void, Void> {

		private HashMap<String, HashMap<String, String>> m_folderContents = null;
		/**
		 * Passed to createFileInfos as isFolderFiles, so it only picks the default file icon.
		 */
		private boolean m_ghosted;

		public EnumerateNetworkFoldersTask(boolean isGhosted) {
			m_ghosted = isGhosted;
		}

		protected void onPreExecute() {
			Log.v("WebrootSecurity", "NewSyncBrowseBaseActivity:EnumerateNetworkFoldersTask:onPreExecute");
			getListView().setEnabled(false);
			setProgressBarIndeterminateVisibility(true);
		}

		/**
		 * Rejects non-absolute paths and lists the root through m_rootUri. Any other path, minus
		 * its leading slash, is resolved to a resource URI first; a failed or empty lookup yields
		 * null.
		 */
		private HashMap<String, HashMap<String, String>> findFoldersAtPath(String strPath) {
			HashMap<String, HashMap<String, String>> outFiles = null;
			if (strPath == null || strPath.length() == 0 || !strPath.startsWith("/"))
				return outFiles;
			if (isRootPath(strPath)) {
				outFiles = findFoldersAtUri(m_rootUri, true);
				return outFiles;
			}
			boolean success = false;
			StringBuffer sbResUri = new StringBuffer();
			success = SyncCommunications.getResourceUri(m_rootUri, true, strPath.substring(1), sbResUri);
			if (success && sbResUri.length() > 0) {
				success = true;
			} else {
				success = false;
			}
			if (success)
				outFiles = findFoldersAtUri(sbResUri.toString(), false);
			return outFiles;
		}

		protected Void doInBackground(String... params) {
			Log.v("WebrootSecurity", "NewSyncBrowseBaseActivity:EnumerateNetworkFoldersTask:doInBackground");
			// Expects exactly a mode and a value; any other count or an unknown mode leaves the
			// contents null.
			if (params.length == 2) {
				if (params[0].equals("path")) {
					m_folderContents = findFoldersAtPath(params[1]);
				} else if (params[0].equals("uri")) {
					m_folderContents = findFoldersAtUri(params[1], false);
				} else if (params[0].equals("uri-root")) {
					// The root mode ignores params[1] and lists m_rootUri.
					m_folderContents = findFoldersAtUri(m_rootUri, true);
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			Log.v("WebrootSecurity", "NewSyncBrowseBaseActivity:EnumerateNetworkFoldersTask:onPostExecute");
			// A null result keeps the previous lists, but the adapter is still notified and the
			// list is re-enabled.
			if (m_folderContents != null) {
				createFileInfos(m_ghosted, m_folderContents);
			}
			updateListAdapter();
			setProgressBarIndeterminateVisibility(false);
			getListView().setEnabled(true);
			TextView path = (TextView) findViewById(R.id.device_browse_path);
			// The label shows m_curBrowsePath as it stands when the task finishes.
			path.setText(m_curBrowsePath);
		}
	}

	/**
	 * Shares a file by email: a local path is sent as an attachment, and a remote URL is turned
	 * into a public link placed in the message text.
	 */
	private static class SendLinkOrAttachmentTask extends AsyncTask<Void, Void, String> {
		private Activity mContext;
		private String mUrlString;
		private ProgressDialog mProgressDialog;

		public SendLinkOrAttachmentTask(Activity context, String inputLink) {
			mContext = context;
			mUrlString = inputLink;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.sync_progress_acquiring_link);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Returns null when a local file does not exist or the public link comes back empty;
			// onPostExecute treats null as failure.
			String linkORfilename = null;
			// mUrlString can be an internet URL or a local file path. A local
			// file path must exist on the disk.
			if (isLocalFile(mUrlString)) {
				if ((new File(mUrlString)).exists()) {
					linkORfilename = mUrlString;
				}
			} else {
				final String strPublicLink = SyncCommunications.createPublicLink(mUrlString);
				if (strPublicLink.length() > 0) {
					linkORfilename = strPublicLink;
				}
			}
			return linkORfilename;
		}

		@Override
		protected void onPostExecute(String linkORfilename) {
			// On failure the progress dialog is closed before the error dialog opens.
			if (linkORfilename == null) {
				dismissProgressDialog();
				showErrorDialog(getString(R.string.sync_filesend_email_failure));
			} else {
				Uri uri = null;
				String emailMessage;
				// A local file is sent as an attachment.
				if (isLocalFile(linkORfilename)) {
					emailMessage = getString(R.string.sync_fileattach_email_message);
					// Only the local case sets a stream extra; the link case carries the link in
					// the message text alone.
					uri = Uri.parse("file:///" + linkORfilename);
				} else {
					// We are sending a link to download the file from the
					// cloud.
					emailMessage = String.format(getString(R.string.sync_filesend_email_message), linkORfilename);
				}
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.sync_filesend_email_subject));
				if (uri != null)
					intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
				try {
					// The chooser offers the apps that accept a text/plain ACTION_SEND. A failure
					// to start it shows a toast, and the dialog is dismissed either way.
					mContext.startActivity(Intent.createChooser(intent,
							getString(R.string.send_file_chooser_title)));
				} catch (Exception e) {
					WebrootToast.showLongToast(mContext, R.string.preferences_send_logs_error, 1);
				}
				dismissProgressDialog();
			}
		}

		private void showErrorDialog(String strMessage) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.app_name)).setMessage(strMessage)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null)
					.show();
		}

		/**
		 * Cancelling the dialog cancels the task, with interruption, while it is running.
		 */
		private void showProgressDialog(int messageId) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(getString(messageId));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (getStatus() == AsyncTask.Status.RUNNING) {
						cancel(true);
					}
				}
			});
			mProgressDialog.show();
		}

		/**
		 * Dismisses only a showing dialog and clears the reference, so a second call does nothing.
		 */
		private void dismissProgressDialog() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		/**
		 * The class is static, so string lookups go through the stored activity.
		 */
		private String getString(int id) {
			return mContext.getString(id);
		}
	}// end of class SendLinkOrAttachmentTask

	/**
	 * Cached row views stored as each row's tag; handleItemClick also reads the folder name back
	 * from it.
	 */
	protected static class ViewHolder {
		TextView fileName;
		ImageView fileThumb;
		TextView fileLastModified;
		TextView fileSize;
	}

	private class BrowseFoldersAdapter extends BaseAdapter {

		public BrowseFoldersAdapter() {
			super();
		}

		@Override
		public int getCount() {
			// Reports zero rows until the first listing has been created.
			return m_fileInfos == null ? 0 : m_fileInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return m_fileInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.new_sync_folderentry, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
				viewHolder.fileThumb = (ImageView) convertView.findViewById(R.id.fileThumb);
				viewHolder.fileLastModified = (TextView) convertView.findViewById(R.id.fileLastModifiedTime);
				viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, String> fileInfo = m_fileInfos.get(position);
			// The icon comes from the parallel thumbnail list at the same position.
			viewHolder.fileThumb.setImageDrawable(m_thumbNails.get(position));
			viewHolder.fileName.setText(fileInfo.get("name"));
			viewHolder.fileLastModified.setText(SyncUtils.formatLastModified(fileInfo.get("timestamp")));
			viewHolder.fileSize.setText(SyncUtils.formatSize(fileInfo.get("size")));
			return convertView;
		}
	}
}
