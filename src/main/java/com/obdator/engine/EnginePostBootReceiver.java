/*
 * Starts ActiveProtectionService on every broadcast this receiver gets, ignoring the delivered
 * intent's action and extras.
 */
package com.obdator.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EnginePostBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent arg1) {
        context.startService(new Intent(context, ActiveProtectionService.class));
    }
}
