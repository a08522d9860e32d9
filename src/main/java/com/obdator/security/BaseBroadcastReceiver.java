/*
 * Base receiver with an empty onReceive and helpers that each log one analytics event or error in
 * its own open-log-close session, since a receiver has no lifecycle to hold a session open.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class BaseBroadcastReceiver extends BroadcastReceiver {
	protected static final String TAG = "WebrootSecurity";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
    /**
     * Location reporting is turned off before each session opens.
     */
    protected static void logFlurryEvent( Context context, String Event, Map<String, String> parameters ) {
        FlurryAgent.setReportLocation(false);
        Flurry.onStartSession( context );
        Flurry.onEvent( Event, parameters );
        Flurry.onEndSession( context );
    }

    protected static void logFlurryError( Context context, String errorID, String message, String className ) {
        FlurryAgent.setReportLocation(false);
        Flurry.onStartSession( context );
        Flurry.onError( errorID, message, className );
        Flurry.onEndSession( context );
    }

}
