/*
 * Static facade that keeps shield on/off flags in app preferences, starts ActiveProtectionService
 * whenever a listener is added or a flag is written, and fans shield events out to registered
 * listeners. Each shield getter combines its own preference with the master switch, so every
 * shield reads as disabled while the master switch is off. The execution and file system shields
 * are lazily created singletons in static fields that the start and stop monitor methods create,
 * start, stop and discard. All listener access is synchronized on the listener list, and a
 * listener that throws during a notification is logged and removed.
 */
package com.obdator.engine;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.obdator.security.AppPreferences;

import java.util.ArrayList;

public class ActiveProtection {
	/**
	 * Registered callbacks with duplicates excluded; every read and write happens while holding
	 * this list's monitor.
	 */
	private static ArrayList<ActiveProtectionListener> m_listeners = new ArrayList<ActiveProtectionListener>();
	/**
	 * Created by the first startExecutionMonitor and reset to null on stop, so the next start
	 * builds a fresh instance.
	 */
	private static ExecutionShield m_executionShield = null;
	private static FileSystemShield m_fileSystemShield = null;
	/**
	 * Set by startExecutionMonitor on SDK above 15 and by execution detections on SDK 14 and 15;
	 * allowExecution clears it below SDK 16.
	 */
	private static boolean m_executionMonitorActive = false;
	/**
	 * Saved by startExecutionMonitor and read by stopExecutionMonitor for preferences; it is set
	 * whenever the execution shield exists, since only that method creates it.
	 */
	private static Context m_context = null;
	
	/**
	 * Tells Active Protection that your app wants to be notified about shield (threat) detections.
	 * Remove your listener with <ul>removeListener</ul>.
	 */
	public static void addListener(Context context, ActiveProtectionListener listener) {
		// The service is started even when the listener is already registered.
		startActiveProtectionService(context);
		synchronized (m_listeners) {
			// indexOf compares with equals, so adding the same listener twice keeps a single
			// entry.
			if (m_listeners.indexOf(listener) < 0) {
				m_listeners.add(listener);
			}
		}		
	}
	/**
	 * On SDK below 16 clears the monitor flag and stops the execution shield; from SDK 16 on the
	 * call changes nothing.
	 */
	public static void allowExecution(boolean isExecutionAllowed) {
		if (Build.VERSION.SDK_INT < 16) {
			m_executionMonitorActive = false;
			stopExecutionMonitor();
		}
	}
	
/**
 * If an ongoing notification was set either using the setOngoingNotification method or in the Active Protection Service, clear this notification.
 * @param context The application context.
 */
	public static void clearOngoingNotification(Context context) {
		Intent activeProtectionServiceIntent = new Intent(context, ActiveProtectionService.class);
		// Sends -1 as the id extra; setOngoingNotification uses the same extra key with a real id
		// plus the notification.
		activeProtectionServiceIntent.putExtra("ongoingNotificationId", -1);
		context.startService(activeProtectionServiceIntent);
	}
	
	public static boolean getDialerShieldEnabled(Context context) {
		// Both the shield preference and the master switch must be true; for example, dialer on
		// with master off reads false.
		return AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_DIALER") && getMasterSwitchEnabled(context);
	}

	public static boolean getExecutionShieldEnabled(Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_EXECUTION") && getMasterSwitchEnabled(context);
	}
	
	public static boolean getFileSystemShieldEnabled(Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_FILE_SYSTEM") && getMasterSwitchEnabled(context);
	}
	
	public static boolean getInstallShieldEnabled(Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_INSTALL") && getMasterSwitchEnabled(context);
	}
	
	/**
	 * Read on its own here; each shield getter folds this value into its result.
	 */
	public static boolean getMasterSwitchEnabled(Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH");
	}

	public static boolean getUnknownSourcesShieldEnabled(Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED") && getMasterSwitchEnabled(context);
	}
	
	public static boolean getUsbDebugShieldEnabled(Context context) {
		return AppPreferences.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED") && getMasterSwitchEnabled(context);
	}

	public static boolean isUnknownSourcesSettingInSafeState(Context context) {
		boolean settingDisabled = true;
		try {
			// Safe means the secure setting reads 0, so a value of 1 returns false; if the setting
			// is absent the exception is swallowed and the default true is returned.
			settingDisabled = (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 0);    
		} catch (Settings.SettingNotFoundException e) {
		}
		
		return settingDisabled;
	}

	public static boolean isUsbDebuggingSettingInSafeState(Context context) {
		boolean settingDisabled = true;
		try {
			// Same rule as the unknown-sources check: 0 or a missing setting counts as safe.
			settingDisabled = (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED) == 0);    
		} catch (Settings.SettingNotFoundException e) {
		}
		
		return settingDisabled;
	}

	/**
	 * Tells Active Protection that your app no longer wants to be notified about shield (threat) detections.
	 */
	public static void removeListener(ActiveProtectionListener listener) {
		synchronized (m_listeners) {
			// Removing a listener that was never added leaves the list unchanged.
			m_listeners.remove(listener);
		}
	}
	public static void setDialerShieldEnabled(Context context, boolean enabled) {
		// Like every setter here, starts the service and then stores the flag; the master switch
		// is not consulted when writing.
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_DIALER", enabled);
	}

	public static void setExecutionShieldEnabled(Context context, boolean enabled) {
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_EXECUTION", enabled);
	}

	public static void setFileSystemShieldEnabled(Context context, boolean enabled) {
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_FILE_SYSTEM", enabled);
	}
	
	public static void setInstallShieldEnabled(Context context, boolean enabled) {
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_INSTALL", enabled);
	}
	
	public static void setMasterSwitchEnabled(Context context, boolean enabled) {
		// Turning the master switch off leaves each shield preference untouched, so those getters
		// report their stored values again once it is back on.
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH", enabled);
	}
	
	/**
	 * Sets the given notification to be used as an ongoing notification.
	 * @param context The application context.
	 * @param id The ID of the notification to display.
	 */

	public static void setOngoingNotification(Context context, int id, Notification notification) {
		Intent activeProtectionServiceIntent = new Intent(context, ActiveProtectionService.class);
		activeProtectionServiceIntent.putExtra("ongoingNotificationId", id);		
		// The Notification travels as a Parcelable extra alongside its id.
		activeProtectionServiceIntent.putExtra("ongoingNotification", notification);
		context.startService(activeProtectionServiceIntent);
	}

	public static void setUnknownSourcesShieldEnabled(Context context, boolean enabled) {
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", enabled);
	}
	
	public static void setUsbDebugShieldEnabled(Context context, boolean enabled) {
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", enabled);
	}
	
	private static void startActiveProtectionService(Context context) {
		Intent activeProtectionServiceIntent = new Intent(context, ActiveProtectionService.class);
		// startService on an already running service delivers another start command instead of
		// creating a second instance.
		context.startService(activeProtectionServiceIntent);			
	}
	
	protected static void startExecutionMonitor(Context context) {
		m_context = context;
		// From SDK 16 the flag is forced on; below that it must already be set, for example by an
		// execution detection on SDK 14 or 15, or nothing starts.
		if (Build.VERSION.SDK_INT > 15) {
			m_executionMonitorActive = true;
		}
		if (m_executionMonitorActive) {
			// The shield is created once and reused, while start is called on each invocation.
			if (m_executionShield == null) {
				m_executionShield = new ExecutionShield(context);
			}
			m_executionShield.start();
		}
	}
	
	/**
	 * Creates the file system shield on first use and calls start every time, with no SDK or
	 * preference check.
	 */
	protected static void startFileSystemMonitor(Context context) {
		if (m_fileSystemShield == null) {
			m_fileSystemShield = new FileSystemShield(context);
		}
		m_fileSystemShield.start();
	}
	
	protected static void stopExecutionMonitor() {
		if (m_executionShield != null) {
			// On SDK 15 or below it always stops; on newer SDKs a true "ild" preference keeps the
			// shield running.
			if (Build.VERSION.SDK_INT <= 15 || !AppPreferences.getBooleanPreference(m_context, "ild")) {
				m_executionShield.stop();
				m_executionShield = null;
			}			
		}
	}
	
	/**
	 * Unconditional stop that skips the SDK and "ild" checks of stopExecutionMonitor.
	 */
	protected static void stopExecutionMonitorEx() {
		if (m_executionShield != null) {
			m_executionShield.stop();
			m_executionShield = null;
		}
	}
	
	/**
	 * Stops and discards the file system shield; a later start creates a new one.
	 */
	protected static void stopFileSystemMonitor() {
		if (m_fileSystemShield != null) {
			m_fileSystemShield.stop();
			m_fileSystemShield = null;
		}
	}
	
	/**
	 * Callbacks run on the caller's thread while the list lock is held, so a slow listener also
	 * holds up addListener and removeListener.
	 */
	protected static void tellListenersAboutExecutionShieldDetection(Context context, String packageName, String threatType, String threatName) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).executionShieldDetection(packageName, threatType, threatName);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					// Decrementing i keeps the listener that shifted into slot i from being
					// skipped: with three listeners and the second throwing, the third moves to
					// index 1 and is called next.
					m_listeners.remove(i);
					i--;
				}
			}
			// After notifying, on SDK 14 or 15 with at least one listener left, sets the flag that
			// startExecutionMonitor needs on those versions and starts the monitor.
			if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 16 && m_listeners.size() > 0) {
				m_executionMonitorActive = true;
				startExecutionMonitor(context);
			}		
		}			
	}
	
	/**
	 * Same notify-and-drop loop as for execution detections, without any monitor restart.
	 */
	protected static void tellListenersAboutFileSystemShieldDetection(MalwareFoundItemFile[] files) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).fileSystemShieldDetection(files);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}		
		}		
	}
	
	protected static void tellListenersAboutFileSystemShieldScanningMemoryCard(String path) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).fileSystemShieldScanningMemoryCard(path);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}		
		}		
	}

	protected static void tellListenersAboutFileSystemShieldScanningMemoryCardComplete(String path) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).fileSystemShieldScanningMemoryCardComplete(path);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}		
		}		
	}

	protected static void tellListenersAboutInstallShieldDetection(String packageName, String threatType, String threatName) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).installShieldDetection(packageName, threatType, threatName);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}		
		}		
	}

	protected static void tellListenersAboutInstallShieldScanComplete(String packageName, String file) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).installShieldScanComplete(packageName, file);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}		
		}
	}
	
	protected static void tellListenersAboutInstallShieldScanningPackage(String packageName, String file) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).installShieldScanningPackage(packageName, file);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}		
		}
	}

	/**
	 * Same notify-and-drop loop; the flag is passed unchanged to each listener.
	 */
	protected static void tellListenersAboutUnknownSourcesShieldSettingChanged(boolean isDisabled) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).unknownSourcesShieldSettingChanged(isDisabled);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}
		}
	}

	protected static void tellListenersAboutUsbDebuggingShieldSettingChanged(boolean isDisabled) {
		synchronized (m_listeners) {
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					m_listeners.get(i).usbDebugShieldSettingChanged(isDisabled);
				} catch (Exception e) {
					Logging.e("Bad active protection listener encountered", e);
					m_listeners.remove(i);
					i--;
				}
			}
		}
	}
}
