/*
 * Runs one definitions update on the calling thread while holding a partial wake lock, so the CPU
 * keeps running until the work ends. A static flag shared by every instance makes overlapping runs
 * return at once. Nested finally blocks clear that flag, end the analytics session and release the
 * wake lock whatever the update throws.
 */
package com.obdator.security;

import android.content.Context;
import android.os.PowerManager;

import com.flurry.android.FlurryAgent;
import com.obdator.engine.Definitions;

/**
 * This Runnable entry-point acquires a wake-lock and starts off a def update in the context of this
 * worker thread.
 *
 */
public class DefUpdateRunnable implements Runnable {

    private static final String TAG = "WebrootSecurity";
    private Context m_context;

    public DefUpdateRunnable(Context context) {
        this.m_context = context;
    }

    /**
     * Static, so the guard spans all instances; it is read and written only inside
     * m_defUpdateInProgressSync.
     */
    private static boolean m_defUpdateInProgress = false;
    private static Object m_defUpdateInProgressSync = new Object();

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void run() {
        synchronized (m_defUpdateInProgressSync) {
            if (m_defUpdateInProgress) {
                Log.i(TAG, "Def update already in progress");
                return;
            }
            m_defUpdateInProgress = true;
        }

        powerManager = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
        // Acquired only after the flag check, so a skipped run never takes the lock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
        wakeLock.acquire();

        try {
            FlurryAgent.setReportLocation(false);
            Flurry.onStartSession(m_context);
            try {
                // A second, separate in-progress check; when it is true nothing is updated, but
                // the finally blocks still run.
                if (!Definitions.getDefUpdateInProgress()) {
                    WebrootNotificationManager.setNotification(m_context, R.drawable.icon_processing,
                            m_context.getResources().getString(
                                    R.string.preferences_definitions_updating_title),
                            m_context.getResources().getString(R.string.preferences_definitions_updating_body));

                    try {
                        Definitions.updateDefinitions(m_context);
                        Log.i(TAG, "Def update complete");
                    } catch (Exception e) {
                        Log.e(TAG, "Exception downloading new definitions on schedule", e);
                    }

                    WebrootNotificationManager.clearOngoingNotificationThenRefresh(m_context);
                    C2DMReceiver.checkRegistration(m_context);
                }
            } finally {
                synchronized (m_defUpdateInProgressSync) {
                    m_defUpdateInProgress = false;
                }
                Flurry.onEndSession(m_context);
            }
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            } else {
                Log.w(TAG, "doDefUpdate - Under-locked wakelock.");
            }
        }
    }
}
