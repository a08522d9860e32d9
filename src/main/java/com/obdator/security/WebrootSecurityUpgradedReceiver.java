/*
 * On a package broadcast whose data names this app, resets alarms, fills in missing shield
 * defaults, rewrites an outdated browser start page and starts a credentials task on a new thread.
 * initShieldDefaults is public and static, so it can run without a receiver instance.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.URLUtil;

import com.obdator.engine.ActiveProtection;
import com.obdator.security.browser.BrowserPreferences;
import com.obdator.security.full.R;

/**
 * Performs initializations upon application installation/upgrade.
 */
public class WebrootSecurityUpgradedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts whose data URI has a scheme-specific part other than this package name are
        // ignored.
        if (context.getPackageName().equals(intent.getData().getSchemeSpecificPart()))
        {
            AlarmScheduler.resetAlarms(context);
            WebrootSecurityUpgradedReceiver.initShieldDefaults(context);
            migrateStartPage(context);
            runUpgradeTask(context);
        }
    }

    public static void initShieldDefaults(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	// Each default applies only when its key is absent from the default SharedPreferences, so
    	// any stored value, including false, is kept.
    	if (!prefs.contains("PREF_SHIELDS_INSTALL")) {
    		ActiveProtection.setInstallShieldEnabled(context, true);
    	}
    	if (!prefs.contains("PREF_SHIELDS_FILE_SYSTEM")) {
    		ActiveProtection.setFileSystemShieldEnabled(context, true);
    	}
    	if (!prefs.contains("PREF_SHIELDS_EXECUTION")) {
    		ActiveProtection.setExecutionShieldEnabled(context, true);
    	}
    	if (!prefs.contains("PREF_SHIELDS_DIALER")) {
    		ActiveProtection.setDialerShieldEnabled(context, true);
    	}
    	if (!prefs.contains("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")) {
    		ActiveProtection.setUnknownSourcesShieldEnabled(context, true);
    	}
    	if (!prefs.contains("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")) {
    		ActiveProtection.setUsbDebugShieldEnabled(context, true);
    	}
    	if (!prefs.contains("PREF_SHIELDS_SECURE_BROWSING")) {
    		AppPreferences.setBooleanPreference(context, "PREF_SHIELDS_SECURE_BROWSING", true);
    	}
    }
    
    private void migrateStartPage(Context context)
    {
    	String startPage = BrowserPreferences.getPreferenceOrDefault(context, "PREF_BROWSER_START_PAGE");
    	// The start page is replaced only when it contains the host fragment checked here but not
    	// "mobile-app-traffic"; a page already set to the default homescreen is left alone.
    	if (startPage != null && startPage.contains("webroot.co") && !startPage.contains("mobile-app-traffic")) {
    		BrowserPreferences.setPreference(context, "PREF_BROWSER_START_PAGE", 
    				URLUtil.guessUrl(context.getString(R.string.browser_default_homescreen)));
    	}
    }

    private void runUpgradeTask(Context context)
    {
    	// The credentials work runs on its own thread, so onReceive returns without waiting for
    	// it.
    	Runnable task = new CredentialsRunnable(this, context);
    	new Thread(task).start();
    }
}
