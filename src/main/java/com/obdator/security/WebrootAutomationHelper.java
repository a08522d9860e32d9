/*
 * Static logging helpers for automated testing that write tagged verbose lines about activity
 * status, focus changes and memory use. A static off flag, toggled by SetAutomationOff and
 * SetAutomationOn, gates Log, LogActivityStatus and LogWhoTookTheFocus. LogMemoryStats checks no
 * flag itself; LogActivityStatus reaches it only while logging is on. Memory peaks and this app's
 * process id stay in static fields across calls. A nested broadcast receiver logs the top
 * activity's class when an automation intent arrives.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import java.util.List;

public class WebrootAutomationHelper
{
    private static final boolean AUTOMATION_ENABLED = true;
    private static final boolean AUTOMATION_VERBOSE = false;
    public static final String ACTION_AUTOMATION =
            "com.obdator.security.WebrootSecurity.intent.action.AUTOMATION";

    /*
     * Tag with which automation specific messages can easily found in Logs
     */
    protected static final String AUTOMATION_TAG = "WebrootSecurityAutomation";

    /**
     * True silences the gated loggers for the whole process.
     */
    private static boolean m_automationTurnedOff = false;    // False by default, i.e. automation enabled
    /**
     * Highest values seen by LogMemoryStats since process start, in kB; they only ever rise.
     */
    private static int m_hiwaterlinePss = 0;
    private static int m_hiwaterlineShared = 0;
    private static int m_hiwaterlinePrivate = 0;
    private static int m_hiwaterlineHeap = 0;
    /**
     * This app's process id, -1 until getMyPid finds it.
     */
    private static int m_myPid = -1;
    
    
    /** This class is meant to be used statically */
    private WebrootAutomationHelper() { }

    public static void Log(String msg)
    {
        if (!m_automationTurnedOff)
        {
            // logExtras() returns an empty string, so each line ends in "; ".
            Log.v(AUTOMATION_TAG, msg + "; " + logExtras());
        }
    }

    public static void LogActivityStatus(Activity context,String status)
    {
        if (!m_automationTurnedOff)
        {
            // flattenToShortString gives package/class, shortening a class inside the app's own
            // package to a leading dot, e.g. pkg/.Name.
            String myNameTag = "[" + context.getComponentName().flattenToShortString() + "]";
            Log.v(AUTOMATION_TAG, "ActivityStatus=" + status + "; " +
                    myNameTag + logExtras());
            // Memory stats follow every status line, so each reported status change also updates
            // the peaks.
            LogMemoryStats(context);
        }
    }
    
    public static void LogWhoTookTheFocus(Activity context)
    {
        if (!m_automationTurnedOff)
        {
            // Get the package of the top task
            String topApp = whoTookTheFocus(context);
            // Empty means no task was listed or this app itself is on top.
            if (topApp.length() > 0)
            {
                Log.v(AUTOMATION_TAG, "Another app took focus away: " + topApp);
            }
            else
            {
                Log.v(AUTOMATION_TAG, "Another activity took focus.");
            }
        }
    }
    
    /**
     * Any failure, such as a missing service or an empty result, is swallowed and nothing is
     * logged.
     */
    public static void LogMemoryStats(Context context)
    {
        // Log memory stats for future bug-hunting
        try
        {
            // getProcessMemoryInfo takes an array of pids; only one is passed, so mi[0] describes
            // this process.
            int[] ii = {getMyPid(context)};
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Activity.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(ii);
            int pssKb = mi[0].getTotalPss();
            int sharedKb = mi[0].getTotalSharedDirty();
            int privateKb = mi[0].getTotalPrivateDirty();
            // Native heap bytes converted to kB, e.g. 3145728 bytes gives 3072.
            int heapKb = (int)(Debug.getNativeHeapAllocatedSize() / 1024);
            
            if (m_hiwaterlinePss < pssKb) { m_hiwaterlinePss = pssKb; }
            if (m_hiwaterlineShared < sharedKb) { m_hiwaterlineShared = sharedKb; }
            if (m_hiwaterlinePrivate < privateKb) { m_hiwaterlinePrivate = privateKb; }
            if (m_hiwaterlineHeap < heapKb) { m_hiwaterlineHeap = heapKb; }

            StringBuilder sb = new StringBuilder();
            // Each figure is printed as current/peak, e.g. proportional= 20480/25600 means 20480
            // kB now against a 25600 kB peak.
            sb.append("proportional= ").append(pssKb).append("/").append(m_hiwaterlinePss).append("; ");
            sb.append("shared= ").append(sharedKb).append("/").append(m_hiwaterlineShared).append("; ");
            sb.append("private= ").append(privateKb).append("/").append(m_hiwaterlinePrivate).append("; ");
            sb.append("heap= ").append(heapKb).append("/").append(m_hiwaterlineHeap);
            Log.v(AUTOMATION_TAG, "Mem stats for PID=" + ii[0] + " [kB]: " + sb.toString());
        }
        catch (Exception e) { /* Not interested if we could or not */ }
    }
    
    
    /**
     * Searches running processes for one whose package list holds this package name
     * (case-insensitive) and caches its pid; if none matches, -1 is returned and the search
     * repeats on the next call.
     */
    private static int getMyPid(Context context)
    {
        if (m_myPid < 0)
        {
            String myself = context.getPackageName();
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Activity.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo ai : procInfos)
            {
                for (String pkg : ai.pkgList)
                {
                    if (myself.equalsIgnoreCase(pkg))
                    {
                        m_myPid = ai.pid;
                        return m_myPid;
                    }
                }
            }
        }
        return m_myPid;
    }
    
    private static String whoTookTheFocus(Activity context)
    {
        // Get the package of the top task
        String result = "";
        ActivityManager am = (ActivityManager)
                context.getSystemService(Activity.ACTIVITY_SERVICE);
        // Only the top task is requested.
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        if (!taskInfos.isEmpty())
        {
            result = taskInfos.get(0).topActivity.getPackageName();
            // If our own app is on top, say it's OK and return..
            if (result.equals(context.getPackageName()))
            {
                result = "";
            }
        }
        
        return result;
    }
    
    /**
     * Collects status strings to be added to logs
     * @return Status string to attach to log messages
     */
    private static String logExtras()
    {
        return "";
    }

    /**
     * Logs the class name of the top activity when an automation intent arrives.
     */
    public static class AutomationIntentReceiver extends BroadcastReceiver
    {
        /**
         * Any exception, such as indexing an empty task list, is swallowed so the broadcast never
         * disturbs the app.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                ActivityManager am = (ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
                ComponentName cn = taskInfos.get(0).topActivity;
                String className = cn.getClassName();
                Log.v(AUTOMATION_TAG, "Got AUTOMATION intent for Activity = " + className);
            }
            catch (Exception e)
            {
                // Not interested if we could or not
            }
        }
    }

    // Provides an automation friendly way to silence/come alive for Automation purposes
    public static boolean SetAutomationOff() { boolean priorValue = m_automationTurnedOff; m_automationTurnedOff = true; return priorValue; }
    /**
     * Both setters return the previous value of the off flag, so true means logging was silenced
     * before the call.
     */
    public static boolean SetAutomationOn() { boolean priorValue = m_automationTurnedOff; m_automationTurnedOff = false; return priorValue; }

}
