/*
 * Runnable that checks the device in through Credentials.checkIn, using the context and device id
 * given to its constructor; it is meant to run on its own thread.
 */
package com.obdator.security;

import android.content.Context;

/**
 * Task that checks in via Device API.
 */
class DeviceCheckInTask implements Runnable
{
    final LdpCommandHandler owner;
    final Context context;
    final String deviceId;

    DeviceCheckInTask(LdpCommandHandler owner, Context context, String deviceId)
    {
        this.owner = owner;
        this.context = context;
        this.deviceId = deviceId;
    }

    public void run()
    {
        try
        {
            // Any exception is swallowed, so a failed check-in ends the thread quietly.
            Credentials.checkIn(context, deviceId);
        }
        catch (Exception e)
        {
        }
    }
}
