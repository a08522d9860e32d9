/*
 * Handles a long press on a row of the account list by recording the row's object on the owning
 * dialog as either the selected account or the selected form fill, then opening the dialog's
 * context menu.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;

import com.dranenix.LPAccount;
import com.dranenix.LPFormFill;

final class AccountLongClickListener implements AdapterView.OnItemLongClickListener {
	private AccountDialog owner;
	
	AccountLongClickListener(AccountDialog acctDialog) {
		owner = acctDialog;
	}

	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// Rows that are neither type leave the selection alone and open no menu, yet true is still
		// returned, so the press counts as consumed.
		Object selected = parent.getItemAtPosition(position);
		
		if (selected instanceof LPAccount) {
			owner.selectedAccount = (LPAccount)selected;
			owner.selectedFormFill = null;
			owner.openContextMenu(AccountDialog.contextMenuView);
		} else if (selected instanceof LPFormFill) {
			owner.selectedAccount = null;
			owner.selectedFormFill = (LPFormFill)selected;
			owner.openContextMenu(AccountDialog.contextMenuView);
		}
		
		return true;
	}
}
