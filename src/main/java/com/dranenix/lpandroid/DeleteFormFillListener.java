/*
 * On a dialog click, posts a delete request for the parent task's form-fill profile to
 * formfill.php on the current server, with a FormFillDeleter for that ffid receiving the reply.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.VaultClient;
import com.dranenix.FormFillDeleter;

import java.util.Hashtable;

final class DeleteFormFillListener implements DialogInterface.OnClickListener {
	private ConfirmDeleteProfileTask parent;
	
	DeleteFormFillListener(ConfirmDeleteProfileTask task) {
		parent = task;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("deleteext", "1");
		data.put("ffid", parent.profile.ffid);
		
		VaultClient.current.post(
				VaultClient.current.serverUrl + "formfill.php",
				data, new FormFillDeleter(parent.profile.ffid));
	}
}
