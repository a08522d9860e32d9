/*
 * Keeps a lockdown screen in step with saved flags on two system broadcasts. On user present with
 * "ild" set, it ends lockdown when DeviceAdminUtils reports unlocked, or re-shows it when another
 * app is in front. With "ild" off, it leaves settings lockdown and clears both flags. On shutdown
 * it closes the lockdown activity and, when both flags are set, exits settings lockdown.
 */
package com.obdator.security;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

public class LockDownReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context inContext, Intent inIntent)
	{
		if ( inIntent.getAction().equals(Intent.ACTION_USER_PRESENT) )
		{
			if ( PrefsStore.getBoolean(inContext, "ild") )
			{
				if ( DeviceAdminUtils.isUnlocked(inContext, null) )
				{
					PrefsStore.putBoolean(inContext, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
					LockDownActivity.finishLockDown();
				}
				else if ( isNonDialerPackage(getForegroundPackage(inContext)) )
				{
					// Reached only when a foreground package was found that is neither this app
					// nor one of the two names rejected by isNonDialerPackage.
					DeviceAdminUtils.showLockDown(inContext);
				}
			}
			else if ( PrefsStore.getBoolean(inContext, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN") )
			{
				DeviceAdminUtils.exitSettingsLockDown(inContext);
				PrefsStore.putBoolean(inContext, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
				PrefsStore.putBoolean(inContext, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", false);
			}
		}
		else if ( inIntent.getAction().equals(Intent.ACTION_SHUTDOWN) )
		{
			LockDownActivity.finishLockDown();
			
			if ( PrefsStore.getBoolean(inContext, "PREF_DEV_ADMIN_IN_LOCKDOWN") 
					&& PrefsStore.getBoolean(inContext, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN") )
			{
				DeviceAdminUtils.exitSettingsLockDown(inContext);
				PrefsStore.putBoolean(inContext, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
				PrefsStore.putBoolean(inContext, "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN", false);
			}
		}
	}
 
	private static String getForegroundPackage(Context inContext)
	{
		String      pkg = null;
		ActivityManager actm = (ActivityManager) inContext.getSystemService(Context.ACTIVITY_SERVICE);
 
		// Before API 20 the top task's activity names the foreground app; from 20 on, the first
		// package of the first running app process is used instead.
		if(Build.VERSION.SDK_INT < 20) 
		{
			List< ActivityManager.RunningTaskInfo > rti = actm.getRunningTasks(1);
			if ( !rti.isEmpty() )
			{
				pkg = rti.get(0).topActivity.getPackageName();
			}
		}
		else 
		{
			List< ActivityManager.RunningAppProcessInfo > rapis = actm.getRunningAppProcesses();
			if ( (rapis != null) && (rapis.get(0).pkgList.length > 0) )
				pkg = rapis.get(0).pkgList[0];
		}

		// This app's own package maps to null, which isNonDialerPackage rejects, so lockdown is
		// not relaunched over this app itself.
		return ( (pkg != null) && pkg.equals(inContext.getPackageName()) ) ? null : pkg;
	}

	private static boolean isNonDialerPackage(String inString)
	{
		// Null and two fixed package names give false.
		return ( (inString != null) && !inString.equals("com.android.phone") && !inString.equals("com.amazon.uhura") );
	}
}
