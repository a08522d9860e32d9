package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obdator.engine.Definitions;

import java.util.Date;

public class AlarmReceiver extends BaseBroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The alarm time is recorded before any work, because AlarmScheduler.resetAlarm anchors
		// the next daily alarm on it.
		super.onReceive(context, intent);

		Log.i("WebrootSecurity", "daily alarm received");
		// Record the time of this alarm
		AppPreferences.setLongPreference(context, "PREF_LAST_DAILY_ALARM", new Date().getTime());

		// Do Lic check first
		doLicenseCheck(context);

		// Skip the def update if a scan was kicked off
		if (!doScheduledScan(context))
			doDefUpdate(context);

	}

	private void doLicenseCheck(Context context)
	{
		long lastSuccessfulCheck = AppPreferences.getLongPreference(context,
				"PREF_LICENSE_LAST_LICENSE_CHECK");
		long currentTime = new Date().getTime();
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
		long lic_timer = 24 * 60 * 60 * 1000;

		// The check runs only after a day without a successful check. It is then held back while
		// the last failure is under a minute old.
		if (lastSuccessfulCheck < currentTime - lic_timer)
		{
			Log.i("WebrootSecurity", "License check alarm received");
			long lastFailedCheck = AppPreferences.getLongPreference(context,
					"PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE");
			if (lastFailedCheck < new Date().getTime() - 1 * 60 * 1000) // 1 min
			{
				Intent intentUpdate = new Intent("ACTION_LICENSE_CHECK").setPackage(context.getPackageName());
				context.startService(intentUpdate);
			} else Log.i("WebrootSecurity", "Skipping license check, since last failure was less than a minute ago");

		}
	}

	private void doDefUpdate(Context context)
	{
		// The preference must hold a decimal integer, or parseInt throws NumberFormatException. A
		// value of 0 or less turns updates off.
		int updateHours = Integer.parseInt(AppPreferences.getStringPreference(context,
				"PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY"));
		long lastUpdateSuccess = Definitions.getLastUpdate(context).getTime();
		long currentTime = new Date().getTime();
		long updateTimer = updateHours * 60 * 60 * 1000;
		// 15 * 60 * 1000 = 900,000 ms.
		long fudge = 15 * 60 * 1000;

		// Add a little fudge so an alarm going off slightly early still triggers the update

		if (updateHours > 0 && (currentTime - lastUpdateSuccess + fudge) > updateTimer)
		{
			Log.i("WebrootSecurity", "Def update alarm received");

			long lastFailedCheck = PreferenceManager.getDefaultSharedPreferences(context).getLong(
					"PREF_LAST_DEF_UPDATE_FAILURE", 0);

			if (lastFailedCheck < new Date().getTime() - 1 * 60 * 1000) // 1 min
			{
				// give a little time after a failure, no reason to thrash
				Intent intentUpdate = new Intent("ACTION_DEF_UPDATE").setPackage(context.getPackageName());
				context.startService(intentUpdate);
			} else Log.i("WebrootSecurity", "Skipping def update, since last failure was less than a minute ago");
		}
	}

	private boolean doScheduledScan(Context context)
	{
		// When the preference is unset, 168 is used. A value of 0 or less turns scheduled scans
		// off.
		int hr = Integer.parseInt(AppPreferences.getStringPreference(context,
				"PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "168"));

		boolean result = false;

		long lastScan = AppPreferences.getLongPreference(context, "last_scan");

		long currentTime = new Date().getTime();
		// With the default of 168, this is 604,800,000 ms, one week.
		long updateTimer = hr * 60 * 60 * 1000;
		long fudge = 15 * 60 * 1000;

		// Add a little fudge so an alarm going off slightly early still triggers the scan
		if (hr > 0 && currentTime - lastScan + fudge > updateTimer)
		{
			Log.i("WebrootSecurity", "Scan alarm recenved");

			Intent intentUpdate = new Intent("ACTION_COMMAND_START_SCAN").setPackage(context.getPackageName());
			context.startService(intentUpdate);

			result = true;
		}

		// True tells onReceive that a scan was started, so the definition update is skipped.
		return result;
	}

}
