package com.obdator.security;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.obdator.engine.common.EngineController;
import com.obdator.engine.logging.DebugEngineCallback;

/**
 * Quick default class to ensure the application object and it's logger are configured properly.
 */
public class WrApplication extends Application
{
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
        // Debuggable builds log verbosely through the debug callback. Release builds log only
        // errors through LogAdapter.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        
		if (debug)
		{
			EngineController.getInstance().initialize(new DebugEngineCallback(), null);
	        Logger.setLevel(LogLevel.VERBOSE);
		}
		else
		{
			EngineController.getInstance().initialize(new LogAdapter(this), null);
	        Logger.setLevel(LogLevel.ERROR);
		}
    	
        // Initialize periodic scanning of device, etc, if enabled and configured
        ScanScheduler.initScheduling(this);
        
        // Without device administration, turn off the lost device features on newer Android versions
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && !DeviceAdminHelper.isDeviceAdminEnabled(this))
        {
        	// SDK above LOLLIPOP_MR1 is Android 6.0 or later. This is the same rule as onDisabled,
        	// checked at every start so it holds even if admin was removed while the app was not
        	// running.
        	AppPreferences.setBooleanPreference(this, "PREF_SHIELDS_LOST_PHONE", false);
        	AppPreferences.setBooleanPreference(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
        }
        
        if (BillingDispatcher.isWithinGracePeriod(this))
        {
        	// The license is refreshed at startup only while within the grace period.
        	LicenseUtils.refreshLicense(this);
        }
    }
}
