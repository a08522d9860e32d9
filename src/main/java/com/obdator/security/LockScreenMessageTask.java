/*
 * Runnable posted to the UI thread that flags the device as locked down and stores the lock-screen
 * message text through the owner's context.
 */
package com.obdator.security;

/**
 * Executes a lockscreen message change on the UI thread.
 */
class LockScreenMessageTask implements Runnable
{
    final LdpCommandHandler owner;
    final String message;

    LockScreenMessageTask(LdpCommandHandler owner, String message)
    {
        this.owner = owner;
        this.message = message;
    }

    public void run()
    {
        PrefsStore.putBoolean(owner.context, "ild", true);
        PrefsStore.putString(owner.context, "PREF_LOST_DEVICE_SMS_TEXT", message);
    }
}
