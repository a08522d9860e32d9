package com.obdator.security;

import android.content.Context;
import android.content.Intent;

/**
 * @class CommandPollReceiver
 * @brief A broadcast receiver that receives periodic polling alarms and launches threads to
 * do the actual polling
 */
public class CommandPollReceiver extends BaseBroadcastReceiver {
    /** @brief Handler for periodic command poll requests
     *
     * The portal's command queue is requested on a separate thread.
     *
     * @param context Context we're running in
     * @param intent Received intent (that caused the poll)
     * @see MobilePortal#retrieveCommandQueue
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WebrootSecurity", "Command poll alarm received");

        // The thread outlives onReceive, so it gets the application context rather than the
        // receiver's short-lived one.
        Context applicationContext = context.getApplicationContext();

        MobilePortal.retrieveCommandQueue(applicationContext);
    }
}
