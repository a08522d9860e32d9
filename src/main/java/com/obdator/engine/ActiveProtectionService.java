/*
 * Runs as a started service: onBind returns null, so it cannot be bound. Creation registers
 * receivers for package installs and media mounts, and observers on the unknown-sources and ADB
 * settings. onDestroy removes all four and stops both monitors. Each start command may move the
 * service into or out of the foreground, then brings the monitors in line with their switches.
 * Receivers and observers check their shield's switch at each event, so changing a switch needs no
 * restart. Scans run on new threads, and listeners are told when each scan starts and when it
 * completes.
 */
package com.obdator.engine;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.obdator.security.AppPreferences;

import java.util.ArrayList;

/**
 * Hosts the shields: starts and stops the file-system and execution monitors as their switches
 * say, scans newly installed packages (install shield) and mounted media (file-system shield),
 * watches the unknown-sources and USB-debugging settings, and shows the ongoing notification.
 */
public class ActiveProtectionService extends Service {
	/** The key the definitions files are encrypted with (the project's own). */
	private static final String SUPER_STRING = "obdator-engine-definitions-key-1";

	/**
	 * Kept so onDestroy can unregister exactly these four.
	 */
	private BroadcastReceiver m_packageReceiver;
	private BroadcastReceiver m_mediaReceiver;
	private ContentObserver m_unknownSourcesObserver;
	private ContentObserver m_usbDebuggingObserver;

	static String getSuperString() {
		return SUPER_STRING;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Install intents carry package: data, so the scheme-specific part is the package
				// name; package:com.example.app gives com.example.app.
				if (ActiveProtection.getInstallShieldEnabled(context) && intent.getData() != null) {
					scanInstalledPackage(intent.getData().getSchemeSpecificPart());
				}
			}
		};
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Without the package scheme the filter would not match install broadcasts, whose data
		// uses that scheme.
		packageFilter.addDataScheme("package");
		registerReceiver(m_packageReceiver, packageFilter);

		m_mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ActiveProtection.getFileSystemShieldEnabled(context) && intent.getData() != null) {
					scanMemoryCard(intent.getData().getPath());
				}
			}
		};
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Mount broadcasts carry a file: URI, whose path is the mounted volume's location.
		mediaFilter.addDataScheme("file");
		registerReceiver(m_mediaReceiver, mediaFilter);

		// Created on the thread running onCreate, so both observers' callbacks run on that thread.
		Handler handler = new Handler();
		m_unknownSourcesObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				if (ActiveProtection.getUnknownSourcesShieldEnabled(ActiveProtectionService.this)) {
					ActiveProtection.tellListenersAboutUnknownSourcesShieldSettingChanged(
							ActiveProtection.isUnknownSourcesSettingInSafeState(ActiveProtectionService.this));
				}
			}
		};
		m_usbDebuggingObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				if (ActiveProtection.getUsbDebugShieldEnabled(ActiveProtectionService.this)) {
					ActiveProtection.tellListenersAboutUsbDebuggingShieldSettingChanged(
							ActiveProtection.isUsbDebuggingSettingInSafeState(ActiveProtectionService.this));
				}
			}
		};
		// Passing false watches only this exact setting URI. Unknown sources lives in the Secure
		// settings, and ADB in the Global settings.
		getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS),
				false, m_unknownSourcesObserver);
		getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),
				false, m_usbDebuggingObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An id of -1 leaves the foreground and removes the notification. Any other id makes the
		// service foreground with the notification passed in the extras.
		if (intent != null && intent.hasExtra("ongoingNotificationId")) {
			int id = intent.getIntExtra("ongoingNotificationId", -1);
			if (id == -1) {
				stopForeground(true);
			} else {
				startForeground(id, (Notification) intent.getParcelableExtra("ongoingNotification"));
			}
		}
		// Runs on every start, including a sticky restart whose intent is null.
		updateMonitors();
		// Sticky restarts redeliver a null intent, which the check above allows for.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(m_packageReceiver);
		unregisterReceiver(m_mediaReceiver);
		getContentResolver().unregisterContentObserver(m_unknownSourcesObserver);
		getContentResolver().unregisterContentObserver(m_usbDebuggingObserver);
		ActiveProtection.stopFileSystemMonitor();
		ActiveProtection.stopExecutionMonitorEx();
		super.onDestroy();
	}

	/** Runs each monitor whose switch is on; the execution monitor also runs during a lockdown. */
	private void updateMonitors() {
		if (ActiveProtection.getFileSystemShieldEnabled(this)) {
			ActiveProtection.startFileSystemMonitor(this);
		} else {
			ActiveProtection.stopFileSystemMonitor();
		}
		// A lost-device lockdown keeps the execution monitor running even with its shield switched
		// off.
		if (ActiveProtection.getExecutionShieldEnabled(this)
				|| AppPreferences.getBooleanPreference(this, AppPreferences.PREF_LOST_DEVICE_IN_LOCKDOWN)) {
			ActiveProtection.startExecutionMonitor(this);
		} else {
			ActiveProtection.stopExecutionMonitor();
		}
	}

	private void scanInstalledPackage(final String packageName) {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null when the package can no longer be found, and listeners then receive
				// null.
				String file = null;
				try {
					file = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
				} catch (PackageManager.NameNotFoundException e) {
				}
				ActiveProtection.tellListenersAboutInstallShieldScanningPackage(packageName, file);
				try {
					// A detection is reported only when the scan returns true and the found-apps
					// list has an entry for the package.
					if (Scanner.scanPackage(context, packageName)) {
						MalwareFoundItemApp item = MalwareFoundAppList.getByPackageName(context, packageName);
						if (item != null) {
							ActiveProtection.tellListenersAboutInstallShieldDetection(packageName, item.getDisplayName(),
									item.getDefinitionID());
						}
					}
				} catch (Exception e) {
					Logging.e("Install shield scan of " + packageName + " failed", e);
				}
				// Sent after the catch, so it also follows a scan that threw.
				ActiveProtection.tellListenersAboutInstallShieldScanComplete(packageName, file);
			}
		}).start();
	}

	private void scanMemoryCard(final String path) {
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ActiveProtection.tellListenersAboutFileSystemShieldScanningMemoryCard(path);
				try {
					// scanPath fills matches with paths. Only paths with an entry in the
					// found-files list are reported, all in one call, and nothing is reported when
					// none qualify.
					ArrayList<String> matches = new ArrayList<String>();
					Scanner.scanPath(context, path, matches);
					ArrayList<MalwareFoundItemFile> found = new ArrayList<MalwareFoundItemFile>();
					for (String match : matches) {
						MalwareFoundItemFile item = MalwareFoundFileList.getByFilePath(context, match);
						if (item != null) {
							found.add(item);
						}
					}
					if (found.size() > 0) {
						ActiveProtection.tellListenersAboutFileSystemShieldDetection(
								found.toArray(new MalwareFoundItemFile[found.size()]));
					}
				} catch (Exception e) {
					Logging.e("Memory card scan of " + path + " failed", e);
				}
				// Sent after the catch, so listeners hear completion even when the scan fails.
				ActiveProtection.tellListenersAboutFileSystemShieldScanningMemoryCardComplete(path);
			}
		}).start();
	}
}
