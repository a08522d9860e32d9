package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.FeatureSettings;
import com.obdator.engine.common.LicenseState;
import com.obdator.security.full.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainActivity extends BaseActivity implements BillingListener
{

	// UI elements
	protected ImageView statusImage;
	
	protected TextView titleText;
	
	protected TextView statusText;

	protected Button fixItButton;
	
	protected Button scanButton;
	
	protected LinearLayout subscriptionButton;
	
	protected CustomLayouts.ButtonBar buttonBar;
	
	private Button extrasButton;

	// Purchase support helper
	protected SubscriptionController subscriptionController = null;

	// Last reported billing support state; null until the first report.
	protected Boolean licenseValid = null;
	
	/**
	 * Static, so it outlives recreation of this activity within the same process.
	 */
	private static boolean adminRemovalPending = false;
	
	private boolean uninstallAttempted = false;

	// Scanning State
	ScanStateListener stateListener = new MainScanStateListener(this);

	private final ScanStateReceiver scanStateReceiver = new ScanStateReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_new);

		// Runs again in onResume so the enabled state of the bar follows the protection state.
		this.setupButtonBar();

		statusImage = (ImageView) findViewById(R.id.StatusImage);
		titleText = (TextView) findViewById(R.id.TitleText);
		statusText = (TextView) findViewById(R.id.StatusText);
		fixItButton = (Button) findViewById(R.id.Button1);
		scanButton = (Button) findViewById(R.id.Button2);
		extrasButton = (Button) findViewById(R.id.Button3);
		
		fixItButton.setText(R.string.fix_it_button_caption);
		fixItButton.setOnClickListener(this.launchOnClick(NewRemediationActivity.class));
		
		scanButton.setText(R.string.main_scan_btn_caption);
		scanButton.setOnClickListener(new ScanButtonClickListener(this));

		extrasButton.setText(R.string.webroot_extras_launcher_btn_text);
		extrasButton.setOnClickListener(new ExtrasButtonClickListener(this));
		
		subscriptionButton = (LinearLayout) findViewById(R.id.SubscriptionButton);
		
		ImageView moreIcon = (ImageView) findViewById(R.id.more);
		if (moreIcon != null) {
			if (UiConfig.hideMoreIcon(this))
				moreIcon.setVisibility(View.GONE);
			else {
				moreIcon.setVisibility(View.VISIBLE);
				moreIcon.setOnClickListener(new MoreIconClickListener(this));
			}
		}
		
		// Also called from onNewIntent, so a launch action is handled whether the activity is new
		// or reused.
		handleLaunchIntent(this.getIntent());
	}
	
	private void reconcileProtectionPrefs() {
			boolean cdsLicensed = LicenseHelper.isLostDeviceLicensed(this);
			boolean pendingSetting = PrefUtils.getBoolean(this, "PREF_SHIELDS_LOST_PHONE");
			boolean isEnabled = PrefUtils.getBoolean(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED");
			boolean isActive = DeviceAdminHelper.isActive(this);
			
			boolean configuratorComplete = PrefUtils.getBoolean(this, "PREF_CONFIGURATOR_COMPLETE");
			
			// The pending admin-removal flag is cleared only when every one of these conditions
			// holds at once.
			if (cdsLicensed && pendingSetting && !isEnabled && !isActive && configuratorComplete && adminRemovalPending) {
				adminRemovalPending = false;
			}
			
			// On API 23 and later, without an active device administrator the lost-phone and
			// SIM-watch settings are forced off.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && !isActive) {
				PrefUtils.putBoolean(this, "PREF_SHIELDS_LOST_PHONE", false);
				PrefUtils.putBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
			}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		this.handleLaunchIntent(intent);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if (!DeviceAdminHelper.isActive(this)) {
			// The legacy administrator is removed only when no administrator is active and the
			// "ild" flag is set.
			if (PrefUtils.getBooleanOrDefault(getApplicationContext(), "ild", false))
				DeviceAdminHelper.removeLegacyAdmin(this);
		}
		placeSubscriptionButton();
		reconcileProtectionPrefs();
		this.setupButtonBar();
		this.updateSubscriptionButton();
	    // Registered here and unregistered in onPause, so the two calls must stay paired.
	    // Unregistering a receiver that was never registered throws IllegalArgumentException.
	    this.registerReceiver(scanStateReceiver, new IntentFilter("com.obdator.security.action.SCAN_STATE_CHANGED"));

		this.refreshStatus();
		
		ExtrasHelper.refresh(this);
		
		// Any pending uninstall request, from the field or the preference, replaces the usual
		// resume checks with the confirmation dialog.
		if (!uninstallAttempted && !PrefUtils.getBooleanOrDefault(this, "PREF_UNINSTALL_ATTEMPTED", false)) 
			ResumeChecks.run(this);
		else
			confirmUninstall();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Runs again on rotation because the display height used to choose the layout changes.
		placeSubscriptionButton();
	}

	private void placeSubscriptionButton() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Display height is in pixels. Below 640 the button moves into the linear body flow;
		// otherwise it is pinned to the bottom centre of the relative body.
		if (wm.getDefaultDisplay().getHeight() < 640) {
			// A view can have only one parent, and addView throws IllegalStateException otherwise,
			// so the button is detached first.
			ViewGroup root = (ViewGroup) subscriptionButton.getParent();
			root.removeView(subscriptionButton);
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.BodyLinear);
			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(linearLayout.getLayoutParams());
			if (isWideScreen(this))
				newParams.width = getButtonWidth(this);
			newParams.setMargins(50, 25, 50, 25);
			newParams.gravity = Gravity.CENTER_HORIZONTAL;
			subscriptionButton.setPadding(10, 4, 10, 4);
			linearLayout.addView(subscriptionButton, newParams);
		} else {
			ViewGroup root = (ViewGroup) subscriptionButton.getParent();
			root.removeView(subscriptionButton);
			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.BodyLayout);
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(relativeLayout.getLayoutParams());
			newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			newParams.setMargins(25, 0, 25, 25);
			if (isWideScreen(this))
				newParams.width = getButtonWidth(this);
			subscriptionButton.setGravity(Gravity.CENTER);
			subscriptionButton.setPadding(10, 4, 10, 4);
			relativeLayout.addView(subscriptionButton, newParams);
			subscriptionButton.setLayoutParams(newParams);
		}
	}
	
	@Override
	protected void onPause() 
	{
		this.unregisterReceiver(scanStateReceiver);
		super.onPause();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		if (subscriptionController != null)
			subscriptionController.register();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

        if (subscriptionController != null)
        	subscriptionController.unregister();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	    if (this.subscriptionController != null)
	    {
	    	subscriptionController.dispose();
	    }
	}
	
	protected void refreshStatus()
	{

		// Set main status UI ..
		this.logShieldState();
		
		// With protection off, every action button is hidden, and setupButtonBar disables the bar.
		if (this.isProtectionOff())
		{
			// Protection is off ..
			titleText.setText(getResources().getString(R.string.main_status_warning));
			statusImage.setImageResource(R.drawable.statusred);
			statusText.setText(getResources().getString(R.string.main_status_protection_disabled));
			
			fixItButton.setVisibility(View.GONE);
			scanButton.setVisibility(View.GONE);
			
			extrasButton.setVisibility(View.GONE);				
		}
		else
		{
			this.refreshHeader();
			
			// Protection is on ...
			switch (StatusHelper.getStatus(this))
			{
			case Green:
				titleText.setText(getResources().getString(R.string.status_text_ok));
				
				statusImage.setImageResource(R.drawable.statusgreen);
				statusText.setText(R.string.main_status_normal);
				
				fixItButton.setVisibility(View.GONE);
				scanButton.setVisibility(View.VISIBLE);

				break;

			case Yellow:
				titleText.setText(getResources().getString(R.string.main_status_warning));
					
				statusImage.setImageResource(R.drawable.statusyellow);
				statusText.setText(R.string.main_status_items_need_attention);
					
				fixItButton.setVisibility(View.VISIBLE);
				scanButton.setVisibility(View.GONE);
				
				break;

			case Red:
				titleText.setText(getResources().getString(R.string.main_status_warning));
					
				statusImage.setImageResource(R.drawable.statusred);
				statusText.setText(R.string.main_status_items_need_attention);
					
				fixItButton.setVisibility(View.VISIBLE);
				scanButton.setVisibility(View.GONE);
					
				break;
			}
			
			extrasButton.setVisibility(ExtrasHelper.isAvailable(this) ? View.VISIBLE : View.GONE);				
			
		}
		
		// Update button bar items.
		
		int count = StatusHelper.getSecurityIssueCount(this);
		
		// The security badge turns red only when overall status is Red. A count of zero passes an
		// empty string, so no number is shown.
		boolean safeFiles = (StatusHelper.getStatus(this) == StatusLevel.Red);
		
		this.buttonBar.setBadge(1, count > 0 ? String.valueOf(count) : "",  safeFiles ? BadgeColor.Red : BadgeColor.Yellow);

		int count1 = StatusHelper.getPrivacyIssueCount(this);
		buttonBar.setBadge(2, count1 > 0 ? String.valueOf(count1) : "", BadgeColor.Yellow);

		// The controller is created lazily and dropped again as soon as no purchase is required.
		// While it is null, the lifecycle hooks skip it and the subscription button falls back to
		// opening registration.
		if (this.subscriptionController == null)
		{
		   this.subscriptionController = new SubscriptionController(this, getBillingHelper(), subscriptionButton);
		}
		
		if (!this.subscriptionController.checkPurchaseRequired())
		{
			this.subscriptionController = null;
		}
		
		StatusNotification.update(this);
	}
	
	//-----------------------------------------------------------
	// Menus
	//-----------------------------------------------------------	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		super.onCreateOptionsMenu(menu);

		// Menu.FIRST is 1, so the item ids are 1, 2, 3, 5 and 6, matching the cases in
		// onOptionsItemSelected.
		int SETTINGS_MENU_ITEM = Menu.FIRST;
		MenuItem item1 = menu.add(0, SETTINGS_MENU_ITEM, 0, R.string.settings_menu_item);
		item1.setIcon(R.drawable.ic_menu_settings);
		item1.setShortcut('0', 's');
		
		if (AppConfig.isEnabled(this, "useWebrootPortal")) {
			// Added only when the portal is enabled, so id 3 exists only then.
			int CHANGEPASSWORD_MENU_ITEM = Menu.FIRST + 2;
			MenuItem menuChangePassword = menu.add(0, CHANGEPASSWORD_MENU_ITEM, 0, R.string.main_change_password_menu_caption);
			menuChangePassword.setIcon(R.drawable.ic_menu_account_settings);
			menuChangePassword.setShortcut('1', 'a');
		}
		
		int REGISTER_MENU_ITEM = Menu.FIRST + 1;
		MenuItem item2 = menu.add(0, REGISTER_MENU_ITEM, 0, R.string.register_menu_item);
		item2.setIcon(R.drawable.ic_menu_register);
		item2.setShortcut('2', 'r');

		int ABOUT_MENU_ITEM = Menu.FIRST + 4;
		MenuItem item4 = menu.add(0, ABOUT_MENU_ITEM, 0, R.string.about_menu_item);
		item4.setIcon(R.drawable.ic_menu_about);
		item4.setShortcut('4', 'a');
		
		int UNINSTALL_MENU_ITEM = Menu.FIRST + 5;
		MenuItem item6 = menu.add(0, UNINSTALL_MENU_ITEM, 0, R.string.uninstall);
		item6.setIcon(R.drawable.ic_menu_uninstall);
		item6.setShortcut('6', 'u');		
		
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) 
		{
		
		case 1: // Settings		
			Intent settingsActivity = new Intent(getApplicationContext(),PreferencesActivity.class);
			settingsActivity.putExtra("page", 2);
			startActivity(settingsActivity);
			return true;
			
			
        case 2: // Register
			Intent registerActivity = new Intent(getApplicationContext(), NewRegistrationActivity.class);
			startActivity(registerActivity);
            return true;
            
        case 3:  // Change Password
        	ChangePasswordDialog.show(this);
			return true;
			
        // No item with id 4 is added in onCreateOptionsMenu.
        case 4: // Extras
        	this.launchExtras();
        	return true;
				        
        case 5: // About
        	Intent aboutActivity = new Intent(getApplicationContext(), NewAboutActivity.class);
			startActivity(aboutActivity);
            return true;	   
			
        case 6: // Uninstall
        	// With password protection on and an active administrator, uninstall goes through
        	// PasswordPrompt, and onPasswordResult continues from there.
        	if (PrefUtils.getBoolean(getApplicationContext(), "PREV_LOST_DEVICE_PWD_PROTECT") && DeviceAdminHelper.isActive(this)) {
					PasswordPrompt.show(this, true, false, 0);
			} else 
				startUninstall(false);
            return true;				
        
        default:
        	
        	return false;
        	
		}
	}
	
	private void logShieldState()
	{
		AppLog.verbose("WebrootSecurity", String.format("Shield state: IS:%s; FS:%s; ES:%s; DS:%s",
				FeatureSettings.isInstallShieldOn(this) ? "ON" : "OFF",
				FeatureSettings.isFileShieldOn(this) ? "ON" : "OFF",
				FeatureSettings.isExecutionShieldOn(this) ? "ON" : "OFF",
				FeatureSettings.isDownloadShieldOn(this) ? "ON" : "OFF"));
	}
	
	private boolean isProtectionOff()
	{
		return LicenseHelper.isProtectionOff(this);
	}
	
	//-----------------------------------------------------------
	// Window Helpers
	//-----------------------------------------------------------	
	
	private void setupButtonBar()
	{
		buttonBar = (CustomLayouts.ButtonBar)this.findViewById(R.id.mainButtonBar);

		buttonBar.setButton(1, R.string.home_btn_security, this.launchOnClick(NewSecurityActivity.class));
		buttonBar.setButtonEnabled(1, !this.isProtectionOff());

		// The ID and privacy slot is left empty only when both of its features are hidden.
		if (AppConfig.isEnabled(this, "hideFeatureLDP") && AppConfig.isEnabled(this, "hideFeatureCallSMSBlock")) {
			buttonBar.setButton(2, 0, null);
		} else {
			buttonBar.setButton(2, R.string.home_btn_idnprivacy, this.launchOnClick(NewIdAndPrivacyActivity.class));
		}
		buttonBar.setButtonEnabled(2, !this.isProtectionOff());

		// Slot 3 is always empty.
		buttonBar.setButton(3, 0, null);
		buttonBar.setButtonEnabled(3, !isProtectionOff());

		buttonBar.setButton(4, R.string.help, this.helpOnClick(""));
		buttonBar.setButtonEnabled(4, !this.isProtectionOff());

	}
	
	private void showLicenseDialog(String response)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (response.equalsIgnoreCase("NetworkError"))
		{
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(getString(R.string.account_creation_reset_network_failure));
			builder.setPositiveButton(R.string.ok, null);	
		}
		else if (response.equalsIgnoreCase("Exception"))
		{
			builder.setTitle(R.string.error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(getString(R.string.activation_license_check_error));
			builder.setPositiveButton(R.string.ok, null);
		}
		else
		{
			builder.setTitle(R.string.sync_menu_btn_info);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			
			// Determine the next alarm time
			Date dt1 = new Date();
			// Next scheduled alarm time, built for today from the stored hour, minute and second.
			// getYear() and the constructor both count years from 1900, so the date round-trips
			// unchanged.
			Date dt2 = new Date(dt1.getYear(), dt1.getMonth(), dt1.getDate(), PrefUtils.getInt(this,"PREF_ALARM_HOUR"),
					PrefUtils.getInt(this,"PREF_ALARM_MINUTE"), PrefUtils.getInt(this,"PREF_ALARM_SECOND"));
			
			// If the alarm time has passed or is under 30 minutes away, it moves to tomorrow. At
			// 14:50 with an alarm at 15:10 (20 minutes away), the shown date becomes tomorrow
			// 15:10. An alarm at 09:00 also moves to tomorrow.
			if (dt2.getTime() <= dt1.getTime() || (dt2.getTime() - dt1.getTime()) < 30 * 60 * 1000) {
				// Force calculating dates from tomorrow to prevent immediate
				// sync if run too close to scheduled sync
				dt2.setTime(dt2.getTime() + 24*60*60*1000);
			}
			
			builder.setMessage(String.format(getString(R.string.license_update_message), this.formatReminderTime(dt2)));
			builder.setPositiveButton(R.string.scanning_continue_button_caption, new LicenseDialogContinueListener(this, response));	
		}
		
		try 
        {
			builder.show();
  		} 
		catch(WindowManager.BadTokenException e)
        {
        	// The activity window is gone; nothing to show the dialog on.
        }		
		
	}
	
	private CharSequence formatReminderTime(Date dt)
	{
		Calendar sc = new GregorianCalendar();
		sc.setTime(dt);
		// Rounds up to the next whole hour after the alarm: 15:10 shows as 16:00, and exactly
		// 15:00 also shows as 16:00.
		sc.add(Calendar.HOUR, 1);

		sc.set(Calendar.MINUTE, 0);
	    sc.set(Calendar.SECOND, 0);
	    
		return DateFormat.format("MMM dd, yyyy hh:mm A", sc.getTime());
	}	
	
	private void updateSubscriptionButton()
	{
		LicenseState state = LicenseHelper.getLicenseState(this);
				
		int daysRemaining = LicenseHelper.getDaysRemaining(this);
		
		// Expiry bands: Paid or Complete with 31 days left is paidActive, and with 30 or fewer it
		// counts as expiring. Any trial counts as expiring regardless of days.
		boolean paidActive = (state == LicenseState.Paid || state == LicenseState.Complete) && daysRemaining > 30;
		boolean nearExpiration = state == LicenseState.Trial;
		// Paid licence within 30 days of expiring, or any trial
		boolean expiring = ((state == LicenseState.Paid || state == LicenseState.Complete) && daysRemaining <= 30) || nearExpiration;
		boolean unpurchased = (state == LicenseState.Expired || state == LicenseState.ExpiredShutdown);
		// Counts as pending only once billing support has been reported as true. While
		// licenseValid is still null this stays false.
		boolean isPurchase_Pending = this.licenseValid != null && this.licenseValid && LicenseHelper.isPurchasePending(this);
		boolean purchaseViaCart = AppConfig.isEnabled(this, "purchaseViaWebrootCart");
		
		LinearLayout subscriptionButton = (LinearLayout)this.findViewById(R.id.SubscriptionButton);
		ImageView statusImage = (ImageView)this.findViewById(R.id.SubscriptionButtonGlyph);
		TextView mainText = (TextView)this.findViewById(R.id.SubscriptionButtonTitle);
		TextView detailText =  (TextView)this.findViewById(R.id.SubscriptionButtonSubtitle);

		// Every branch below hides or restyles parts of the button, so visibility, typeface and
		// background are reset on each call. Without this, a previous state would leak into the
		// next.
		statusImage.setVisibility(View.VISIBLE);
		subscriptionButton.setVisibility(View.VISIBLE);
		mainText.setVisibility(View.VISIBLE);
		detailText.setTypeface(detailText.getTypeface(), Typeface.NORMAL);
		subscriptionButton.setBackgroundResource(R.drawable.subscription_button);
		
		// Branch order is significant: hidden first, then Complete-feature licences, then in-app
		// billing, then the web cart, then pending purchases. A state matching several branches
		// takes the first one.
		if (LicenseHelper.isSubscriptionHidden(this))
		{
			subscriptionButton.setVisibility(View.GONE);
		}
		else if ((state == LicenseState.Complete || LicenseHelper.hasCompleteFeatures(this)) && expiring)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expiring);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Both strings are joined and then formatted once, so the day count fills the
			// placeholder in the combined text.
			detailText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + getString(R.string.main_subscription_status_renew_now_expiring), daysRemaining));
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			subscriptionButton.setOnClickListener(new RenewExpiringClickListener(this));
		}
		else if ((state == LicenseState.Complete || LicenseHelper.hasCompleteFeatures(this)) && unpurchased)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expired);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			detailText.setText(R.string.main_subscription_status_renew_now_expired);
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			subscriptionButton.setOnClickListener(new RenewExpiredClickListener(this));
		}
		else if (LicenseHelper.isInAppBillingEnabled(this) && expiring)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expiring);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			if (nearExpiration) {
				mainText.setVisibility(View.GONE);
				detailText.setGravity(Gravity.CENTER);
				detailText.setText(String.format(getString(R.string.trial_expiration_buy_now), daysRemaining));
			} else
				detailText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + getString(R.string.main_subscription_status_renew_now_expiring), daysRemaining));
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			if (this.subscriptionController != null) {
				this.subscriptionController.attachBuyButton(subscriptionButton);
			} else {
				subscriptionButton.setOnClickListener(launchOnClick(NewRegistrationActivity.class));
			}
		}
		else if (LicenseHelper.isInAppBillingEnabled(this) && unpurchased)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expired);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			detailText.setText(R.string.main_subscription_status_renew_now_expired);
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			if (this.subscriptionController != null) {
				this.subscriptionController.attachBuyButton(subscriptionButton);
			} else {
				subscriptionButton.setOnClickListener(launchOnClick(NewRegistrationActivity.class));
			}
		}
		else if (purchaseViaCart)
		{
			if (expiring) {
				statusImage.setVisibility(View.GONE);
				
				mainText.setText(R.string.main_subscription_status_expiring);
				mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				detailText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + getString(R.string.main_subscription_status_renew_now_expiring), daysRemaining));
				subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
				
				subscriptionButton.setOnClickListener(new CartRenewExpiringClickListener(this));
			}
			else if (unpurchased)
			{
				
				statusImage.setVisibility(View.GONE);
				
				mainText.setText(R.string.main_subscription_status_expired);
				mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				detailText.setText(R.string.main_subscription_status_renew_now_expired);
				subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
				
				subscriptionButton.setOnClickListener(new CartRenewExpiredClickListener(this));
				
			}
			else if (LicenseHelper.getLicenseState(this) == LicenseState.Free)
			{
				statusImage.setImageResource(R.drawable.icon_good);
				
				mainText.setVisibility(View.GONE);
				detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
				detailText.setText(R.string.upgrade_button_upgrade_caption);
				
				subscriptionButton.setOnClickListener(new CartUpgradeClickListener(this));
			}
			else if (LicenseHelper.getLicenseState(this) == LicenseState.Paid)
			{
				statusImage.setImageResource(R.drawable.statusgreen_sm);
				
				mainText.setVisibility(View.GONE);
				detailText.setText(R.string.main_subscription_status_active);
				detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
				
				subscriptionButton.setOnClickListener(launchOnClick(NewRegistrationActivity.class));
			}
		}
		else if (!paidActive && (!expiring || isPurchase_Pending))
		{
			if (isPurchase_Pending) {
				if (expiring) {
					statusImage.setVisibility(View.GONE);
					
					mainText.setText(R.string.main_subscription_status_expiring);
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					if (nearExpiration) {
						mainText.setVisibility(View.GONE);
						detailText.setGravity(Gravity.CENTER);
						detailText.setText(String.format(getString(R.string.trial_expiration_buy_now), daysRemaining));
					} else
						detailText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + getString(R.string.main_subscription_status_renew_now_expiring), daysRemaining));
					subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
					
					if (this.subscriptionController != null) {
						this.subscriptionController.attachBuyButton(subscriptionButton);
					} else {
						subscriptionButton.setOnClickListener(launchOnClick(NewRegistrationActivity.class));
					}
				}
				else if (unpurchased)
				{
					statusImage.setVisibility(View.GONE);
					
					mainText.setText(R.string.main_subscription_status_expired);
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					detailText.setText(R.string.main_subscription_status_renew_now_expired);
					subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
					
					if (this.subscriptionController != null) {
						this.subscriptionController.attachBuyButton(subscriptionButton);
					} else {
						subscriptionButton.setOnClickListener(launchOnClick(NewRegistrationActivity.class));
					}
					
				}
				else
				{
					statusImage.setImageResource(R.drawable.icon_good);
					
					mainText.setVisibility(View.GONE);
					detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
					detailText.setText(R.string.upgrade_button_upgrade_caption);
					
					if (this.subscriptionController == null)
						subscriptionButton.setOnClickListener(launchOnClick(NewRegistrationActivity.class));
					else
						this.subscriptionController.attachBuyButton(subscriptionButton);
				}
				
			}
			else {
				subscriptionButton.setVisibility(View.GONE);
			}

		}
		else
		{
			statusImage.setImageResource(R.drawable.statusgreen_sm);
	
			mainText.setVisibility(View.GONE);
			detailText.setText(R.string.main_subscription_status_active);
			detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
			
			subscriptionButton.setOnClickListener(launchOnClick(NewRegistrationActivity.class));
		}
		
	}

	@Override
	public void onPurchaseFinished(boolean valid) {
		
		if (valid)
		{
			// The licence is synced and refreshed before the button and status are redrawn.
			LicenseSync.sync(this, true, true);
			
			LicenseSync.refresh(this);
		}
		
		updateSubscriptionButton();
		refreshStatus();
		
	}

	@Override
	public void onBillingSupportedChanged(boolean supported) 
	{
		// Acts only on the first report or on a real change, so repeated identical reports do not
		// redraw the screen.
		if (this.licenseValid == null || this.licenseValid.booleanValue() != supported)
		{
			licenseValid = supported;
			
			updateSubscriptionButton();
			reconcileProtectionPrefs();
			refreshStatus();
		}
	}
	
	
	private void handleLaunchIntent(Intent intent)
	{
		if (intent != null)
		{
			if (intent.getAction() != null && intent.getAction().equals("ACTION_LICENSE_FAILURE"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.licensing_error_dialog_body);
				builder.setPositiveButton(R.string.ok, null);
				
				builder.show();
			} else if (intent.getAction() != null && intent.getAction().equals("ACTION_UNINSTALLATION_REQUEST")) {
				setUninstalling(true);
				AppLog.info("WebrootSecurity","Received ACTION_UNINSTALLATION_REQUEST");
				// A request without the "existing" extra only sets the field. The following
				// onResume then shows the uninstall confirmation instead of the usual checks.
				if (!intent.hasExtra("existing")) {
					uninstallAttempted = true;
					PrefUtils.putBoolean(this, "PREF_UNINSTALL_ATTEMPTED", false);
					
				} else if (PrefUtils.getBoolean(this, "PREV_LOST_DEVICE_PWD_PROTECT") && DeviceAdminHelper.isActive(this)) {
					PasswordPrompt.show(this, true, false, 0);
				}
				else {
					startUninstall(true);
				}
			}
		}
	}
	
	// Warns the user before the app is uninstalled.
	private void confirmUninstall() {
		// Both uninstall flags are cleared before the dialog is shown, so it appears only once per
		// request.
		AppLog.debug("WebrootSecurity", "Attempted Uninstall from settings.");
		PrefUtils.putBoolean(this, "PREF_UNINSTALL_ATTEMPTED", false);
		uninstallAttempted = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.main_uninstallation_confirmation);
		builder.setPositiveButton(R.string.yes, new UninstallConfirmClickListener(this));
		builder.setNegativeButton(R.string.no, new UninstallCancelClickListener(this));
		builder.show();
	    AppLog.debug("WebrootSecurity", "Warning dialog displayed");
	}
	
	private void startUninstall(boolean preferenceHandled) {
		// Android will not uninstall a package while it is an active device administrator, so
		// administration is dropped first and the stored flag cleared.
		if (DeviceAdminHelper.isActive(this)) {
			DeviceAdminHelper.deactivate(this);
			PrefUtils.putBoolean(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", false);
			adminRemovalPending = true;
		}
		// When not already handled, the app management settings open first, and this activity is
		// relaunched on top of them before the delete request.
		if (!preferenceHandled) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			Intent relaunchIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(relaunchIntent);
		}
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		
		// The result for request code 1 is only logged in onActivityResult.
		startActivityForResult(intent, 1);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		AppLog.infoUntagged(String.format("%d - %d", requestCode, resultCode));
		
		// Only billing results with request code 2500 are handed to the controller; all others are
		// just logged.
		if (requestCode == 2500)
		{
			AppLog.verboseUntagged("Handling billing intent.");
			
			this.subscriptionController.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	protected void onPasswordResult(boolean passwordOK, int attempts) {
		if (passwordOK) {
			startUninstall(false);
		} else {
			Toast.makeText(MainActivity.this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			// A wrong password prompts again and passes the attempt count through.
			PasswordPrompt.show(this, true, false, attempts);
		} 
	} 

}
