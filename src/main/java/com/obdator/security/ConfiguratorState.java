package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obdator.engine.FeatureSettings;
import com.obdator.engine.common.LicenseState;

public class ConfiguratorState {

    public static void markUpgrade(Context context, boolean removeConfiguration, boolean inAppUpgrade) {
        // Flags are only ever set to true here. markComplete clears PREF_UPGRADE, and
        // removeConfiguration forces the configurator to run again.
        PrefsStore.putBoolean(context, "PREF_UPGRADE", true);
        if (removeConfiguration) {
            PrefsStore
                    .putBoolean(context, "PREF_CONFIGURATOR_COMPLETE", false);
        }
        if (inAppUpgrade) {
            // Later makes routeToNextScreen mark device admin v2 as configured instead of showing
            // the LDP screen.
            PrefsStore.putBoolean(context, "PREF_IN_APP_UPGRADE", true);
        }
    }

    public static boolean isUpgradeNeeded(Context context) {
        boolean result = PrefsStore.getBoolean(context, "PREF_UPGRADE");

        // Detect a version name change as an indicator that the app has been updated.
        if (!result) {
            PackageManager packageManager = context.getPackageManager();
            // If the package lookup fails, this stays null. A non-empty cached name then never
            // matches it.
            String nextVersion = null;
            
            try {
                 nextVersion = packageManager.getPackageInfo(
                         context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {}
        
            String cachedVersion = PrefsStore.getString(context, "PREF_VERSION_NAME");
            if (!cachedVersion.equalsIgnoreCase("") && !cachedVersion.equalsIgnoreCase(nextVersion)) {
                PrefsStore.putString(context, "PREF_VERSION_NAME", nextVersion);
                result = true;
            }
        }
        
        return result;
    }

    public static void resetConfigurator(Context context) {
        PrefsStore.putBoolean(context, "PREF_CONFIGURATOR_COMPLETE", false);
        PrefsStore.putBoolean(context, "PREF_CONFIGURATOR_STARTED", false);
    }

    public static void markComplete(Context context) {
        PrefsStore.putBoolean(context, "PREF_CONFIGURATOR_COMPLETE", true);
        PrefsStore.putBoolean(context, "PREF_CONFIGURATOR_STARTED", false);
        PrefsStore.putBoolean(context, "PREF_UPGRADE", false);
    }

    public static void ensureShieldDefaults(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Only absent keys get defaults. A stored false is kept, so a user's choice survives.
        if (!preferences.contains("PREF_SHIELDS_INSTALL")) {
            FeatureSettings.setInstallShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_FILE_SYSTEM")) {
            FeatureSettings.setFileSystemShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_EXECUTION")) {
            FeatureSettings.setExecutionShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_DIALER")) {
            FeatureSettings.setDialerShieldEnabled(context, true);
        }
        if (!preferences.contains("PREF_SHIELDS_SECURE_BROWSING")) {
            FeatureSettings.setSecureBrowsingShieldEnabled(context, true);
        }
        
        final LicenseState state = LicenseUtils.getLicenseState(context);
        // The two audit settings get defaults only for the Paid, Complete and Trial license
        // states.
        if (state == LicenseState.Paid || state == LicenseState.Complete || state == LicenseState.Trial) {
            if (!preferences.contains("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")) {
                FeatureSettings.setUnknownSourcesAuditEnabled(context, true);
            }
            if (!preferences.contains("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")) {
                FeatureSettings.setUsbDebuggingAuditEnabled(context, true);
            }
        }
    }
    public static void routeToNextScreen(Activity activity) {
        Context context = activity.getApplicationContext();
        Intent intent;

        // A finished configurator returns early and skips ensureShieldDefaults.
        if (PrefsStore.getBoolean(context, "PREF_CONFIGURATOR_COMPLETE")) {
            FeatureSettings.setFeaturesEnabled(context, true);
            return;
        }
        else {
            if (LicenseUtils.isLicensed(activity)) {
                if (!PrefsStore.getBoolean(context, "PREF_SHIELDS_LOST_PHONE")) {
                    // Licensed, but setup was never started and no lost-phone shield is on: treat
                    // setup as done.
                    if(!PrefsStore.getBoolean(context, "PREF_CONFIGURATOR_STARTED")) {
                        FeatureSettings.setFeaturesEnabled(context, true);
                        markComplete(context);
                        return;
                    }
                    if(!Credentials.hasCredentials(context)) {
                        // Setup was started but credentials are missing, so the configurator and
                        // license are reset and setup begins at the welcome screen.
                        resetConfigurator(context);
                        LicenseUtils.resetLicense(context);
                        intent=new Intent(context, ConfiguratorWelcomeScreen.class);
                        // Required because the activity is started from the application context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        activity.finish();
                        return;
                    }
                    intent = new Intent(context, ConfiguratorPortalScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // There is no return here, so features are still enabled and defaults applied
                    // below.
                    activity.finish();
                } else if (!PrefsStore.getBoolean(activity, "PREV_LOST_DEVICE_PWD_PROTECT")
                            || !DeviceAdminUtils.isAdminActive(activity)
                            || !PrefsStore
                            .getBoolean(
                                    context,
                                    "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED")) {
                    // The lost-phone shield is on but password protection, admin activation or the
                    // v2 admin setup is incomplete.
                    if (PrefsStore.getBoolean(context, "PREF_IN_APP_UPGRADE")) {
                        PrefsStore
                                .putBoolean(
                                        context,
                                        "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED",
                                        true);
                    } else {
                        intent = new Intent(context, ConfiguratorLdpScreen.class);
                        if (!PrefsStore.getBoolean(context, "PREF_CONFIGURATOR_STARTED")){
                            // Marks the screen as an upgrade when setup was never started in this
                            // run.
                            intent.putExtra("upgrade", true);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        activity.finish();
                    }
                }
                // Reached by every licensed path without an early return, including those that
                // just launched a screen.
                FeatureSettings.setFeaturesEnabled(context, true);
            }
            else {
                // Unlicensed: features are disabled and setup begins at the welcome screen.
                FeatureSettings.setFeaturesEnabled(context, false);
                
                intent=new Intent(context, ConfiguratorWelcomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                activity.finish();
            }
            // Runs for every path except the three early returns.
            ensureShieldDefaults(context);
        }
    }

}
