/*
 * Reopens the manual uninstall dialog on each dismiss while the task still holds an incompatible
 * package; clearing that field first lets the dialog close for good.
 */
package com.obdator.security;

import android.content.DialogInterface;

class ManualDismissListener implements DialogInterface.OnDismissListener
{
	final SingleInstallCheckTask task;

	ManualDismissListener(SingleInstallCheckTask task) {
		this.task = task;
	}

	@Override
	public void onDismiss(DialogInterface inDialog)
	{
		if (task.incompatiblePackage != null) {
			task.showManualUninstallDialog();
		}
	}
};
