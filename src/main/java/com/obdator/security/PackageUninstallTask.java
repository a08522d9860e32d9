/*
 * Uninstalls another package in the background and reports whether it went away. The background
 * step runs UpgradeManager, then either opens the system delete screen or sends a removal
 * broadcast. It then polls until the package is gone or the wait runs out, and the result reaches
 * the UninstallCallback after any progress dialog is cancelled.
 */
package com.obdator.security;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdator.security.full.R;

public class PackageUninstallTask extends BaseAsyncTask 
{
	private boolean showProgress = false;
	private Context context = null;
	private ProgressDialog progressDialog = null;
	private UninstallCallback callback = null;
	private String packageName = null;
	/**
	 * When true the user gets the system uninstall prompt; otherwise an ACTION_REMOVE_SELF
	 * broadcast asks for removal.
	 */
	private boolean showDeletePrompt = false;

	public PackageUninstallTask(Context context, Boolean inShowProgress, Boolean showDeletePrompt, UninstallCallback inCallback) 
	{
		showProgress = inShowProgress;
		this.context = context;
		callback = inCallback;
		this.showDeletePrompt = showDeletePrompt;
	}

	// Delete (Uninstall) the package.
	protected Boolean uninstallPackage(String... params)
	{
		Boolean result = false;
		// Counts 500 ms polls; the 50th poll ends the wait with false, about 25 seconds in all.
		int count = 0;
		if (params.length > 0) {
			packageName = params[0];
			if (packageName != null) {
				// the other edition exports its data and this one imports it before it goes
				UpgradeManager.run(context.getApplicationContext());
				if (showDeletePrompt)
					promptUninstall(context, packageName);
				else
					requestSilentRemoval(context, packageName);
			}
		}

		// Wait up to 50 * 500 ms for the package to disappear
		while (ScanService.isPackageInstalled(context, packageName)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop keeps sleeping and counting.
				e.printStackTrace();
			}
			count++;
			if (count == 50) {
				Log.d("GuardApp", "Package not uninstalled.");
				return result;
			}
		}

		// Reached once isPackageInstalled reports false, including on the very first check if the
		// package was already gone.
		result = true;
		return result;
	}

	private static void promptUninstall(Context context, String packageToRemove)
	{
		if (ScanService.isPackageInstalled(context, packageToRemove)) {

			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.fromParts("package", packageToRemove, null));
			context.startActivity(intent);
		}
	}

	private static void requestSilentRemoval(Context context, String packageToRemove)
	{
		if (ScanService.isPackageInstalled(context, packageToRemove)) {
			// The target package goes in the "package" extra; the broadcast is sent only while it
			// is still installed.
			Intent i = new Intent("ACTION_REMOVE_SELF");
			i.putExtra("package", packageToRemove);
			context.sendBroadcast(i);
		}
	}


	// Called when starting the async task.
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		if (showProgress) {
			// Show the progress dialog
			try {
				// A failure to show the dialog is tolerated; progressDialog is null-checked before
				// cancel.
				progressDialog = ProgressDialog.show(context, null, context.getString(R.string.appinspector_network_monitor_dlg_wait), true, false);
			}
			catch (Exception e) {
				progressDialog = null;
			}
		}
	}

	// Called after the task completes.
	@Override
	protected void onPostExecute(Object result) 
	{
		// doInBackground returns the Boolean from uninstallPackage, which this cast expects.
		notifyCallback((Boolean) result);
	}

	// Notify the callback.
	protected void notifyCallback(Boolean result) 
	{
		super.onPostExecute(result);

		if (showProgress) {
			try {
				if (progressDialog != null) progressDialog.cancel(); 
			}
			catch (Exception e) {
			}
		}

		// The callback is optional; with null, only the progress dialog is closed.
		if (callback != null) {
			callback.onUninstallFinished(result);
		}
	}

	// The actual task.
	@Override
	protected Object doInBackground(Object[] params) 
	{
		return uninstallPackage((String[]) params);
	}
}
