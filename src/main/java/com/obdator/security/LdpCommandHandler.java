package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.obdator.security.full.R;

import java.util.Map;

/**
 * Handles LDP commands from the portal and from SMS.
 */
public class LdpCommandHandler implements LdpEventListener
{
    /**
     * Set by parseSmsCommand to the 128 characters that follow the leading digit and space of the
     * SMS text.
     */
    protected String commandId;
    protected Context context;
    /**
     * Reset on each parse, and true only when the last parsed SMS had a known prefix and at least
     * 130 characters. onStateChanged reads it to decide whether to report state.
     */
    protected boolean commandValid;

    /**
     * Dispatches a command based on a command ID
     * @param context   Application context
     * @param commandId Command ID
     * @param message   Message ID
     * @param extraData Additional argument from push notification
     * @param phoneNumber   Lock screen message for the set lock screen message command
     * @param portalUid Portal user ID associated to the command
     * @param handler   Handler to run a runnable on UI thread. Can be null for non-UI commands.
     */
    public void dispatchCommand(Context context, int commandId, String message, String extraData, String phoneNumber, String portalUid, Handler handler)
    {
        // Stored so the private command methods and onStateChanged can use it. The check-in thread
        // below runs for every dispatched command, including ones ignored because LDP is disabled.
        this.context = context;

        // Phone-home task
        new Thread(new DeviceCheckInTask(this, context, message)).start();

        // Commands are dropped unless the lost-phone shield is on. The check-in has already
        // started either way.
        if (!PrefsStore.getBoolean(this.context, "PREF_SHIELDS_LOST_PHONE"))
        {
            Logger.debug("AppLog", "LDP command ignored since LDP is disabled");
        }
        else
        {
            // "crf" is cleared first so no earlier command's value remains. Lock, wipe, scream and
            // locate write it again; the lockscreen message command leaves it empty.
            PrefsStore.putString(this.context, "crf", "");
            // Stored before the switch, so the extra push data is saved for every command while
            // LDP is on.
            PrefsStore.putString(this.context, "PREF_COMMAND_DATA", extraData);
            // Every branch passes fromPortal as true and portalUid as the sender number. IDs
            // outside 1 to 5 do nothing beyond the two writes above.
            switch (commandId)
            {
                // The message argument goes into locateDevice's commandId parameter and on to
                // LocateTask.
                case 1:
                    // Locate
                    locateDevice(portalUid, true, message, handler);
                    break;
                case 2:
                    // Scream
                    screamDevice(portalUid, true);
                    break;
                case 3:
                    // Lockdown
                    lockDevice(portalUid, true);
                    break;
                case 4:
                    // Wipe
                    wipeDevice(portalUid, true);
                    break;
                // Here phoneNumber carries the lockscreen text. The handler must not be null,
                // because setLockScreenMessage posts to it.
                case 5:
                    // Set lockscreen message
                    setLockScreenMessage(phoneNumber, handler);
                    break;
            }
        }
    }

    /**
     * @param context   Application context
     * @param message   SMS message
     * @return true if this SMS message was a command
     */
    public boolean handleSms(Context context, String message)
    {
        // Delegates with an empty phone number.
        return parseSmsCommand(context, message, "");
    }

    /**
     * Parses an SMS command and returns whether it was valid.
     * @param context   Application context
     * @param message   SMS message
     * @return true if this SMS message was a command
     */
    public boolean parseSmsCommand(Context context, String message, String phoneNumber)
    {
        // Null text is not a command and leaves context and commandValid unchanged.
        if (message == null)
        {
            return false;
        }

        this.context = context;
        // Trimmed and lowercased, so surrounding whitespace and letter case don't matter. The
        // extracted command ID is therefore always lowercase.
        message = message.trim().toLowerCase();
        // Reset here, so every return below leaves it false unless a full-length command is found.
        commandValid = false;

        // Shorter text can't hold a prefix plus content. The 130-character check below is the real
        // length rule.
        if (message.length() < 4)
            return false;

        // A prefix is a digit from 1 to 5 followed by a space. s only needs to be non-empty below;
        // otherwise it is only logged.
        String s;
        if (message.startsWith("1 "))
        {
            // Locate
            s = context.getString(R.string.ldp_command_locate_base);
        }
        else if (message.startsWith("2 "))
        {
            // Scream
            s = context.getString(R.string.ldp_command_scream_base);
        }
        else if (message.startsWith("3 "))
        {
            // Lockdown
            s = context.getString(R.string.ldp_command_lock_base);
        }
        else if (message.startsWith("4 "))
        {
            // Wipe
            s = context.getString(R.string.ldp_command_wipe_base);
        }
        else if (message.startsWith("5 "))
        {
            // Set lockscreen message
            s = "smsg ";
        }
        else
        {
            // Any other start means the SMS is not a command.
            return false;
        }

        // Command ID is the 128 chars following the command digit and a space
        if (s.length() > 0 && message.length() >= 130)
        {
            Logger.debug("AppLog", "Portal SMS message received: " + s);
            Logger.debug("AppLog", "SMS received: (" + message + ")");
            // For a 140-character message, substring(2, 130) keeps indices 2 to 129, which is 128
            // characters. The characters after that are dropped.
            commandId = message.substring(2, 130);
            Logger.debug("AppLog", "commandId extracted: (" + commandId + ")");
            commandValid = true;
        }

        // A valid command with LDP disabled is reported as a command but not acted on.
        if (!PrefsStore.getBoolean(context, "PREF_SHIELDS_LOST_PHONE", false) && commandValid)
        {
            return true;
        }
        else
        {
            // Only when LDP is on is the command handed to the portal task, with an empty first
            // element and the extracted ID second.
            if (PrefsStore.getBoolean(context, "PREF_SHIELDS_LOST_PHONE", false) && commandValid)
            {

                PortalCommandTask portalCommandTask = new PortalCommandTask(context, false, this);
                portalCommandTask.startTask(new String[] { "", commandId });
            }

            // A known prefix with text that is too short returns false, so the caller treats it as
            // an ordinary SMS.
            return commandValid;
        }
    }

    /**
     * Each call wraps one event in its own start and end session pair. Location reporting is
     * switched off before the session opens.
     */
    protected static void logEvent(Context context, String event, Map parameters)
    {
        FlurryAgent.setReportLocation(false);
        Flurry.onStartSession(context);
        Flurry.onEvent(event, parameters);
        Flurry.onEndSession(context);
    }

    /**
     * Called when LDP state changes
     * @param enabled   LDP enabled state
     */
    @Override
    public void onStateChanged(boolean enabled)
    {
        // If this was the result of an LDP command, notify the portal
        if (enabled && commandValid)
        {
            // Only reported while commandValid from the last parsed SMS is still true. Disabling
            // never reports.
            Credentials.reportLdpState(context);
        }
    }

    /**
     * Tapping the notification opens LDPLogActivity. resid is the title and message is the body.
     */
    private void showLdpNotification(int resid, String message)
    {
        Intent nI = new Intent(context, LDPLogActivity.class);
        Notifications.postNotification(context, R.drawable.icon_info, context.getString(resid), message, nI);
    }

    /**
     * senderNumber must not be null, because equals is called on it. "crf" keeps the sender only
     * when it is empty; a non-empty sender is cleared again once the reply thread starts.
     */
    private void lockDevice(String senderNumber, boolean fromPortal)
    {
        Logger.debug("AppLog", "Lock command received");
        PrefsStore.putString(context, "crf", senderNumber);

        // Only send an SMS response if the command was received via SMS and not Portal.
        if (!senderNumber.equals(""))
        {
            // The reply goes out on its own thread so this method does not wait for the send.
            Thread thread = new Thread(new SmsResponder(senderNumber, context.getString(R.string.sms_receiver_locked)));
            thread.start();

            PrefsStore.putString(context, "crf", "");
        }

		// Flag the device as locked down.
		PrefsStore.putBoolean(context, "ild", true);

        // The SMS path logs the sender number. The portal path logs the portal-initiated string
        // and tracks "activity_ldp_param_portal". Every command uses the locate body format.
        if (!fromPortal)
        {
            showLdpNotification(R.string.sms_receiver_lockdown_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), senderNumber));

            CommandTracker.trackLock(context, senderNumber);
            LdpLog.addEntry(context, LdpLog.TYPE_LOCKDOWN, senderNumber);
        }
        else
        {
            showLdpNotification(R.string.sms_receiver_lockdown_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), context.getString(R.string.sms_receiver_message_portal_initiated)));

            CommandTracker.trackLock(context, "activity_ldp_param_portal");
            LdpLog.addEntry(context, LdpLog.TYPE_LOCKDOWN, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        // Remote Lock
        logEvent(context, "LDP: Remote Lock Received", null);
    }

    /**
     * When the license does not enable wipe, this does nothing at all, not even logging.
     */
    private void wipeDevice(String senderNumber, boolean fromPortal)
    {
        if (LicenseUtils.isWipeEnabled(context))
        {
            Logger.debug("AppLog", "Wipe command received");

            // Only send an SMS response if the command was received via SMS and not Portal.
            // Only if device admin is active.
            if (DeviceAdminUtils.isAdminActive(context) && !senderNumber.equals(""))
            {
                // A reply is sent only when device admin is active and there is a sender number.
                Thread thread = new Thread(new SmsResponder(senderNumber, context.getString(R.string.sms_receiver_wipe_response)));
                thread.start();

                try
                {
                    thread.sleep(1000);
                }
                catch (InterruptedException e) { }
            }

            // Written for every licensed wipe. Unlike lockDevice, "crf" keeps a non-empty sender
            // here.
            PrefsStore.putString(context, "crf", senderNumber);
            PrefsStore.putBoolean(context, "rw", true);

            if (!fromPortal)
            {
                showLdpNotification(R.string.sms_receiver_wipe_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), senderNumber));
                CommandTracker.trackWipe(context, senderNumber);
                LdpLog.addEntry(context, LdpLog.TYPE_WIPE, senderNumber);
            }
            else
            {
                showLdpNotification(R.string.sms_receiver_wipe_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), context.getString(R.string.sms_receiver_message_portal_initiated)));

                CommandTracker.trackWipe(context, "activity_ldp_param_portal");
                LdpLog.addEntry(context, LdpLog.TYPE_WIPE, context.getString(R.string.sms_receiver_message_portal_initiated));
            }

            // Remote Wipe
            logEvent(context, "LDP: Remote Wipe Received", null);
        }
    }

    /**
     * Sets both "ild" and "is"; "crf" keeps the sender as given.
     */
    private void screamDevice(String senderNumber, boolean fromPortal)
    {
        Logger.debug("AppLog", "Scream command received");
        PrefsStore.putString(context, "crf", senderNumber);

		// Flag the device as locked down.
		PrefsStore.putBoolean(context, "ild", true);

        // Enable scream mode.
		PrefsStore.putBoolean(context, "is", true);

        if (!fromPortal)
        {
            showLdpNotification(R.string.sms_receiver_scream_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), senderNumber));
            CommandTracker.trackScream(context, senderNumber);
            LdpLog.addEntry(context, LdpLog.TYPE_SCREAM, senderNumber);
        }
        else
        {
            showLdpNotification(R.string.sms_receiver_scream_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), context.getString(R.string.sms_receiver_message_portal_initiated)));

            CommandTracker.trackScream(context, "activity_ldp_param_portal");
            LdpLog.addEntry(context, LdpLog.TYPE_SCREAM, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        // Remote Scream
        logEvent(context, "LDP: Scream Received", null);
    }

	private void locateDevice(String senderNumber, boolean fromPortal, String commandId, Handler handler)
    {
        Logger.debug("AppLog", "Locate command received");
        // "crf" gets the original sender before portal commands replace it with "web".
        PrefsStore.putString(context, "crf", senderNumber);

        // Flag the device as locked down.
		PrefsStore.putBoolean(context, "ild", true);

        if (fromPortal)
        {
            senderNumber = "web";
        }

        // LocateTask runs on its own thread and receives "web" for portal commands, with the
        // handler passed through as given.
        LocateTask task = new LocateTask(context, senderNumber, commandId, handler);
        Thread locateThread = new Thread(task);
        locateThread.start();

        // The portal branch logs the portal-initiated string, not "web".
        if (!fromPortal)
        {
            showLdpNotification(R.string.sms_receiver_locate_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), senderNumber));
            CommandTracker.trackLocate(context, senderNumber);
            LdpLog.addEntry(context, LdpLog.TYPE_LOCATE, senderNumber);
        }
        else
        {
            showLdpNotification(R.string.sms_receiver_locate_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), context.getString(R.string.sms_receiver_message_portal_initiated)));

            CommandTracker.trackLocate(context, "activity_ldp_param_portal");
            LdpLog.addEntry(context, LdpLog.TYPE_LOCATE, context.getString(R.string.sms_receiver_message_portal_initiated));
        }

        // Remote Locate
        logEvent(context, "LDP: Locate Received", null);
    }

    /**
     * The handler must not be null. The preference writes run later on the handler's thread, after
     * the notification and log entry below. This is always logged as a portal-initiated lockdown.
     */
    private void setLockScreenMessage(String message, Handler handler)
    {
        Logger.debug("AppLog", "Set lockscreen message command received");

        // Runs on UI thread
		handler.post(new LockScreenMessageTask(this, message));

        showLdpNotification(R.string.sms_receiver_lockdown_notification_title, String.format(context.getString(R.string.sms_receiver_locate_notification_body), context.getString(R.string.sms_receiver_message_portal_initiated)));

        CommandTracker.trackLock(context, "activity_ldp_param_portal");
        LdpLog.addEntry(context, LdpLog.TYPE_LOCKDOWN, context.getString(R.string.sms_receiver_message_portal_initiated));
    }
}
