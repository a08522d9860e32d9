package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.SecureWebBrowsing;

public class Configurator {

	/**
	 * Sets the configurator to a state where the user will have to re-configure this device.
	 * @param context
	 * @param doReset set to false if you do not want to reset the configurator
	 * @param inApp set to true if upgrading within the application and not through app store
	 */
	public static void setUpgrade(Context context, boolean doReset, boolean inApp){
	    // set for upgrade
	    AppPreferences.setBooleanPreference(context, "PREF_UPGRADE", true);

	    // reset the configurator
	    if(doReset)
	        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", false);

	    // if we're upgrading within the app, don't prompt to upgrade device admin
	    if(inApp)
	        AppPreferences.setBooleanPreference(context, "PREF_IN_APP_UPGRADE", true);
	}

	/**
	 * Determines if a configuration is upgraded through the package
	 * Can be used if app was updated by Market.
	 * @param context
	 * @return true when there is upgrade occurring, false when this is a fresh install
	 */
	public static boolean isUpgrade(Context context) {
        boolean upgrade = AppPreferences.getBooleanPreference(context, "PREF_UPGRADE");
        if(!upgrade) {
            PackageManager packageManager = context.getPackageManager();
            String versionName = null;
            try {
                // Try to get version name from package
                PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {}

            // Get old version name
            String oldVersionName = AppPreferences.getStringPreference(context, "PREF_VERSION_NAME");
            if(!oldVersionName.equalsIgnoreCase(versionName)) {
                // the first check records the installed version, against which later ones compare
                upgrade = !oldVersionName.equalsIgnoreCase("");
                AppPreferences.setStringPreference(context, "PREF_VERSION_NAME", versionName);
            }
        }

        return upgrade;
	}

	/**
	 * Resets the configurator to incomplete state.
	 * @param context
	 */
    public static void resetConfigurator(Context context) {
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", false);
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_STARTED", false);
    }

    /**
     * Sets the configurator to a complete state.
     * @param context
*/
    public static void configuratorComplete(Context context) {
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", true);
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_STARTED", false);
        AppPreferences.setBooleanPreference(context, "PREF_UPGRADE", false);
    }

    public static void setInitialShieldStates(Context context) {
        // Get default values for all protection services if nothing set
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(!prefs.contains("PREF_SHIELDS_INSTALL"))
            ActiveProtection.setInstallShieldEnabled(context, true);
        if(!prefs.contains("PREF_SHIELDS_FILE_SYSTEM"))
            ActiveProtection.setFileSystemShieldEnabled(context, true);
        if(!prefs.contains("PREF_SHIELDS_EXECUTION"))
            ActiveProtection.setExecutionShieldEnabled(context, true);
        if(!prefs.contains("PREF_SHIELDS_DIALER"))
            ActiveProtection.setDialerShieldEnabled(context, true);
        if(!prefs.contains("PREF_SHIELDS_SECURE_BROWSING"))
            SecureWebBrowsing.setEnabled(context, true);
        
        // Get default values for the unknown sources and USB debugging shields if nothing set
        LicenseType activeLicense = LicenseManager.getLicenseType(context);
        if (activeLicense == LicenseType.Paid ||
        	activeLicense == LicenseType.Complete ||
			activeLicense == LicenseType.Trial) {
	        if(!prefs.contains("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED"))
	        	ActiveProtection.setUnknownSourcesShieldEnabled(context, true);
        	if(!prefs.contains("PREF_SETTINGS_AUDIT_USBDBG_ENABLED"))
        		ActiveProtection.setUsbDebugShieldEnabled(context, true);

        }
    }

	/**
	 * Checks for license and setup options to loop to the tree until setup is complete
	 * @param activity
	 */
	public static void checkConfiguration(Activity activity){
	    Context context = activity.getApplicationContext();

	    boolean setupComplete = AppPreferences.getBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE");
	    boolean licenseComplete = LicenseManager.accountSetupComplete(activity);

	    // Enable master shield switch if setup has been completed
	    if(setupComplete)
	        ActiveProtection.setMasterSwitchEnabled(context, true);
	    else {
	        if(licenseComplete) { // Configure shields

	            if(!AppPreferences.getBooleanPreference(context, "PREF_CONFIGURATOR_STARTED") &&
	                   !AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE")) {//If configurator is not currently
																							 							 //running then complete setup setps
	                configuratorComplete(context);
	                return;
	            }
	            else if (AppPreferences.getBooleanPreference(context, "PREF_CONFIGURATOR_STARTED") &&
	            		!AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE")) {
	                // user in middle of configurator
	                Intent configPortal = new Intent(context, ConfiguratorPortalScreen.class);
	                configPortal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                context.startActivity(configPortal);
	                activity.finish();
	            }
	            // if in lost phone state check to see if we are in the pwdprotect state, if not then proceed normally otherwise
	            // route user back to ldp flow
	            else if(!AppPreferences.getBooleanPreference(activity, "PREV_LOST_DEVICE_PWD_PROTECT") ||
	            			!DeviceAdminHelper.isDeviceAdminEnabled(activity) ||
	            			!AppPreferences.getBooleanPreference(context, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED")) {
	            	if (AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE")) {
	            		AppPreferences.setBooleanPreference(context, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", true);
	            	} else {
		            	Intent ldpIntent = new Intent(context, ConfiguratorLdpScreen.class);
		            	if (!AppPreferences.getBooleanPreference(context, "PREF_CONFIGURATOR_STARTED")){
		            		ldpIntent.putExtra("upgrade", true);
		            	}
		                ldpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                context.startActivity(ldpIntent);
		                activity.finish();
	            	}
	            }
	        } else {
	            // User has not logged in yet.  Start configurator from beginning
	            // Disable master shield switch
	            ActiveProtection.setMasterSwitchEnabled(context, false);

	            Intent configWelcome = new Intent(context, ConfiguratorWelcomeScreen.class);
	            configWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(configWelcome);
	            activity.finish();
	        }
	        setInitialShieldStates(context);
	    }
	}
}
