/*
 * Reacts to screen-unlock and shutdown broadcasts to enforce or undo a device lockdown kept in
 * AppPreferences flags. On unlock with the "ild" flag set, the lockdown is lifted if
 * DeviceAdminHelper reports the device secure. Otherwise the device is locked again, unless this
 * app or the phone app is in front. Without "ild", a pending settings lockdown is cleared on
 * unlock. On shutdown the lockdown screen is closed, and the password is cleared only when both
 * lockdown flags are set.
 */
package com.obdator.security;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Intent Receiver for catching various intent states. 
 */
public class ScreenReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            if (AppPreferences.getBooleanPreference(context, "ild"))
            {
                // Check if the device is still secured.
                if (DeviceAdminHelper.isDeviceSecure(context, null))
                {
                    // Close the lockdown activity if its running, and make
                    // sure the device admin lockdown preference is reset.
                    AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
                    LockDownActivity.close();
                }
                else
                {
                    String pkgName = getActivePackage(context);
                    // A null package means no task was found or this app is on top, so neither
                    // case relocks the device; the phone app is excluded as well.
                    if ((pkgName != null) && (!pkgName.equalsIgnoreCase("com.android.phone")))
                    {
                        DeviceAdminHelper.lockDevice(context);
                    }
                }
            }
            else if (AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN"))
            {
                // Clear the password and reset the lockdown preferences.
                DeviceAdminHelper.clearPassword(context);
                AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
                AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", false);
            }
        }
        else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN))
        {
            // Closed on every shutdown, before any flag is checked.
            LockDownActivity.close();

            // If the user requested password lockdown, clear the set password
            // and reset the lockdown preferences.
            if (AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN"))
            {
                if (AppPreferences.getBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN"))
                {
                    DeviceAdminHelper.clearPassword(context);
                    AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
                    AppPreferences.setBooleanPreference(context, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", false);
                }
            }
        }
    }

    /**
     * Returns the package of the top running task. It returns null when there is no task or when
     * the top task belongs to this app, and the caller reads null as no other app in front.
     */
    public static String getActivePackage(Context context)
    {
        String pkgName = null;

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (!taskInfo.isEmpty())
        {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            pkgName = topActivity.getPackageName();
            if (pkgName.equals(context.getPackageName()))
            {
                pkgName = null;
            }
        }

        return pkgName;
    }
}
