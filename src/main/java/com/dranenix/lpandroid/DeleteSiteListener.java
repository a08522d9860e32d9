/*
 * On a dialog click, posts a delete request for the parent task's account to show.php on the
 * current server, handing the reply to a DeleteAccountTask for the same aid.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.VaultClient;
import com.dranenix.DeleteAccountTask;

import java.util.Hashtable;

final class DeleteSiteListener implements DialogInterface.OnClickListener {
	private ConfirmDeleteAccountTask parent;
	
	DeleteSiteListener(ConfirmDeleteAccountTask task) {
		parent = task;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("ajax", "1");
		data.put("extjs", "1");
		data.put("delete", "1");
		data.put("aid", parent.account.aid);

		// The shared folder id is sent only when the account has one, because Hashtable.put throws
		// on a null value.
		if (parent.account.sharedfolderid != null) {
			data.put("sharedfolderid", parent.account.sharedfolderid);
		}

		VaultClient.current.post(
				VaultClient.current.serverUrl + "show.php",
				data, new DeleteAccountTask(parent.account.aid));
	}
}
