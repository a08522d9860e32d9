/*
 * Shows a remediation screen with one status band and one action band for each kind of problem the
 * app can report. Each constant of BandType becomes an ActionBand, which binds its layout box once
 * at creation and shows or hides it on every refreshUI call. refreshUI runs on resume, after each
 * band action, after a scan completes and after a definitions update. Tapping a band's main area
 * applies its fix directly, or by opening system settings, a password check or another screen. The
 * secondary action on some bands marks the issue as ignored. Scanner callbacks are only received
 * between onResume and onPause.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.Definitions;
import com.obdator.engine.Scanner;
import com.obdator.engine.ScannerListener;

import java.util.ArrayList;
import java.util.List;

public class NewRemediationActivity extends BaseActivity implements ScannerListener {
	/**
	 * Each constant becomes one ActionBand in declaration order. ActionBand.init needs a case for
	 * every constant, or it throws while the activity is being created.
	 */
	public enum BandType {
		CriticalState,
		PUAState,
		ScanOutOfDate,
		DefOutOfDate,
		ScanScheduleMissing,
		DefUpdateScheduleMissing,
		ShieldTurnedOff_Install,
		ShieldTurnedOff_FileSystem,
		ShieldTurnedOff_Execution,
		ShieldTurnedOff_Unksrc,
		ShieldTurnedOff_Usbdbg,
		FeatureUnsafe_Unksrc,
		FeatureUnsafe_Usbdbg,
		SecureBrowsingTurnedOff,
		LdpTurnedOff,
		PwdProtectTurnedOff
	}
	
	/**
	 * Filled once in onCreate and never cleared, so it always holds one band per BandType
	 * constant.
	 */
	private final List<ActionBand> actionBands = new ArrayList<ActionBand>();
	/**
	 * Set by the LdpTurnedOff and PwdProtectTurnedOff click handlers before a password check, and
	 * read in checkPasswordResult to decide which protection to turn on. It stays null until one
	 * of those bands is used.
	 */
	private BandType m_currentBand = null;	
	/**
	 * Shared by both settings launches, so onActivityResult can refresh the ongoing notification
	 * when the user returns from either screen.
	 */
	private final int requestCode_REFRESH_NOTIFICATIONS = 123;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupActionBands, because each ActionBand looks up its box
		// by id in its constructor.
		setContentView(R.layout.new_remediation);
		setupActionBands();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the remediation issue count is checked here, not the PUA count. With no issues, any
		// key press closes the screen and is consumed. Otherwise the key gets the default
		// handling.
		if(issuesTotal() > 0) {
			return super.onKeyDown(keyCode, event);
		} else {
			this.finish();
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If password protection was switched on but device admin is no longer enabled, the flag
		// is cleared so this toast appears only once, and the band will show as off again.
		if(AppPreferences.getBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT") && !DeviceAdminHelper.isDeviceAdminEnabled(this)) {
			AppPreferences.setBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT", false);
			Toast.makeText(getApplicationContext(), getString(R.string.password_protection_requires_dev_admin), Toast.LENGTH_SHORT).show();
		}	
		// Paired with the removal in onPause, so scanComplete is only delivered while this screen
		// is in the foreground.
		Scanner.addScannerListener(this);
		refreshUI();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Scanner.removeScannerListener(this);
	}
	
	/**
	 * Re-evaluates every band's condition from stored state and then recomputes the summary band.
	 * It is cheap enough to call after any change.
	 */
	private void refreshUI() {
		for(ActionBand band : actionBands) {
			band.setVisibility();
		}
		updateStatusBand();
	}
	
	private void updateStatusBand() {
		// Starts at Green, may be raised to Yellow and then Red; a later check only ever raises
		// the state. For example, 2 issues, 0 PUAs and 1 antivirus threat gives Yellow first and
		// then Red.
		AppStateManager.AppState appState = AppStateManager.AppState.Green;

		int drawableId = R.drawable.statusgreen;
		int statusTextId = R.string.status_text_ok;
		int descTextId = R.string.remediation_status_ok;
		// Zero and a null listener mean no caption button. Only the Green state replaces them with
		// a Finish button that closes the activity.
		int capTextId = 0;
		View.OnClickListener clickListener = null;

		if (issuesTotal() > 0 || puas() > 0){
			appState = AppStateManager.AppState.Yellow;
		}

		if (issuesCritical() > 0){
			appState = AppStateManager.AppState.Red;
		}
		
		CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand)findViewById(R.id.remediationStatusBand);

		switch (appState){
			case Green:
				drawableId = R.drawable.statusgreen;
				statusTextId = R.string.status_text_ok;
				descTextId = R.string.remediation_status_ok;

				capTextId = R.string.finish;
				clickListener = createActivityFinishListener();
				break;
			case Yellow:
				drawableId = R.drawable.statusyellow;
				statusTextId = R.string.status_text_warning;
				descTextId = R.string.remediation_status_warning;
				break;
			case Red:
				drawableId = R.drawable.statusred;
				statusTextId = R.string.status_text_critical;
				descTextId = R.string.remediation_status_critical;
				break;
		}
		statusBand.setParameters(drawableId, statusTextId, descTextId, capTextId, clickListener);
	}
	
	private int issuesTotal() {
		return AppStateManager.getRemediationIssuesCount(this);
	}

	private int issuesCritical() {
		return AppStateManager.getAntivirusThreatCount(this);
	}

	private int puas() {
		return AppStateManager.getPUAThreatCount(this);
	}
	
	private void setupActionBands() {
		// One band per enum value. The constructor binds the matching view, so after this loop
		// every band box has its texts and listeners set.
		for(BandType band : BandType.values()) {
			actionBands.add(new ActionBand(this, band));
		}
	}

	private void fixUnksrc() {
		try {
			// Before Ice Cream Sandwich the unknown-sources switch is opened through the
			// application settings screen; from then on it is opened through the security settings
			// screen.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				startActivityForResult(new Intent("android.settings.APPLICATION_SETTINGS"), requestCode_REFRESH_NOTIFICATIONS);
			} else {
				startActivityForResult(new Intent("android.settings.SECURITY_SETTINGS"), requestCode_REFRESH_NOTIFICATIONS);
			}
		} catch (Exception e) {
			Log.e("WebrootSecurity", "Error redirecting to UnknownSources option");
		}

		// Queued repeatedly so the hint stays on screen longer
		WebrootToast.makeText(getApplicationContext(), R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(getApplicationContext(), R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(getApplicationContext(), R.string.settings_audit_unksrc_toast, Toast.LENGTH_LONG).show();
	}

	private void fixUsbdbg() {
		try {
			Intent localIntent = new Intent();
			// Targets the settings app's development screen by explicit component name rather than
			// by an action string.
			localIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings"));
			startActivityForResult(localIntent, requestCode_REFRESH_NOTIFICATIONS);
		} catch (Exception e) {
			Log.e("WebrootSecurity", "Error redirecting to USB Debugging option");
		}

		// Queued repeatedly so the hint stays on screen longer
		WebrootToast.makeText(getApplicationContext(), R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(getApplicationContext(), R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
		WebrootToast.makeText(getApplicationContext(), R.string.settings_audit_usbdbg_toast, Toast.LENGTH_LONG).show();
	}

	private void ignoreUnksrc() {
		// Each ignore method follows the same order: store the ignored flag, rebuild the ongoing
		// notification from the new state, then re-check which bands are visible.
		AppStateManager.setIgnored_Unksrc(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}
	
	private void ignoreUsbdbg() {
		AppStateManager.setIgnored_Usbdbg(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}
	
	private void ignorePwdProtect() {
		AppStateManager.setIgnored_PwdProtect(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}

	private void ignoreLdpProtect() {
		AppStateManager.setIgnored_Ldp(getApplicationContext());
		WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
		refreshUI();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		
	    // The result code is not checked; returning from the settings screen in any way triggers
	    // the refresh.
	    if (requestCode == requestCode_REFRESH_NOTIFICATIONS) {
			WebrootNotificationManager.clearOngoingNotificationThenRefresh(this);
	    }
	}
	
	@Override
	public void checkPasswordResult(boolean passwordCorrect) {
		// Reached either from the password prompt or directly from ActionBand.onClick when a
		// password was checked recently. m_currentBand tells which band started it.
		super.checkPasswordResult(passwordCorrect);
		if (passwordCorrect) {
			if (m_currentBand == BandType.LdpTurnedOff) {
				// With a paid or higher license on SDK 8 or newer, device admin must be usable. If
				// admin was enabled without the configured flag being set, it is disabled first so
				// the check below sends the user to the configurator screen to set it up again.
				if (LicenseManager.isLicensePaidOrGreater(this) && Build.VERSION.SDK_INT > 7){
					if (DeviceAdminHelper.isDeviceAdminEnabled(this) && !AppPreferences.getBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED")) {
						DeviceAdminHelper.disableDeviceAdministrator(this);
					}

					if (!DeviceAdminHelper.isDeviceAdminEnabled(this)){
						Intent intent = new Intent(NewRemediationActivity.this, ConfiguratorPaidScreen.class);
						intent.putExtra("upgrade", true);
						intent.putExtra("ldp", true);
						startActivity(intent);
						// The preference below is still written after finish(). Only the UI
						// refresh is skipped once the activity is finishing.
						finish();
					}
				}
				
				// Turns lost-device protection on. The band's visibility is then re-evaluated by
				// refreshUI.
				AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", true);

				if(!isFinishing())
					refreshUI();
			} else if (m_currentBand == BandType.PwdProtectTurnedOff) {
				// Same device-admin handling as the LdpTurnedOff branch, but the configurator is
				// opened without the "ldp" extra.
				if (LicenseManager.isLicensePaidOrGreater(this) && Build.VERSION.SDK_INT > 7){
					if (DeviceAdminHelper.isDeviceAdminEnabled(this) && !AppPreferences.getBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED")) {
						DeviceAdminHelper.disableDeviceAdministrator(this);
					}

					if (!DeviceAdminHelper.isDeviceAdminEnabled(this)){
						Intent intent = new Intent(NewRemediationActivity.this, ConfiguratorPaidScreen.class);
						intent.putExtra("upgrade", true);
						startActivity(intent);
						finish();
					}
				}
				
				// Sets the flag that onResume checks. If device admin was not granted on the
				// configurator screen, onResume clears it again and shows a toast.
				AppPreferences.setBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT", true);

				if(!isFinishing())
					refreshUI();
			}
		} else {
			// A wrong password shows a toast and prompts again, keeping the same m_currentBand for
			// the next result.
			Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
    		CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
		}
	}
	
	@Override
	public void scanStarting() {
	}

	@Override
	public void scanProgressUpdate(ScanProgressEventType type, int percentComplete, String itemBeingScanned) {
	}

	@Override
	public boolean defUpdateFailed(Exception ex) {
		return false;
	}

	@Override
	public void scanComplete(int threatCount, int matchingFiles, int totalFilesScanned) {
		// The scanner may call this off the UI thread, so refreshUI is posted through the
		// activity's handler instead of being run directly.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				refreshUI();
			}
		});		
	}
	
	@Override
	public void packageScanned(String packagePath, boolean malwareFound, String classification){}
	
	@Override
	public void fileScanned(String filePath, boolean malwareFound, String classification){}
	
	/**
	 * Updates definitions off the main thread while an indeterminate progress dialog blocks the
	 * screen. It refreshes the notification and bands on success, or shows an error dialog on
	 * failure.
	 */
	private class UpdateDefinintionsTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog m_dialog = null;
		Activity m_activity;
		
		public UpdateDefinintionsTask(Activity activity) {
			m_activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			m_dialog = ProgressDialog.show(m_activity, "", getString(R.string.preferences_definitions_updating_body), true);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				// Any exception counts as failure. Only the exception's class name is logged.
				Definitions.updateDefinitions(getApplicationContext());
			} catch (Exception e) {
				Log.e("WebrootSecurity", "Exception while updating definitions: " + e.getClass().getName());
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Dismissal is guarded because the dialog's window may already be gone if the activity
			// was torn down during the update.
			try {
				if (m_dialog != null)
					m_dialog.dismiss();
			} catch (Exception e) {
				Log.e("WebrootSecurity", "Exception dismissing a progress dialog: " + e.getClass().getName());
			}

			// No UI work is done for a finishing activity, so a late result neither touches views
			// nor shows a dialog.
			if(!isFinishing()) {
				if (success) {
					WebrootNotificationManager.clearOngoingNotificationThenRefresh(m_activity);
					refreshUI();
				} else {
					new AlertDialog.Builder(m_activity).setTitle(NewRemediationActivity.this.getResources().getString(R.string.scanning_definitions_failed_to_update_title)).setMessage(getString(R.string.account_creation_reset_network_failure)).setNegativeButton(R.string.ok, null).create().show();
				}
			}
		}
	}

	/**
	 * Wraps one remediation box in the layout. It decides when the box is visible, what it shows
	 * and what tapping it does, and it is the box's main click listener.
	 */
	private class ActionBand implements View.OnClickListener {
		private Context m_context;
		private BandType m_bandType;
		
		public ActionBand(Context context, BandType bandType) {
			m_context = context;
			m_bandType = bandType;
			init();
		}
		
		public void setVisibility() {
			int bandId;
			boolean show;
			
			switch(m_bandType) {
				case CriticalState:
					bandId = R.id.bandCriticalState;
					// Each case pairs the band's view id with the condition that the band reports.
					// The shield cases show the band when the shield is disabled.
					show = AppStateManager.isCriticalState(m_context);
					break;
				case ScanOutOfDate:
					bandId = R.id.bandScanOutOfDate;
					show = AppStateManager.isScanOutOfDate(m_context);
					break;
				case DefOutOfDate:
					bandId = R.id.bandDefOutOfDate;
					show = AppStateManager.isDefOutOfDate(m_context);
					break;
				case ScanScheduleMissing:
					bandId = R.id.bandScanScheduleMissing;
					show = AppStateManager.isScanScheduleMissing(m_context);
					break;
				case DefUpdateScheduleMissing:
					bandId = R.id.bandDefUpdateScheduleMissing;
					show = AppStateManager.isDefUpdateScheduleMissing(m_context);
					break;
				case ShieldTurnedOff_Install:
					bandId = R.id.bandShieldTurnedOff_Install;
					show = !ActiveProtection.getInstallShieldEnabled(m_context);
					break;
				case ShieldTurnedOff_FileSystem:
					bandId = R.id.bandShieldTurnedOff_FileSystem;
					show = !ActiveProtection.getFileSystemShieldEnabled(m_context);
					break;
				case ShieldTurnedOff_Execution:
					bandId = R.id.bandShieldTurnedOff_Execution;
					show = !ActiveProtection.getExecutionShieldEnabled(m_context);
					break;
				case ShieldTurnedOff_Unksrc:
					bandId = R.id.bandShieldTurnedOff_Unksrc;
					show = AppStateManager.isShieldTurnedOff_Unksrc(m_context);
					break;
				case ShieldTurnedOff_Usbdbg:
					bandId = R.id.bandShieldTurnedOff_Usbdbg;
					show = AppStateManager.isShieldTurnedOff_Usbdbg(m_context);
					break;
				case FeatureUnsafe_Unksrc:
					bandId = R.id.bandFeatureUnsafe_Unksrc;
					show = AppStateManager.isFeatureUnsafe_Unksrc(m_context);
					break;
				case FeatureUnsafe_Usbdbg:
					bandId = R.id.bandFeatureUnsafe_Usbdbg;
					show = AppStateManager.isFeatureUnsafe_Usbdbg(m_context);
					break;
				case SecureBrowsingTurnedOff:
					bandId = R.id.bandSecureBrowsingTurnedOff;
					show = AppStateManager.isSecureBrowsingTurnedOff(m_context);
					break;
				case LdpTurnedOff:
					bandId = R.id.bandLdpTurnedOff;
					show = AppStateManager.isLdpTurnedOff(m_context);
					break;
				case PwdProtectTurnedOff:
					bandId = R.id.bandPwdProtectTurnedOff;
					show = AppStateManager.isPwdProtectTurnedOff(m_context);
					break;
				case PUAState:
					bandId = R.id.bandPUAState;
					// Hidden while the critical state is active, so the PUA band never appears
					// together with the critical band even when PUAs are present.
					show = (AppStateManager.getPUAThreatCount(m_context) > 0 && !AppStateManager.isCriticalState(m_context));
					break;
				default:
					// A constant without a case leaves its view untouched.
					return;
			}
			findViewById(bandId).setVisibility(show ? View.VISIBLE : View.GONE);
		}

		private void init() {
			int bandId;
			// Every band uses the small yellow icon except CriticalState, which uses red.
			int drawableId = R.drawable.statusyellow_sm;
			int titleId;
			int descId;
			// Only the unknown-sources, USB debugging, lost-device and password-protection bands
			// get a secondary listener, and each one marks its issue as ignored. The others pass
			// null.
			View.OnClickListener clickListener = null;
			switch(m_bandType) {
				case CriticalState:
					bandId = R.id.bandCriticalState;
					drawableId = R.drawable.statusred_sm;
					titleId = R.string.remediation_critical_state_title;
					descId = R.string.remediation_critical_state_desc;
					break;
				case ScanOutOfDate:
					bandId = R.id.bandScanOutOfDate;
					titleId = R.string.remediation_scan_out_of_date_title;
					descId = R.string.remediation_scan_out_of_date_desc;
					break;
				case DefOutOfDate:
					bandId = R.id.bandDefOutOfDate;
					titleId = R.string.remediation_defs_out_of_date_title;
					descId = R.string.remediation_defs_out_of_date_desc;
					break;
				case ScanScheduleMissing:
					bandId = R.id.bandScanScheduleMissing;
					titleId = R.string.remediation_scan_schedule_missing_title;
					descId = R.string.remediation_scan_schedule_missing_desc;
					break;
				case DefUpdateScheduleMissing:
					bandId = R.id.bandDefUpdateScheduleMissing;
					titleId = R.string.remediation_def_update_schedule_missing_title;
					descId = R.string.remediation_def_update_schedule_missing_desc;
					break;
				case ShieldTurnedOff_Install:
					bandId = R.id.bandShieldTurnedOff_Install;
					titleId = R.string.remediation_shield_turned_off_install_title;
					descId = R.string.remediation_shield_turned_off_install_desc;
					break;
				case ShieldTurnedOff_FileSystem:
					bandId = R.id.bandShieldTurnedOff_FileSystem;
					titleId = R.string.remediation_shield_turned_off_filesystem_title;
					descId = R.string.remediation_shield_turned_off_filesystem_desc;
					break;
				case ShieldTurnedOff_Execution:
					bandId = R.id.bandShieldTurnedOff_Execution;
					titleId = R.string.remediation_shield_turned_off_execution_title;
					descId = R.string.remediation_shield_turned_off_execution_desc;
					break;
				case ShieldTurnedOff_Unksrc:
					bandId = R.id.bandShieldTurnedOff_Unksrc;
					titleId = R.string.remediation_shield_turned_off_unksrc_title;
					descId = R.string.remediation_shield_turned_off_unksrc_desc;
					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ignoreUnksrc();
						}
					};
					break;
				case ShieldTurnedOff_Usbdbg:
					bandId = R.id.bandShieldTurnedOff_Usbdbg;
					titleId = R.string.remediation_shield_turned_off_usbdbg_title;
					descId = R.string.remediation_shield_turned_off_usbdbg_desc;
					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ignoreUsbdbg();
						}
					};
					break;
				case FeatureUnsafe_Unksrc:
					bandId = R.id.bandFeatureUnsafe_Unksrc;
					titleId = R.string.remediation_feature_unsafe_unksrc_title;
					descId = R.string.remediation_feature_unsafe_unksrc_desc;
					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ignoreUnksrc();
						}
					};
					break;
				case FeatureUnsafe_Usbdbg:
					bandId = R.id.bandFeatureUnsafe_Usbdbg;
					titleId = R.string.remediation_feature_unsafe_usbdbg_title;
					descId = R.string.remediation_feature_unsafe_usbdbg_desc;
					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ignoreUsbdbg();
						}
					};
					break;
				case SecureBrowsingTurnedOff:
					bandId = R.id.bandSecureBrowsingTurnedOff;
					titleId = R.string.remediation_secure_browsing_turned_off_title;
					descId = R.string.remediation_secure_browsing_turned_off_desc;
					break;
				case LdpTurnedOff:
					bandId = R.id.bandLdpTurnedOff;
					titleId = R.string.remediation_ldp_turned_off_title;
					descId = R.string.remediation_ldp_turned_off_desc;
					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							m_currentBand = m_bandType;
							ignoreLdpProtect();
						}
					};
					break;
				case PwdProtectTurnedOff:
					bandId = R.id.bandPwdProtectTurnedOff;
					titleId = R.string.remediation_pwd_protect_turned_off_title;
					descId = R.string.remediation_pwd_protect_turned_off_desc;
					clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							m_currentBand = m_bandType;
							ignorePwdProtect();
						}
					};
					break;
				case PUAState:
					bandId = R.id.bandPUAState;
					drawableId = R.drawable.statusyellow_sm;
					titleId = R.string.remediation_pua_state_title;
					descId = R.string.remediation_pua_state_desc;
					break;
				default:
					throw new RuntimeException("Bad band specs!!!");
			}
			CustomLayouts.RemediationBox bandBox = (CustomLayouts.RemediationBox)findViewById(bandId);
			// This ActionBand becomes the box's main click listener, so onClick below handles
			// taps.
			bandBox.setParameters(drawableId, titleId, descId, this, clickListener);
		}

		@Override
		public void onClick(View v) {
			// Each case applies its fix by changing stored settings, starting a service or
			// activity, or starting the password flow. The refreshUI call after the switch then
			// re-checks every band.
			switch(m_bandType) {
				case CriticalState:
					try {
						startActivity(new Intent(m_context, NewAvProtectionActivity.class));
					} catch (Exception e) {
						Log.e("WebrootSecurity", "Could not start activity as instructed", e);
					}
					break;
				case ScanOutOfDate:
					try {
						// Starts a scan through the service and then opens the protection screen.
						// Both are inside one try, so if the service start fails the screen is not
						// opened.
						startService(new Intent(ScanService.ACTION_COMMAND_START_SCAN).setClass(m_context, ScanService.class));
						startActivity(new Intent(m_context, NewAvProtectionActivity.class));
					} catch (Exception e) {
						Log.e("WebrootSecurity", "Could not start activity as instructed", e);
					}
					break;
				case DefOutOfDate:
					// Runs asynchronously, and its own onPostExecute refreshes the UI when it
					// finishes.
					new UpdateDefinintionsTask(NewRemediationActivity.this).execute();
					break;
				case ScanScheduleMissing:
					// Removes the stored frequency so the schedule is no longer recorded as set.
					AppPreferences.removePreference(m_context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
					break;
				case DefUpdateScheduleMissing:
					AppPreferences.removePreference(m_context, "PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY");
					break;
				case ShieldTurnedOff_Install:
					ActiveProtection.setInstallShieldEnabled(m_context, true);
					break;
				case ShieldTurnedOff_FileSystem:
					ActiveProtection.setFileSystemShieldEnabled(m_context, true);
					break;
				case ShieldTurnedOff_Execution:
					ActiveProtection.setExecutionShieldEnabled(m_context, true);
					break;
				case ShieldTurnedOff_Unksrc:
					AppPreferences.setBooleanPreference(m_context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", true);
					break;
				case ShieldTurnedOff_Usbdbg:
					AppPreferences.setBooleanPreference(m_context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", true);
					break;
				case FeatureUnsafe_Unksrc:
					fixUnksrc();
					break;
				case FeatureUnsafe_Usbdbg:
					fixUsbdbg();
					break;
				case SecureBrowsingTurnedOff:
					AppPreferences.setBooleanPreference(m_context, "PREF_SHIELDS_SECURE_BROWSING", true);
					break;
				case LdpTurnedOff:
					// The band is recorded before either path so checkPasswordResult knows what to
					// enable. A check within the recent window given by the argument 2 skips the
					// prompt.
					m_currentBand = m_bandType;
					if (CheckPasswordAsyncTask.hasBeenCheckedRecently(2))
						checkPasswordResult(true);
					else
						CheckPasswordAsyncTask.promptForPassword(NewRemediationActivity.this, NewRemediationActivity.this, NewRemediationActivity.this, true, false);
					break;
				case PwdProtectTurnedOff:
					m_currentBand = m_bandType;
					if (CheckPasswordAsyncTask.hasBeenCheckedRecently(2))
						checkPasswordResult(true);
					else
						CheckPasswordAsyncTask.promptForPassword(NewRemediationActivity.this, NewRemediationActivity.this, NewRemediationActivity.this, true, false);
					break;
				case PUAState:
					try
					{
						Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
						startActivity(intent);
					}
					catch (Exception e)
					{
						Log.e("WebrootSecurity", "Could not start activity as instructed", e);
					}
					break;
			}
			// Runs after every case, including ones that start another screen or leave work
			// pending, so visibility reflects the state as soon as the switch returns.
			refreshUI();
		}
	}
}
