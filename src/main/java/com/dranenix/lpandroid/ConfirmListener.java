/*
 * Dialog button listener that asks VaultClient.current to open the market, whichever button it is
 * attached to.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.VaultClient;

final class ConfirmListener implements DialogInterface.OnClickListener {
	private LP activity;
	
	ConfirmListener(LP lp) {
		activity = lp;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		VaultClient.current.openMarket();
	}
}
