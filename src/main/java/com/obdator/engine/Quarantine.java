/*
 * Keeps the list of quarantined items found on external storage and runs quarantine and restore
 * jobs on background threads. The item list loads lazily from files ending in .wqf in the
 * quarantine folder and is guarded by the class monitor, while job state, delegates and the shared
 * wake lock are guarded by m_sync. startQuarantine or startRestore stores the context, delegate
 * and work list in static fields, acquires a partial wake lock and starts a thread. That thread
 * reports start, progress and completion to the delegate, then clears the delegate and releases
 * the lock. Apps are uninstalled or installed through the delegate, and each outcome is judged by
 * checking afterwards whether the package is installed.
 */
package com.obdator.engine;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.obdator.security.AppPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Quarantine {
	/**
	 * Assigned only in startQuarantine and startRestore, and passed to every QuarantineItem the
	 * class creates.
	 */
	static private Context m_context;
	static private PowerManager.WakeLock m_wakeLock;

	static private QuarantineItem m_currentQuarantineItem;
	static private QuarantineDelegate m_delegate;
	static private RestoreDelegate m_restoreDelegate;

	/**
	 * Null until first use; checkLoaded fills it from disk, and setQuarantinePath resets it to
	 * null to force a reload from the new folder.
	 */
	static private ArrayList<QuarantineItem> m_items;
	static private String m_quarantinePath = Environment.getExternalStorageDirectory().getPath() + "/webroot/quarantine/";

	/**
	 * Prevents overlapping quarantine runs; only startQuarantine and the end of doQuarantine
	 * change it.
	 */
	static private boolean m_quarantineInProgress;
	static private List<MalwareFoundItem> m_toQuarantine;
	static private List<QuarantineItem> m_toRestore;
	/**
	 * Lock for run state, both delegates and the wake lock, separate from the class monitor that
	 * guards m_items.
	 */
	static private Object m_sync = new Object();

	private static final String TAG = "WebrootSecurity";

	private Quarantine(Context context) {
		AppPreferences.setStringPreference(context, "PREF_RESTORE_PACKAGE_NAME", "");
		AppPreferences.setStringPreference (context, "PREF_RESTORE_QRT_FILEPATH", "");
	}

	private static void checkLoaded() {
		if (m_items == null) {
			m_items = new ArrayList<QuarantineItem>();
			populateQuarantine();
		}
	}

	public static synchronized int size() {
		checkLoaded();
		return m_items.size();
	}

	public static synchronized QuarantineItem get(int index) {
		checkLoaded();
		return m_items.get(index);
	}

	/**
	 * Matches the item's quarantine file path ignoring case and returns null when nothing matches.
	 */
	public static synchronized QuarantineItem get(String file) {
		checkLoaded();
		for (int i = 0; i < m_items.size(); i++)
			if (m_items.get(i).getQuarantineFilePath().compareToIgnoreCase(file) == 0)
				return m_items.get(i);
		return null;
	}

	public static synchronized void setQuarantinePath(String newPath) {
		m_items = null;
		// Keeps a trailing slash so file paths can be formed by appending a name.
		if (newPath.endsWith("/"))
			m_quarantinePath = newPath;
		else
			m_quarantinePath = newPath + "/";
	}

	public static synchronized String getQuarantinePath() {
		// Loads the list as a side effect, from the current path.
		checkLoaded();
		return m_quarantinePath;
	}

	protected static synchronized QuarantineItem quarantine(MalwareFoundItem item) throws JSONException, IOException {
		checkLoaded();
		// Creates the quarantine copy of the item in the current folder and tracks it; an
		// exception from creating it propagates and nothing is added.
		QuarantineItem newitem = new QuarantineItem(m_context, m_quarantinePath, item, true);
		m_items.add(newitem);
		return newitem;
	}

	public static synchronized boolean delete(QuarantineItem item) {
		checkLoaded();
		boolean removed = false;
		// The item stays listed when its delete fails.
		if (item.delete()) {
			m_items.remove(item);
			removed = true;
		}
		return removed;
	}

	public static synchronized boolean clear() {
		checkLoaded();
		// Walks backwards because delete removes entries; the result is true only when every
		// delete succeeded.
		for (int i = m_items.size()-1; i >= 0; i--) {
			delete(m_items.get(i));
		}
		return m_items.size() == 0;
	}

	public static synchronized void refresh() {
		checkLoaded();
		populateQuarantine();
	}

	private static boolean populateQuarantine() {

		Log.d(TAG, "Loading quarantine");
		// Rebuilds the list from scratch, so refresh drops entries whose files are gone.
		m_items.clear();
		QuarantineItem item;
		File dir = new File(m_quarantinePath);
		File[] files;

		try {
			files = dir.listFiles();
		}
		catch (SecurityException e) {
			// An unreadable folder leaves the list empty.
			return false;
		}

		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				// Only regular files ending in .wqf are read, and an item is kept only if its
				// metadata loaded.
				if (files[i].isFile() && files[i].getName().endsWith(".wqf")) {
					item = new QuarantineItem(m_context, m_quarantinePath, files[i].getAbsolutePath());
					if (item.getMetadataLoaded())
						m_items.add(item);
				}
			}
		}
		Log.d(TAG, String.format("Quarantine loaded, %d entries found", m_items.size()));

		return false;
	}

	//
	// QUARANTINE PROCESS
	//

	public static boolean quarantineInProgress() {
		synchronized (m_sync) {
			return m_quarantineInProgress;
		}
	}

	public static QuarantineDelegate getQuarantineDelegate() {
		synchronized (m_sync) {
			return m_delegate;
		}
	}

	public static void setQuarantineDelegate(QuarantineDelegate delegate) {
		synchronized (m_sync) {
			// A non-null delegate is stored only while a run is in progress; null clears it at any
			// time.
			if (delegate == null || m_quarantineInProgress)
				m_delegate = delegate;
		}
	}

	public static boolean startQuarantine(Context context, QuarantineDelegate delegate, List<MalwareFoundItem> toQuarantine) {
		synchronized (m_sync) {
			// Refuses a second run while one is active; the flag is cleared in doQuarantine's
			// finally block.
			if (m_quarantineInProgress)
				return false;

			m_quarantineInProgress = true;
			m_delegate = delegate;
			m_context = context;
			m_toQuarantine = toQuarantine;
			// The wake lock is created once and shared with restore runs; it keeps the CPU awake
			// while the worker thread runs.
			if (m_wakeLock == null)
				m_wakeLock = ((PowerManager) m_context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			m_wakeLock.acquire();

		}
		// The thread starts outside m_sync so its first synchronized step does not wait on this
		// caller.
		new Thread(doQuarantine).start();
		return true;
	}

	private static Runnable doQuarantine = new Runnable() {

		@Override
		public void run() {
			int failures = 0;

			// The found-item lists stay in update mode for the whole run and are ended in finally,
			// even if the loop throws.
			MalwareFoundFileList.beginUpdate(m_context);
			MalwareFoundAppList.beginUpdate(m_context);

			try {
				synchronized (m_sync) {
					// Delegate callbacks run on the worker thread while m_sync is held.
					if (m_delegate != null)
						m_delegate.quarantineStart();
				}

				Log.d(TAG, "Quarantine process initiated");
				for (int i = 0; i < m_toQuarantine.size(); i++) {
					MalwareFoundItem item = m_toQuarantine.get(i);
					if (item instanceof MalwareFoundItemApp) {
						MalwareFoundItemApp app = (MalwareFoundItemApp) item;
						// Progress is the share of items already passed, rounded: item index 1 of
						// 4 reports 25, and the first item reports 0.
						updateProgress(MalwareFoundType.InstalledApp, app.getDisplayName(), (int) Math.round(i * 1.0 / m_toQuarantine.size() * 100.0));
						try {
							if (quarantineApp(app))
								MalwareFoundAppList.removePackage(m_context, app.getPackageName());
						}
						catch (Exception e) {
							// Only I/O failures go to the delegate, which can return true to ask
							// for an uninstall instead; these are not counted as failures, while
							// any other exception is.
							if (IOException.class.isInstance(e)) {
								QuarantineDelegate delegate = getQuarantineDelegate();
								if (delegate != null && delegate.quarantineFailure(item, e)) {
									try {
										if (delegate.uninstallApp(app, m_currentQuarantineItem))
											MalwareFoundAppList.removePackage(m_context, app.getPackageName());
									}
									catch (Exception de) {
										// do nothing
									}
								}
							}
							else
								failures++;
						}
					}

					else if (item instanceof MalwareFoundItemFile) {
						MalwareFoundItemFile file = (MalwareFoundItemFile) item;
						try {
							QuarantineItem qitem = quarantine(file);
							if (qitem != null) {
								MalwareFoundFileList.removeFile(m_context, file.getFilePath());
								qitem.postQuarantine();
							}
						}
						catch (FileNotFoundException e) {
							MalwareFoundFileList.removeFile(m_context, file.getFilePath());
						}
						catch (Exception e) {
							if (IOException.class.isInstance(e)) {
								QuarantineDelegate delegate = getQuarantineDelegate();
								if (delegate != null && delegate.quarantineFailure(item, e)) {
									// The user has chosen to delete the file
									// locally
									File fileobj = new File(file.getFilePath());
									if (fileobj.exists()) 
										fileobj.delete();
									MalwareFoundFileList.removeFile(m_context, file.getFilePath());
								}
							}
							else
								failures++;
						}
						// For files, progress is reported after the item is handled, with the same
						// formula as for apps.
						updateProgress(MalwareFoundType.File, file.getFilePath(), (int) Math.round(i * 1.0 / m_toQuarantine.size() * 100.0));
					}

				}
				Log.d(TAG, "Quarantine process finished");
			}
			finally {
				MalwareFoundFileList.endUpdate(m_context);
				MalwareFoundAppList.endUpdate(m_context);
				synchronized (m_sync) {
					// Completion reports the failure count to the delegate if one is set, then
					// clears it, so a later run must supply its own.
					m_quarantineInProgress = false;
					if (m_delegate != null)
						m_delegate.quarantineComplete(failures);
					m_delegate = null;
					if (m_wakeLock != null && m_wakeLock.isHeld())
						m_wakeLock.release();
				}
			}
		}

	};

	/**
	 * Succeeds only when a delegate is set: the app is copied into quarantine, the delegate is
	 * asked to uninstall the package, and after a one-second wait the package being absent counts
	 * as success. On success postQuarantine is called on the item; otherwise the item is deleted
	 * and unlisted. Exceptions from creating the copy propagate to doQuarantine.
	 */
	private static boolean quarantineApp(MalwareFoundItemApp app) throws JSONException, IOException  {
		boolean retValue = false;

		if (m_delegate == null) {
			Log.w(TAG, "called quarantineApp with delegate set to NULL");
			return false;
		}

		QuarantineItem item = quarantine(app);
		if (item != null) {
			m_delegate.uninstallApp(app, item);
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) {
				// do nothing
			}
			if (!Scanner.packageInstalled(m_context, app.getPackageName()))
				retValue = true;
			else
				retValue = false;
			if (retValue)
				item.postQuarantine();
			else
				delete(item);
		}
		return retValue;
	}

	private static void updateProgress(MalwareFoundType itemType, String itemDescription, int progressPercent) {
		synchronized (m_sync) {
			if (m_delegate != null)
				m_delegate.quarantineProgressUpdate(itemType, itemDescription, progressPercent);
		}
	}

	//
	// RESTORE PROCESS
	//

	public static RestoreDelegate getRestoreDelegate() {
		synchronized (m_sync) {
			return m_restoreDelegate;
		}
	}

	public static void setRestoreDelegate(RestoreDelegate delegate) {
		synchronized (m_sync) {
			m_restoreDelegate = delegate;
		}
	}

	/**
	 * Loads the list first, then stores the job under m_sync and starts doRestore on a new thread.
	 */
	public static boolean startRestore(Context context, RestoreDelegate delegate, List<QuarantineItem> toRestore) {
		checkLoaded();
		synchronized (m_sync) {
			m_restoreDelegate = delegate;
			m_context = context;
			m_toRestore = toRestore;
			if (m_wakeLock == null)
				m_wakeLock = ((PowerManager) m_context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			m_wakeLock.acquire();
		}
		new Thread(doRestore).start();
		return true;
	}

	private static Runnable doRestore = new Runnable() {

		@Override
		public void run() {
			int failures = 0;

			try {
				synchronized (m_sync) {
					if (m_restoreDelegate != null)
						m_restoreDelegate.restoreStart();
				}

				Log.d(TAG, "Restore process initiated");
				for (int i = 0; i < m_toRestore.size(); i++) {
					QuarantineItem item = m_toRestore.get(i);
					// Apps count a failure when restoreApp returns false or throws; files count
					// one only when restoreFile throws.
					if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
						updateRestoreProgress(MalwareFoundType.InstalledApp, item.getPackageDisplayName(), (int) Math.round(i * 1.0 / m_toRestore.size() * 100.0));
						try {
							if (!restoreApp(item))
								failures++;
						}
						catch (Exception e) {
							failures++;
						}
					}
					else {
						updateRestoreProgress(MalwareFoundType.File, item.getOriginalFilePath(),(int) Math.round(i * 1.0 / m_toRestore.size() * 100.0));
						try {
							restoreFile(item);
						}
						catch (Exception e) {
							failures++;
						}
					}
				}
				Log.d(TAG, "Restore process finished");
			}
			finally {
				synchronized (m_sync) {
					if (m_restoreDelegate != null)
						m_restoreDelegate.restoreComplete(failures);
					m_restoreDelegate = null;
					if (m_wakeLock != null && m_wakeLock.isHeld())
						m_wakeLock.release();
				}
			}
		}

	};

	/**
	 * Writes the quarantined app to a file in the download folder named after the original file,
	 * e.g. original /data/app/x.apk becomes <external storage>/download/x.apk. The package is put
	 * on the ignore list if absent, remembering whether it was added. If the package is not
	 * installed, the restore details are saved to preferences before the delegate is asked to
	 * install it, and after a half-second wait the install check decides the result. The temporary
	 * file is deleted either way; success clears the preferences and removes the quarantine item,
	 * failure clears two preferences and undoes a new ignore entry.
	 */
	private static boolean restoreApp(QuarantineItem app) throws IOException {
		boolean retValue = false;
		String tempRestoreLocation = Environment.getExternalStorageDirectory() + "/download/" + app.getOriginalFilePath().substring(app.getOriginalFilePath().lastIndexOf("/")+1);
		app.restoreFile(tempRestoreLocation);
		boolean addedToIgnore = false;
		if (MalwareIgnoreList.indexOfApp(m_context, app.getPackageName()) == -1) {
			MalwareIgnoreList.add(m_context, app);
			addedToIgnore = true;
		}
		if (m_restoreDelegate == null)
			Log.w(TAG, "called restoreApp with delegate set to NULL");
		else {
			// A package that is already installed skips the install and counts as restored.
			if (!Scanner.packageInstalled(m_context, app.getPackageName())) {
				AppPreferences.setStringPreference(m_context, "PREF_RESTORE_PACKAGE_NAME", app.getPackageName());
				AppPreferences.setStringPreference (m_context, "PREF_RESTORE_QRT_FILEPATH", app.getQuarantineFilePath());
				AppPreferences.setStringPreference (m_context, "PREF_RESTORE_QRT_TEMPNAME", tempRestoreLocation);
				m_restoreDelegate.installApp(tempRestoreLocation, app); // install the app 
			}
			try {
				Thread.sleep(500);
			}
			catch (Exception e) {
				// do nothing
			}
		}
		retValue = Scanner.packageInstalled(m_context, app.getPackageName());
		
		File file = new File(tempRestoreLocation);
		file.delete();
		
		if(retValue){
			
			AppPreferences.setStringPreference(m_context, "PREF_RESTORE_PACKAGE_NAME", "");
			AppPreferences.setStringPreference (m_context, "PREF_RESTORE_QRT_FILEPATH", "");
			AppPreferences.setStringPreference(m_context, "PREF_RESTORE_QRT_TEMPNAME", "");
			delete(app); 
		}
		else{
			Log.d(TAG, "Package was not installed"); 
			AppPreferences.setStringPreference(m_context, "PREF_RESTORE_PACKAGE_NAME", "");
			AppPreferences.setStringPreference (m_context, "PREF_RESTORE_QRT_FILEPATH", "");
			if(addedToIgnore){
				MalwareIgnoreList.removeApp(m_context, app.getPackageName());
			}
		}
		return retValue;
	}

	/**
	 * Restores to the original path, adds the file to the ignore list and removes its quarantine
	 * item; an exception from restoring skips the other steps and reaches doRestore as a failure.
	 */
	private static boolean restoreFile(QuarantineItem file) throws IOException {
		file.restoreFile(file.getOriginalFilePath());
		MalwareIgnoreList.add(m_context, file);
		delete(file);
		return true;
	}

	private static void updateRestoreProgress(MalwareFoundType itemType, String itemDescription, int progressPercent) {
		synchronized (m_sync) {
			if (m_restoreDelegate != null)
				m_restoreDelegate.restoreProgressUpdate(itemType, itemDescription, progressPercent);
		}
	}

}
