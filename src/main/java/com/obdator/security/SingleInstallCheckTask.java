/*
 * Checks for another installed app that conflicts with this one and makes the user deal with it.
 * The background step asks SingleInstallCheckReceiver for a package name; if none comes back, a
 * fixed list of package names is scanned. A package found by the scan, other than the base name,
 * gets a dialog asking for manual removal; otherwise a selector lets the user uninstall this app
 * or the other one. Both dialogs reopen on dismiss while incompatiblePackage is set, so the
 * listeners and dismissDialog clear it before closing.
 */
package com.obdator.security;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.engine.Scanner;
import com.obdator.security.full.R;

public class SingleInstallCheckTask extends BaseAsyncTask
{
	private boolean showProgress = false;
	ConfiguratorWelcomeScreen activity = null;
	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;
	private InstallCheckCallback callback = null;
	/**
	 * Package-private fields are shared with the click and dismiss listeners; a non-null
	 * incompatiblePackage means a conflict is still open.
	 */
	String incompatiblePackage = null;
	/**
	 * Set only by checkPackage; it picks the manual dialog and makes RemoveAppClickListener use
	 * the system uninstall prompt.
	 */
	boolean packageFound = false;
	PackageUninstallTask uninstallTask = null;

	// The actual task.
	@Override
	protected Object doInBackground(Object[] params)
	{
		// Result is a package name or null from SingleInstallCheckReceiver.run, handed on to
		// handleCheckResult.
		return findIncompatibleApp((Void[]) params);
	}

	// Called after the task completes.
	@Override
	protected void onPostExecute(Object result)
	{
		handleCheckResult((String) result);
	}

	public SingleInstallCheckTask(ConfiguratorWelcomeScreen theActivity, Boolean inShowProgress, InstallCheckCallback inCallback)
	{
		showProgress = inShowProgress;
		activity = theActivity;
		callback = inCallback;
		uninstallTask = null;
	}

	protected String findIncompatibleApp(Void... params)
	{
		return SingleInstallCheckReceiver.run(activity);
	}

	// Called when starting the async task.
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (showProgress) {
			// Show the progress dialog
			try {
				progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.single_install_progress_checking_incompatibilities), true, false);
			}
			catch (Exception e) {
				progressDialog = null;
			}
		}
	}

	// Handle the result returned by the task.
	protected void handleCheckResult(String result)
	{
		super.onPostExecute(result);

		// A non-null result from the receiver skips the known-list scan and leads to the selector,
		// since packageFound stays false.
		incompatiblePackage = result;

		if (showProgress) {
			try {
				if (progressDialog != null) progressDialog.cancel();
			}
			catch (Exception e) {
			}
		}

		if (incompatiblePackage == null) {
			checkKnownPackages();
		}

		if (incompatiblePackage != null) {
			// Example: the receiver returns null and the scan finds "com.obdator.security.full"
			// installed, so packageFound is true, the name differs from the base one, and the
			// manual dialog opens. Had the scan hit "com.obdator.security", the selector would
			// open instead.
			if (packageFound && !incompatiblePackage.equalsIgnoreCase("com.obdator.security"))
				showManualUninstallDialog();
			else
				showUninstallSelector();
		}

		if (callback != null) {
			// The callback gets the receiver's result, not a package found by the scan, so it can
			// be null while a dialog is shown.
			callback.onPackageChosen(result);
		}
	}


	private boolean checkPackage(String inPackage)
	{
		boolean rv = false;

		// The app's own package is skipped so it never flags itself; a hit records both the name
		// and packageFound.
		if (Scanner.packageInstalled(activity, inPackage) && !inPackage.equalsIgnoreCase(activity.getPackageName()))
		{
			incompatiblePackage = inPackage;
			packageFound = true;
			rv = true;
		}
		return rv;
	}

	// Stops at the first installed package.
	private void checkKnownPackages()
	{

		// Each checkPackage runs only while the earlier ones returned false, so the first hit in
		// this order is the one kept; all the work happens in the condition.
		if ((checkPackage("com.obdator.security") == false) &&
				(checkPackage("com.obdator.security.full") == false) &&
				(checkPackage("com.obdator.security.full.thirdparty") == false) &&
				(checkPackage("com.obdator.security.complete") == false) &&
				(checkPackage("com.obdator.security.free") == false) &&
				(checkPackage("com.obdator.security.trial30") == false) &&
				(checkPackage("com.nec.android.necmobilesecurity.co") == false) &&
				(checkPackage("com.nec.android.necmobilesecurity.co.trial30") == false) &&
				(checkPackage("com.obdator.security.amazon") == false) &&
				(checkPackage("com.obdator.security.pit") == false) &&
				(checkPackage("com.obdator.security.branded.nttmobilesecurity") == false)) {

		}
	}

	public void dismissDialog()
	{
		// The package is cleared before dismiss so ManualDismissListener does not reopen the
		// dialog; only the dialog held in the field is reached.
		if (dialog != null){
			incompatiblePackage = null;
			dialog.dismiss();
			dialog = null;
		}

	}

	public boolean showUninstallSelector()
	{
		// This local shadows the dialog field, so dismissDialog does not close the selector.
		final Dialog dialog = new Dialog(activity);

		dialog.setTitle(R.string.warning);
		dialog.setContentView(R.layout.uninstall_selector_dialog);
		dialog.setOnDismissListener(new SelectorDismissListener(this));

		// Get app 1's info
		PackageManager pm = activity.getPackageManager();
		ApplicationInfo appInfo = activity.getApplicationInfo();

		String pkg = activity.getPackageName();
		String version = "";

		try {
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			// This app's version; on NameNotFoundException it stays empty.
			version = "v" + pi.versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe) {
		}

		ImageView icon1 = (ImageView) dialog.findViewById(R.id.app_icon1);
		icon1.setImageDrawable(pm.getApplicationIcon(appInfo));

		String title1 = (String) pm.getApplicationLabel(appInfo);

		TextView t1 = (TextView) dialog.findViewById(R.id.app_name1);
		t1.setText(title1);

		TextView pkg1 = (TextView) dialog.findViewById(R.id.app_package1);
		pkg1.setText(appInfo.packageName);

		TextView ver1 = (TextView) dialog.findViewById(R.id.app_version1);
		ver1.setText(version);

		LinearLayout row1 = (LinearLayout) dialog.findViewById(R.id.rowThis);
		// Clicking this app's row uninstalls this app through uninstallApp.
		row1.setOnClickListener(new UninstallClickListener(this, dialog));

		// Get app 2's info
		appInfo = null;
		try {
			// If the lookup fails, appInfo stays null; the icon and label calls below are each
			// wrapped so the dialog is still built.
			appInfo = pm.getApplicationInfo(incompatiblePackage, PackageManager.GET_META_DATA);
			PackageInfo pi = pm.getPackageInfo(incompatiblePackage, 0);
			version = "v" + pi.versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe) {
		}

		try {
			ImageView icon2 = (ImageView) dialog.findViewById(R.id.app_icon2);
			icon2.setImageDrawable(pm.getApplicationIcon(appInfo));
		}
		catch (Exception e) {
			Log.d("GuardApp", "Unable to retrieve icon2");
		}

		try {
			String title2 = (String) pm.getApplicationLabel(appInfo);

			t1 = (TextView) dialog.findViewById(R.id.app_name2);
			t1.setText(title2);

		}
		catch (Exception e) {
			Log.d("GuardApp", "Unable to retrieve title2");
		}

		TextView pkg2 = (TextView) dialog.findViewById(R.id.app_package2);
		pkg2.setText(incompatiblePackage);

		TextView ver2 = (TextView) dialog.findViewById(R.id.app_version2);
		ver2.setText(version);

		LinearLayout row2 = (LinearLayout) dialog.findViewById(R.id.rowThat);
		// Clicking the other app's row starts a PackageUninstallTask for incompatiblePackage.
		row2.setOnClickListener(new RemoveAppClickListener(this, dialog));

		dialog.show();

		return true;

	}

	private void setUnderlinedLink(TextView t, int textResourceID, int urlResourceID)
	{
		SpannableString str = new SpannableString(activity.getString(textResourceID));
		// The underline spans the whole string, and the link text color makes it look like a link.
		str.setSpan(new UnderlineSpan(), 0, str.length(), 0);

		t.setText(str);
		t.setTextColor(t.getLinkTextColors());
		t.setOnClickListener(createLinkListener(activity.getString(urlResourceID)));
	}

	protected View.OnClickListener createLinkListener(String inLink) {
		return new BrowserLinkListener(activity, inLink);
	}

	// Asks the user to uninstall the incompatible app manually.
	public boolean showManualUninstallDialog()
	{
		// Kept in the field so dismissDialog can close this dialog.
		dialog = new Dialog(activity);

		dialog.setTitle(R.string.warning);
		dialog.setContentView(R.layout.uninstall_selector_dialog);

		dialog.setOnDismissListener(new ManualDismissListener(this));

		// Own app icon, used if app 2's icon is unavailable
		PackageManager pm = activity.getPackageManager();
		ApplicationInfo appInfo = activity.getApplicationInfo();
		// Default icon, kept if the other app's icon cannot be loaded.
		Drawable icon = pm.getApplicationIcon(appInfo);
		String title = "";

		String version = "";

		TextView instructions = (TextView) dialog.findViewById(R.id.instructionText);
		instructions.setText(R.string.single_install_manual_uninstall);

		instructions = (TextView) dialog.findViewById(R.id.incompatAppText);
		instructions.setText(R.string.single_install_incompatible_app);

		TextView footerInstruction = (TextView) dialog.findViewById(R.id.footerInstructionText);
		footerInstruction.setText(R.string.single_install_disable_dev_admin);

		footerInstruction = (TextView) dialog.findViewById(R.id.footerInstructionLink);
		footerInstruction.setVisibility(View.VISIBLE);
		setUnderlinedLink(footerInstruction, R.string.single_install_disable_dev_admin_link_text, R.string.single_install_disable_dev_admin_link);

		LinearLayout row1 = (LinearLayout) dialog.findViewById(R.id.rowThis);
		// This app's row is hidden and the other app's row gets no click listener, so removal is
		// left to the user.
		row1.setVisibility(View.GONE);

		// Get app 2's info
		appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(incompatiblePackage, PackageManager.GET_META_DATA);
			PackageInfo pi = pm.getPackageInfo(incompatiblePackage, 0);
			version = "v" + pi.versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe) {
			;
		}

		try {
			// Any exception here keeps the default icon; the title below likewise stays empty if
			// the label call fails.
			icon = pm.getApplicationIcon(appInfo);
		}
		catch (Exception e) {
			Log.d("GuardApp", "Unable to retrieve icon2");
		}

		ImageView icon2 = (ImageView) dialog.findViewById(R.id.app_icon2);
		icon2.setImageDrawable(icon);

		try {
			title = (String) pm.getApplicationLabel(appInfo);
		}
		catch (Exception e) {
			Log.d("GuardApp", "Unable to retrieve title2");
		}

		TextView t1 = (TextView) dialog.findViewById(R.id.app_name2);
		t1.setText(title);

		TextView pkg2 = (TextView) dialog.findViewById(R.id.app_package2);
		pkg2.setText(incompatiblePackage);

		TextView ver2 = (TextView) dialog.findViewById(R.id.app_version2);
		ver2.setText(version);

		dialog.show();

		return true;
	}

	final void uninstallApp()
	{
		// Remove the admin if any
		if (DeviceAdminHelper.isDeviceAdminEnabled(activity)) {
			ComponentName mDeviceAdmin = new ComponentName(activity, WrDeviceAdminReceiver.class);
			DevicePolicyManager policyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
			policyManager.removeActiveAdmin(mDeviceAdmin);
		}
		// Now, uninstall from the packages
		Intent i = new Intent(Intent.ACTION_DELETE);
		Uri packageURI = Uri.fromParts("package", activity.getPackageName(), null);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(packageURI);
		// The result of the delete screen comes back to the activity under request code 1.
		activity.startActivityForResult(i, 1);
	}
}
