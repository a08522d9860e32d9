/*
 * Calls AlarmScheduler.resetAlarmsAndScan with the context for each broadcast it receives.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PostBootReceiver extends BroadcastReceiver {	

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's action is never checked, so any delivered broadcast triggers this call.
		AlarmScheduler.resetAlarmsAndScan(context);
	}

}
