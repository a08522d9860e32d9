/*
 * Starts ScanService and keeps three kinds of background work in line with the license state: a
 * repeating scan alarm, a half-hourly command-poll alarm and GCM registration. initScheduling is
 * the entry point: enabled and not paused sets all three and returns true, paused only cancels the
 * poll. startScheduledScan builds on that result, adding scan policy and network checks before it
 * sends the start-scan intent. Each scheduling method cancels its PendingIntent before setting it,
 * so a new call starts from no alarm.
 */
package com.obdator.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class ScanScheduler
{
	private static String TAG = "WebrootSecurity";
	
	/**
	 * Starts the ScanService and, if scanning is enabled and not paused, schedules the alarms.
	 * 
	 * @param context
	 * @return true if the alarms were scheduled, false otherwise
	 */
    public static boolean initScheduling(Context context)
    {
    	context.startService(new Intent(context, ScanService.class));
        
        // Disabled returns false and touches no alarms; enabled but paused cancels only the poll
        // and leaves the daily alarm as it was.
        if (LicenseUtils.isEnabled(context))
        {
        	if (LicenseUtils.isPaused(context))
        	{
        		ScanScheduler.cancelCommandPoll(context);
        	}
        	else
        	{
        		ScanScheduler.scheduleDailyAlarm(context);
        		ScanScheduler.scheduleCommandPoll(context);
	    	    ScanScheduler.registerGcm(context);
        		return true;
        	}
        }
        
        return false;
    }
    
    /**
     * Sends a quick intent to the ScanService to start the next scheduled background scan.
     * 
     * @param context application or service context
     */
    public static void startScheduledScan(Context context)
    {
    	// initScheduling is evaluated first, so every call also reschedules the alarms, even when
    	// no scan is started.
    	if (initScheduling(context) && ScanPolicy.isScanAllowed(context) && WebRequestHelper.isNetworkConnected(context))
    	{
        	context.startService(new Intent("ACTION_COMMAND_START_SCAN").setPackage(context.getPackageName()));
    	}
    }
    
    public static void cancelCommandPoll(Context context)
    {
        AlarmManager manager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        Intent intent = new Intent("COMMAND_POLL");
        // Cancel only finds the alarm if this PendingIntent matches the one from
        // scheduleCommandPoll: same action, request code 0, no flags.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        manager.cancel(pIntent);
        Logger.debug(TAG, "Dismissed 'command poll' alarm");
    }
    
    
    public static void scheduleDailyAlarm(Context context)
    {
    	// A stored frequency of 1 takes the hourly path; any other number takes the daily path.
    	int frequency = Integer.parseInt(PrefsStore.getString(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));
    	
    	Intent intent = new Intent("DAILY_ALARM");
    	PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager manager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        manager.cancel(pIntent);
        
    	if (frequency == 1) // hourly
    	{
    		// The hourly alarm first fires one hour after the last scan, or one hour after now if
    		// none is recorded; for example, a last scan at 09:15 gives 10:15, then every hour.
    		long lastRun = PrefsStore.getLong(context, "last_scan");
    		if (lastRun == 0) {
    			lastRun = new Date().getTime();
    		}
       		manager.setRepeating(AlarmManager.RTC_WAKEUP, lastRun + AlarmManager.INTERVAL_HOUR,
    				AlarmManager.INTERVAL_HOUR, pIntent);
    		Logger.info(TAG, "Hourly alarm set, next update approximately " + new Date(lastRun + AlarmManager.INTERVAL_HOUR));
    	}
    	else
    	{
    		// A negative hour means no daily time has been chosen yet; a random time of day is
    		// picked once and stored, so each device keeps the same daily time afterwards.
    		if (PrefsStore.getInt(context, "PREF_ALARM_HOUR") < 0) { // alarm needs to be initialized?
    			Random rand = new Random();
        		PrefsStore.setInt(context, "PREF_ALARM_HOUR", rand.nextInt(24));
        		PrefsStore.setInt(context, "PREF_ALARM_MINUTE", rand.nextInt(60));
        		PrefsStore.setInt(context, "PREF_ALARM_SECOND", rand.nextInt(60));
    		}
    		
    		// first run: set at PREF_ALARM_HOUR of today
    		// after that: set at PREF_ALARM_HOUR of the PREF_LAST_DAILY_ALARM setting
        	long initialAlarmTime = PrefsStore.getLong(context, "PREF_LAST_DAILY_ALARM");
        	Date expectedAlarm = new Date();
        	// With no recorded daily alarm, today's chosen time is used, moved back a day if it is
        	// still ahead; for example, at 08:00 with a chosen 14:30 the start becomes yesterday
        	// at 14:30.
        	if (initialAlarmTime == 0)
        	{
        		Date date = new Date(expectedAlarm.getYear(), expectedAlarm.getMonth(), expectedAlarm.getDate(),
        			PrefsStore.getInt(context, "PREF_ALARM_HOUR"),
        			PrefsStore.getInt(context, "PREF_ALARM_MINUTE"),
        			PrefsStore.getInt(context, "PREF_ALARM_SECOND"));
	    		initialAlarmTime = date.getTime();
	    		if (initialAlarmTime > expectedAlarm.getTime()) {
	    			initialAlarmTime -= AlarmManager.INTERVAL_DAY;
	    		}
        	}
        	else
        	{
        		// Otherwise the chosen time on the day of the last daily alarm is used, plus at
        		// most one day; for example, last alarm on the 3rd, chosen 14:30 and now the 5th
        		// at 09:00 gives the 4th at 14:30.
        		Date date = new Date(initialAlarmTime);
        		Date alarm =  new Date(date.getYear(), date.getMonth(), date.getDate(),
        			PrefsStore.getInt(context, "PREF_ALARM_HOUR"),
        			PrefsStore.getInt(context, "PREF_ALARM_MINUTE"),
        			PrefsStore.getInt(context, "PREF_ALARM_SECOND"));
        		initialAlarmTime = alarm.getTime();
        		
        		if (initialAlarmTime < expectedAlarm.getTime()) {
        			initialAlarmTime += AlarmManager.INTERVAL_DAY;
        		}
        	}
        	
    		manager.setRepeating(AlarmManager.RTC_WAKEUP, initialAlarmTime, AlarmManager.INTERVAL_DAY, pIntent);
    		Logger.info(TAG, "Daily alarm set, next update approximately " + new Date(initialAlarmTime + AlarmManager.INTERVAL_HOUR));
    	}
    }
    
    
    public static void scheduleCommandPoll(Context context)
    {
    	Intent intent = new Intent("COMMAND_POLL");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager manager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        manager.cancel(pIntent);

        long initialPollTime = PrefsStore.getLong(context, "PREF_LAST_COMMAND_POLL");
        // Zero means no poll has been recorded, so the base is now.
        if (initialPollTime == 0) {
        	// first poll, plus half hour
        	initialPollTime = (new Date()).getTime();
        }
        else {
        	// break out the last poll time
        	Date date = new Date(initialPollTime);
        	Calendar cal = new GregorianCalendar();
        	cal.setTime(date);
        	// A last poll at exactly minute 0 or 30 resets the base to now; any other minute keeps
        	// the last poll time as the base.
        	if (cal.get(Calendar.MINUTE) == 0 || cal.get(Calendar.MINUTE) == 30) {
	    		initialPollTime = (new Date()).getTime();
        	}
        }
        
        // The first poll fires half an hour after the base; for example, a last poll at 10:17
        // gives 10:47, then every 30 minutes.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, initialPollTime + AlarmManager.INTERVAL_HALF_HOUR,
        		AlarmManager.INTERVAL_HALF_HOUR, pIntent);
		Logger.info(TAG, "Setting command poll, next poll approx: " + new Date(initialPollTime + AlarmManager.INTERVAL_HALF_HOUR).toLocaleString());
    }

    private static void registerGcm(Context context)
    {
    	GcmReceiver.register(context);
    }
}
