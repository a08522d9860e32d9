package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.AbstractVault;

final class ConfirmListener implements DialogInterface.OnClickListener {
	private LastPassManager activity;
	
	ConfirmListener(LastPassManager lp) {
		activity = lp;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AbstractVault.current.requestSync();
	}
}
