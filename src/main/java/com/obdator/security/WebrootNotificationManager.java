/*
 * Keeps an Android status-bar notification in step with the app's protection state, and posts
 * one-off message notifications under their own ids. refreshNotification reads threat counts,
 * preferences, licence state, and scan and definition dates. It then picks one state in priority
 * order and posts it through the setNotification overloads, each of which ends in the
 * seven-argument form that builds the Notification and hands it to the system NotificationManager.
 * The current ongoing Notification is kept in a static field shared by the synchronized methods.
 * That lets getOngoingNotification build it lazily and lets clearOngoingNotification know whether
 * one was posted.
 */
package com.obdator.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obdator.engine.Definitions;
import com.obdator.engine.Scanner;

import java.util.Date;

//**************************************************************************************************
// WebrootNotificationManager
//**************************************************************************************************
// Manages the status notifications of the app.  A single ongoing notification shows the current
// protection state, while message notifications are posted with their own references.  The
// current ongoing notification is stored in this class so it can be replaced or cleared.
//**************************************************************************************************

public class WebrootNotificationManager
{
   //-----------------------------------------------------------------------------------------------
   // Constants
   //-----------------------------------------------------------------------------------------------
   
   private static final String TAG = "WebrootSecurity";
   
   //-----------------------------------------------------------------------------------------------
   // Constants
   //-----------------------------------------------------------------------------------------------
   
   private final static int m_ongoingNotificationRef = 1;
   /**
    * Fixed id for threat notifications posted by refreshNotification. Message ids restart at this
    * value plus one after overflow, so they stay clear of ids 1 and 2.
    */
   private final static int m_threatsFoundNotificationRef = 2;
   
   //-----------------------------------------------------------------------------------------------
   // Member Variables
   //-----------------------------------------------------------------------------------------------
   
   // Ongoing Notification
   private static Notification m_ongoingNotification = null;
   
   // Message Notification Reference
   // Note: This holds the reference of the last message notification used, not the reference to
   // be used next time.
   private static int m_currentMessageNotificationRef = 4;

   //-----------------------------------------------------------------------------------------------
   // Constructor
   //-----------------------------------------------------------------------------------------------
   
   private WebrootNotificationManager()
   {
   }

   //-----------------------------------------------------------------------------------------------
   // Public methods
   //-----------------------------------------------------------------------------------------------
   
   public static boolean ongoingNotificationAllowed(Context context)
   {
      // Checked before an ongoing notification is built by getOngoingNotification, by the
      // four-argument setNotification and by refreshNotification.
      return AppPreferences.getBooleanPreference(context,
         "PREF_ONGOING_NOTIFICATION");
   }
   
   /**
    * Builds the ongoing notification lazily through refreshNotification. It can still return null
    * when the preference is off, or when refreshNotification's EULA and account checks fail.
    */
   public static synchronized Notification getOngoingNotification(Context context)
   {
      if ((m_ongoingNotification == null) && ongoingNotificationAllowed(context))
      {
         refreshNotification(context);
      }
      return m_ongoingNotification;
   }
   
   public static synchronized int getOngoingNotificationRef()
   {
      return m_ongoingNotificationRef;
   }
   
   /**
    * Cancels id 1 only if an ongoing Notification object has been built; the stored object itself
    * is kept.
    */
   public static synchronized void clearOngoingNotification(Context context)
   {
      if (m_ongoingNotification != null)
      {
         // Clear the current notification.
         NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
         if (notificationManager != null)
         {
            notificationManager.cancel(m_ongoingNotificationRef);
         }
      }
   }
   
   /**
    * Cancels any id, ongoing or message, without looking at the stored ongoing notification.
    */
   public static synchronized void clearNotification(Context context,
      int notificationRef)
   {
      NotificationManager notificationManager =
         (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(notificationRef);
   }
 
   /**
    * Returns 0 when ongoing notifications are turned off, meaning nothing was posted; 0 is never
    * an id used here. Otherwise it returns 1 and the notification opens MainActivity.
    */
   public static synchronized int setNotification(Context context, int iconRef,
         String notificationTitle, String notificationDescription)
   {
      if (ongoingNotificationAllowed(context))
      {
         return setNotification(context, iconRef, notificationTitle, notificationDescription, true,
            new Intent(context, MainActivity.class));
      }
      return 0;  
   }
   
   /**
    * Chooses the id: the fixed ongoing id, or the next message id. It returns the id so the caller
    * can later pass it to clearNotification.
    */
   public static synchronized int setNotification(Context context, int iconRef,
         String notificationTitle, String notificationDescription, boolean ongoing, Intent intent)
   {
      int notificationRef;
      if (ongoing)
      {
         notificationRef = m_ongoingNotificationRef;
         setNotification(context, iconRef, notificationTitle, notificationDescription,
            true, intent, m_ongoingNotificationRef);
      }
      else
      {
         // Pre-increments, so with the field starting at 4 the first message gets id 5.
         m_currentMessageNotificationRef++;
         // After Integer.MAX_VALUE the increment wraps to a negative value. For example,
         // 2147483647 + 1 gives -2147483648, which is reset here to 3.
         if (m_currentMessageNotificationRef < 0)
         {
            m_currentMessageNotificationRef = m_threatsFoundNotificationRef + 1;
         }
         notificationRef = m_currentMessageNotificationRef;
         setNotification(context, iconRef, notificationTitle, notificationDescription,
            false, intent, notificationRef);
      }
      return notificationRef;
   }
   
   /**
    * For ongoing notifications the passed notificationRef is ignored and id 1 is used. As a
    * result, a threat notification posted with ongoing set to true replaces the status
    * notification rather than using id 2.
    */
   public static synchronized int setNotification(Context context, int iconRef,
         String notificationTitle, String notificationDescription,
         boolean ongoing, Intent intent, int notificationRef)
   {
      NotificationManager notificationManager =
         (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      
      // A null intent falls back to opening MainActivity.
      if (intent == null)
      {
         intent = new Intent(context, MainActivity.class);
      }
      // CLEAR_TOP makes a tap bring an existing instance of the target activity forward, finishing
      // any activities above it, instead of stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (ongoing)
      {
         // Cancels the previous ongoing notification before the stored reference is overwritten,
         // so only one status notification shows at a time.
         clearOngoingNotification(context);
         m_ongoingNotification = new Notification(iconRef, notificationTitle, System.currentTimeMillis());
         m_ongoingNotification.setLatestEventInfo(context, notificationTitle, 
            notificationDescription, PendingIntent.getActivity(context, 0, intent, 0));
         // Marks the notification as ongoing, so the user cannot swipe it away; it goes only
         // through clearOngoingNotification.
         m_ongoingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
         
         safeNotify(notificationManager, m_ongoingNotificationRef, m_ongoingNotification);
         notificationRef = m_ongoingNotificationRef;
      }
      else
      {
         Notification notification = new Notification(iconRef, notificationTitle,
            System.currentTimeMillis());
         // Auto-cancel removes a message notification once the user taps it.
         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         notification.setLatestEventInfo(context, notificationTitle, notificationDescription,
            PendingIntent.getActivity(context, 0, intent, 0));
         
         // Posts under the caller's id. Each message id from the six-argument form is new, so
         // earlier messages stay visible.
         safeNotify(notificationManager, notificationRef, notification);
      }
      return notificationRef;
   }

   /**
    * Catches any exception from notify and only logs it, so a posting failure never propagates
    * into refreshNotification or its callers.
    */
   private static void safeNotify(NotificationManager notificationManger, int id, Notification notification)
   {
      try
      {
         notificationManger.notify(id, notification);
      }
      catch(Exception e)
      {
         Log.e(TAG, "Notification failed with an exception", e);
      }
   }

   /**
    * Not synchronized itself: each of the two calls takes the class lock separately.
    */
   public static void clearOngoingNotificationThenRefresh(Context context)
   {
      clearOngoingNotification(context);
      refreshNotification(context);
   }
   
   /**
    * Maps the device state to a single notification. Threats come first, then the warnings in the
    * order below, and the good state is shown only when every check passes.
    */
   public static synchronized void refreshNotification(Context context)
   {
      // Before the EULA is accepted and account setup is done, nothing is posted or cleared, and
      // portal alerts are not checked.
      if (Eula.eulaAgreedTo(context) && LicenseManager.accountSetupComplete(context))
      {
         int threatCount = AppStateManager.getAntivirusThreatCount(context);
         int potentiallyUnwantedAppThreatCount = AppStateManager.getPUAThreatCount(context);
         boolean secureBrowsingEnabled =
            AppPreferences.getBooleanPreference(context,
               "PREF_SHIELDS_SECURE_BROWSING", true);
         boolean lostDevicePreventionEnabled =
            AppPreferences.getBooleanPreference(context, "PREF_SHIELDS_LOST_PHONE", false);
         // Lost-device protection counts as enabled when the build hides that feature or the user
         // chose to ignore it, which suppresses the lost-device warning below.
         if (!lostDevicePreventionEnabled)
         {
            if (BuildOptions.getBooleanBuildOption(context, "hideFeatureLDP"))
            {
               lostDevicePreventionEnabled = true;
            }
            else if (AppPreferences.getBooleanPreference(context,
               "PREF_LOST_DEVICE_IGNORED"))
            {
               lostDevicePreventionEnabled = true;
            }
         }
         // All inputs are read up front, although most are used only in the warning chain.
         boolean mobilePortalHasValidCredentials = MobilePortal.getValidCredentials();
         long lastscanmillis = AppPreferences.getLongPreference(context,
                 "last_scan");
         Date curdate = new Date();
         Date lastdate = new Date();
         lastdate.setTime(lastscanmillis);
         Date lastdefupdate = Definitions.getLastUpdate(context);
         // Epoch milliseconds of the last definitions update, compared against the same seven-day
         // threshold as the last scan.
         long ld = lastdefupdate.getTime();

         String scanFrequency = AppPreferences.getStringPreference(context,
            "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
         String defUpdateFrequency = AppPreferences.getStringPreference(context,
                 "PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY");
         // While a scan runs, only the presence of an ongoing notification is ensured. An existing
         // one is left unchanged and portal alerts are not rechecked until a later refresh.
         if (Scanner.scanInProgress())
         {
            // If a scan is in progress ensure that there is an ongoing notification.
            if ((m_ongoingNotification == null) && ongoingNotificationAllowed(context))
            {
               setNotification(context, R.drawable.icon_good,
                  context.getString(R.string.status_text_ok),
                  context.getString(R.string.status_text_ok_description));
            }
         }
         else
         {
            // The count shown adds both kinds; for example, 2 antivirus threats and 1 unwanted app
            // show 3. With ongoing allowed, this becomes the status notification under id 1;
            // otherwise it is a dismissable message under id 2.
            if (threatCount > 0)
            {
               setNotification(context,
                  R.drawable.icon_bad,
                  context.getString(R.string.status_text_critical),
                  String.format(context.getString(R.string.status_text_critical_threats),
                     threatCount + potentiallyUnwantedAppThreatCount),
                  ongoingNotificationAllowed(context),
                  new Intent(context, MainActivity.class),
                  m_threatsFoundNotificationRef);
            }
            else if (potentiallyUnwantedAppThreatCount > 0)
            {
               // Unwanted apps alone open NewAvProtectionActivity instead of MainActivity, with a
               // warning icon rather than the critical one.
               Intent pendingIntent = new Intent(context, NewAvProtectionActivity.class);
               setNotification(context,
                       R.drawable.icon_warning,
                       context.getString(R.string.status_text_warning),
                       String.format(context.getString(R.string.status_text_critical_threats),
                               potentiallyUnwantedAppThreatCount),
                       ongoingNotificationAllowed(context),
                       pendingIntent,
                       m_threatsFoundNotificationRef);
            }
            else if (ongoingNotificationAllowed(context))
            {
               // From here on, the first condition that holds wins, so their order sets which
               // warning the user sees when several apply.
               if (LicenseManager.isExpiredShutdown(context))
               {
                  setNotification(context,
                     R.drawable.icon_bad,
                     context.getString(R.string.status_text_critical),
                     context.getString(R.string.main_status_protection_disabled));
               }
               else if (!mobilePortalHasValidCredentials)
               {
                  // Inside this branch ongoing is always true, so this posts under id 1 like the
                  // four-argument calls around it.
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_invalid_credentials),
                     ongoingNotificationAllowed(context),
                     new Intent(context, MainActivity.class));
               }
               else if (NewAvProtectionActivity.isActiveProtectionOff(context))
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_active_protection_off));
               }
               else if (!secureBrowsingEnabled)
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_secure_browsing));
               }
               else if (lastscanmillis < curdate.getTime() - 604800000L)
               {
                  // 604800000 ms is 7 × 24 × 3600 × 1000, which is seven days. For example, a last
                  // scan eight days ago triggers this warning, and six days ago does not.
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_out_of_date));
               }
               else if (ld < curdate.getTime() - 604800000L)
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_defs_out_of_date));
               }
               else if (scanFrequency.compareTo("0") == 0)
               {
                  // A scheduled scan frequency of "0" is treated as scheduled scans being off.
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_scheduled_scans_disabled));
               }
               else if (defUpdateFrequency.compareTo("0") == 0)
               {
                  // Likewise, a definitions update frequency of "0" is treated as scheduled
                  // updates being off.
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_scheduled_def_updates_disabled));
               }
               else if (AppStateManager.settingsAuditUnksrcFailed(context))
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_unksrc_on));
               }
               else if (AppStateManager.settingsAuditUsbdbgFailed(context))
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_usbdbg_on));
               }
               else if (AppStateManager.isPwdProtectTurnedOff(context))
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_pwd_protect_disabled));
               }
               else if (!lostDevicePreventionEnabled)
               {
                  // This warning is reached only if lost-device protection is off and the feature
                  // is neither hidden by the build nor ignored by the user.
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_lost_device));
               }
               else if (AppStateManager.isDevAdminTurnedOff(context))
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_dev_admin));
               }
               else if (AppStateManager.isLockScreenTurnedOff(context))
               {
                  setNotification(context,
                     R.drawable.icon_warning,
                     context.getString(R.string.status_text_warning),
                     context.getString(R.string.status_text_warning_lock_screen));
               }
               else
               {
                  // Every check above passed, so the good state is shown.
                  setNotification(context, R.drawable.icon_good,
                     context.getString(R.string.status_text_ok),
                     context.getString(R.string.status_text_ok_description));
               }
            }
            else if (threatCount == 0)
            {
               // Clear the threats found notification if there are no threats.
               clearNotification(context, m_threatsFoundNotificationRef);
               // Reached when ongoing notifications are off and both threat counts are zero. The
               // threats notification (id 2) and any status notification are removed.
               clearOngoingNotification(context);
            }
            else
            {
               // Reached only when the antivirus threat count is negative, since the positive and
               // zero cases are handled above. Only the ongoing notification is cleared here.
               clearOngoingNotification(context);
            }

            // Check and update portal alerts in case something about the device
            // state affects the states of alerts
            MobilePortalAlerts.checkAndUpdatePortalAlerts(context);
         }
      }
   }
   
}
