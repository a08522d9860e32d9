package com.obdator.security.oldsync;

import android.content.Context;
import android.content.Intent;

import com.obdator.security.BaseBroadcastReceiver;

/**
 * This class extends {@link BaseBroadcastReceiver} and restarts the sync
 * transfer queue when a broadcast is received.
 */
public class SyncRestartReceiver extends BaseBroadcastReceiver {

	/**
	 * A receiver object for handling broadcast intents.
	 * 
	 * @param context
	 *            The application's context.
	 * @param intent
	 *            The intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// restart the transfer queue
		SyncCommunications.TransferQueue.Restart(context, intent);

		// All work is delegated to the queue restart with the received context and intent. The
		// receiver keeps no state of its own.
		return;
	}
}
