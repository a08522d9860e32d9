/*
 * Handles a click on this app's row. It clears the pending package so the selector does not
 * reopen, starts this app's own uninstall, and closes the dialog.
 */
package com.obdator.security;

import android.app.Dialog;
import android.view.View;

class UninstallClickListener implements View.OnClickListener
{
	final SingleInstallCheckTask task;
	final Dialog dialog;

	UninstallClickListener(SingleInstallCheckTask task, Dialog inDialog) {
		this.task = task;
		this.dialog = inDialog;
	}

	@Override
	public void onClick(View v)
	{
		task.incompatiblePackage = null;
		task.uninstallApp();
		this.dialog.dismiss();
	}
};
