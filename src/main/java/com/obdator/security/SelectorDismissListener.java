/*
 * Reopens the uninstall selector on each dismiss while an incompatible package is still pending,
 * so closing the dialog does not skip the choice.
 */
package com.obdator.security;

import android.content.DialogInterface;

class SelectorDismissListener implements DialogInterface.OnDismissListener
{
	final SingleInstallCheckTask task;

	SelectorDismissListener(SingleInstallCheckTask task) {
		this.task = task;
	}

	@Override
	public void onDismiss(DialogInterface inDialog)
	{
		if (task.incompatiblePackage != null) {
			task.showUninstallSelector();
		}

	}
}
