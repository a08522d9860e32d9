/*
 * Tracks the setup wizard's progress and upgrade state in app preferences and decides which setup
 * screen, if any, an activity should hand over to. markUpgrade, resetConfigurator and markComplete
 * set the PREF_UPGRADE, PREF_CONFIGURATOR_COMPLETE and PREF_CONFIGURATOR_STARTED flags that
 * routeToNextScreen reads, and isUpgradeNeeded adds a version-name comparison on top of
 * PREF_UPGRADE. routeToNextScreen also turns the protection master switch on or off and, unless it
 * returns early, fills in shield defaults through ensureShieldDefaults.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.SecureWebBrowsing;

public class ConfiguratorState {

    /**
     * With removeConfiguration the wizard is also marked incomplete so routeToNextScreen no longer
     * returns early; PREF_IN_APP_UPGRADE is read there to skip the LDP screen.
     */
    public static void markUpgrade(Context context, boolean removeConfiguration, boolean inAppUpgrade) {
        AppPreferences.setBooleanPreference(context, "PREF_UPGRADE", true);
        if (removeConfiguration) {
            AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", false);
        }
        if (inAppUpgrade) {
            AppPreferences.setBooleanPreference(context, "PREF_IN_APP_UPGRADE", true);
        }
    }

    /**
     * A stored PREF_UPGRADE answers true at once. Otherwise a version change answers true only
     * once: the new name is saved, so with stored name A and installed name B the first call saves
     * B and returns true, and the next returns false unless PREF_UPGRADE was set in between.
     */
    public static boolean isUpgradeNeeded(Context context) {
        boolean result = AppPreferences.getBooleanPreference(context, "PREF_UPGRADE");

        // Detect a version name change as an indicator that the app has been updated.
        if (!result) {
            PackageManager packageManager = context.getPackageManager();
            String nextVersion = null;
            
            try {
                 nextVersion = packageManager.getPackageInfo(
                         context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {}
        
            String cachedVersion = AppPreferences.getStringPreference(context, "PREF_VERSION_NAME");
            if (!cachedVersion.equalsIgnoreCase(nextVersion)) {
                AppPreferences.setStringPreference(context, "PREF_VERSION_NAME", nextVersion);
                // the first check records the installed version, against which later ones compare
                result = !cachedVersion.equalsIgnoreCase("");
            }
        }
        
        return result;
    }

    /**
     * Clears both wizard flags; PREF_UPGRADE is left as it is.
     */
    public static void resetConfigurator(Context context) {
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", false);
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_STARTED", false);
    }

    /**
     * Also clears PREF_UPGRADE, so isUpgradeNeeded falls back to the version comparison.
     */
    public static void markComplete(Context context) {
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", true);
        AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_STARTED", false);
        AppPreferences.setBooleanPreference(context, "PREF_UPGRADE", false);
    }

    public static void ensureShieldDefaults(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Each shield is switched on only when its key is absent, so a choice already saved is
        // kept on every later call.
        if (!preferences.contains("PREF_SHIELDS_INSTALL")) {
            ActiveProtection.setInstallShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_FILE_SYSTEM")) {
            ActiveProtection.setFileSystemShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_EXECUTION")) {
            ActiveProtection.setExecutionShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_DIALER")) {
            ActiveProtection.setDialerShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_SECURE_BROWSING")) {
            SecureWebBrowsing.setEnabled(context, true);
        }
        
        final LicenseType state = LicenseManager.getLicenseType(context);
        // The two settings-audit shields get defaults only for Paid, Complete and Trial licenses;
        // other types leave them untouched.
        if (state == LicenseType.Paid || state == LicenseType.Complete || state == LicenseType.Trial) {
            if (!preferences.contains("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")) {
                ActiveProtection.setUnknownSourcesShieldEnabled(context, true);
            }
            if (!preferences.contains("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")) {
                ActiveProtection.setUsbDebugShieldEnabled(context, true);
            }
        }
    }
    /**
     * Every branch that starts a screen does so from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK, and then finishes the calling activity.
     */
    public static void routeToNextScreen(Activity activity) {
        Context context = activity.getApplicationContext();
        Intent intent;

        // A finished wizard only re-enables protection and returns, skipping ensureShieldDefaults.
        if (AppPreferences.getBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE")) {
            ActiveProtection.setMasterSwitchEnabled(context, true);
            return;
        }
        else {
            if (LicenseManager.accountSetupComplete(activity)) {
                // Lost-phone not yet set up: a wizard that never started is treated as done, a
                // missing portal account clears the license info and restarts at the welcome
                // screen, otherwise the portal screen comes next.
                if (!AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE")) {
                    if(!AppPreferences.getBooleanPreference(context, "PREF_CONFIGURATOR_STARTED")) {
                        ActiveProtection.setMasterSwitchEnabled(context, true);
                        markComplete(context);
                        return;
                    }
                    if(!MobilePortal.accountSetupComplete(context)) {
                        resetConfigurator(context);
                        AppPreferences.removePreference(context, AppPreferences.PREF_LICENSE_INFO);
                        intent=new Intent(context, ConfiguratorWelcomeScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        activity.finish();
                        return;
                    }
                    intent = new Intent(context, ConfiguratorPortalScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    activity.finish();
                } else if (!AppPreferences.getBooleanPreference(activity, "PREV_LOST_DEVICE_PWD_PROTECT")
                            || !DeviceAdminHelper.isDeviceAdminEnabled(activity)
                            || !AppPreferences.getBooleanPreference(
                                    context,
                                    "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED")) {
                    // Lost-phone is on but password protection, device admin or its v2 setup is
                    // missing. After an in-app upgrade the v2 step is marked done with no screen;
                    // otherwise the LDP screen opens, flagged as an upgrade when the wizard was
                    // not started.
                    if (AppPreferences.getBooleanPreference(context, "PREF_IN_APP_UPGRADE")) {
                        AppPreferences.setBooleanPreference(
                                        context,
                                        "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED",
                                        true);
                    } else {
                        intent = new Intent(context, ConfiguratorLdpScreen.class);
                        if (!AppPreferences.getBooleanPreference(context, "PREF_CONFIGURATOR_STARTED")){
                            intent.putExtra("upgrade", true);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        activity.finish();
                    }
                }
                // Reached on the portal-screen path and both lost-phone paths, so protection is on
                // whether or not a screen was started.
                ActiveProtection.setMasterSwitchEnabled(context, true);
            }
            else {
                // Without account setup protection is switched off and the welcome screen starts.
                ActiveProtection.setMasterSwitchEnabled(context, false);
                
                intent=new Intent(context, ConfiguratorWelcomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                activity.finish();
            }
            // Runs for every path that did not return early above.
            ensureShieldDefaults(context);
        }
    }

}
