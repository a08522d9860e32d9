/*
 * Broadcast receiver that acts only on the app's ".savesite" action: it cancels the save-site
 * notification, then posts a ForwardFillTask to the UI handler. The task receives this receiver,
 * whose final fields carry the captured title, URL, username and host name; action is always null.
 */
package com.dranenix.lpandroid;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

final class SaveSiteReceiver extends BroadcastReceiver {
	final LP lastPass;
	final String hostName, username, url, title, action;
	private NotificationManager notificationManager;
	
	SaveSiteReceiver(LP lp, NotificationManager nm, String title1, String url1, String
			username1, String hostname1) {
		lastPass = lp;
		notificationManager = nm;
		title = title1;
		url = url1;
		username = username1;
		hostName = hostname1;
		action = null;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(LP.appPackageName() + ".savesite")) {
			if (notificationManager != null) {
				try {
					// Any failure while cancelling is swallowed so the fill step still runs.
					notificationManager.cancel(LP.saveSiteNotificationId);
				} catch (Throwable e) {}
			}
			
			Handler uiHandler = lastPass.getUiHandler();
			// With no UI handler the broadcast is dropped without filling.
			if (uiHandler!=null) uiHandler.post(new ForwardFillTask(this));
		}
	}
}
