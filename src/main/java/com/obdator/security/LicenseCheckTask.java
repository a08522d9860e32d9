/*
 * Runnable that runs one background license check while holding a partial wake lock. A static flag
 * guarded by a static lock lets only one instance do the check at a time, and any other run
 * returns at once. Unless an order notification is pending, it checks the license (or skips that
 * step inside the billing grace period), checks the device in, records the time of success and
 * then checks GCM registration. Each kind of failure is handled by exception type, either by
 * recording a failure time or by posting a notification to the user.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.flurry.android.FlurryAgent;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerException;
import com.obdator.security.full.R;

import java.util.Date;

/**
 * Task that runs the license check in the background.
 */

public class LicenseCheckTask implements Runnable
{
    /**
     * Shared by all instances; it is set under the lock on entry and cleared in a finally block,
     * so a run that fails does not block later ones.
     */
    private static boolean running = false;
    private static Object lock = new Object();

    private Context context;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * @param context Context for the background task
     */
    public LicenseCheckTask(Context context)
    {
        this.context = context;
    }

    public void run()
    {
        synchronized (lock)
        {
            // Only one license check at a time.
            if (running)
            {
                Logger.info("AppLog", "License check already in progress");
                return;
            }

            // Set before the wake lock is taken, so a run that returns early above never touches
            // the wake lock or the analytics session.
            running = true;
        }

        // Acquire CPU lock.
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The tag is this object's toString, which tells one task's lock apart from another's.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
        // Acquired with no timeout, so only the outer finally block releases it.
        wakeLock.acquire();

        try
        {
            FlurryAgent.setReportLocation(false);
            Flurry.onStartSession(context);
            try
            {
                // Skip the check while an order notification is pending.
                if (!PrefsStore.getBoolean(context, "PREF_ORDER_NOTIFICATION_PENDING"))
                {
                    try
                    {
                        // Inside the grace period only the license call is skipped; the check-in
                        // and the success timestamp below still run.
                        if (BillingDispatcher.isWithinGracePeriod(context))
                        {
                            Logger.debug("AppLog", "Skipping license check - grace period");
                        }
                        else
                        {
                            LicenseUtils.checkLicense(context);
                            Logger.info("AppLog", "License check complete");
                        }

                        // Phone home.
                        try
                        {
                            // Check-in failures are only logged, so they do not stop the success
                            // timestamp from being written.
                            Credentials.checkIn(context);
                            Logger.info("AppLog", "Device check in complete");
                        }
                        catch (Exception e)
                        {
                            Logger.error("AppLog", "Device check in exception", e);
                        }

                        // Reached only when none of the license exceptions below was thrown.
                        PrefsStore.putLong(context, "PREF_LICENSE_LAST_LICENSE_CHECK", (new Date()).getTime());
                    }
                    catch (WRLicenseManagerException e)
                    {
                        Logger.warn("AppLog", "Background license check failed: " + e.getMessage());
                        // License manager errors and LicenseCheckException only log and record the
                        // failure time; no notification is shown.
                        PrefsStore.putLong(context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", (new Date()).getTime());
                    }
                    catch (LicenseCheckException e)
                    {
                        Logger.warn("AppLog", "Background license check failed: " + e.getMessage());
                        PrefsStore.putLong(context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE", (new Date()).getTime());
                    }
                    catch (LicenseErrorException e)
                    {
                        Logger.error("AppLog", "Background license check failed: " + e.getMessage());
                        // LicenseErrorException instead posts a notification that opens
                        // MainActivity with ACTION_LICENSE_FAILURE, and it records no failure
                        // time.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setAction("ACTION_LICENSE_FAILURE");
                        Notifications.postNotification(context,
                            R.drawable.icon_info,
                            context.getString(R.string.licensing_error_notification_title),
                            context.getString(R.string.licensing_error_notification_body),
                            intent);
                    }

                    // Check GCM registration.
                    GcmReceiver.checkRegistration(context);
                }
            }
            finally
            {
                synchronized (lock)
                {
                    // Cleared before the wake lock is released, so a new run can start as soon as
                    // this one has left the check.
                    running = false;
                }

                Flurry.onEndSession(context);
            }
        }
        finally
        {
            // Release CPU lock.
            if (wakeLock.isHeld())
            {
                // The isHeld test keeps release from being called on a lock that is no longer
                // held, which would throw.
                wakeLock.release();
            }
            else
            {
                Logger.warn("AppLog", "doLicenseCheck - Under-locked wakelock.");
            }
        }
    }
}
