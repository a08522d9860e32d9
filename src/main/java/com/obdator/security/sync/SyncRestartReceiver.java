/*
 * Starts the file transfer queue again whenever this broadcast receiver fires, passing the
 * received context to FileTransferQueue.start.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.content.Intent;

import com.obdator.security.BaseBroadcastReceiver;
import com.obdator.security.Log;

public class SyncRestartReceiver extends BaseBroadcastReceiver
{
	@Override
    public void onReceive(Context context, Intent intent) 
	{	
		Log.d("SyncRestartReceiver::OnReceive");	
		FileTransferQueue.start(context);		
	}
}
