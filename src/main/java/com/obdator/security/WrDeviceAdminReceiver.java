/*
 * Keeps app preferences in line with device-admin events: it mirrors enable and disable into a
 * preference and refreshes the notification, clears lockdown state after a correct unlock,
 * responds to disable requests under a paid license by restarting ScanService and locking the
 * device, and marks failed unlocks. onDisableRequested sets PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN,
 * which onPasswordFailed reads to clear the password. onPasswordFailed sets "ild" only while
 * PREF_DEV_ADMIN_IN_LOCKDOWN is true, and onPasswordSucceeded clears both.
 */
package com.obdator.security;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdator.security.full.R;

/**
 * Receives notifications from the OS regarding device administration.
 *
 */
public class WrDeviceAdminReceiver extends DeviceAdminReceiver
{
    @Override
    public void onEnabled(Context context, Intent intent)
    {
    	AppPreferences.setBooleanPreference(context, "PREF_DEVICE_ADMINISTRATION_ENABLED", true);
    	WebrootNotificationManager.refreshNotification(context);
        Log.d("WebrootSecurity", "Device Administration Enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent)
    {
    	AppPreferences.setBooleanPreference(context, "PREF_DEVICE_ADMINISTRATION_ENABLED", false);
    	WebrootNotificationManager.refreshNotification(context);
        Log.d("WebrootSecurity", "Device Administration Disabled");
        
        // Above Android 5.1, losing device admin also turns off the lost-phone and SIM-watch
        // preferences, the same step WrApplication takes at startup when admin is off.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
        	AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE", false);
        	AppPreferences.setBooleanPreference(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent)
    {
    	AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
    	AppPreferences.setBooleanPreference(context, "ild", false);
    	AppPreferences.setStringPreference(context, "PREF_LOST_DEVICE_SMS_TEXT", "");
    	// The password reset happens only when command data is stored: the data is removed,
    	// password quality is relaxed to unspecified and the password is set to empty.
    	if (AppPreferences.preferenceExists(context, "PREF_COMMAND_DATA")) {
    		AppPreferences.removePreference(context, "PREF_COMMAND_DATA");
 		
    		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    		ComponentName mDeviceAdmin = new ComponentName(context.getApplicationContext(), WrDeviceAdminReceiver.class);
    		
    		dpm.setPasswordQuality(mDeviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    		dpm.resetPassword("", 0);
    	}
    	
    	// The lockdown screen is closed on every successful unlock, whether or not command data
    	// was present.
    	LockDownActivity.close();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
    	// Only when the license enforces admin: ScanService is restarted and, with password
    	// protection on, the device is locked, and the system shows the confirmation warning.
    	// Otherwise there is no extra warning text.
    	if (LicenseManager.isLicensePaidOrGreater(context))
    	{
            // Restart ScanService
            context.startService(new Intent(context, ScanService.class));

	        if (AppPreferences.getBooleanPreference(context, "PREV_LOST_DEVICE_PWD_PROTECT"))
	    	{
	            // Below Honeycomb the work is handed to DeviceAdminRunnable on a new thread; since
	            // GINGERBREAD_MR1 is the level just before Honeycomb, the next branch covers every
	            // other version.
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	            {
	            	Runnable task = new DeviceAdminRunnable(this, context);
	            	new Thread(task).start();
	            }
	            else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
	    		{
		            DevicePolicyManager devicePolicy = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		        	if (!DeviceAdminHelper.isLockScreenSetup(context, devicePolicy))
			        {
		        		// Above HONEYCOMB_MR2, a device with no lock screen gets a temporary
		        		// password so that the lock that follows needs one.
		        		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		        		{
			        		ComponentName component = new ComponentName(context.getApplicationContext(), WrDeviceAdminReceiver.class);
			        		// Raising the minimum length to 1 makes isActivePasswordSufficient
			        		// report false when no password is set; it is set back to 0
			        		// afterwards.
			        		devicePolicy.setPasswordMinimumLength(component, 1);
			        		if (!devicePolicy.isActivePasswordSufficient()) {
				        		String tmpPwd = DeviceAdminHelper.getTemporaryPassword(context);
				        		devicePolicy.resetPassword(tmpPwd, 0);
				        		// This flag records that the temporary password is in place.
				        		AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD", true);
			        		}
			        		
			        		devicePolicy.setPasswordMinimumLength(component, 0);
			        		
			        		AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", true);
		        		}
			        }
		        	
		        	// The device is locked whenever this branch runs, whether or not a lock screen
		        	// was already set up.
		        	devicePolicy.lockNow();
	    		}
	    	}
	        
	        // The returned text is the warning the system shows before admin is disabled.
	        return context.getString(R.string.device_admin_confirmation);
	    }
    	
        // Returning null means the system adds no warning text.
        return null;
    }
    
    @Override
    public void onPasswordFailed(Context context, Intent intent)
    {
    	boolean inLockSettings = AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN");
    	if (inLockSettings) {
    		// In settings lockdown, a failed attempt on API 14 or later clears the flag and the
    		// password, so only the first failure has this effect.
    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
    			AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", false);
    			DeviceAdminHelper.clearPassword(context);
    		}
    	}
    	else {
	    	boolean inLockDown = AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN");
	    	boolean invalidLoginsDuringLockdown = AppPreferences.getBooleanPreference(context, "ild");
	    	// "ild" is set only during lockdown, only once, and only while device admin is still
	    	// enabled.
	    	if (inLockDown && !invalidLoginsDuringLockdown && DeviceAdminHelper.isDeviceAdminEnabled(context)) {
				AppPreferences.setBooleanPreference(context, "ild", true);
	    	}
    	}
    }
}
