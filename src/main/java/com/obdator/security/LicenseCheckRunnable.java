/*
 * Runs one background license check under a partial wake lock. It first retries a pending order
 * notification, then checks the license unless within the billing grace period. After that it
 * checks the device in, records the success or failure time, and refreshes push registration. A
 * static flag guarded by a shared lock makes overlapping runs from any instance return at once,
 * and nested finally blocks clear that flag, end the analytics session and release the wake lock
 * on every exit path.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.flurry.android.FlurryAgent;

import java.util.Date;

public class LicenseCheckRunnable implements Runnable{
	
	private PowerManager.WakeLock wl;
	private PowerManager pm;
	private Context m_context;
	private static final String TAG = "WebrootSecurity";
	
	private static boolean m_licenseCheckInProgress = false;
	private static Object m_licenseCheckInProgressSync = new Object();
	
	public LicenseCheckRunnable(Context context) {
		m_context = context;
	}
	
	@Override
	public void run() {
		// The test and the set happen in one synchronized block, so two threads cannot both pass
		// the check.
		synchronized (m_licenseCheckInProgressSync) {
			if (m_licenseCheckInProgress == true) {
				Log.i(TAG, "License check already in progress");
				return;
			}
			
			m_licenseCheckInProgress = true;
		}
		
		// Keep the CPU awake while the license check runs
		pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
		wl.acquire();
		
		try {
			FlurryAgent.setReportLocation(false);
			Flurry.onStartSession(m_context);
			
			try {
				try {
					if (AppPreferences.getBooleanPreference(m_context, "PREF_ORDER_NOTIFICATION_PENDING")) {
						if(! LicenseManager.orderNotification(m_context, AppPreferences.getStringPreference(m_context, "PREF_ORDER_NOTIFICATION_ORDER_NUMBER"), AppPreferences.getIntPreference(m_context, "PREF_ORDER_NOTIFICATION_TYPE"), AppPreferences.getStringPreference(m_context, "PREF_ORDER_NOTIFICATION_ITEM_ID"), AppPreferences.getLongPreference(m_context, "PREF_ORDER_NOTIFICATION_TIME"))) {
							// Returning here still runs both finally blocks, but skips the license
							// check, the success timestamp and the registration check.
							return;
						}
					}
		    		if (BillingResponseHandler.isWithinGrace(m_context)){
		    			Log.d(TAG, "Skipping license check - grace period");
		    		} else {
						LicenseManager.licenseCheck(m_context);
						Log.i(TAG, "License check complete");
		    		}
					
					try {
						MobilePortal.deviceCheckIn(m_context);
						Log.i(TAG, "Device check in complete");
					} catch (Exception e) {
						Log.e(TAG, "Device check in exception", e);
					}
					
					// The success time is written only when no listed license exception escaped; a
					// failed device check-in is caught above and does not prevent it.
					AppPreferences.setLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK", new Date().getTime());
				} catch (LicenseManager.WRLicenseManagerNetworkError e) {
					Log.w(TAG, "Background license check failed: " + e.getMessage());
					AppPreferences.setLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", new Date().getTime());
				} catch (LicenseManager.WRLicenseManagerUnexpectedError e) {
					Log.w(TAG, "Background license check failed: " + e.getMessage());
					AppPreferences.setLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", new Date().getTime());
				} catch (LicenseManager.WRLicenseManagerMarketLicenseCheckFailure e) {
					Log.e(TAG, "Background license check failed: " + e.getMessage());
					Intent licenseFailureIntent = new Intent(m_context, MainActivity.class);
					licenseFailureIntent.setAction("ACTION_LICENSE_FAILURE");
		        	WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.licensing_error_notification_title), m_context.getString(R.string.licensing_error_notification_body), false, licenseFailureIntent);
				} catch (LicenseManager.WRLicenseManagerLicenseCheckFailure e) {
					Log.w(TAG, "Background license check failed: " + e.getMessage());
					AppPreferences.setLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", new Date().getTime());
				}
				
				// Runs after any of the caught license failures as well as after success; an
				// uncaught exception skips it.
				C2DMReceiver.checkRegistration(m_context);
			} finally {
				synchronized (m_licenseCheckInProgressSync) {
					m_licenseCheckInProgress = false;
				}
				
				Flurry.onEndSession(m_context);
			}
		} finally {
			// Checking isHeld first keeps release from being called on a lock that is no longer
			// held.
			if (wl.isHeld()) {
				wl.release();
			} else {
				Log.w(TAG, "doLicenseCheck - Under-locked wakelock.");
			} 
		}
	}
}
