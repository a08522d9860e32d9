package com.obdator.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obdator.engine.Definitions;

import java.util.Date;
import java.util.Random;

public class AlarmScheduler {
    private static String TAG = "WebrootSecurity";

    private AlarmScheduler() {
    }

    public static boolean resetAlarms(Context context) {
        boolean bRet = false;

        context.startService(new Intent(context, ScanService.class));

        if (!Eula.eulaAgreedTo(context) || !LicenseManager.accountSetupComplete(context)) {
            return bRet;
        }

        if (LicenseManager.isExpiredShutdown(context)) {
            dismissActiveAlarms(context);
        } else {
            resetAlarm(context);
            resetCommandPollingAlarm(context);
            registerForC2DM(context);
            bRet = true;
        }
        return bRet;
    }

    public static void resetAlarmsAndScan(Context context) {
        if (resetAlarms(context)) {
            if (AppStateManager.isScanOutOfDate(context) || AppStateManager.isDefOutOfDate(context)) {
                context.startService(new Intent("ACTION_COMMAND_START_SCAN").setPackage(context.getPackageName()));
            }
        }
    }

    public static void dismissActiveAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent("COMMAND_POLL"), 0));

        Log.i(TAG, "Dismissed 'command poll' alarm");
    }

    /**
     * using the frequency app preferences, set the daily or hourly alarm
     *
     * @param context
     */
    public static void resetAlarm(Context context) {
        // get user's preference for update frequency
        int updateFrequency = Integer.parseInt(AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY"));
        // get user's preference for scheduled scan frequency
        int scheduledScanFrequency = Integer.parseInt(AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));

        Intent dailyAlarm = new Intent("DAILY_ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, dailyAlarm, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel any set daily alarms
        alarmManager.cancel(pendingIntent);

        // if neither update nor scan is hourly, set a daily alarm
        if (updateFrequency != 1 && scheduledScanFrequency != 1) {
            // if we don't have an alarm hour, minute and second, generate one randomly and save it off
            int alarmHour;
            int alarmMin;
            int alarmSec;
            if (AppPreferences.getIntPreference(context, "PREF_ALARM_HOUR") < 0) {
                // require that new times be generated if this is the first time through
                Random rnd = new Random();
                alarmHour = rnd.nextInt(24);
                alarmMin = rnd.nextInt(60);
                alarmSec = rnd.nextInt(60);

                // save the new times
                AppPreferences.setIntPreference(context, "PREF_ALARM_HOUR", alarmHour);
                AppPreferences.setIntPreference(context, "PREF_ALARM_MINUTE", alarmMin);
                AppPreferences.setIntPreference(context, "PREF_ALARM_SECOND", alarmSec);
            } else {
                // we have times, get them
                alarmHour = AppPreferences.getIntPreference(context, "PREF_ALARM_HOUR");
                alarmMin = AppPreferences.getIntPreference(context, "PREF_ALARM_MINUTE");
                alarmSec = AppPreferences.getIntPreference(context, "PREF_ALARM_SECOND");
            }

            // query alarm last set time
            long lastSet = AppPreferences.getLongPreference(context, "PREF_LAST_DAILY_ALARM");
            Date curDate = new Date();
            long nextTrigger;
            if (lastSet == 0) {
                // never set, use alarm time and today's date
                nextTrigger = new Date(curDate.getYear(), curDate.getMonth(), curDate.getDate(), alarmHour, alarmMin, alarmSec).getTime();
                // if that time is still ahead, start from yesterday
                if (nextTrigger > curDate.getTime()) {
                    nextTrigger -= 86400000L;
                }
            } else {
                // we were set before, use last set date
                Date lastSetDate = new Date(lastSet);
                nextTrigger = new Date(lastSetDate.getYear(), lastSetDate.getMonth(), lastSetDate.getDate(), alarmHour, alarmMin, alarmSec).getTime();
                // if our last trigger is in the past, then bump it up a day
                if (nextTrigger < curDate.getTime()) {
                    nextTrigger += 86400000L;
                }
            }

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTrigger, 86400000L, pendingIntent);
            Log.d(TAG, "Daily alarm set, next update approximately " + new Date(nextTrigger + 3600000L));
        } else {
            // query last update and set next alarm for one hour later
            Long lastUpdate = Definitions.getLastUpdate(context).getTime();
            if (lastUpdate == 0) {
                lastUpdate = new Date().getTime();
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastUpdate + 3600000L, 3600000L, pendingIntent);
            Log.d(TAG, "Hourly alarm set, next update approximately " + new Date(lastUpdate + 3600000L));
        }
    }

    /**
     * kick off new command polling
     *
     * @param context
     */
    public static void resetCommandPollingAlarm(Context context) {
        Intent cmdPollIntent = new Intent("COMMAND_POLL");
        PendingIntent cmdPendingIntent = PendingIntent.getBroadcast(context, 0, cmdPollIntent, 0);

        // cancel any set command alarms
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(cmdPendingIntent);

        // query last successful command poll
        Long lastPoll = AppPreferences.getLongPreference(context, "PREF_LAST_COMMAND_POLL");
        // poll every 30 minutes from the last poll
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastPoll + 1800000L, 1800000L, cmdPendingIntent);
        Log.d(TAG, "Setting command poll, next poll approx: " + new Date(lastPoll + 1800000L).toLocaleString());
    }

    /**
     * Check the C2DM registration
     *
     * @param context
     */
    private static void registerForC2DM(Context context) {
        C2DMReceiver.checkRegistration(context);
    }
}
