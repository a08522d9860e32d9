/*
 * Reacts to two broadcast actions by copying the stored username or password to the clipboard
 * through the LP instance, logging each step. A password is left off the clipboard when
 * LP.isShared reports its account as shared.
 */
package com.dranenix.lpandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranenix.LPAccount;

final class ClipboardReceiver extends BroadcastReceiver {
	private LP activity;
	private String username;
	private LPAccount account;
	private String password;
	
	ClipboardReceiver(LP lp, String s, LPAccount acct, String s1) {
		activity = lp;
		username = s;
		account = acct;
		password = s1;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.i(LP.logTag, "received broadcast");
				
		String action = intent.getAction();
		
		Log.i(LP.logTag, "broadcast action is " + action);
		// Actions other than these two are ignored.
		if(action.equals("com.dranenix.lpandroid.copyusername")) {
			activity.copyToClipboard(username);
			// Only the length is logged, so the value itself does not reach the log.
			Log.i(LP.logTag, "copied username of length " + username.length() + " to clipboard");
		} else if(action.equals("com.dranenix.lpandroid.copypassword")) {
			if(!LP.isShared(account)) {
				activity.copyToClipboard(password);
				Log.i(LP.logTag, "copied password of length " + password.length() + " to clipboard");
			} else
				Log.i(LP.logTag, "shared site, password not copied");
		}
	}
}
