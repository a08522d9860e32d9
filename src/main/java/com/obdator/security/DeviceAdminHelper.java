package com.obdator.security;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

public class DeviceAdminHelper {

	
	public static final String TAG = "WebrootSecurity";
	private static final int PASSWORD_QUALITY_BIOMETRIC_WEAK = 32768;
	
	public DeviceAdminHelper() {
	}
	
	/**
	 * This method can be used to see if we have device administrator enabled
	 * @param context
	 * @return boolean value for if we have the device admin flag on or not
	 */
	public static boolean isDeviceAdminEnabled(Context context) {
		boolean hasDeviceAdmin = false;
	    if (Build.VERSION.SDK_INT > 7) {
	    	ComponentName mDeviceAdminReceiver = new ComponentName(context, WrDeviceAdminReceiver.class);
		    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		    hasDeviceAdmin = dpm.isAdminActive(mDeviceAdminReceiver);
	    }

	    return hasDeviceAdmin;
	}

	/**
	 * This method is used determine if the device administrator was upgraded properly.
	 * @param context action context
	 * @return true if the device administrator is a v2 otherwise we try to remove it (see details) and return false.
	 */
	public static boolean isDeviceAdminUpgraded(Context context) {
		boolean enabled = false;
		if (isDeviceAdminEnabled(context)) {
		    try {
	            ResolveInfo ri = new ResolveInfo();
	            PackageManager pm = context.getPackageManager();
	            ComponentName mDeviceAdminReceiver = new ComponentName(context, WrDeviceAdminReceiver.class);
	            
	            ri.activityInfo = pm.getReceiverInfo(mDeviceAdminReceiver, PackageManager.GET_META_DATA);
	            
	            DeviceAdminInfo dpm = new DeviceAdminInfo(context, ri);
	            enabled = dpm.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK);
            	enabled = enabled && dpm.usesPolicy(DeviceAdminInfo.USES_POLICY_WATCH_LOGIN);
            	enabled = enabled && dpm.usesPolicy(DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
            	enabled = enabled && dpm.usesPolicy(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD);
            	enabled = enabled && dpm.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA);
		        
		        // if we're missing powers we need, disable the device administrator to clear what was previous on.
		        if (!enabled) {
		        	disableDeviceAdministrator(context);
		        }

		        
		    } catch (Exception e) {
		    	disableDeviceAdministrator(context);
		    	enabled = false;
		    }
		} else {
			enabled = true;
		}
		
		return enabled;
	}
	/**
	 * Checks if the device supports being secured
	 * @return true if the device is able to pickup the use of the device policy manager, false otherwise
	 */
	public static boolean canDeviceBeSecurelyLocked() {		
		boolean canBeLocked = true;
		if (Build.VERSION.SDK_INT < 14) {
			canBeLocked = false;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("nec")) {
			canBeLocked = false;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("casio")) {
			canBeLocked = false;
		} else if (PhoneUtils.isKindleFire()) {
			canBeLocked = false;
		}
		return canBeLocked;
	}	
	
	public static boolean supportsDeviceAdmin() {
		boolean canBeAdmin = true;
		if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
			canBeAdmin = false;
		} 
		return canBeAdmin;
	}
	
	public static void lockDevice(Context context) {
		if (DeviceAdminHelper.isDeviceAdminUpgraded(context)) {
			try {
				if (DeviceAdminHelper.isDeviceAdminEnabled(context) && !PhoneUtils.isKindleFire()) {
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", true);
					
					// If we can just lock the device.  Otherwise attempt to do other actions
					dpm.lockNow();
				} 
			} catch (SecurityException e) {
				Log.e("SecurityException!", e);
				disableDeviceAdministrator(context);
			}
		}
		
		// Always put up the lockdown screen, even if not able to lock device
		Intent lockdownIntent = new Intent(context, LockDownActivity.class);
	    lockdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(lockdownIntent);
	}
	
	/**
	 * The device password set while disabling admin is refused: a random PIN, drawn once and kept,
	 * so every such lock uses the same one.
	 */
	public static String getTemporaryPassword(Context context) {
		String pin = AppPreferences.getStringPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD_VALUE", "");
		if (pin.length() == 0) {
			pin = String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000));
			AppPreferences.setStringPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD_VALUE", pin);
		}
		return pin;
	}

	/**
	 * A lockdown left behind by an administrator that is no longer active cannot be enforced: its
	 * flag is cleared and the lock screen closed.
	 */
	public static void removeLegacyAdmin(Context context) {
		AppPreferences.setBooleanPreference(context, AppPreferences.PREF_LOST_DEVICE_IN_LOCKDOWN, false);
		LockDownActivity.close();
	}

	public static void settingsBlockWithPasswordCheck(Context context, boolean isFactoryResetOption) {
        AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", true);
        Intent passwordIntent = new Intent(context, SettingsBlockActivity.class);
        if(isFactoryResetOption)
        	passwordIntent.putExtra("FACTORY_RESET", true);
        passwordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(passwordIntent);
	}
	
    public static void clearPassword(Context context) {
        try {
            if(DeviceAdminHelper.isDeviceAdminEnabled(context)) {
                if(AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD")) {
                    AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_TEMP_PASSWORD", false);
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    dpm.resetPassword("", 0);
                }
            }
        } catch (SecurityException e) {
            Log.e("SecurityException!", e);
            disableDeviceAdministrator(context);
        }
    }

	public static void wipe(Context context) {
        try {
            if(DeviceAdminHelper.isDeviceAdminUpgraded(context)) {

                if(DeviceAdminHelper.isDeviceAdminEnabled(context)) {
	                   DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	                   dpm.wipeData(0);
                }
            }
        } catch (SecurityException e) {
            Log.e("SecurityException!", e);
            disableDeviceAdministrator(context);
        }
    }
    
	public static void enableDeviceAdministrator(Context context) {
        ComponentName mDeviceAdminReceiver = new ComponentName(context, WrDeviceAdminReceiver.class);
        Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        adminIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.ldp_device_admin_additional_info));
        context.startActivity(adminIntent);
	}

    /**
     * Un-Register as a Device Administrator
     * @param context
     */
    public static void disableDeviceAdministrator(Context context) {
        if(isDeviceAdminEnabled(context)) {
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName mDeviceAdminReceiver = new ComponentName(context.getApplicationContext(),WrDeviceAdminReceiver.class);
                dpm.removeActiveAdmin(mDeviceAdminReceiver);
            } catch (SecurityException e) {
                Log.e("Error disabling Device Administrator", e);
        
            } 
        
        }
    }
    
	public static boolean isDeviceSecure (Context context) {
		return isDeviceSecure(context, null);
	}
	
	/**
	 * Checks if a pattern is setup or a minimum weak password.
	 * This is a strict password.  It does not check strong passwords. This is for
	 * checking if a lock screen option is setup at a minimum.
	 * @param context action context
	 * @return true if device is secure, false otherwise
	 */
	public static boolean isDeviceSecure(Context context, DevicePolicyManager dpm) {
		boolean isSecure = false;
		if (DeviceAdminHelper.canDeviceBeSecurelyLocked()) {
			isSecure = isLockScreenSetup(context, dpm);
		}
		return isSecure;
	}
	/**
	 * Checks to see if any lock screen is currently setup
	 * @param context
	 * @param dpm active device policy manager can be left null
	 * @return true if device is secure otherwise false
	 */
	public static boolean isLockScreenSetup(Context context, DevicePolicyManager dpm) {
		boolean isSecure = false;
		try {
			if (!DeviceAdminHelper.isDeviceAdminUpgraded(context)) {
				return isSecure;
			}
	
			// If we do not have device admin on, claim as failed utility
			if (!DeviceAdminHelper.isDeviceAdminEnabled(context)) {
				return isSecure;
			}
	
			try {
				if (dpm == null) {
					dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);	
				}
				
				// Figure out if pattern is setup otherwise check device is secure statement
				if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED) == 1) {
					isSecure = true;
				} else {
					isSecure = false;
				}
	        } catch (Exception e) {
	        	Log.e(TAG, e.getMessage());
	        }
			
			// If we do not have pattern, check for lowest level lock security
			if (!isSecure) {
	    		ComponentName mDeviceAdminReceiver = new ComponentName(context.getApplicationContext(),WrDeviceAdminReceiver.class);
	        	// if newer device admin then use password quality check
	        	if (Build.VERSION.SDK_INT > 13) {
	        		try  {    						
	        			dpm.setPasswordQuality(mDeviceAdminReceiver, PASSWORD_QUALITY_BIOMETRIC_WEAK);
	        			isSecure = dpm.isActivePasswordSufficient();
	        			dpm.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		        	} catch (Exception e) {
		        		dpm.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
		            	isSecure = dpm.isActivePasswordSufficient();
		            	dpm.setPasswordQuality(mDeviceAdminReceiver, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		        	}
		        } else {
		        	dpm.setPasswordMinimumLength(mDeviceAdminReceiver, 1);
		            isSecure = dpm.isActivePasswordSufficient();
		            dpm.setPasswordMinimumLength(mDeviceAdminReceiver, 0);
		        }
			}
		} catch (SecurityException e) {
            Log.e("SecurityException!", e);
            disableDeviceAdministrator(context);
        }
	        	
		return isSecure;
	}
}
