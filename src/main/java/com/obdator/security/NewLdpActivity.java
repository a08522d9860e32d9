package com.obdator.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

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
		if (PrefsStore.getBoolean(this, "PREV_LOST_DEVICE_PWD_PROTECT") && !DeviceAdminUtils.isAdminActive(this)) {
			PrefsStore.setBoolean(this, "PREV_LOST_DEVICE_PWD_PROTECT", false);
			if (LicenseUtils.isPasswordProtectionAvailable(this))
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

			findViewById(R.id.ldpSimLockBox).setVisibility(DeviceUtils.hasTelephony(this) ? View.VISIBLE : View.GONE);
			// Shown only when the license allows it and the device supports device admin.
			findViewById(R.id.ldpPwdProtect).setVisibility(LicenseUtils.isPasswordProtectionAvailable(this) && DeviceAdminUtils.isSupported() ? View.VISIBLE : View.GONE);

			lostPhoneToggle.setChecked(PrefsStore.getBoolean(this, "PREF_SHIELDS_LOST_PHONE") );
			simCardToggle.setChecked(PrefsStore.getBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD") );
			boolean pwdProtect = PrefsStore.getBoolean(this, "PREV_LOST_DEVICE_PWD_PROTECT");
			pwdProtectToggle.setChecked( pwdProtect );

		} catch (Exception ex) {
			Logger.e("WebrootSecurity", ex.getMessage(), ex);
		}
	}

	/**
	 * private setupBreadCrumbs - Used to setup BreadCrumbs panel at top of the
	 * view.
	 * 
	 */
	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs panel = (CustomLayouts.BreadCrumbs) findViewById(R.id.ldpTopBand);
		panel.setup(R.string.ldp_bread_crumb,
				R.drawable.ic_menu_back, getBackClickListener());
	}

	private void updateStatusBand() {
		// Serve up the correct graphic and verbiage to the status band.

		// The status
		StatusLevel status = StatusLevel.Green;

		// If there is a problem the callout is on so turn it on.

		CustomLayouts.CalloutBadge calloutBadge = (CustomLayouts.CalloutBadge) findViewById(R.id.ldpCalloutBadge);
		int devices = ScanPolicy.getLdpWarningCount(this);

		// Any nonzero warning count turns the status yellow and shows the count in the badge. Zero
		// hides the badge and keeps it green.
		if (devices > 0) {
			status = StatusLevel.Yellow;

			calloutBadge.setText(devices + "");
			calloutBadge.setColor(BadgeColor.Yellow);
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

		statusBand.setStatus(icon, R.string.ldp_title, title);
		refreshHeader();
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
		phoneProtectionBox.setup(R.string.ldp_device_protection_box_title,
				R.string.ldp_device_protection_box_detail, new LostPhoneToggleListener( this ) );
		
		
		CustomLayouts.ToggleBox pwdProtectBox = (CustomLayouts.ToggleBox) findViewById(R.id.ldpPwdProtect);
		pwdProtectToggle = findToggle(pwdProtectBox);
		pwdProtectBox.setup(R.string.ldp_pwd_protect_box_title,
				R.string.ldp_pwd_protect_box_detail, new PasswordProtectToggleListener( this ) );

		CustomLayouts.ToggleBox simCardLock = (CustomLayouts.ToggleBox) findViewById(R.id.ldpSimLockBox);
		simCardToggle = findToggle(simCardLock);
		simCardLock.setup(R.string.ldp_sim_card_lock_box_title,
				R.string.ldp_sim_card_lock_box_detail, new SimCardToggleListener( this ) );
	}

	/**
	 * private setupButtonBar - Used to setup the ButtonBar of the layout.
	 * 
	 */
	private void setupButtonBar() {
		CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.ldpButtonBar);
		buttonBar.setButton(1, R.string.ldp_btn_log, getActivityLauncher(LDPLogActivity.class));
		// Slots 2 and 3 are left blank, with no label (0) and no listener.
		buttonBar.setButton(2, 0, null);
		buttonBar.setButton(3, 0, null);
		buttonBar.setButton(4, R.string.ldp_btn_help, getHelpLauncher("lost_device_protection.htm"));
	}

	@Override
	protected void onPasswordResult(boolean result, int requestActionId ) {
		// Each branch flips its own stored flag, then the toggles are redrawn from the stored
		// values.
		if (result) {
			if (requestActionId == requestLostPhone ) {
				boolean lostPhone = PrefsStore.getBoolean(this, "PREF_SHIELDS_LOST_PHONE");
				PrefsStore.setBoolean(this, "PREF_SHIELDS_LOST_PHONE", !lostPhone);
				if (!lostPhone) {
					// If the user flipped the switch on for LostPhone check if
					// they are
					// running device admin.

					if ((DeviceAdminUtils.isAdminActive(this) && !PrefsStore.getBoolean(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED"))) {
						DeviceAdminUtils.upgradePolicies(this);
					}
					
					// Without device admin, the user is sent to the configurator and this screen
					// closes. The flag is already on at this point. Only the lost-phone path adds
					// the "ldp" extra.
					if (!DeviceAdminUtils.isAdminActive(this)) {
						// No they are not so direct them to Device Admin panel.
						Intent intent = new Intent(this, ConfiguratorLdpScreen.class);
						intent.putExtra("upgrade", true);
						intent.putExtra("ldp", true);
						startActivity(intent);
						finish();
					}
				}
				// Cleared after any successful toggle, whether it was turned on or off.
				PrefsStore.setBoolean(this, "PREF_LOST_DEVICE_IGNORED", false);
			} else if (requestActionId == requestSimCard) {
				boolean simCard = PrefsStore.getBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD");
				// Turning SIM watch on above API 22 without admin first asks for device admin. The
				// flag is then set in onActivityResult (request 11), not here. Turning it off, or
				// having admin active, or an older API, flips it directly.
				if (!simCard && Build.VERSION.SDK_INT > 22 && !DeviceAdminUtils.isAdminActive(this)) {
					ComponentName mAdminName = new ComponentName(this, WrDeviceAdminReceiver.class);
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);
					intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
							getString(R.string.ldp_device_admin_additional_info));
					startActivityForResult(intent, 11);
				} else {
					PrefsStore.setBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", !simCard);
				}
			} else if (requestActionId == requestPwdProtect) {
				boolean pwdProtect = PrefsStore.getBoolean(this, "PREV_LOST_DEVICE_PWD_PROTECT");
				PrefsStore.setBoolean(this, "PREV_LOST_DEVICE_PWD_PROTECT", !pwdProtect);
				if (!pwdProtect) {
					// If the user flipped the switch on for Pwd protection check if
					// they are
					// running device admin.

					if ((DeviceAdminUtils.isAdminActive(this) && !PrefsStore.getBoolean(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED"))) {
						DeviceAdminUtils.upgradePolicies(this);
					}
					
					if (!DeviceAdminUtils.isAdminActive(this)) {
						// No they are not so direct them to Device Admin panel.
						Intent intent = new Intent(this, ConfiguratorLdpScreen.class);
						intent.putExtra("upgrade", true);
						startActivity(intent);
						finish();
					}
				}
				PrefsStore.setBoolean(this, "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED", false);
			}
			refreshToggles();
		}  else { // toggle password entry was entered incorrectly
			Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			PortalCommandTask.requestPassword(this, true, false, requestActionId);
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reply to the device-admin request from the SIM branch. The flag is on only if admin was
		// granted; any other result, including cancel, leaves it off. onResume follows and redraws
		// the toggles.
		if(requestCode == 11){
			if(resultCode == RESULT_OK){
				PrefsStore.setBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", true);
			} else {
				PrefsStore.setBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
