package com.obdator.security;

import android.content.Context;
import android.content.Intent;

/**
 * @class CommandPollReceiver
 * @brief A broadcast receiver that receives periodic polling alarms and launches threads to
 * do the actual polling
 */
public class CommandPollReceiver extends BaseReceiver {
    /** @brief Handler for periodic command poll requests
     *
     * This function kicks off a separate thread to do the polling.
     *
     * @param context Context we're running in
     * @param intent Received intent (that caused the poll)
     * @see CommandPollTask
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("WebrootSecurity", "Command poll alarm received");

        // The thread outlives onReceive, so it gets the application context rather than the
        // receiver's short-lived one.
        Context applicationContext = context.getApplicationContext();

        new Thread(new CommandPollTask(this, applicationContext)).start();
    }
}
