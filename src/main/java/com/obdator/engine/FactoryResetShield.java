/*
 * Watches for the system settings factory-reset screen coming to the foreground and notifies every
 * registered FactoryResetListener when it does. Static state remembers the last active package and
 * last top activity, so a screen that stays in front is reported once rather than on each poll.
 * checkActivePackage checks the top activity only when the active package has changed, while
 * isFactoryReset can be called directly to compare against the last seen activity.
 */
package com.obdator.engine;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Shield that detects a factory reset being requested
 * 
 */
public class FactoryResetShield {
    /**
     * Shared by all callers; the list object itself is the lock for adding, removing and
     * notifying.
     */
    private static ArrayList<FactoryResetListener> m_listeners = new ArrayList<FactoryResetListener>();
    /**
     * Last seen active package and top activity; they are read and written only through the
     * synchronized accessors below, which lock the class rather than m_listeners.
     */
    private static String m_currentPackage = null;
    private static String m_currentActivity = null;

    public static void addListener(FactoryResetListener listener) {
        synchronized (m_listeners) {
            // Duplicates are ignored (compared with equals), so adding the same listener twice
            // still leaves one entry and one callback.
            if (m_listeners.indexOf(listener) < 0) {
                m_listeners.add(listener);
            }
        }
    }

    private static synchronized String getCurrentActivity() {
        return m_currentActivity;
    }

    private static synchronized String getCurrentPackage() {
        return m_currentPackage;
    }

    /**
     * Get the currently active Activity
     * 
     * @return Activity flattenToString (Package name + activity class name, or
     *         null if error) as given by ComponentName.flattenToString()
     */
    public static String getTopActivity(Context context) {
        String currentActivity = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Requests at most one task, the most recent; if the list is empty the method returns
        // null.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topPackage = tasks.get(0).topActivity;
            currentActivity = topPackage.flattenToString();
        }
        return currentActivity;
    }

    /**
     * checks if a factory reset is being activated
     * 
     * @return true for detection
     */
    public static boolean isFactoryReset(Context context) {
        boolean factoryResetDetected = false;

        String currentActivity = getTopActivity(context);

        // An unchanged top activity (compared case-insensitively) returns false, so the reset
        // screen is reported once per visit until some other activity has been seen.
        if (currentActivity == null || currentActivity.equalsIgnoreCase(getCurrentActivity())) {
            // nothing happened
            ;
        } else {
            // Any new top activity is stored, not only the reset screen, so leaving and
            // re-entering that screen triggers a second detection.
            setCurrentActivity(currentActivity);

            // Matches the flattened "package/class" form produced by getTopActivity.
            if (currentActivity.equalsIgnoreCase("com.android.settings/com.android.settings.MasterClear")) {
                tellListenersAboutFactoryResetDetection(context);
                factoryResetDetected = true;
            }
        }
        return factoryResetDetected;
    }

    public static void removeListener(FactoryResetListener listener) {
        synchronized (m_listeners) {
            m_listeners.remove(listener);
        }
    }

    private static synchronized void setCurrentActivity(String currentActivity) {
        m_currentActivity = currentActivity;
    }

    private static synchronized void setCurrentPackage(String currentPackage) {
        m_currentPackage = currentPackage;
    }

    protected static void tellListenersAboutFactoryResetDetection(Context context) {
        synchronized (m_listeners) {
            // An index loop lets a listener that throws be removed in place; the i-- keeps the
            // next listener from being skipped after the shift.
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    FactoryResetListener listener = m_listeners.get(i);
                    listener.factoryResetDetection();
                } catch (Exception e) // bad listener
                {
                    Logging.e("Bad active protection listener encountered", e);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }
    }

    public boolean checkActivePackage(Context context) {

        boolean found = false;
        // Instance method, but it reads and writes the same static state as the static methods.
        String package_name = ExecutionShield.getActivePackage(context);

        if (package_name != null) {
            // Same package as the last call returns false without checking the activity, so moving
            // between screens of one app goes unnoticed through this path.
            if (package_name.equalsIgnoreCase(getCurrentPackage())) {
                // nothing happened
            } else {
                setCurrentPackage(package_name);
                found = isFactoryReset(context);
            }
        }

        return found;
    }

}
