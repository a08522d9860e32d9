/*
 * Runs the app's home screen, which shows overall protection status, a four-slot button bar, a
 * subscription button and the uninstall flow. onCreate binds the views and handles the launch
 * intent. onResume then tidies saved preferences, places and relabels the subscription button,
 * rebuilds the bar and redraws the status. refreshStatus also creates the BillingPurchaseObserver
 * on demand and drops it when it cannot configure upgrades. That observer's callbacks
 * (onRefreshUI, onBillingSupportedChange) rerun the same refresh steps. Uninstall requests arrive
 * from the menu or an intent, pass an optional password check, then turn off device admin before
 * the system removal prompt opens.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import com.obdator.engine.ActiveProtection;
import com.obdator.security.full.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The billing observer reports back through BillingCallbacks, so the subscription button and
 * status can change after the screen has been shown.
 */
public class MainActivity extends BaseActivity implements BillingPurchaseObserver.BillingCallbacks
{

	// UI elements
	protected ImageView statusImage;
	
	protected TextView titleText;
	
	protected TextView statusText;

	/**
	 * Opens NewRemediationActivity; refreshStatus shows it only in the Yellow and Red states.
	 */
	protected Button fixItButton;
	
	/**
	 * Visible only in the Green state and hidden whenever protection is off.
	 */
	protected Button scanButton;
	
	/**
	 * Moved between two parent layouts by placeSubscriptionButton, so its parent is not fixed by
	 * the layout file.
	 */
	protected LinearLayout subscriptionButton;
	
	/**
	 * Looked up again and reconfigured on every setupButtonBar call, which runs in onCreate and
	 * each onResume.
	 */
	protected CustomLayouts.ButtonBar buttonBar;
	
	/**
	 * Shown only when LaunchersActivity.mustInstallLaunchers is true and protection is on.
	 */
	private Button extrasButton;

	// Purchase support helper
	protected BillingPurchaseObserver subscriptionController = null;

	// Last reported billing support state; null until the first report.
	protected Boolean licenseValid = null;
	
	/**
	 * Static, so it outlives this activity instance for the life of the process; startUninstall
	 * sets it when it turns device admin off, and reconcileProtectionPrefs clears it.
	 */
	private static boolean adminRemovalPending = false;
	
	/**
	 * In-memory uninstall request, set by handleLaunchIntent and used by the next onResume to show
	 * the confirmation dialog.
	 */
	private boolean uninstallAttempted = false;

	// Scanning State
	private final ScanStateReceiver scanStateReceiver = new ScanStateReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The content view must be set before setupButtonBar and the findViewById calls below, or
		// they find no views.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_new);

		this.setupButtonBar();

		statusImage = (ImageView) findViewById(R.id.StatusImage);
		titleText = (TextView) findViewById(R.id.TitleText);
		statusText = (TextView) findViewById(R.id.StatusText);
		fixItButton = (Button) findViewById(R.id.Button1);
		scanButton = (Button) findViewById(R.id.Button2);
		extrasButton = (Button) findViewById(R.id.Button3);
		
		fixItButton.setText(R.string.fix_it_button_caption);
		fixItButton.setOnClickListener(this.createActivityStartListener(NewRemediationActivity.class));
		
		scanButton.setText(R.string.main_scan_btn_caption);
		scanButton.setOnClickListener(new ScanButtonClickListener());

		extrasButton.setText(R.string.webroot_extras_launcher_btn_text);
		extrasButton.setOnClickListener(createActivityStartListener(LaunchersActivity.class));
		
		subscriptionButton = (LinearLayout) findViewById(R.id.SubscriptionButton);
		
		// Runs last so dialogs and uninstall steps start only after every view field is bound;
		// later intents come through onNewIntent.
		handleLaunchIntent(this.getIntent());
	}
	
	/**
	 * Called from onResume and onBillingSupportedChange, so license or admin changes made
	 * elsewhere are reflected here. The two blocks below are independent, and both may act in the
	 * same call.
	 */
	private void reconcileProtectionPrefs() {
			boolean cdsLicensed = LicenseManager.isLicensePaidOrGreater(this);
			boolean pendingSetting = AppPreferences.getBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE");
			boolean isEnabled = AppPreferences.getBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED");
			boolean isActive = DeviceAdminHelper.isDeviceAdminEnabled(this);
			
			boolean configuratorComplete = AppPreferences.getBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE");
			
			// Clears the pending-removal flag only when all six conditions hold: a paid-or-better
			// license, the lost-phone setting on, the admin-configured flag off, no active admin,
			// a finished configurator, and the flag itself set.
			if (cdsLicensed && pendingSetting && !isEnabled && !isActive && configuratorComplete && adminRemovalPending) {
				adminRemovalPending = false;
			}
			
			// LOLLIPOP_MR1 is API 22, so this applies from API 23 up. Without an active admin, the
			// lost-phone and SIM-watch settings are switched off so they don't stay on with
			// nothing behind them.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && !isActive) {
				AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", false);
				AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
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
		
		// When admin is not enabled but the "ild" preference is set, removeLegacyAdmin is called;
		// the preference defaults to false when absent.
		if (!DeviceAdminHelper.isDeviceAdminEnabled(this)) {
			if (AppPreferences.getBooleanPreference(getApplicationContext(), "ild", false))
				DeviceAdminHelper.removeLegacyAdmin(this);
		}
		// Placement runs before updateSubscriptionButton so the button has its final parent before
		// its content and listener are set.
		placeSubscriptionButton();
		reconcileProtectionPrefs();
		// Rebuilt on each resume so the enabled state of the slots follows the current license.
		this.setupButtonBar();
		this.updateSubscriptionButton();
	    // Registered here and unregistered in onPause, so the two calls stay paired. Unregistering
	    // a receiver that was never registered throws IllegalArgumentException.
	    this.registerReceiver(scanStateReceiver, new IntentFilter("com.obdator.security.action.SCAN_STATE_CHANGED"));

		this.refreshStatus();
		
		LaunchersActivity.installLaunchersIfNeverAsked(this);
		
		// Checks both the in-memory flag and the saved preference; confirmUninstall clears both,
		// so the dialog appears once per request.
		if (uninstallAttempted || AppPreferences.getBooleanPreference(this, "PREF_UNINSTALL_ATTEMPTED", false)) 
			confirmUninstall();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// A rotation changes the display height, which can flip the layout choice made below.
		placeSubscriptionButton();
	}

	/**
	 * Picks a layout by display height in pixels. Below 640 the button becomes a centered child of
	 * BodyLinear with 50/25 margins. Otherwise it is pinned to the bottom center of BodyLayout
	 * with 25 px side and bottom margins.
	 */
	private void placeSubscriptionButton() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if (wm.getDefaultDisplay().getHeight() < 640) {
			// The view is removed from its current parent first, because addView throws
			// IllegalStateException for a view that already has one.
			ViewGroup root = (ViewGroup) subscriptionButton.getParent();
			root.removeView(subscriptionButton);
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.BodyLinear);
			// The params copy the container's own width and height; on extra-large displays the
			// width is replaced with getXLargeWidth.
			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(linearLayout.getLayoutParams());
			if (IsXLargeDisplay(this))
				newParams.width = getXLargeWidth(this);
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
			if (IsXLargeDisplay(this))
				newParams.width = getXLargeWidth(this);
			subscriptionButton.setGravity(Gravity.CENTER);
			subscriptionButton.setPadding(10, 4, 10, 4);
			relativeLayout.addView(subscriptionButton, newParams);
			subscriptionButton.setLayoutParams(newParams);
		}
	}
	
	@Override
	protected void onPause() 
	{
		// Unregistered before super.onPause, matching the registration in onResume.
		this.unregisterReceiver(scanStateReceiver);
		super.onPause();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// The controller is null until the first refreshStatus, which runs in onResume after
		// onStart. So on a first launch it gets no onStart; it is also null after refreshStatus
		// has dropped it.
		if (subscriptionController != null)
			subscriptionController.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

        if (subscriptionController != null)
        	subscriptionController.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	    if (this.subscriptionController != null)
	    {
	    	subscriptionController.onDestroy();
	    }
	}
	
	/**
	 * Builds the status area from two inputs: LicenseManager's shutdown state and
	 * AppStateManager's Green/Yellow/Red state. It then sets the badges, ensures a billing
	 * controller and refreshes the notification. ScanStateReceiver, onRefreshUI and
	 * onBillingSupportedChange all call it.
	 */
	protected void refreshStatus()
	{

		// Set main status UI ..
		this.logShieldState();
		
		// In expired shutdown every action button is hidden and only the red warning remains.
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
			this.refreshActivityTitle();
			
			// Protection is on ...
			switch (AppStateManager.getAppState(this))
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

			// Red differs from Yellow only in the image; both show the fix button and hide scan.
			case Red:
				titleText.setText(getResources().getString(R.string.main_status_warning));
					
				statusImage.setImageResource(R.drawable.statusred);
				statusText.setText(R.string.main_status_items_need_attention);
					
				fixItButton.setVisibility(View.VISIBLE);
				scanButton.setVisibility(View.GONE);
					
				break;
			}
			
			extrasButton.setVisibility(LaunchersActivity.mustInstallLaunchers(this) ? View.VISIBLE : View.GONE);				
			
		}
		
		// Update button bar items.
		
		int count = AppStateManager.getSecurityIssuesCount(this);
		
		// Slot 1's badge is red only in the Red state; for example, 3 issues in Yellow show a
		// yellow "3".
		boolean safeFiles = (AppStateManager.getAppState(this) == AppStateManager.AppState.Red);
		
		// A count of zero passes an empty string, which is how the badge text is cleared.
		this.buttonBar.setCalloutBadge(1, count > 0 ? String.valueOf(count) : "",  safeFiles ? ButtonWithBadge.CalloutColor.Red : ButtonWithBadge.CalloutColor.Yellow);

		int count1 = AppStateManager.getIdentityAndPrivacyIssuesCount(this);
		// The identity and privacy badge on slot 2 is always yellow.
		buttonBar.setCalloutBadge(2, count1 > 0 ? String.valueOf(count1) : "", ButtonWithBadge.CalloutColor.Yellow);

		if (this.subscriptionController == null)
		{
		   // Created on demand, so the observer is not built until the first status refresh.
		   this.subscriptionController = new BillingPurchaseObserver(this, getHandler(), subscriptionButton);
		}
		
		// When configuration fails the controller is discarded. The next refreshStatus builds a
		// new one and tries again, and the lifecycle calls skip it while it is null.
		if (!this.subscriptionController.configureUpgradeTrialFunctionality())
		{
			this.subscriptionController = null;
		}
		
		WebrootNotificationManager.refreshNotification(this);
	}
	
	//-----------------------------------------------------------
	// Menus
	//-----------------------------------------------------------	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		super.onCreateOptionsMenu(menu);

		// Menu.FIRST is 1, so the ids are Settings 1, Register 2, Change Password 3, About 5 and
		// Uninstall 6. These match the cases in onOptionsItemSelected. All items use order 0, so
		// they appear in the order added.
		int SETTINGS_MENU_ITEM = Menu.FIRST;
		MenuItem item1 = menu.add(0, SETTINGS_MENU_ITEM, 0, R.string.settings_menu_item);
		item1.setIcon(R.drawable.ic_menu_settings);
		item1.setShortcut('0', 's');
		
		// The change-password item is added only when the useWebrootPortal build option is on.
		if (BuildOptions.getBooleanBuildOption(this, "useWebrootPortal")) {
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
		// The result of super is ignored; this switch alone decides what the item does.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) 
		{
		
		case 1: // Settings		
			Intent settingsActivity = new Intent(getApplicationContext(),PreferencesActivity.class);
			// Opens the preferences screen with page 2 in its "page" extra.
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
			
        case 4: // Extras
        	LaunchersActivity.installLaunchers(this);
        	return true;
				        
        case 5: // About
        	Intent aboutActivity = new Intent(getApplicationContext(), NewAboutActivity.class);
			startActivity(aboutActivity);
            return true;	   
			
        case 6: // Uninstall
        	// With password protection on and admin active, the password prompt runs first and its
        	// answer arrives in checkPasswordResult. Otherwise removal starts at once and also
        	// opens the app settings screen.
        	if (AppPreferences.getBooleanPreference(getApplicationContext(), "PREV_LOST_DEVICE_PWD_PROTECT") && DeviceAdminHelper.isDeviceAdminEnabled(this)) {
					CheckPasswordAsyncTask.promptForPassword(this, true, false, 0);
			} else 
				startUninstall(false);
            return true;				
        
        default:
        	
        	return false;
        	
		}
	}
	
	/**
	 * Logs the install, file system, execution and dialer shield flags as ON or OFF at verbose
	 * level.
	 */
	private void logShieldState()
	{
		Log.v("WebrootSecurity", String.format("Shield state: IS:%s; FS:%s; ES:%s; DS:%s",
				ActiveProtection.getInstallShieldEnabled(this) ? "ON" : "OFF",
				ActiveProtection.getFileSystemShieldEnabled(this) ? "ON" : "OFF",
				ActiveProtection.getExecutionShieldEnabled(this) ? "ON" : "OFF",
				ActiveProtection.getDialerShieldEnabled(this) ? "ON" : "OFF"));
	}
	
	/**
	 * Protection counts as off only in the expired-shutdown license state. This one test hides the
	 * action buttons and disables all bar slots.
	 */
	private boolean isProtectionOff()
	{
		return LicenseManager.isExpiredShutdown(this);
	}
	
	//-----------------------------------------------------------
	// Window Helpers
	//-----------------------------------------------------------	
	
	private void setupButtonBar()
	{
		// Sets four slots: security, identity and privacy, an empty slot 3, and help. Passing 0
		// and null clears a slot.
		buttonBar = (CustomLayouts.ButtonBar)this.findViewById(R.id.mainButtonBar);

		buttonBar.setParameters(1, R.string.home_btn_security, this.createActivityStartListener(NewSecurityActivity.class));
		buttonBar.setEnabled(1, !this.isProtectionOff());

		// Slot 2 is cleared only when both the lost-device and call/SMS block features are hidden
		// by build options.
		if (BuildOptions.getBooleanBuildOption(this, "hideFeatureLDP") && BuildOptions.getBooleanBuildOption(this, "hideFeatureCallSMSBlock")) {
			buttonBar.setParameters(2, 0, null);
		} else {
			buttonBar.setParameters(2, R.string.home_btn_idnprivacy, this.createActivityStartListener(NewIdAndPrivacyActivity.class));
		}
		buttonBar.setEnabled(2, !this.isProtectionOff());

		buttonBar.setParameters(3, 0, null);
		buttonBar.setEnabled(3, !isProtectionOff());

		buttonBar.setParameters(4, R.string.help, this.createHelpListener(""));
		buttonBar.setEnabled(4, !this.isProtectionOff());

	}
	
	/**
	 * Matches response case-insensitively: "NetworkError" and "Exception" get error dialogs. Any
	 * other value gets an info dialog naming the next scheduled sync time.
	 */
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
			// Builds today's date with the saved alarm hour, minute and second, using the Date
			// constructor that takes a year-offset and a month.
			Date dt2 = new Date(dt1.getYear(), dt1.getMonth(), dt1.getDate(), AppPreferences.getIntPreference(this,"PREF_ALARM_HOUR"),
					AppPreferences.getIntPreference(this,"PREF_ALARM_MINUTE"), AppPreferences.getIntPreference(this,"PREF_ALARM_SECOND"));
			
			// Moves the time to tomorrow when it has passed or is under 30 minutes (1,800,000 ms)
			// away. At 14:50 with a 15:10 alarm the gap is 20 minutes, so tomorrow's 15:10 is
			// used. A 13:00 alarm has already passed and moves as well.
			if (dt2.getTime() <= dt1.getTime() || (dt2.getTime() - dt1.getTime()) < 30 * 60 * 1000) {
				// Force calculating dates from tomorrow to prevent immediate
				// sync if run too close to scheduled sync
				dt2.setTime(dt2.getTime() + 24*60*60*1000);
			}
			
			builder.setMessage(String.format(getString(R.string.license_update_message), this.formatReminderTime(dt2)));
			builder.setPositiveButton(R.string.scanning_continue_button_caption, null);	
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
		// Adds one hour, then zeroes minutes and seconds, which gives the start of the next hour:
		// 15:10 becomes 16:00, and 15:00 also becomes 16:00.
		Calendar sc = new GregorianCalendar();
		sc.setTime(dt);
		sc.add(Calendar.HOUR, 1);

		sc.set(Calendar.MINUTE, 0);
	    sc.set(Calendar.SECOND, 0);
	    
		return DateFormat.format("MMM dd, yyyy hh:mm A", sc.getTime());
	}	
	
	/**
	 * Chooses the subscription button's content and click target from the license type, days left,
	 * billing support, build options and a pending-order preference. Called from onResume and both
	 * billing callbacks.
	 */
	private void updateSubscriptionButton()
	{
		LicenseType state = LicenseManager.getLicenseType(this);
				
		int daysRemaining = LicenseManager.getDaysUntilExpire(this);
		
		// Paid or Complete with more than 30 days left counts as active; at exactly 30 days the
		// same license counts as expiring instead.
		boolean paidActive = (state == LicenseType.Paid || state == LicenseType.Complete) && daysRemaining > 30;
		// Any trial counts as near expiration, whatever its days remaining.
		boolean nearExpiration = state == LicenseType.Trial;
		// Paid licence within 30 days of expiring, or any trial
		boolean expiring = ((state == LicenseType.Paid || state == LicenseType.Complete) && daysRemaining <= 30) || nearExpiration;
		boolean unpurchased = (state == LicenseType.Expired || state == LicenseType.ExpiredShutdown);
		// True only after billing has reported itself supported and an order response is still
		// pending; licenseValid is null before that first report.
		boolean isPurchase_Pending = this.licenseValid != null && this.licenseValid && AppPreferences.getBooleanPreference(this, "PREF_ORDER_RESPONSE_PENDING");
		boolean purchaseViaCart = BuildOptions.getBooleanBuildOption(this, "purchaseViaWebrootCart");
		
		// These locals hide the fields of the same names. Here statusImage is the small glyph
		// inside the subscription button, not the main status image.
		LinearLayout subscriptionButton = (LinearLayout)this.findViewById(R.id.SubscriptionButton);
		ImageView statusImage = (ImageView)this.findViewById(R.id.SubscriptionButtonGlyph);
		TextView mainText = (TextView)this.findViewById(R.id.SubscriptionButtonTitle);
		TextView detailText =  (TextView)this.findViewById(R.id.SubscriptionButtonSubtitle);

		// Views are reused across calls and each branch sets only what it changes, so visibility,
		// typeface and background are reset to defaults first.
		statusImage.setVisibility(View.VISIBLE);
		subscriptionButton.setVisibility(View.VISIBLE);
		mainText.setVisibility(View.VISIBLE);
		detailText.setTypeface(detailText.getTypeface(), Typeface.NORMAL);
		subscriptionButton.setBackgroundResource(R.drawable.subscription_button);
		
		// The branches are tried in order and the first match wins. The hide option beats
		// everything, then Complete licenses or binaries, then in-app purchase, then the cart,
		// then the pending or not-expiring case, and finally the active display.
		if (BuildOptions.getBooleanBuildOption(this, "hideSubscriptionButton"))
		{
			subscriptionButton.setVisibility(View.GONE);
		}
		else if ((state == LicenseType.Complete || LicenseManager.isCompleteBinary(this)) && expiring)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expiring);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// The two strings are joined into one format, and daysRemaining fills its placeholder.
			detailText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + getString(R.string.main_subscription_status_renew_now_expiring), daysRemaining));
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
		}
		else if ((state == LicenseType.Complete || LicenseManager.isCompleteBinary(this)) && unpurchased)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expired);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			detailText.setText(R.string.main_subscription_status_renew_now_expired);
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
		}
		else if (LicenseManager.allowAndroidMarketInAppPurchasing(this) && expiring)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expiring);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// For a trial the title is hidden and a single centered buy-now line shows the days
			// left.
			if (nearExpiration) {
				mainText.setVisibility(View.GONE);
				detailText.setGravity(Gravity.CENTER);
				detailText.setText(String.format(getString(R.string.trial_expiration_buy_now), daysRemaining));
			} else
				detailText.setText(String.format(getString(R.string.main_subscription_status_days_remaining) + "\n" + getString(R.string.main_subscription_status_renew_now_expiring), daysRemaining));
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			// With a billing controller the button starts an in-app upgrade; otherwise it opens
			// the registration screen.
			if (this.subscriptionController != null) {
				this.subscriptionController.setupUpgradeButton(subscriptionButton);
			} else {
				subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}
		}
		else if (LicenseManager.allowAndroidMarketInAppPurchasing(this) && unpurchased)
		{
			statusImage.setVisibility(View.GONE);
			
			mainText.setText(R.string.main_subscription_status_expired);
			mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			detailText.setText(R.string.main_subscription_status_renew_now_expired);
			subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
			
			if (this.subscriptionController != null) {
				this.subscriptionController.setupUpgradeButton(subscriptionButton);
			} else {
				subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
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
				
				subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}
			else if (unpurchased)
			{
				
				statusImage.setVisibility(View.GONE);
				
				mainText.setText(R.string.main_subscription_status_expired);
				mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				detailText.setText(R.string.main_subscription_status_renew_now_expired);
				subscriptionButton.setBackgroundResource(R.drawable.expiring_subscription_button);
				
				subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
				
			}
			else if (LicenseManager.getLicenseType(this) == LicenseType.Free)
			{
				statusImage.setImageResource(R.drawable.icon_good);
				
				mainText.setVisibility(View.GONE);
				detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
				detailText.setText(R.string.upgrade_button_upgrade_caption);
				
				subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}
			else if (LicenseManager.getLicenseType(this) == LicenseType.Paid)
			{
				statusImage.setImageResource(R.drawable.statusgreen_sm);
				
				mainText.setVisibility(View.GONE);
				detailText.setText(R.string.main_subscription_status_active);
				detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
				
				subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
			}
		}
		else if (!paidActive && (!expiring || isPurchase_Pending))
		{
			// A pending purchase reuses the expiring, expired or upgrade layouts and wires the
			// button to the controller when one exists.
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
						this.subscriptionController.setupUpgradeButton(subscriptionButton);
					} else {
						subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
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
						this.subscriptionController.setupUpgradeButton(subscriptionButton);
					} else {
						subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
					}
					
				}
				else
				{
					statusImage.setImageResource(R.drawable.icon_good);
					
					mainText.setVisibility(View.GONE);
					detailText.setTypeface(detailText.getTypeface(), Typeface.BOLD);
					detailText.setText(R.string.upgrade_button_upgrade_caption);
					
					if (this.subscriptionController == null)
						subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
					else
						this.subscriptionController.setupUpgradeButton(subscriptionButton);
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
			
			subscriptionButton.setOnClickListener(createActivityStartListener(NewRegistrationActivity.class));
		}
		
	}

	@Override
	public void onRefreshUI(boolean valid) {
		
		if (valid)
		{
			Configurator.setUpgrade(this, true, true);
			
			Configurator.checkConfiguration(this);
		}
		
		updateSubscriptionButton();
		refreshStatus();
		
	}

	@Override
	public void onBillingSupportedChange(boolean supported) 
	{
		// Acts only on the first report, while licenseValid is still null, or when support
		// actually changes; repeated identical reports do nothing.
		if (this.licenseValid == null || this.licenseValid.booleanValue() != supported)
		{
			licenseValid = supported;
			
			// Runs after licenseValid is stored, because updateSubscriptionButton reads it for the
			// pending-purchase check.
			updateSubscriptionButton();
			reconcileProtectionPrefs();
			refreshStatus();
		}
	}
	
	
	private void handleLaunchIntent(Intent intent)
	{
		if (intent != null)
		{
			// Handles two actions: a license failure shows an error dialog, and an uninstall
			// request starts the removal flow. Any other action, or a null intent, does nothing.
			if (intent.getAction() != null && intent.getAction().equals("ACTION_LICENSE_FAILURE"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.licensing_error_dialog_body);
				builder.setPositiveButton(R.string.ok, null);
				
				builder.show();
			} else if (intent.getAction() != null && intent.getAction().equals("ACTION_UNINSTALLATION_REQUEST")) {
				// Flags the base activity as uninstalling before any prompt; the No button in
				// confirmUninstall clears it again.
				setUninstalling(true);
				Log.i("WebrootSecurity","Received ACTION_UNINSTALLATION_REQUEST");
				// Without the "existing" extra, the request is deferred to the confirmation dialog
				// in onResume. The saved flag is cleared so that only the in-memory flag triggers
				// it.
				if (!intent.hasExtra("existing")) {
					uninstallAttempted = true;
					AppPreferences.setBooleanPreference(this, "PREF_UNINSTALL_ATTEMPTED", false);
					
				} else if (AppPreferences.getBooleanPreference(this, "PREV_LOST_DEVICE_PWD_PROTECT") && DeviceAdminHelper.isDeviceAdminEnabled(this)) {
					CheckPasswordAsyncTask.promptForPassword(this, true, false, 0);
				}
				else {
					// true skips opening the app settings screen and goes straight to the system
					// removal prompt.
					startUninstall(true);
				}
			}
		}
	}
	
	// Warns the user before the app is uninstalled.
	private void confirmUninstall() {
		Log.d("WebrootSecurity", "Attempted Uninstall from settings.");
		// Both flags are cleared before the dialog shows, so a later resume does not show it
		// again.
		AppPreferences.setBooleanPreference(this, "PREF_UNINSTALL_ATTEMPTED", false);
		uninstallAttempted = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.main_uninstallation_confirmation);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startUninstall(true);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setUninstalling(false);
			}
		});
		builder.show();
	    Log.d("WebrootSecurity", "Warning dialog displayed");
	}
	
	/**
	 * Device admin is turned off first, since Android will not uninstall an app while its device
	 * admin is active. The static flag records that a removal is pending.
	 */
	private void startUninstall(boolean preferenceHandled) {
		if (DeviceAdminHelper.isDeviceAdminEnabled(this)) {
			DeviceAdminHelper.disableDeviceAdministrator(this);
			AppPreferences.setBooleanPreference(this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", false);
			adminRemovalPending = true;
		}
		// Only the menu and password paths pass false. They open the system's app management
		// screen without history, then restart this activity on top of it before the removal
		// prompt.
		if (!preferenceHandled) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			Intent relaunchIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(relaunchIntent);
		}
		// Asks the system to uninstall this package; the result comes back to onActivityResult
		// with request code 1.
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		
		startActivityForResult(intent, 1);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Also receives request code 1 from startUninstall's removal prompt, whose result is only
		// logged here.
		Log.i(String.format("%d - %d", requestCode, resultCode));
		
		// Results are only logged: the store's billing service answers through its broadcasts,
		// not through activity results.
	}
	
	@Override
	protected void checkPasswordResult(boolean passwordOK, int attempts) {
		if (passwordOK) {
			startUninstall(false);
		} else {
			Toast.makeText(MainActivity.this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
			CheckPasswordAsyncTask.promptForPassword(this, true, false, attempts);
		} 
	} 

	/**
	 * Scan: opens the antivirus screen with its scan action (0), which starts the scan.
	 */
	private class ScanButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
			intent.putExtra("action", 0);
			startActivity(intent);
		}
	}

	/**
	 * Refreshes the status when a scan starts or ends.
	 */
	private class ScanStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent and action are checked even though the filter already limits the action.
			// The receiver runs on the main thread, so refreshStatus can update views directly.
			if (intent != null && "com.obdator.security.action.SCAN_STATE_CHANGED".equals(intent.getAction())) {
				refreshStatus();
			}
		}
	}
}
