/*
 * Keeps a fixed table of eighteen portal alert flags, decides from device, license and preference
 * state which of them should be on, and reports each on/off change to the server through
 * MobilePortalMessages. checkAndUpdatePortalAlerts runs every check on a background thread. For
 * each alert, activateAlert or deactivateAlert flips its flag under m_sync, saves the whole table
 * with saveAlertsToFile, then queues a request through addAlert or removeAlert.
 * checkArrayInitialized builds the table lazily, starting every slot inactive and then loading the
 * saved JSON file over it, so flags and the last threat count survive restarts. All state is
 * static, and each entry point stores its Context in m_context first.
 */
package com.obdator.security;

import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.Definitions;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundFileList;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalAlerts {

	@SuppressWarnings("unused")
	private static final String TAG = "WebrootSecurity";
	
	/**
	 * Each ALERT_* value is both the type index passed to the MobilePortalAlert constructor and
	 * the alert's position in m_alerts, so the values must stay contiguous from 0 to ALERT_COUNT -
	 * 1.
	 */
	public static final int ALERT_THREATS_DETECTED = 0;
	public static final int ALERT_INSTALL_SHIELD_DISABLED = 1;
	public static final int ALERT_EXECUTION_SHIELD_DISABLED = 2;
	public static final int ALERT_FILE_SYSTEM_SHIELD_DISABLED = 3;
	public static final int ALERT_SCAN_OUT_OF_DATE = 4;
	public static final int ALERT_DEFS_OUT_OF_DATE = 5;
	public static final int ALERT_AUTOMATIC_SCAN_DISABLED = 6;
	public static final int ALERT_DEF_UPDATES_DISABLED = 7;
	public static final int ALERT_SECURE_BROWSING_DISABLED = 8;
	public static final int ALERT_LDP_DISABLED = 9;
	public static final int ALERT_UNKNOWN_SOURCES_ENABLED = 10;
	public static final int ALERT_USB_DEBUGGING_ENABLED = 11;
	public static final int ALERT_UNKNOWN_SOURCES_SHIELD_DISABLED = 12;
	public static final int ALERT_USB_DEBUGGING_SHIELD_DISABLED = 13;
	public static final int ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED = 14;
	public static final int ALERT_SUBSCRIPTION_EXPIRED = 15;
	public static final int ALERT_SUBSCRIPTION_EXPIRING = 16;
	public static final int ALERT_TRIAL_EXPIRED = 17;

	/**
	 * Number of slots created in m_alerts; indices 0 through 17 are valid, and getAlert with any
	 * other value throws IndexOutOfBoundsException from the list.
	 */
	public static final int ALERT_COUNT = 18;

	/**
	 * Lazily created table indexed by the ALERT_* constants; it stays null until the first
	 * checkArrayInitialized call and is guarded by m_sync.
	 */
	private static ArrayList<MobilePortalAlert> m_alerts = null;
	/**
	 * Last Context handed to any entry point; checkArrayInitialized and saveAlertsToFile read it
	 * instead of taking a parameter, so it must be set before they run.
	 */
	private static Context m_context = null;
	/**
	 * Threat count last reported to the server. It is also saved under the "threats" key, so after
	 * a restart an unchanged count is not sent again.
	 */
	private static int m_threatsFound = 0;

	/**
	 * Guards m_alerts and every flag change; Java monitors are reentrant, so methods already
	 * holding it can still call checkArrayInitialized and saveAlertsToFile, which lock it again.
	 */
	private static Object m_sync = new Object();
	/**
	 * Serializes whole update passes: each checkAndUpdatePortalAlerts call starts its own thread,
	 * and any later thread waits here until the running pass ends.
	 */
	private static Object m_updateSync = new Object();
	
	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private MobilePortalAlerts() {
	}
	
	/**
	 * Checks to see if the array is initialized. If not, the array is allocated, populated, and loaded.
	 * @return Indicates failure (false) or success (true).
	 */
	private static boolean checkArrayInitialized() {
		
		// Creation and loading happen inside the lock so two threads cannot both see null and
		// build separate tables.
		synchronized (m_sync) {
			
			if (m_alerts == null) {
				
				m_alerts = new ArrayList<MobilePortalAlert>();
				
				// Every slot starts inactive, so a missing or partly corrupt file still leaves a
				// full table of ALERT_COUNT entries.
				for (int x = 0; x < ALERT_COUNT; x++) {
					
					MobilePortalAlert alert = new MobilePortalAlert(x, false);
					
					m_alerts.add(alert);
					
				}
				
				// A missing file, as on a first run, returns false and only logs a warning; the
				// defaults from the loop above stay in place.
				if (!loadAlertsFromFile(m_context)) {
					
					Log.w("WebrootSecurity", "Could not load persistent alerts.");
					
				}
				
			}
			
		}
		
		// Always returns true, even when loading failed, so the callers' checks on the result
		// always proceed.
		return true;
		
	}
	
	/**
	 * Returns the shared alert object from the table, not a copy, so changes the caller makes to
	 * it are seen by later checks and saves.
	 */
	public static MobilePortalAlert getAlert(Context context, int alert) {

		m_context = context;
		MobilePortalAlert result = null;
		
		synchronized(m_sync) {
			
			if (checkArrayInitialized()) {
				
				result = m_alerts.get(alert);
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Starts a new thread for one full evaluation pass and returns at once; the pass does nothing
	 * if MobilePortalMessages reports that its queue could not be initialized.
	 */
	public static void checkAndUpdatePortalAlerts(final Context context) {

		// run the alert update routine on a separate thread
		
		Runnable update = new Runnable() {

			public void run() {

				synchronized(m_updateSync) {

					if (MobilePortalMessages.checkQueueInitialized(context)) {
									
						m_context = context;

						// check for detected threats
						
						final int threatCount = MalwareFoundAppList.size(context) + MalwareFoundFileList.size(context);
						boolean alertCritical = false;

						// The threat alert is critical if any found app or file has definition
						// metadata whose category is neither PUA nor PUAAdSDK. Items with null
						// metadata never make it critical, and the file list is scanned only when
						// no app already did.
						for (int x=0; x<MalwareFoundAppList.size(context); ++x) {

							MalwareFoundItemApp app = MalwareFoundAppList.get(context, x);
							DefinitionMetadata metaData = app.getDefMetadata(context);

							if ((metaData != null) && 
								(metaData.getCategory() != DefinitionCategoryEnum.PUA) &&
								(metaData.getCategory() != DefinitionCategoryEnum.PUAAdSDK)) {

								alertCritical = true;
								break;

							}

						}

						if (!alertCritical) {

							for (int x=0; x<MalwareFoundFileList.size(context); ++x) {

								MalwareFoundItemFile file = MalwareFoundFileList.get(context, x);
								DefinitionMetadata metaData = file.getDefMetadata(context);

								if ((metaData != null) && 
									(metaData.getCategory() != DefinitionCategoryEnum.PUA) &&
									(metaData.getCategory() != DefinitionCategoryEnum.PUAAdSDK)) {

									alertCritical = true;
									break;

								}

							}

						}
						
						// The threat alert is sent again only when the count changes. For example,
						// going from 2 to 3 threats first removes the old alert, if
						// MobilePortalMessages allows it, then activates "3 threat(s) found on
						// your device" with the additional parameter ["3"]. The same count on the
						// next pass sends nothing.
						if (threatCount > 0) {

							if (threatCount != m_threatsFound) {

								// With no earlier count there is no server alert to replace. If
								// the old alert is not removed here, its flag stays on and the
								// following activateAlert call changes nothing, though
								// m_threatsFound still takes the new count.
								if (m_threatsFound > 0 && MobilePortalMessages.shouldDeactivateThreatAlert(context)) {

									deactivateThreatAlert(context, ALERT_THREATS_DETECTED);

								}

								final JSONArray additionalParams = new JSONArray();
								additionalParams.put(String.valueOf(threatCount));
								m_threatsFound = threatCount;
								activateAlert(context, ALERT_THREATS_DETECTED, String.format("%d threat(s) found on your device", threatCount), additionalParams, alertCritical);

							}

						} else if (MobilePortalMessages.shouldDeactivateThreatAlert(context)) {

							// With zero threats the count is reset, so a later nonzero count
							// counts as a change, and the alert is taken down; this step may block
							// inside deactivateThreatAlert while it waits for the alert id.
							m_threatsFound = threatCount;
							deactivateThreatAlert(context, ALERT_THREATS_DETECTED);

						}

						// check for faulty protection
						
						if (!ActiveProtection.getInstallShieldEnabled(context))
							activateAlert(context, ALERT_INSTALL_SHIELD_DISABLED, "Install Shield disabled", null);
						else 
							deactivateAlert(context, ALERT_INSTALL_SHIELD_DISABLED);
						
						// Each shield check follows the current state: a disabled shield activates
						// its alert and an enabled one deactivates it. Repeated calls in the same
						// state send nothing, because only flag changes are reported.
						if (!ActiveProtection.getExecutionShieldEnabled(context))
							activateAlert(context, ALERT_EXECUTION_SHIELD_DISABLED, "Execution Shield disabled", null);
						else 
							deactivateAlert(context, ALERT_EXECUTION_SHIELD_DISABLED);
						
						if (!ActiveProtection.getFileSystemShieldEnabled(context))
							activateAlert(context, ALERT_FILE_SYSTEM_SHIELD_DISABLED, "File System Shield disabled", null);
						else 
							deactivateAlert(context, ALERT_FILE_SYSTEM_SHIELD_DISABLED);
						
						if (!ActiveProtection.getDialerShieldEnabled(context))
							;

						// check alert for last scan
						
						Date currentDate = new Date();
						// A missing "last_scan" value reads as 0, which is always older than the
						// cutoff, so a device that has never scanned raises the out-of-date alert.
						long lastScan = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_scan", 0);
						Date lastScanDate = new Date();
						
						lastScanDate.setTime(lastScan);
						
						// The cutoff is one week in milliseconds: 7 * 24 * 60 * 60 * 1000 =
						// 604,800,000. That still fits in an int before it is widened to long for
						// the subtraction.
						if (lastScan < (currentDate.getTime() - (7 * 24 * 60 * 60 * 1000)))
							activateAlert(context, ALERT_SCAN_OUT_OF_DATE, "Current scan out of date", null);
						else
							deactivateAlert(context, ALERT_SCAN_OUT_OF_DATE);
						
						// check alert for last definitions update
						
						Date lastdefupdate  = Definitions.getLastUpdate(context);
						long lastDefUpdate = lastdefupdate.getTime();
						
						// Same one-week window as the scan check, measured against the time of the
						// last definitions update.
						if (lastDefUpdate < (currentDate.getTime() - (7 * 24 * 60 * 60 * 1000)))
							activateAlert(context, ALERT_DEFS_OUT_OF_DATE, "Current definitions out of date", null);
						else
							deactivateAlert(context, ALERT_DEFS_OUT_OF_DATE);
						
						// check alert for scheduled scans
	                    String scanFrequency = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "168");
	                    
	                    // Frequency preferences are stored as strings, and "0" means turned off;
	                    // the defaults "168" and "24" keep the alert off when the user never set
	                    // them.
	                    if (scanFrequency.compareTo("0") == 0)
							activateAlert(context, ALERT_AUTOMATIC_SCAN_DISABLED, "Scheduled scans disabled", null);
						else
							deactivateAlert(context, ALERT_AUTOMATIC_SCAN_DISABLED);
						
						// check alert for definitions updates
						
	                    String defFrequency = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY", "24");
	                    
	                    if (defFrequency.compareTo("0") == 0)
							activateAlert(context, ALERT_DEF_UPDATES_DISABLED, "Automatic definitions updates disabled", null);
						else
							deactivateAlert(context, ALERT_DEF_UPDATES_DISABLED);

						// check for secure browsing and lost device protection on

						boolean secureBrowsing = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_SHIELDS_SECURE_BROWSING", true);
						// Secure Browsing defaults to on when unset, while Lost Device Protection
						// below defaults to off, so a fresh install raises the Lost Device
						// Protection alert but not the Secure Browsing one.
						if (! secureBrowsing) {

							activateAlert(context, ALERT_SECURE_BROWSING_DISABLED, "Secure Browsing disabled", null);

						} else {

							deactivateAlert(context, ALERT_SECURE_BROWSING_DISABLED);

						}

						boolean lostDevice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_SHIELDS_LOST_PHONE", false);
						if (! lostDevice) {

							activateAlert(context, ALERT_LDP_DISABLED, "Lost Device Protection disabled", null);

						} else {

							deactivateAlert(context, ALERT_LDP_DISABLED);

						}
						
						// check for (true) license expiry
						
						if (LicenseManager.isExpired(context) && 
								(!BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") ||
										(BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") && AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE", false))
								)
							) {
							// send expiry alert
							
							activateAlert(context, ALERT_SUBSCRIPTION_EXPIRED, "The subscription has expired.", null, true);
							
						} else {
							
							// Reached when the license is not expired, or when it is expired but
							// the build is forced to trial without the in-app upgrade preference;
							// that case is handled by the trial-expiry check below instead.
							deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRED);
							
						}

						// check for trial expiry

						if (LicenseManager.isExpiredShutdown(context) && 
								(BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") && !AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE", false)
								)
							) {

							// send trial expiry alert
							
							activateAlert(context, ALERT_TRIAL_EXPIRED, "The trial has expired.", null, true);

						} else {

							// The trial alert uses the opposite build gating, forced trial with no
							// in-app upgrade, together with LicenseManager.isExpiredShutdown. So
							// in one pass at most one of the two expiry alerts is switched on, and
							// both are sent as critical.
							deactivateAlert(context, ALERT_TRIAL_EXPIRED);

						}

						// check for license soon to expire
						
						/*
						 * NOTE: The settings audit, password protection and license days left (below)
						 *       are only checked for the paid version.
						 */

						if (!LicenseManager.isLicensePaidOrGreater(context)) {

							deactivateAlert(context, ALERT_UNKNOWN_SOURCES_ENABLED);
							deactivateAlert(context, ALERT_USB_DEBUGGING_ENABLED);
							deactivateAlert(context, ALERT_UNKNOWN_SOURCES_SHIELD_DISABLED);
							deactivateAlert(context, ALERT_USB_DEBUGGING_SHIELD_DISABLED);
							deactivateAlert(context, ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED);
							deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRING);

						} else {

							// For each insecure setting, the shield alert and the setting alert
							// exclude each other. With the shield off, only the shield alert is
							// active. Otherwise the shield alert is cleared and the settings audit
							// decides the setting alert.
							if (AppStateManager.isShieldTurnedOff_Unksrc(context)) {

								activateAlert(context, ALERT_UNKNOWN_SOURCES_SHIELD_DISABLED, "Unknown sources shield disabled", null);
								deactivateAlert(context, ALERT_UNKNOWN_SOURCES_ENABLED);

							} else {

								deactivateAlert(context, ALERT_UNKNOWN_SOURCES_SHIELD_DISABLED);

								if (AppStateManager.settingsAuditUnksrcFailed(context)) {

									activateAlert(context, ALERT_UNKNOWN_SOURCES_ENABLED, "Insecure option enabled: Unknown sources", null);

								} else {

									deactivateAlert(context, ALERT_UNKNOWN_SOURCES_ENABLED);

								}

							}

							if (AppStateManager.isShieldTurnedOff_Usbdbg(context)) {

								activateAlert(context, ALERT_USB_DEBUGGING_SHIELD_DISABLED, "USB Debugging shield disabled", null);
								deactivateAlert(context, ALERT_USB_DEBUGGING_ENABLED);

							} else {

								deactivateAlert(context, ALERT_USB_DEBUGGING_SHIELD_DISABLED);

								if (AppStateManager.settingsAuditUsbdbgFailed(context)) {

									activateAlert(context, ALERT_USB_DEBUGGING_ENABLED, "Insecure option enabled: USB debugging", null);

								} else {

									deactivateAlert(context, ALERT_USB_DEBUGGING_ENABLED);

								}

							}

							if (AppStateManager.isPwdProtectTurnedOff(context)) {

								activateAlert(context, ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED, "Uninstall Password Protection is disabled", null);

							} else {

								deactivateAlert(context, ALERT_UNINSTALL_PASSWORD_PROTECTION_DISABLED);

							}

							// Expiring soon means getDaysUntilExpire is 30 or less, gated by the
							// same build and upgrade check as the expired alert; unlike that
							// alert, it is sent as non-critical.
							if (LicenseManager.getDaysUntilExpire(context).intValue() <= 30 &&
									(!BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") ||
											(BuildOptions.getBooleanBuildOption(context, "forceTrialVersion") && AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE", false))
									)
								) {

								activateAlert(context, ALERT_SUBSCRIPTION_EXPIRING, "The subscription is about to expire.", null);

							} else {

								deactivateAlert(context, ALERT_SUBSCRIPTION_EXPIRING);

							}

						}

					}

				}

			}

		};
	
		// A plain new thread is started on every call and no handle is kept, so callers cannot
		// wait for or cancel a pass.
		new Thread(update).start();
		
	}
	
	/**
	 * Activates an alert and sends message to web services.
	 * @param alertId The identifier for the specific alert.
	 * @param alertDescription The description of the alert
	 * @param additionalParams An optional array of additional parameters. Can be set to null.
	 */
	private static void activateAlert(Context context, int alertId, String alertDescription, final JSONArray additionalParams) {
		
		// This overload never calls setAlertCritical, so the alert keeps whatever critical setting
		// it already had, whether loaded from file or set earlier.
		m_context = context;

		if (checkArrayInitialized()) {
			
			boolean go = false;
			MobilePortalAlert alert;
			
			synchronized(m_sync) {
			
				alert = m_alerts.get(alertId);
				
				// Only a change from inactive to active is acted on. Description and parameters
				// are stored only then, so a later call with new text does nothing while the alert
				// is on.
				if (!alert.getValue()) {
					
					alert.setValue(true);
					alert.setDescription(alertDescription);
					alert.setAdditionalParams(additionalParams);
					
					// The file is written before the server request is queued and while m_sync is
					// still held, so the saved table always includes this change.
					saveAlertsToFile(context);
					go = true;
					
					Log.i(String.format("adding alert: %s", alert.getDescription()));
					
				}
			
			}
			
			// The request is queued outside the lock, so work done inside
			// MobilePortalMessages.addAlert does not hold m_sync.
			if (go)
				addAlert(m_context, alert);
			
		}
		
	}

	/**
	 * Activates a critical/non-critical alert and sends message to web services.
	 * @param alertId The identifier for the specific alert.
	 * @param alertDescription The description of the alert
	 * @param additionalParams An optional array of additional parameters. Can be set to null.
	 * @param alertCritical Defines whether or not this alert is deemed critical
	 */
	private static void activateAlert(Context context, int alertId, String alertDescription, final JSONArray additionalParams, boolean alertCritical) {

		// Same as the overload above, but it also records whether the alert is critical, which
		// addAlert sends as alertCritical 1 or 0.
		m_context = context;

		if (checkArrayInitialized()) {

			boolean go = false;
			MobilePortalAlert alert;

			synchronized(m_sync) {

				alert = m_alerts.get(alertId);

				if (!alert.getValue()) {

					alert.setValue(true);
					alert.setDescription(alertDescription);
					alert.setAdditionalParams(additionalParams);
					alert.setAlertCritical(alertCritical);

					saveAlertsToFile(context);

					go = true;

					Log.i(String.format("adding alert: %s", alert.getDescription()));

				}

			}

			if (go)
				addAlert(m_context, alert);

		}

	}

	/**
	 * Deactivates an alert and sends message to web services.
	 * @param alertId The identifier for the specific alert.
	 */
	private static void deactivateAlert(Context context, int alertId) {
		
		m_context = context;
		
		if (checkArrayInitialized()) {
			
			boolean go = false;
			MobilePortalAlert alert;
			
			synchronized(m_sync) {
			
				alert = m_alerts.get(alertId);
				
				// Only a change from active to inactive is handled; the description stays in the
				// object and is still used in the log line.
				if (alert.getValue()) {
					
					alert.setValue(false);
					
					saveAlertsToFile(context);
					go = true;
					
					Log.i(String.format("Removing alert: %s - %d", alert.getDescription(), alert.getAlertId()));
					
				}
			
			}
			
			if (go) {
				
				// The license errors declared by removeAlert are caught and dropped. The flag is
				// already off and saved, so a later pass in the same state does not request the
				// removal again.
				try {
					
					removeAlert(context, alert);
					
				} catch (LicenseManager.WRLicenseManagerNetworkError e) {
				} catch(LicenseManager.WRLicenseManagerUnexpectedError e) {
				}
				
			}
			
		}
		
	}
	
	/**
	 * Specific to a threat alert. Waits until the threat alert has an id before removing it.
	 * @param alertId The identifier for the specific alert.
	 */
	private static void deactivateThreatAlert(Context context, int alertId){
		
		// Threat-specific removal: the flag is cleared and saved at once, but the server request
		// waits until the alert has an id.
		m_context = context;
		
		if (checkArrayInitialized()) {
			
			boolean go = false;
			MobilePortalAlert alert;
			
			synchronized(m_sync) {
			
				alert = m_alerts.get(alertId);
				
				if (alert.getValue()) {
					
					alert.setValue(false);
					
					saveAlertsToFile(context);
					go = true;
									
				}
			
			}
			
			if (go) {
				
				// The loop runs while getAlertId is -1, because removeAlert sends that id, and it
				// polls every 2 seconds. If shouldDeactivateThreatAlert turns false meanwhile, the
				// method returns without a request, leaving the flag already off in memory and in
				// the file.
				while (alert.getAlertId() == -1){
					try {
						Thread.sleep(2000); // wait for 2 seconds
						
						if(!MobilePortalMessages.shouldDeactivateThreatAlert(context)){
							return; // if we no longer should deactivate this alert, then return
						}
						Log.i("Waiting for alert id...");
					} catch (InterruptedException e) {
						
						// An interrupt is only printed and polling continues, so the loop ends
						// only when an id appears or the check above says to stop.
						e.printStackTrace();
					}
				}
				
				Log.i(String.format("Removing alert: %s - %d", alert.getDescription(), alert.getAlertId()));
							
			}
			
			// go is still true here; the early return above is the only way the request is
			// skipped.
			if (go) {
				
				try {
					
					removeAlert(context, alert);
					
				} catch (LicenseManager.WRLicenseManagerNetworkError e) {
				} catch(LicenseManager.WRLicenseManagerUnexpectedError e) {
				}
				
			}
			
		}
	}
	
	/**
	 * Queues an alert to be added on the server
	 * @param context
	 * @param alert
	 */
	private static void addAlert(Context context, MobilePortalAlert alert) {
		
        // Builds {"params": {...}} with the account name, password hash, device id and alert
        // fields, then hands it to MobilePortalMessages together with the alert object.
        JSONObject accountInfo = new JSONObject();
        JSONObject accountInfoParams = new JSONObject();
			
		try {

			accountInfoParams.put("email", LicenseManager.getAccountUserName(context));
			accountInfoParams.put("passwordHash", LicenseManager.getPasswordHash(context));
			accountInfoParams.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			// The critical flag is sent as 1 or 0; additionalParams may be null when the alert was
			// activated without extra values.
			accountInfoParams.put("alertCritical", alert.getAlertCritical() ? 1 : 0);			
			accountInfoParams.put("alertDescription", alert.getDescription());
			accountInfoParams.put("alertDate",MobilePortal.getCurrentUtcDateString());
			accountInfoParams.put("alertTypeId",alert.getAlertTypeId());
			accountInfoParams.put("alertAdditionalParameters",alert.getAdditionalParams());
			accountInfo.put("params", accountInfoParams);
			
		}catch(JSONException e) {
		    
			// On a JSON error the request is still queued, with whatever fields were put before
			// the failure.
			Log.e("WebrootSecurity","JSONException: " + e.getMessage(),e);
		    
		}
		
	    MobilePortalMessages.addAlert(context, 2, accountInfo, alert);

	}
	
	/**
	 * Removes an alert from the server that is no longer a problem
	 * @param context
	 * @param alert
	 * @throws LicenseManager.WRLicenseManagerNetworkError
	 * @throws LicenseManager.WRLicenseManagerUnexpectedError
	 */
	private static void removeAlert(Context context, MobilePortalAlert alert) throws LicenseManager.WRLicenseManagerNetworkError, LicenseManager.WRLicenseManagerUnexpectedError {

	    // The removal request carries only the account identity plus alertId and alertTypeId, not
	    // the description or parameters.
	    JSONObject accountInfo = new JSONObject();
        JSONObject accountInfoParams = new JSONObject();
		
		try {

			accountInfoParams.put("email", LicenseManager.getAccountUserName(context));
			accountInfoParams.put("passwordHash", LicenseManager.getPasswordHash(context));
			accountInfoParams.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			accountInfoParams.put("alertId", alert.getAlertId());
			accountInfoParams.put("alertTypeId", alert.getAlertTypeId());
			accountInfo.put("params", accountInfoParams);
			
		}catch(JSONException e) {
		    
			Log.e("WebrootSecurity","removeAlert - JSONException: " + e.getMessage(),e);
		    
		}
        
        MobilePortalMessages.removeAlert(context, 3, accountInfo, alert);
		
	}

	/**
	 * Load previously stored alert data to memory
	 * @param context
	 * @return Success (true) or failure (false).
	 */
	private static boolean loadAlertsFromFile(Context context) {
		
		FileInputStream fis = null;
		byte[] buffer = null;
		
		try {
			
			// Reads the private file written by saveAlertsToFile in a single read, sized by
			// available().
			fis = context.openFileInput("PortalAlerts");
			buffer = new byte[fis.available()];

			fis.read(buffer);
			fis.close();

		} catch (FileNotFoundException e) {
			
			// Having no file yet is a normal case, so the method returns false without logging.
			return false;
			
		} catch (IOException e) {
			
			Log.e("WebrootSecurity", "IOException loading alerts array", e);
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e2) {
				}
			}
			return false;
			
		}
		
		// Expected layout: {"threats": n, "array": [...]}, where array entry x restores slot x; if
		// either key is missing, JSONException makes the method return false before any slot is
		// replaced.
		String alertData = new String(buffer);
		
		try {
			
			JSONObject json = new JSONObject(alertData);
			
			m_threatsFound = json.getInt("threats");
			
			JSONArray definitions = json.getJSONArray("array");
			
			synchronized (m_sync) {
			
				for (int x = 0; x < definitions.length() ; x++) {
					
					try {
						
						JSONObject obj = definitions.getJSONObject(x);
						// Entry x is restored with x as its type index, so saved entries must be
						// in ALERT_* order.
						MobilePortalAlert alert = new MobilePortalAlert(x,false);
						
						alert.fromJSON(x, obj);
						
						m_alerts.set(x, alert);
						
					} catch (JSONException e) {
						
						// A corrupt entry is skipped and its slot keeps the inactive default;
						// later entries still load.
						Log.e("WebrootSecurity", "Corrupt item found in alerts array", e);
						
					}

				}
			
			}
			
			Log.d("WebrootSecurity", "Loaded ("+definitions.length()+" alerts)");
			
			return true;
			
		} catch (IndexOutOfBoundsException e) {
			
			// More saved entries than ALERT_COUNT make m_alerts.set throw; entries before the
			// extra one are already applied, but the method still reports failure.
			Log.w("WebrootSecurity", "Index out of bounds", e);
			return false;
			
		} catch (JSONException e) {
		
			Log.e("WebrootSecurity", "Corrupt alert found", e);
			return false;
			
		}
		
	}

	public static void saveAlertsToFile(Context context) {
		
		// Uses m_context rather than the context argument, so another entry point must already
		// have set it.
		if (checkArrayInitialized()) {
			
			// A partial wake lock keeps the CPU running until the file is written, and the finally
			// block releases it even after a runtime exception.
			PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobilePortalAlerts::Save");
			
			wl.acquire();
			
			try {
			
				JSONArray definitions = new JSONArray();

				// The table is copied to JSON under the lock, so a concurrent flag change cannot
				// half-appear in the saved list.
				synchronized (m_sync) {

					for (int x = 0; x < m_alerts.size(); x++) {

						definitions.put(m_alerts.get(x).toJSON());

					}
				
				}
				
				FileOutputStream fos = null;
				JSONObject json = new JSONObject();
				
				try {

					// The threat count is saved with the flags so loadAlertsFromFile can restore
					// m_threatsFound.
					json.put("threats", m_threatsFound);
					json.put("array", definitions);

				} catch (JSONException e) {

					// json exception will not occur here
					
				}
				
				try {
					
					// MODE_PRIVATE replaces the whole file on each save; a failed write is only
					// logged, and the in-memory table is written again on the next change.
					fos = m_context.openFileOutput("PortalAlerts", Context.MODE_PRIVATE);
					
					fos.write(json.toString().getBytes());
					fos.close();
					
				} catch (FileNotFoundException e) {
					
					Log.e("WebrootSecurity", "FileNotFoundException writing Alerts", e);
					
				} catch (IOException e) {
				
					Log.e("WebrootSecurity", "IOException writing Alerts", e);
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e2) {
						}
					}
					
				}
			
			} finally {
			
				wl.release();
				
			}
			
		}
		
	}
	
}
