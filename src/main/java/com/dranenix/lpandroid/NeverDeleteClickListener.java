/*
 * Confirms removal of one entry from a never list: the entry leaves its group's list, the view is
 * told to refresh, the accounts version is increased, a sync thread starts, and a delete request
 * is posted to the server.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.SyncRunnable;
import com.dranenix.VaultClient;
import com.dranenix.AsyncRequest;

import java.util.Hashtable;
import java.util.Vector;

final class NeverDeleteClickListener implements DialogInterface.OnClickListener {
	private NeverChildClickListener listener;
	private int groupPosition;
	private int childPosition;

	NeverDeleteClickListener(NeverChildClickListener clickListener, int groupPos, int childPos) {
		listener = clickListener;
		groupPosition = groupPos;
		childPosition = childPos;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Here each group object is the Vector of entries and each child is an entry string, so
		// removing the child edits the group's list directly.
		Vector v = (Vector)listener.listView.getExpandableListAdapter().getGroup(groupPosition);
		String child = (String)listener.listView.getExpandableListAdapter().getChild(groupPosition, childPosition);
		
		if (v != null) {
			v.removeElement(child);
		}
		
		listener.owner.dataSetObserver.onChanged();
		
		VaultClient.current.accountsVersion++;
		
		new Thread(new SyncRunnable()).start();
		
		Hashtable Q2 = new Hashtable();
		
		Q2.put("delete", "1");
		// Group 0 is sent as type "0" and every other group as type "3".
		Q2.put("type", groupPosition == 0 ? "0" : "3");
		Q2.put("url", child);
		
		VaultClient.current.post(VaultClient.current.serverUrl + "add_never.php", Q2, (AsyncRequest) null);
	}
}
