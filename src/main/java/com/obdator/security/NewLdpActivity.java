package com.obdator.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obdator.security.AppStateManager.AppState;
import com.obdator.security.ButtonWithBadge.CalloutColor;
import com.obdator.security.full.R;

/**
 * Lost-device protection settings with three toggles. Each change is applied in onPasswordResult,
 * which tells the toggles apart by request id.
 */
public class NewLdpActivity extends BaseActivity {

	ToggleButton lostPhoneToggle = null; // Ref to ToggleButton found inside
	// the ToggleBox
	ToggleButton simCardToggle = null; // Ref to ToggleButton found inside the
	// ToggleBox
	ToggleButton pwdProtectToggle = null; // Ref to ToggleButton found inside the
	// ToggleBox

	private final int requestLostPhone = 12345;
	/**
	 * These request ids must stay distinct from each other so onPasswordResult picks the right
	 * toggle.
	 */
	private final int requestPwdProtect = 45354;
	private final int requestSimCard = 77745;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_ldp_main);

		setupBreadCrumbs();
		refreshStatus();
		// This assigns the toggle fields that refreshToggles uses in onResume. That holds because
		// onCreate always runs before onResume.
		setupToggleBoxes();
		setupButtonBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// check to make sure the device admin permission was granted
		if (AppPreferences.getBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT") && !DeviceAdminHelper.isDeviceAdminEnabled(this)) {
			AppPreferences.setBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT", false);
			if (LicenseManager.isLicensePaidOrGreater(this))
				Toast.makeText(getApplicationContext(), getString(R.string.password_protection_requires_dev_admin),
						Toast.LENGTH_SHORT).show();
		}
		refreshToggles();
	}

	private void refreshToggles() {

		// Any failure is logged and the remaining updates are skipped, so the toggles can show
		// stale states.
		try {

			updateStatusBand();

			findViewById(R.id.ldpSimLockBox).setVisibility(PhoneUtils.isDeviceTelephonyEnabled(this) ? View.VISIBLE : View.GONE);
			// Shown only when the license allows it and the device supports device admin.
			findViewById(R.id.ldpPwdProtect).setVisibility(LicenseManager.isLicensePaidOrGreater(this) && DeviceAdminHelper.supportsDeviceAdmin() ? View.VISIBLE : View.GONE);

			lostPhoneToggle.setChecked(AppPreferences.getBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE") );
			simCardToggle.setChecked(AppPreferences.getBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD") );
			boolean pwdProtect = AppPreferences.getBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT");
			pwdProtectToggle.setChecked( pwdProtect );

		} catch (Exception ex) {
			Log.e("WebrootSecurity", ex.getMessage(), ex);
		}
	}

	/**
	 * private setupBreadCrumbs - Used to setup BreadCrumbs panel at top of the
	 * view.
	 * 
	 */
	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs panel = (CustomLayouts.BreadCrumbs) findViewById(R.id.ldpTopBand);
		panel.setParameters(R.string.ldp_bread_crumb, R.string.back,
				R.drawable.ic_menu_back, createActivityFinishListener());
	}

	private void updateStatusBand() {
		// Serve up the correct graphic and verbiage to the status band.

		// The status
		AppState status = AppState.Green;

		// If there is a problem the callout is on so turn it on.

		CustomLayouts.CalloutBadge calloutBadge = (CustomLayouts.CalloutBadge) findViewById(R.id.ldpCalloutBadge);
		int devices = AppStateManager.getLostDeviceProtectionIssuesCount(this);

		// Any nonzero warning count turns the status yellow and shows the count in the badge. Zero
		// hides the badge and keeps it green.
		if (devices > 0) {
			status = AppState.Yellow;

			calloutBadge.setText(devices + "");
			calloutBadge.setColor(CalloutColor.Yellow);
			calloutBadge.setVisibility(View.VISIBLE);
		} else {
			calloutBadge.setVisibility(View.GONE);
		}

		CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.ldpStatusBand);

		int title = 0;
		int icon = 0;

		switch (status) {
			case Green:
				title = R.string.ldp_status_ok;
				icon = R.drawable.statusgreen;
				break;
			case Yellow:
				icon = R.drawable.statusyellow;
				title = R.string.ldp_status_warning;
				break;
			case Red:
				icon = R.drawable.statusred;
				title = R.string.ldp_status_critical;
				break;
			default:
				title = R.string.ldp_status_ok;
				icon = R.drawable.statusgreen;
				break;
		}

		statusBand.setParameters(icon, R.string.ldp_title, title);
		refreshActivityTitle();
	}

	/**
	 * private refreshStatus - Updates the status band.
	 * 
	 */
	private void refreshStatus() {
		updateStatusBand(); 
	}

	/**
	 * private findToggle - Handy method to move through the ToggleBox to the
	 * contained ToggleButton.
	 * 
	 * @param toggleBox
	 *            - Parent ToggleBox.
	 * 
	 * @return ToggleButton instance found in the ToggleBox.
	 */
	private ToggleButton findToggle(CustomLayouts.ToggleBox toggleBox) {
		return (ToggleButton) toggleBox.findViewById(R.id.tbToggleButton);
	}

	/**
	 * private setupToggleBoxes - Used to setup the ToggleBoxes of the layout.
	 * 
	 */
	private void setupToggleBoxes() {
		CustomLayouts.ToggleBox phoneProtectionBox = (CustomLayouts.ToggleBox) findViewById(R.id.ldpPhoneProtectionBox);
		lostPhoneToggle = findToggle(phoneProtectionBox);
		phoneProtectionBox.setParameters(R.string.ldp_device_protection_box_title,
				R.string.ldp_device_protection_box_detail, new LostPhoneToggleListener( this ) );
		
		
		CustomLayouts.ToggleBox pwdProtectBox = (CustomLayouts.ToggleBox) findViewById(R.id.ldpPwdProtect);
		pwdProtectToggle = findToggle(pwdProtectBox);
		pwdProtectBox.setParameters(R.string.ldp_pwd_protect_box_title,
				R.string.ldp_pwd_protect_box_detail, new PasswordProtectToggleListener( this ) );

		CustomLayouts.ToggleBox simCardLock = (CustomLayouts.ToggleBox) findViewById(R.id.ldpSimLockBox);
		simCardToggle = findToggle(simCardLock);
		simCardLock.setParameters(R.string.ldp_sim_card_lock_box_title,
				R.string.ldp_sim_card_lock_box_detail, new SimCardToggleListener( this ) );
	}

	/**
	 * private setupButtonBar - Used to setup the ButtonBar of the layout.
	 * 
	 */
	private void setupButtonBar() {
		CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.ldpButtonBar);
		buttonBar.setParameters(1, R.string.ldp_btn_log, createActivityStartListener(LDPLogActivity.class));
		// Slots 2 and 3 are left blank, with no label (0) and no listener.
		buttonBar.setParameters(2, 0, null);
		buttonBar.setParameters(3, 0, null);
		buttonBar.setParameters(4, R.string.ldp_btn_help, createHelpListener("lost_device_protection.htm"));
	}

	@Override
	protected void checkPasswordResult(boolean result, int requestActionId ) {
		// Each branch flips its own stored flag, then the toggles are redrawn from the stored
		// values.
		if (result) {
			if (requestActionId == requestLostPhone ) {
				boolean lostPhone = AppPreferences.getBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE");
				AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", !lostPhone);
				if (!lostPhone) {
					// If the user flipped the switch on for LostPhone check if
					// they are
					// running device admin.

					if ((DeviceAdminHelper.isDeviceAdminEnabled(this) && !AppPreferences.getBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED"))) {
						AppPreferences.setBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", DeviceAdminHelper.isDeviceAdminUpgraded(this));
					}
					
					// Without device admin, the user is sent to the configurator and this screen
					// closes. The flag is already on at this point. Only the lost-phone path adds
					// the "ldp" extra.
					if (!DeviceAdminHelper.isDeviceAdminEnabled(this)) {
						// No they are not so direct them to Device Admin panel.
						Intent intent = new Intent(this, ConfiguratorPaidScreen.class);
						intent.putExtra("upgrade", true);
						intent.putExtra("ldp", true);
						startActivity(intent);
						finish();
					}
				}
				// Cleared after any successful toggle, whether it was turned on or off.
				AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_IGNORED", false);
			} else if (requestActionId == requestSimCard) {
				boolean simCard = AppPreferences.getBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD");
				// Turning SIM watch on above API 22 without admin first asks for device admin. The
				// flag is then set in onActivityResult (request 11), not here. Turning it off, or
				// having admin active, or an older API, flips it directly.
				if (!simCard && Build.VERSION.SDK_INT > 22 && !DeviceAdminHelper.isDeviceAdminEnabled(this)) {
					ComponentName mAdminName = new ComponentName(this, WrDeviceAdminReceiver.class);
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							getString(R.string.ldp_device_admin_additional_info));
					startActivityForResult(intent, 11);
				} else {
					AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", !simCard);
				}
			} else if (requestActionId == requestPwdProtect) {
				boolean pwdProtect = AppPreferences.getBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT");
				AppPreferences.setBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT", !pwdProtect);
				if (!pwdProtect) {
					// If the user flipped the switch on for Pwd protection check if
					// they are
					// running device admin.

					if ((DeviceAdminHelper.isDeviceAdminEnabled(this) && !AppPreferences.getBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED"))) {
						AppPreferences.setBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", DeviceAdminHelper.isDeviceAdminUpgraded(this));
					}
					
					if (!DeviceAdminHelper.isDeviceAdminEnabled(this)) {
						// No they are not so direct them to Device Admin panel.
						Intent intent = new Intent(this, ConfiguratorPaidScreen.class);
						intent.putExtra("upgrade", true);
						startActivity(intent);
						finish();
					}
				}
				AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED", false);
			}
			refreshToggles();
		}  else { // toggle password entry was entered incorrectly
			Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, true, false, requestActionId);
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reply to the device-admin request from the SIM branch. The flag is on only if admin was
		// granted; any other result, including cancel, leaves it off. onResume follows and redraws
		// the toggles.
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 11){
			if(resultCode == RESULT_OK){
				AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", true);
			} else {
				AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A tap on a toggle asks for the account password first; the toggle keeps showing the stored
	 * state until checkPasswordResult applies the change for its request id.
	 */
	static class PasswordToggleListener implements View.OnClickListener {
		private final NewLdpActivity m_activity;
		private final int m_requestId;

		PasswordToggleListener(NewLdpActivity activity, int requestId) {
			m_activity = activity;
			m_requestId = requestId;
		}

		@Override
		public void onClick(View v) {
			ToggleButton toggle = (ToggleButton) v;
			toggle.setChecked(!toggle.isChecked());
			CheckPasswordAsyncTask.promptForPassword(m_activity, true, false, m_requestId);
		}
	}

	static class LostPhoneToggleListener extends PasswordToggleListener {
		LostPhoneToggleListener(NewLdpActivity activity) {
			super(activity, activity.requestLostPhone);
		}
	}

	static class PasswordProtectToggleListener extends PasswordToggleListener {
		PasswordProtectToggleListener(NewLdpActivity activity) {
			super(activity, activity.requestPwdProtect);
		}
	}

	static class SimCardToggleListener extends PasswordToggleListener {
		SimCardToggleListener(NewLdpActivity activity) {
			super(activity, activity.requestSimCard);
		}
	}
}
