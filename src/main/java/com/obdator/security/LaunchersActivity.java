/*
 * Offers to install two bundled launcher packages. The install button copies each missing one from
 * the app's assets to the download directory and hands it to the system package installer. The
 * screen closes only when every needed copy and hand-off succeeded. Static helpers decide from
 * preferences, license type, device model and installed packages whether the screen should appear.
 * The first-run helper records that the screen was shown before starting it, so it opens
 * automatically at most once.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.InputStream;

public class LaunchersActivity extends BaseActivity {
	private static final String LAUNCHER_PACKAGENAME_SYNC = "com.obdator.security.launchers.sync",
		LAUNCHER_PACKAGENAME_WEB = "com.obdator.security.launchers.web";
	
	private static final String PREF_LAUNCHER_RUN_ONCE = "PREF_LAUNCHER_RUN_ONCE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.launchers);
	    	    
	    findViewById(R.id.installButton).setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// On failure the screen stays open and the button becomes a retry, so a second tap
	    		// repeats only the launchers still missing.
	    		if(installLauncherShortcuts()) {
	    			finish();
	    		} else {
	    			((Button)v).setText(R.string.retry);
	    		}
	    	}
	    });
	    
	    findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		finish();
	    	}
	    });

	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUI();
	}
	
	private void refreshUI() {
	}
	
	/**
	 * Both launchers are always attempted, even if the first fails, and any failed copy makes the
	 * whole result false; an already installed package is skipped and counts as success.
	 */
	private boolean installLauncherShortcuts() {
		
		boolean success = true;
		
		if (!launcherInstalledSync(this) && !(installLauncherShortcut("WebrootSecurityLauncherSync"))) {
			success = false;
		}
		
		if (!launcherInstalledWeb(this) && !(installLauncherShortcut("WebrootSecurityLauncherWeb"))) {
			success = false;
		}
		
		return success;
	}
	
	private boolean installLauncherShortcut(String fileName) {
		
		boolean success = true;
		String srcFile = fileName + ".apk";
		String dstFile = LicenseManager.getDownloadDirectory() + fileName + ".apk";
		
		try {
			InputStream in = getAssets().open(srcFile);
			try {
				FileOutputStream out = new FileOutputStream(dstFile);
				try {
					byte[] buffer = new byte[4096];
					// Copies in 4 KB chunks until read returns -1 at end of stream; the nested
					// finally blocks close the output before the input, even when a write throws.
					for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			
			// Success means only that the installer screen was launched; whether the user finishes
			// the install is not tracked, and the next attempt re-checks which packages are
			// installed.
			installApp(dstFile);
		} catch (Exception ex) {
			// Any failure, from a missing asset to an unopenable destination or a failed installer
			// launch, shows the launcher name and the exception text in a dialog and returns
			// false.
			showErrorDialog(getString(R.string.webroot_extras_launcher_error, fileName, ex.getLocalizedMessage()));
			success = false;
		}
		
		return success;
	}
	
	private void installApp(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("file://" + filePath);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	private void showErrorDialog(String errorMessage) {
    	Log.e("WebrootSecurity", errorMessage);
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.error);
    	dialog.setMessage(errorMessage);
    	dialog.setPositiveButton(R.string.ok, null);
    	dialog.show();
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, which is caught and
	 * reported as not installed.
	 */
	private static boolean isPackageInstalled(Context context, String pkgName) {
		boolean installed = false;
		try {
			installed = (context.getPackageManager().getPackageInfo(pkgName, 0) != null);
		} catch (PackageManager.NameNotFoundException e) {}
		return (installed);
	}
	
	private static boolean launcherInstalledSync(Context context) {
		return (isPackageInstalled(context, LAUNCHER_PACKAGENAME_SYNC));
	}
	
	private static boolean launcherInstalledWeb(Context context) {
		return (isPackageInstalled(context, LAUNCHER_PACKAGENAME_WEB));
	}
	
	static void installLaunchers(Context context) {
		try {
			context.startActivity(new Intent(context, LaunchersActivity.class));
		} catch (Exception e) {
			Log.e("WebrootSecurity", "Could not start activity as instructed", e);
		}
	}
	
	/**
	 * The preference is set before launching, so even if starting the activity fails the screen is
	 * not offered automatically again; the checks short-circuit, so the license and package
	 * lookups run only while the flag is unset.
	 */
	static void installLaunchersIfNeverAsked(Context context){
		if (!AppPreferences.getBooleanPreference(context, PREF_LAUNCHER_RUN_ONCE) &&
				LicenseManager.accountSetupComplete(context) &&
				mustInstallLaunchers(context)){
			AppPreferences.setBooleanPreference(context, PREF_LAUNCHER_RUN_ONCE, true);
			installLaunchers(context);
		}
	}
	
	/**
	 * True only for a Complete license on a Kindle Fire with at least one of the two launcher
	 * packages absent.
	 */
	static boolean mustInstallLaunchers(Context context) {
		return (LicenseManager.getLicenseType(context) == LicenseType.Complete && PhoneUtils.isKindleFire() &&
				(!launcherInstalledSync(context) || !launcherInstalledWeb(context)));
	}
}
