/*
 * First configurator screen: it records that setup has started, then runs an install check on
 * every resume. Once the check calls onPackageChosen, it reveals the EULA and about links and an
 * agree-and-launch button. checkPhoneNumberAndStart reads and validates the device number and may
 * start an asynchronous keycode lookup behind a progress dialog; onKeycodeReceived then opens
 * account creation with the results. onUninstallFinished starts a new check when its result is
 * false.
 */
package com.obdator.security;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.security.full.R;

public class ConfiguratorWelcomeScreen extends BaseActivity implements EulaCallback, InstallCheckCallback, UninstallCallback {
    private String devicePhoneNumber = null;
    private SingleInstallCheckTask accountCheckTask = null;
    private ProgressDialog progressDialog;
    /**
     * Set in onDestroy so that a lookup result arriving after destruction is ignored by
     * onKeycodeReceived.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configurator_screen);
        findViewById(R.id.top_banner).setVisibility(View.VISIBLE);

        // Initialize screen elements
        ((TextView) findViewById(R.id.header_text)).setText(R.string.configurator_welcome_header);
        TextView tv = (TextView) findViewById(R.id.main_text);
        if (LicenseManager.isLicensePaidOrGreater(this)) {
        	tv.setText(R.string.configurator_welcome_paid_text);
        } else {
        	tv.setText(R.string.configurator_welcome_free_text);
        }
        ((TextView) findViewById(R.id.footer_text)).setText(R.string.configurator_welcome_footer);

        // Marks setup as started as soon as this screen is created, before the user agrees to
        // anything.
        AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_STARTED", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause clears the task, so each return to this screen starts a fresh install check.
        if (accountCheckTask == null) {
            accountCheckTask = new SingleInstallCheckTask(this, true, this);
            accountCheckTask.startTask(new Void [0]);
        }
        if (IsXLargeDisplay(this)) {
            View frame = findViewById(R.id.body_frame);
            if (frame != null) {
                ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
                layoutParams.width = getXLargeWidth(this);

                frame.setLayoutParams(layoutParams);
            }
            frame = findViewById(R.id.button_frame);
            if (frame != null) {
                ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
                layoutParams.width = getXLargeWidth(this);

                frame.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
        if (accountCheckTask != null) {
            // Remove the dialog in case we are unloaded while it's still visible
            accountCheckTask.dismissDialog();
            accountCheckTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the dialog is dismissed, so a late callback sees it at once.
        destroyed = true;
        dismissProgressDialog();
        progressDialog = null;
        super.onDestroy();
    }


    /**
     * Called through InstallCheckCallback. The packageName argument is not used; the call only
     * reveals the EULA text, the about link and the agree button.
     */
    @Override
    public void onPackageChosen(String packageName) {
        Button nextButton = (Button) findViewById(R.id.next_button);
        TextView eula = (TextView) findViewById(R.id.eulaLink);
        TextView about = (TextView) findViewById(R.id.aboutLink);
        eula.setVisibility(View.VISIBLE);
        about.setVisibility(View.VISIBLE);
        about.setPaintFlags(about.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        about.setOnClickListener(new WelcomeScreenAboutListener(this));

        // The EULA line is white text naming the agree button's label, followed by an underlined
        // link label in blue. setLinkTarget makes the whole TextView open the eula_link_target URL
        // in a browser.
        eula.setText(Html.fromHtml("<font color=white>" + String.format(getString(R.string.eula_acceptance), getString(R.string.agree_launch)) + " </font><font color=#5882FA><u>" + getString(R.string.eula_link_label) + "</u></font>"));
        nextButton.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 5);
        nextButton.setLayoutParams(params);
        nextButton.setText(R.string.agree_launch);

        setLinkTarget(eula, R.string.eula_link_target);

        nextButton.setOnClickListener(new WelcomeScreenListener(this));
    }

    private void setLinkTarget(TextView link, int urlResId) {
		link.setOnClickListener(createBrowserListener(getString(urlResId)));
	}

	/**
	 * The number is kept only if telephony is enabled and PhoneUtils accepts it; otherwise it
	 * stays null.
	 */
	final void checkPhoneNumberAndStart() {
        // Gather & validate phone number
        devicePhoneNumber = null;
        if (PhoneUtils.isDeviceTelephonyEnabled(this)) {
            devicePhoneNumber = PhoneUtils.getDevicePhoneNumber(this);
            if (!PhoneUtils.isValidNumber(this, devicePhoneNumber))
                devicePhoneNumber = null;
        }

        // Look up a keycode for the device phone number
        if (devicePhoneNumber != null && BuildOptions.getBooleanBuildOption(this, "phoneNumberLookup") && isJapaneseLocale()) {
            // The number lookup runs only with a valid number, the phoneNumberLookup build option
            // and a ja or jp locale. If its startLookup returns false, control skips the
            // trialLookup branch because of the else-if and goes straight to
            // startAccountCreation(null).
            PhoneNumberLookupTask phoneNumberTask = new PhoneNumberLookupTask();
            phoneNumberTask.setCallback((EulaCallback) this);
            if (phoneNumberTask.startLookup(getApplicationContext(), devicePhoneNumber)) {
                showProgressDialog();
                return;
            }
        }
        else if ( BuildOptions.getBooleanBuildOption(this, "trialLookup") ) {
        	// The trial lookup runs only when the number-lookup branch was not taken. If it
        	// starts, its result arrives through onKeycodeReceived.
        	PhoneNumberLookupTask phoneNumberTask = new PhoneNumberLookupTask();
            phoneNumberTask.setCallback((EulaCallback) this);
        	if ( phoneNumberTask.startLookup( getApplicationContext() ) ) {
        		showProgressDialog();
        		return;
        	}
        }
        // Reached when no lookup started, so account creation opens with no keycode.
        startAccountCreation(null);
    }

    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);
    }

    /**
     * Dismissal can throw if the window is already gone, so any exception is swallowed here.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // No exception handling required
        }
    }

    /**
     * Each extra is added only when its value is non-empty, and the existing flag is added only
     * when an account user name is already stored. finish removes the welcome screen from the back
     * stack.
     */
    private void startAccountCreation(String keycode) {
        Intent i = new Intent(getApplicationContext(), AccountCreationActivity.class);
        if (!TextUtils.isEmpty(LicenseManager.getAccountUserName(this)))
            i.putExtra("existing", true);
        if (!TextUtils.isEmpty(devicePhoneNumber))
            i.putExtra("EXTRAS_DEVICE_PHONE_NUMBER", devicePhoneNumber);
        if (!TextUtils.isEmpty(keycode))
            i.putExtra("EXTRAS_KEYCODE_FOR_DEVICE_PHONE_NUMBER", keycode);
        startActivity(i);
        finish();
    }

    @Override
    public void onKeycodeReceived(String keycode) {
        // Drops lookup results that arrive after destruction, so no activity is started from a
        // dead screen.
        if (destroyed)
            return;
        dismissProgressDialog();
        startAccountCreation(keycode);
    }

    private boolean isJapaneseLocale() {
        String currentLocale = getResources().getConfiguration().locale.toString();
        // Compares locale string prefixes: "ja_JP" matches, while "en_US" does not.
        return currentLocale.startsWith("jp") || currentLocale.startsWith("ja");
    }

    @Override
    public void onUninstallFinished(Boolean result) {
        // A false result starts a new install check; true only clears the task reference.
        if (result == false) {
            accountCheckTask = null;
            accountCheckTask = new SingleInstallCheckTask(this, true, this);
            accountCheckTask.startTask(new Void [0]);
        } else {
            accountCheckTask = null;
        }
    }
}
