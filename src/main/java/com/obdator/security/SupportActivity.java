/*
 * Support screen of buttons that read, reset or override stored settings: last scan, license info,
 * license server host, LP server, mobile portal, device ID, device admin and portal HTTPS, plus
 * forcing a license check and removing portal alerts. Each button gets a small static listener
 * that holds the activity. The "set" buttons open an AlertDialog with an EditText prefilled with
 * the current value; OK hands the trimmed text to a SaveListener subclass that stores it, and
 * Cancel has no listener, so it only closes the dialog.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.security.full.R;

public class SupportActivity extends BaseActivity
{
	/**
	 * Static, so every instance shares it. It is reread from MobilePortal in each onCreate, which
	 * replaces any value set before the screen was rebuilt.
	 */
	static boolean portalHttpsEnabled = false;

	/**
	 * onCreate rebuilds every button label and listener, and rereads the HTTPS flag, each time the
	 * screen is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support);
		setupTopBand();

		Button resetLastScan = (Button)findViewById(R.id.supportResetLastScan);
		resetLastScan.setOnClickListener(new ResetLastScanListener(this));

		Button resetLicense = (Button)findViewById(R.id.supportResetLicenseInfo);
		resetLicense.setOnClickListener(new ResetLicenseInfoListener(this));

		Button setLicenseServerHost = (Button)findViewById(R.id.supportSetLicenseServerHost);
		setLicenseServerHost.setOnClickListener(new SetLicenseServerHostListener(this));

		// The LP server buttons are shown and wired only for LicenseType.Complete; for any other
		// license type they are hidden with GONE and get no listeners.
		if (LicenseManager.getLicenseType(this) == LicenseType.Complete) {
			findViewById(R.id.supportResetLPServer).setVisibility(View.VISIBLE);
			findViewById(R.id.supportSetLPServer).setVisibility(View.VISIBLE);

			Button resetLpServer = (Button)findViewById(R.id.supportResetLPServer);
			resetLpServer.setOnClickListener(new ResetLPServerListener(this));

			Button setLpServer = (Button)findViewById(R.id.supportSetLPServer);
			setLpServer.setOnClickListener(new SetLPServerListener(this));
		} else {
			findViewById(R.id.supportResetLPServer).setVisibility(View.GONE);
			findViewById(R.id.supportSetLPServer).setVisibility(View.GONE);
		}

		Button forceLicenseCheck = (Button)findViewById(R.id.supportForceLicenseCheck);
		forceLicenseCheck.setOnClickListener(new ForceLicenseCheckListener(this));

		Button setMobilePortal = (Button)findViewById(R.id.supportSetMobilePortal);
		setMobilePortal.setOnClickListener(new SetMobilePortalListener(this));

		Button removeAllAlerts = (Button)findViewById(R.id.supportRemoveAllAlerts);
		removeAllAlerts.setOnClickListener(new RemoveAllAlertsListener(this));

		Button resetDeviceID = (Button)findViewById(R.id.supportResetDeviceID);
		resetDeviceID.setOnClickListener(new ResetDeviceIdListener(this));

		Button setDeviceID = (Button)findViewById(R.id.supportSetDeviceID);
		setDeviceID.setOnClickListener(new SetDeviceIdListener(this));
		
		Button toggleDeviceAdmin = (Button)findViewById(R.id.supportToggleDeviceAdmin);
		toggleDeviceAdmin.setOnClickListener(new ToggleDeviceAdminListener(this));

		Button togglePortalHttps = (Button)findViewById(R.id.supportTogglePortalHTTPS);
		// The label names the action a tap will take, so with HTTPS on the button offers to turn
		// it off.
		portalHttpsEnabled = MobilePortal.getUseSSL();
		if (portalHttpsEnabled) {
			togglePortalHttps.setText(getString(R.string.support_toggle_portal_https_off));
		} else {
			togglePortalHttps.setText(getString(R.string.support_toggle_portal_https_on));
		}
		togglePortalHttps.setOnClickListener(new TogglePortalHttpsListener(this, togglePortalHttps));
	}

	/**
	 * Shows a dialog box allowing the user to change the license server host.
	 */
	final void showLicenseServerDialog()
	{
		// Every set dialog follows the same pattern: a 300-pixel text field prefilled with the
		// current value, OK to save, and a neutral Cancel that does nothing.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(getString(R.string.support_license_server_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Because the field starts with the current value, pressing OK without edits stores that
		// value again, trimmed.
		input.setText(LicenseManager.getLicenseServerHost(this));
		alert.setView(input);
		alert.setTitle(getString(R.string.support_license_server_title));
		alert.setPositiveButton(getString(R.string.ok), new LicenseServerSaveListener(this, input));
		alert.setNeutralButton(getString(R.string.cancel), null);
		alert.show();
	}

	final void showLpServerDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(getString(R.string.support_lp_server_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		String lpServer = AppPreferences.getStringPreference(this, "PREF_LP_SVR");
		// An empty stored value shows the fixed default URL text instead; pressing OK then stores
		// that text as an explicit value.
		if (lpServer.length() > 0) {
			input.setText(lpServer);
		} else {
			input.setText("https://<default host>/");
		}
		alert.setView(input);
		alert.setTitle(getString(R.string.support_lp_server_title));
		alert.setPositiveButton(getString(R.string.ok), new LPServerSaveListener(this, input));
		alert.setNeutralButton(getString(R.string.cancel), null);
		alert.show();
	}

	final void resetLpServer()
	{
		// Removing the key, rather than storing an empty string, makes the LP server dialog show
		// the default text again next time.
		AppPreferences.removePreference(this, "PREF_LP_SVR");
		Toast.makeText(this, R.string.support_lp_server_reset, Toast.LENGTH_LONG).show();
	}

	final void showMobilePortalDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(getString(R.string.support_mobile_portal_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// The portal address is read and written through MobilePortal rather than directly in
		// preferences.
		input.setText(MobilePortal.getMobilePortal(getApplicationContext()));
		alert.setView(input);
		alert.setTitle(getString(R.string.support_mobile_portal_title));
		alert.setPositiveButton(getString(R.string.ok), new MobilePortalSaveListener(this, input));
		alert.setNeutralButton(getString(R.string.cancel), null);
		alert.show();
	}

	final void showDeviceIdDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setWidth(300);
		input.setHint(getString(R.string.support_device_id_hint));
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// The field shows the device ID currently reported by LicenseManager; OK stores the edited
		// text under PREF_LICENSE_DEVICE_ID.
		input.setText(LicenseManager.getUniqueDeviceId(this));
		alert.setView(input);
		alert.setTitle(getString(R.string.support_device_id_title));
		alert.setPositiveButton(getString(R.string.ok), new DeviceIdSaveListener(this, input));
		alert.setNeutralButton(getString(R.string.cancel), null);
		alert.show();
	}

	/**
	 * Sets up the items on the top band, namely the back button.
	 */
	private void setupTopBand()
	{
		CustomLayouts.BreadCrumbs tb = (CustomLayouts.BreadCrumbs)findViewById(R.id.topBand);
		// The top band's back button finishes this activity.
		tb.setParameters(R.string.support_title, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
	}

	/** Runs one support action on a button tap. */
	private abstract static class SupportListener implements View.OnClickListener {
		final SupportActivity activity;
		SupportListener(SupportActivity activity) { this.activity = activity; }
	}

	/** Stores the dialog's text under a preference key. */
	private static class SaveListener implements DialogInterface.OnClickListener {
		final SupportActivity activity;
		final EditText input;
		final String key;
		SaveListener(SupportActivity activity, EditText input, String key) {
			this.activity = activity;
			this.input = input;
			this.key = key;
		}
		public void onClick(DialogInterface dialog, int which) {
			AppPreferences.setStringPreference(activity, key, input.getText().toString().trim());
		}
	}

	private static class LicenseServerSaveListener extends SaveListener {
		LicenseServerSaveListener(SupportActivity a, EditText input) { super(a, input, AppPreferences.PREF_LICENSE_SERVER_HOST); }
	}

	private static class LPServerSaveListener extends SaveListener {
		LPServerSaveListener(SupportActivity a, EditText input) { super(a, input, "PREF_LP_SVR"); }
	}

	private static class MobilePortalSaveListener extends SaveListener {
		/**
		 * The key is null because onClick is overridden to save through
		 * MobilePortal.setMobilePortal instead of the preference store.
		 */
		MobilePortalSaveListener(SupportActivity a, EditText input) { super(a, input, null); }
		public void onClick(DialogInterface dialog, int which) {
			MobilePortal.setMobilePortal(activity, input.getText().toString().trim());
		}
	}

	private static class DeviceIdSaveListener extends SaveListener {
		DeviceIdSaveListener(SupportActivity a, EditText input) { super(a, input, AppPreferences.PREF_LICENSE_DEVICE_ID); }
	}

	private static class ResetLastScanListener extends SupportListener {
		ResetLastScanListener(SupportActivity a) { super(a); }
		/**
		 * Removing the preference clears the stored last-scan time.
		 */
		public void onClick(View v) { AppPreferences.removePreference(activity, AppPreferences.PREF_ANTIVIRUS_LAST_SCAN); }
	}

	private static class ResetLicenseInfoListener extends SupportListener {
		ResetLicenseInfoListener(SupportActivity a) { super(a); }
		/**
		 * Removing the preference clears the stored license info.
		 */
		public void onClick(View v) { AppPreferences.removePreference(activity, AppPreferences.PREF_LICENSE_INFO); }
	}

	private static class SetLicenseServerHostListener extends SupportListener {
		SetLicenseServerHostListener(SupportActivity a) { super(a); }
		public void onClick(View v) { activity.showLicenseServerDialog(); }
	}

	private static class ResetLPServerListener extends SupportListener {
		ResetLPServerListener(SupportActivity a) { super(a); }
		public void onClick(View v) { activity.resetLpServer(); }
	}

	private static class SetLPServerListener extends SupportListener {
		SetLPServerListener(SupportActivity a) { super(a); }
		public void onClick(View v) { activity.showLpServerDialog(); }
	}

	private static class ForceLicenseCheckListener extends SupportListener {
		ForceLicenseCheckListener(SupportActivity a) { super(a); }
		public void onClick(View v) {
			// Sends ScanService an explicit intent with the license-check action, the same request
			// WrApplication makes within the billing grace period.
			activity.startService(new Intent(activity, ScanService.class).setAction(ScanService.ACTION_LICENSE_CHECK));
		}
	}

	private static class SetMobilePortalListener extends SupportListener {
		SetMobilePortalListener(SupportActivity a) { super(a); }
		public void onClick(View v) { activity.showMobilePortalDialog(); }
	}

	private static class RemoveAllAlertsListener extends SupportListener {
		RemoveAllAlertsListener(SupportActivity a) { super(a); }
		public void onClick(View v) {
			// The portal call runs on a new thread with the application context; a failure is only
			// logged and the user sees nothing.
			final Context context = activity.getApplicationContext();
			new Thread(new Runnable() {
				public void run() {
					try {
						MobilePortal.removeAllAlerts(context);
					} catch (LicenseManager.WRLicenseManagerException e) {
						Log.e("WebrootSecurity", "Could not remove the portal alerts", e);
					}
				}
			}).start();
		}
	}

	private static class ResetDeviceIdListener extends SupportListener {
		ResetDeviceIdListener(SupportActivity a) { super(a); }
		/**
		 * Removing the preference clears the stored device ID override.
		 */
		public void onClick(View v) { AppPreferences.removePreference(activity, AppPreferences.PREF_LICENSE_DEVICE_ID); }
	}

	private static class SetDeviceIdListener extends SupportListener {
		SetDeviceIdListener(SupportActivity a) { super(a); }
		public void onClick(View v) { activity.showDeviceIdDialog(); }
	}

	private static class ToggleDeviceAdminListener extends SupportListener {
		ToggleDeviceAdminListener(SupportActivity a) { super(a); }
		public void onClick(View v) {
			// The action depends on the current admin state, so each tap switches to the opposite
			// state.
			if (DeviceAdminHelper.isDeviceAdminEnabled(activity)) {
				DeviceAdminHelper.disableDeviceAdministrator(activity);
			} else {
				DeviceAdminHelper.enableDeviceAdministrator(activity);
			}
		}
	}

	private static class TogglePortalHttpsListener extends SupportListener {
		final Button button;
		TogglePortalHttpsListener(SupportActivity a, Button button) { super(a); this.button = button; }
		public void onClick(View v) {
			// Flips the shared static flag, pushes the new value to MobilePortal, then relabels
			// the button to offer the reverse action.
			portalHttpsEnabled = !portalHttpsEnabled;
			MobilePortal.setUseSSL(portalHttpsEnabled);
			button.setText(portalHttpsEnabled ? R.string.support_toggle_portal_https_off : R.string.support_toggle_portal_https_on);
		}
	}
}
