/*
 * Handles a click on the other app's row in the selector. It starts one PackageUninstallTask for
 * the incompatible package, using the system prompt when the known-package scan found it, then
 * closes the dialog.
 */
package com.obdator.security;

import android.app.Dialog;
import android.view.View;

class RemoveAppClickListener implements View.OnClickListener
{
	final SingleInstallCheckTask task;
	final Dialog dialog;

	RemoveAppClickListener(SingleInstallCheckTask task, Dialog inDialog) {
		this.task = task;
		this.dialog = inDialog;
	}

	@Override
	public void onClick(View v)
	{
		// At most one uninstall task per check task, so repeated clicks start no more.
		if (task.uninstallTask == null) {
			task.uninstallTask = new PackageUninstallTask(task.activity, true, task.packageFound, task.activity);
			task.uninstallTask.execute(new String[] {task.incompatiblePackage});
		}
		// Cleared before dismiss so SelectorDismissListener does not reopen the selector.
		task.incompatiblePackage = null;
		this.dialog.dismiss();
	}
};
