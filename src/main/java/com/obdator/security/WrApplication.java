package com.obdator.security;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import com.obdator.engine.Scanner;
import com.obdator.engine.SecureWebBrowsing;
import com.obdator.engine.WRLicenseManager;

/**
 * Quick default class to ensure the application object and it's logger are configured properly.
 */
@ReportsCrashes(formKey = "")
public class WrApplication extends WebrootSecurityLibraryApplication
{
    @Override
    public void onCreate()
    {
    	super.onCreate();

        // Crash reports go to the bug report service; the scanner hands each package to WARN
        try {
            ACRA.init(this);
        } catch (IllegalStateException e) {
            // set up already by an earlier application object of this process; the sender below is renewed
        }
        WrAcraReportSender.setPackageName(getPackageName());
        try {
            WrAcraReportSender.setVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        ACRA.getErrorReporter().setReportSender(new WrAcraReportSender(this));
        Scanner.setInternalDelegate(new WarnHandler(this));
    	
        // The engine works for the program once it is initialized (no keycode).
        WRLicenseManager.initialize(null);
        // Secure browsing's Block opens this page the app ships
        SecureWebBrowsing.setBlockPageUrl(this, "file:///android_asset/blocked.html");
    	
        // Initialize periodic scanning of device, etc, if enabled and configured
        AlarmScheduler.resetAlarms(this);
        
        // Without device administration, turn off the lost device features on newer Android versions
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && !DeviceAdminHelper.isDeviceAdminEnabled(this))
        {
        	// SDK above LOLLIPOP_MR1 is Android 6.0 or later. This is the same rule as onDisabled,
        	// checked at every start so it holds even if admin was removed while the app was not
        	// running.
        	AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", false);
        	AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
        }
        
        if (BillingResponseHandler.isWithinGrace(this))
        {
        	// The license is refreshed at startup only while within the grace period.
        	startService(new Intent(this, ScanService.class).setAction(ScanService.ACTION_LICENSE_CHECK));
        }
    }
}
