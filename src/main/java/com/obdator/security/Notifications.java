/*
 * Builds and posts the app's status-bar notifications. With the ongoing-notification preference
 * on, a single ongoing notification under id 1, held in currentNotification, reflects the
 * protection state; otherwise dismissible notifications are posted, under id 2 for status or under
 * a counter id for other messages. updateStatusNotification picks the message: a running scan
 * first, then threats, then suspects, then a priority chain of warnings ending in the all-good
 * message. Most methods are synchronized on the class, so the shared static state is changed by
 * one caller at a time.
 */
package com.obdator.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obdator.security.full.R;

public class Notifications {
    /**
     * The ongoing notification last posted by showPersistentNotification, or null when none is
     * shown.
     */
    private static Notification currentNotification = null;

    /**
     * The pre-increment in postNotificationAndGetId hands out 5, 6, 7 and so on from this seed,
     * staying clear of the fixed ids 1 and 2.
     */
    private static int notificationCounter = 4;

    public static boolean isOngoingNotificationEnabled(Context c) {
        return AppPreferences.getBooleanPreference(c, "PREF_ONGOING_NOTIFICATION");
    }

    /**
     * Builds the notification lazily when missing and the preference is on; the result is still
     * null when ongoing notifications are off or account setup is not complete.
     */
    public synchronized static Notification getCurrentNotification(Context context) {
        if (currentNotification == null && isOngoingNotificationEnabled(context)) {
            updateStatusNotification(context);
        }

        return currentNotification;
    }

    /**
     * Id of the ongoing status notification.
     */
    public synchronized static int getStatusNotificationId() {
        return 1;
    }

    /**
     * Cancels id 1 only when a notification reference is held, then forgets the reference either
     * way.
     */
    public synchronized static void clearNotification(Context context) {
        if (currentNotification != null) {
            cancelNotification(context, getStatusNotificationId());
        }

        currentNotification = null;
    }

    public synchronized static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Passing id 0 makes postNotificationAndGetId draw a fresh counter id, so each call adds a
     * notification instead of replacing one; the returned id can be passed to cancelNotification.
     */
    public synchronized static int postNotification(Context context, int resourceId, String title, String message, Intent intent) {
        return postNotificationAndGetId(context, resourceId, title, message, intent, 0);
    }

    /**
     * Goes through the persistent path with MainActivity as the tap target, so nothing is shown
     * when ongoing notifications are off.
     */
    public synchronized static void showNotification(Context context, int resourceId, String title, String message) {
        showPersistentNotification(context, resourceId, title, message, null);
    }

    /**
     * Replaces the ongoing notification: the old one is cleared, and the new one opens clazz, or
     * MainActivity when clazz is null, with CLEAR_TOP. It is flagged ongoing and posted under id
     * 1.
     */
    private synchronized static void showPersistentNotification(Context context, int resourceId, String title, String message, Class clazz) {
        if (!isOngoingNotificationEnabled(context)) {
            return;
        }

        Intent intent;

        Class clazz2 = (clazz != null) ? clazz : MainActivity.class; 
        intent = new Intent(context, clazz2).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        clearNotification(context);

        currentNotification = new Notification(resourceId, title, System.currentTimeMillis());

        currentNotification.setLatestEventInfo(context, title, message,
            PendingIntent.getActivity(context, 0, intent, 0));

        currentNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        sendNotification(context, getStatusNotificationId(), currentNotification);
    }

    /**
     * A non-zero id replaces whatever is already posted under it, while zero draws a new id. The
     * caller's intent object itself gets CLEAR_TOP added. FLAG_AUTO_CANCEL removes the
     * notification once it is tapped.
     */
    private synchronized static int postNotificationAndGetId(Context context, int resourceId, String title, String message,
                                                             Intent intent, int id) {
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notification notification = new Notification(resourceId, title, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, message,
            PendingIntent.getActivity(context, 0, intent, 0));

        int notifyId = id;
        if (notifyId == 0) {
            // Example: with the counter at 4, the first call gets id 5 and leaves the counter at
            // 5; the counter is never reset during the process.
            notifyId = ++notificationCounter;
        }

        sendNotification(context, notifyId, notification);

        return notifyId;
    }

    /**
     * Any exception from getting the manager or posting is caught and logged, so a failed post
     * never reaches the caller.
     */
    private static void sendNotification(Context context, int id, Notification notification) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        } catch (Exception ex) {
            Log.e("Notification failed with an exception", ex);
        }
    }

    /**
     * With the preference on, the message becomes the ongoing notification; otherwise it is posted
     * as a dismissible notification under fixed id 2, so each new status message replaces the
     * previous one.
     */
    private static void showNotificationFor(Context context, int resourceId, String title, String message, Class clazz) {
        if (isOngoingNotificationEnabled(context)) {
            showPersistentNotification(context, resourceId, title, message, clazz);
        } else {
            Intent intent = new Intent(context, clazz);
            postNotificationAndGetId(context, resourceId, title, message, intent, 2);
        }
    }

    /**
     * Dropping the current notification first matters because the scan branch of
     * updateStatusNotification shows its notice only when none exists. The two calls lock
     * separately, so another thread can run between them.
     */
    public static void resetNotifications(Context c) {
        clearNotification(c);
        updateStatusNotification(c);
    }

    public synchronized static void updateStatusNotification(Context context) {
        if (!LicenseManager.accountSetupComplete(context)) {
            return;
        }

        boolean ongoingNotificationsEnabled = isOngoingNotificationEnabled(context);

        boolean scanInProgress = ScanService.isScanning();
        // During a scan an existing ongoing notification is left untouched, so the scan notice
        // appears only when none was showing; the threat checks are skipped entirely.
        if (scanInProgress) {
            if (currentNotification == null && ongoingNotificationsEnabled) {
                int resourceId = R.drawable.icon_processing;
                String title = context.getString(R.string.scanner_scan_notification_title);
                String body = context.getString(R.string.scanner_scan_notification_body);
                showNotification(context, resourceId, title, body);                
            }

            return;
        }

        // Removes a leftover ongoing notification when the preference is off; the threat branches
        // below then post dismissible notifications instead.
        if (!ongoingNotificationsEnabled) {
            clearNotification(context);
        }

        int threatCount = AppStateManager.getAntivirusThreatCount(context);
        int suspectsCount = AppStateManager.getPUAThreatCount(context);
        // Threats outrank suspects, and the count shown includes both. Example: 2 threats and 3
        // suspects give a critical message formatted with 5 that opens MainActivity.
        if (threatCount > 0) {
            showNotificationFor(context, R.drawable.icon_bad, context.getString(R.string.status_text_critical),
                String.format(context.getString(R.string.status_text_critical_threats), threatCount + suspectsCount),
                MainActivity.class);
        } else if (suspectsCount > 0) {
            // Suspects alone give a warning that opens the protection screen, with only the
            // suspect count in the message.
            showNotificationFor(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                String.format(context.getString(R.string.status_text_critical_threats), suspectsCount),
                NewAvProtectionActivity.class);
        } else if (ongoingNotificationsEnabled) {
            // Secure browsing counts as on when the preference has never been set.
            boolean safeBrowsing = AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_SECURE_BROWSING", true);
            boolean lostDeviceProtection = false;
            // Lost-device protection counts as satisfied when its shield is on, the feature is
            // hidden by a build option, or the user chose to ignore it; only when all three are
            // false can the lost-device warning appear.
            if (AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE", false) || BuildOptions.getBooleanBuildOption(context, "hideFeatureLDP")
            		|| AppPreferences.getBooleanPreference(context, "PREF_LOST_DEVICE_IGNORED")) {
            	lostDeviceProtection = true;
            }
            
            String scheduledTime = AppPreferences.getStringPreference(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
            
            // The first true condition in this chain decides the message, and later ones are not
            // shown. Example: an expired license together with out-of-date definitions shows only
            // the protection-disabled critical message.
            if (LicenseManager.isExpiredShutdown(context)) {
                showNotification(context, R.drawable.icon_bad, context.getString(R.string.status_text_critical),
                    context.getString(R.string.main_status_protection_disabled));
            } else if (!MobilePortal.getValidCredentials()) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_invalid_credentials));
            } else if (NewAvProtectionActivity.isActiveProtectionOff(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_active_protection_off));
            } else if (!safeBrowsing) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_secure_browsing));
            } else if (AppStateManager.isDefOutOfDate(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_out_of_date));
            } else if (scheduledTime.compareTo("0") == 0) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_scheduled_scans_disabled));
            } else if (AppStateManager.isFeatureUnsafe_Unksrc(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_unksrc_on));
            } else if (AppStateManager.isFeatureUnsafe_Usbdbg(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_usbdbg_on));
            } else if (AppStateManager.isPwdProtectTurnedOff(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_pwd_protect_disabled));
            } else if (!lostDeviceProtection) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_lost_device));
            } else if (AppStateManager.isDevAdminTurnedOff(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_dev_admin));
            } else if (AppStateManager.isLockScreenTurnedOff(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_lock_screen));
            } else if (!Eula.eulaAgreedTo(context)) {
                showNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning),
                    context.getString(R.string.status_text_warning_eula));
            } else {
                showNotification(context, R.drawable.icon_good, context.getString(R.string.status_text_ok),
                    context.getString(R.string.status_text_ok_description));
            }
        } else if (threatCount == 0) {
            // Reached only when ongoing notifications are off and there are neither threats nor
            // suspects.
            cancelNotification(context, 2); // Clear the non-ongoing status notification
        }
    }
}
