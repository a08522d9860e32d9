/*
 * Drives the about screen: it shows the app and definition versions, link texts that open web
 * pages, and license-dependent panels for days left, product name, buy-now and upgrade controls.
 * refreshUI recomputes all of this from LicenseManager and runs from onCreate, onResume and the
 * billing callback onRefreshUI. A BillingPurchaseObserver is created lazily inside refreshUI for
 * trial, free and expired licenses. It is dropped when its setup fails and receives the activity's
 * start, stop and destroy events. A gesture drawn on the overlay that the raw gesture library
 * recognizes with a high enough score opens the support screen.
 */
package com.obdator.security;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdator.engine.Definitions;

import java.util.ArrayList;

public class NewAboutActivity extends BaseActivity 
    implements BillingPurchaseObserver.BillingCallbacks {
    /**
     * Loaded once in onCreate and read by the gesture listener; if loading fails, the activity
     * finishes.
     */
    private GestureLibrary m_library = null;
    private Button m_buyNowButton;
    private Button m_upgradeButton;
    protected BillingPurchaseObserver m_billingPurchaseObserver = null;
    /**
     * Null until the first onBillingSupportedChange callback stores the reported support flag.
     */
    protected Boolean m_billingSupported = null;
    
    private GestureOverlayView m_gestureView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_about);
        
        // Set the product version number in the about screen
        TextView versionText = (TextView) findViewById(R.id.aboutVersionText);
        try
        {
        	// Shows the installed package's versionName; if the package lookup fails, a fixed
        	// fallback string is shown instead.
        	versionText.setText(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException nnf)
        {
	    	versionText.setText("2.0.0.0");
        }     

        linkify((TextView) findViewById(R.id.aboutWebrootLinkText), 
                R.string.about_webroot_link_text, 
                R.string.about_company_url);

        linkify((TextView) findViewById(R.id.aboutForumsLinkText),
                R.string.about_support_link_text,
                R.string.about_support_link_target);
        
        linkify((TextView) findViewById(R.id.openSourceLicenses),
                R.string.about_open_source_licenses,
                R.string.about_open_source_target);
        
        m_buyNowButton = (Button) findViewById(R.id.aboutBuyNowButton);
        m_upgradeButton = (Button) findViewById(R.id.upgradeBtn);
        
        // Initialize gesture library
        m_library = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // finish() does not return early, so the rest of onCreate, including the listener and
        // refreshUI, still runs before the activity closes.
        if (!m_library.load()) finish();
        
        // attach listener to gesture overlay view; a recognized gesture opens the support screen
        m_gestureView = (GestureOverlayView) findViewById(R.id.gestureView);
        m_gestureView.addOnGesturePerformedListener(
                new GestureOverlayView.OnGesturePerformedListener() {
                    public void onGesturePerformed(
                            GestureOverlayView overlay, Gesture gesture) {
                        
                        // recognize returns predictions best first, so only the top match is
                        // checked; when there is no match the list is empty and nothing happens.
                        ArrayList<Prediction> predictions = m_library.recognize(gesture);
                        if (predictions.size() > 0) {
                            Prediction prediction = predictions.get(0);
                            Log.d("WebrootSecurity", "score: " + prediction.score);
                            // Scores above 1.5 open the support screen, so a top score of 2.3
                            // opens it while a score of 1.2 does nothing.
                            if (prediction.score > 1.5d) {
                                startActivity(new Intent(NewAboutActivity.this, SupportActivity.class));
                            }
                        }
                    }
                });
        
        refreshUI();
        }
    
    /**
     * Underlines the whole legalTextId string, colours it like a link, and makes a tap open the
     * webAddrId address through createBrowserListener.
     */
    private void linkify(TextView tv, int legalTextId, int webAddrId) {
        SpannableString content = new SpannableString(getString(legalTextId));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        tv.setTextColor(tv.getLinkTextColors());
        tv.setOnClickListener(createBrowserListener(getString(webAddrId)));
    }
    
    @Override 
    protected void onResume() {
      super.onResume();
      refreshUI();
    }

    /**
     * daysLeftText and daysLeft are read only when the panel is shown, so callers may pass null
     * with showDaysLeft false; inside the grace period the panel stays hidden even when
     * showDaysLeft is true.
     */
    private void setDaysLeft(boolean showDaysLeft, Integer daysLeftText, Integer daysLeft) {
        // If we're within grace period, then don't show the days left
        boolean show = showDaysLeft;
        if (BillingResponseHandler.isWithinGrace(this))
            show = false;
        
        if (show) {
            findViewById(R.id.aboutDaysLeft).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.aboutDaysLeftHeader)).setText(getString(daysLeftText) + ":");
            ((TextView) findViewById(R.id.aboutDaysInTrialText)).setText(daysLeft.toString());
        } else {
            findViewById(R.id.aboutDaysLeft).setVisibility(View.GONE);
        }
    }
    
    private void refreshUI() {
        ((TextView) findViewById(R.id.aboutDefinitionSetText)).setText(Definitions.getDefsVersion(this));
        
        // Every branch below sets the days-left panel, both boxes and the product title, so the
        // screen reflects the current license on each refresh.
        LicenseType licenseType = LicenseManager.getLicenseType(getApplicationContext());
        
        if (licenseType == LicenseType.Trial) {
            setDaysLeft(true, R.string.days_left_in_free_trial, LicenseManager.getDaysUntilExpire(getApplicationContext()));

            findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.GONE);
            findViewById(R.id.aboutBuyNowBox).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.aboutProductText)).setText(R.string.activity_title_trial);
        } else if (licenseType == LicenseType.Free) {
            // A lowercase comparison of the package name picks out the full product; when its
            // account is not set up, days left shows 0 and neither purchase box appears.
            if (getPackageName().toLowerCase().equals("com.obdator.security.full") && !MobilePortal.accountSetupComplete(this)) {
              // If this is the full product, and the account is not registered, just show the message about the account.
              setDaysLeft(true, R.string.days_left_in_subscription, 0);
              findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.GONE);
              findViewById(R.id.aboutBuyNowBox).setVisibility(View.GONE);
              ((TextView) findViewById(R.id.aboutProductText)).setText(R.string.webroot_mobile_security);              
            } else {
              setDaysLeft(false, null, null);
              
              // Only show More Features if setup complete and in-app purchasing is allowed
              if (LicenseManager.accountSetupComplete(this) && LicenseManager.allowAndroidMarketInAppPurchasing(this))
                  findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.VISIBLE);
              else
                  findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.GONE);
              findViewById(R.id.aboutBuyNowBox).setVisibility(View.GONE);
              ((TextView) findViewById(R.id.aboutProductText)).setText(R.string.webroot_mobile_security_basic);
              
              // The observer is non-null here only from an earlier refresh; on the first call from
              // onCreate, the upgrade button is instead passed to the new observer created below.
              if (m_billingPurchaseObserver != null)
                  m_billingPurchaseObserver.setupUpgradeButton(m_upgradeButton);
            }
        } else {
            setDaysLeft(true, R.string.days_left_in_subscription, LicenseManager.getDaysUntilExpire(getApplicationContext()));
            
            findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.GONE);
            findViewById(R.id.aboutBuyNowBox).setVisibility(View.GONE);
            
            if (licenseType == LicenseType.Complete)
                ((TextView) findViewById(R.id.aboutProductText)).setText(R.string.activity_title_complete);
            else
                ((TextView) findViewById(R.id.aboutProductText)).setText(R.string.webroot_mobile_security);
        }
        
        // Setup our billing object
        if (m_billingPurchaseObserver == null) {
            // Created once and bound to the button the user should see: Buy Now for trials,
            // Upgrade for free or expired licenses; other license types get no observer.
            if (licenseType == LicenseType.Trial)
                m_billingPurchaseObserver = new BillingPurchaseObserver(this, getHandler(), m_buyNowButton); // This is a trial user, have Buy Now updated when upgrade info available
            else if (licenseType == LicenseType.Free || licenseType == LicenseType.Expired)
                m_billingPurchaseObserver = new BillingPurchaseObserver(this, getHandler(), m_upgradeButton); // This is a free user, have Upgrade updated when upgrade info available
        }
        // Runs on every refresh; a false result drops the observer, and because the field is then
        // null, the next refresh creates a fresh one.
        if (m_billingPurchaseObserver != null)
            // Start handling upgrade/trial functionality - if it fails, turn off functionality
            if (!m_billingPurchaseObserver.configureUpgradeTrialFunctionality())
                m_billingPurchaseObserver = null;
        
        // When in-app purchasing is allowed, both boxes are hidden here, overriding the earlier
        // choices; More Features then appears only through onBillingSupportedChange.
        if (LicenseManager.allowAndroidMarketInAppPurchasing(this)) {
            findViewById(R.id.aboutBuyNowBox).setVisibility(View.GONE);
            findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.GONE);
        }
        
        TextView linkTextEULA = (TextView) findViewById(R.id.aboutEulaLink);
        // An empty EULA target hides the link; otherwise the link gets the default link colour and
        // a tap opens the target in a browser.
        if (!getString(R.string.about_eula_link_target).equals("")) {
            linkTextEULA.setTextColor(linkTextEULA.getLinkTextColors().getDefaultColor());
            linkTextEULA.setOnClickListener(createBrowserListener(getString(R.string.about_eula_link_target)));            
        } else  
            linkTextEULA.setVisibility(View.GONE);
    }        
    
    @Override
    protected void onStart() {
        super.onStart();
        // The observer can be null for license types other than trial, free or expired, or after a
        // failed setup, hence the check in each lifecycle method.
        if (m_billingPurchaseObserver != null)
            m_billingPurchaseObserver.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (m_billingPurchaseObserver != null)
            m_billingPurchaseObserver.onStop();
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_billingPurchaseObserver != null)
            m_billingPurchaseObserver.onDestroy();
    }

    /**
     * After a purchase we get a callback through this method to toggle the currently 
     * displayed license.
     */
    public void onRefreshUI(boolean reconfigure)
    {       
        // With reconfigure set, the upgrade is recorded and the configuration is checked before
        // refreshUI, so the redrawn screen follows that configuration step.
        if (reconfigure) {
            Configurator.setUpgrade(this, true, true);
            Configurator.checkConfiguration(this);
        }
        
        refreshUI();
        
        // Refresh it just in case it needs to be cleared
        WebrootNotificationManager.refreshNotification(this);
    }
    
    /**
     * After the billing helper detects a change in support for upgrades in the Market, this callback is
     * called giving us the option to toggle the currently displayed license.
     */
    public void onBillingSupportedChange(boolean supported) {
        m_billingSupported = supported;
        
        // More Features is shown and the upgrade button enabled only when upgrades are supported,
        // the account is set up and in-app purchasing is allowed; the caption then depends on
        // whether the license has expired.
        if (supported && LicenseManager.accountSetupComplete(this) && LicenseManager.allowAndroidMarketInAppPurchasing(this)) {
            m_upgradeButton.setEnabled(true);
            findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.VISIBLE);
            if (LicenseManager.getLicenseType(this) == LicenseType.Expired)
                m_upgradeButton.setText(R.string.upgrade_button_expired_caption);
            else
                m_upgradeButton.setText(R.string.upgrade_button_upgrade_caption);
        } else
            findViewById(R.id.aboutMoreFeaturesBox).setVisibility(View.GONE);
    }
}
