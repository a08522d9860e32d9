/*
 * Reports device setting changes to the portal as queued JSON messages. Update runs on a new
 * background thread, maps a known preference name to a numeric setting ID, reads the preference
 * with the getter for its type and calls the matching settingChanged overload. Each overload
 * converts its value (boolean to 1 or 0, Date to a UTC string), and settingChangedPrim builds the
 * request and passes it to MobilePortalMessages.addMessage once account setup is complete.
 * initializeSettings pushes every mapped preference this way, and isBooleanSetting tells which IDs
 * carry boolean values.
 */
package com.obdator.security;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalSettings 
{
	private static final String TAG = "WebrootSecurity";
	
	// Settings IDs
	/** Def file version */
    public static final int SETTING_DEF_FILE_VERSION = 1;
    
	/** Last definition update time */
    public static final int SETTING_LAST_DEF_UPDATE = 2;
    // Shield settings
    public static final int SETTING_INSTALL_SHIELD_ENABLED = 3;
    public static final int SETTING_FILE_SYSTEM_SHIELD_ENABLED = 4;
    public static final int SETTING_EXECUTION_SHIELD_ENABLED = 5;
    public static final int SETTING_UNKNOWN_SOURCES_SHIELD_ENABLED = 6;
    public static final int SETTING_USB_DEBUGGING_SHIELD_ENABLED = 7;
    // Secure browsing
    public static final int SETTING_SECURE_WEB_BROWSING_ENABLED = 9;
    // Last scan time
    public static final int SETTING_LAST_SCAN = 10;
    // Scan options
    public static final int SETTING_SCHEDULED_SCAN_FREQUENCY=11;
    public static final int SETTING_SCHEDULED_DEF_UPDATE_FREQUENCY=12;
    // Anti Theft or Lost Device Protection
    public static final int SETTING_LOST_DEVICE_PROTECTION_ENABLED = 8;
    public static final int SETTING_SIM_CARD_LOCK_ENABLED = 13;
    // Blacklisting
    public static final int SETTING_SMS_CALL_BLOCKING_ENABLED=14;
    public static final int SETTING_SMS_CALL_BLOCKING_UNKNOWN_NUMBERS_ENABLED=15;
    public static final int SETTING_LAST_APP_INSPECTOR_SCAN=16;
    public static final int SETTING_C2DM_REGISTRATION_ID = 17;
	
	private MobilePortalSettings() 
	{
	}
	
	/**
	 * Returns false for the seven ID constants that hold numbers, dates or strings, and true for
	 * every other value, including IDs not defined here; for example 3 gives true and 11 gives
	 * false.
	 */
	public static boolean isBooleanSetting(int settingID)
	{
		// any setting in this list is an int or string, all other settings are boolean
		boolean result=true;
		if ((settingID==SETTING_DEF_FILE_VERSION) || 
				(settingID==SETTING_LAST_DEF_UPDATE) ||
				(settingID==SETTING_SCHEDULED_SCAN_FREQUENCY) ||
				(settingID==SETTING_SCHEDULED_DEF_UPDATE_FREQUENCY) ||
				(settingID==SETTING_LAST_SCAN) || 
				(settingID==SETTING_LAST_APP_INSPECTOR_SCAN) || 
				(settingID==SETTING_C2DM_REGISTRATION_ID) )
		{
			result=false;
		}
		return result;
	}
	
	public static void Update(final Context _context, final String _prefName)
	{
	    // Each call starts its own thread, so calls made back to back, as in initializeSettings,
	    // can reach the queue in any order, and the caller never waits for the result.
	    new Thread(new Runnable()
	    {
	        public void run() {
	    		// Makes sure the shared queue exists before any message is built; since this
	    		// always returns true, the chain below always runs.
	    		boolean queueInitialized = MobilePortalMessages.checkQueueInitialized(_context);
	    		try
	    		{
	    			// compareTo(...)==0 matches only an exact, case-sensitive name; a name that
	    			// matches no branch sends nothing, and a null name throws inside the try and
	    			// is logged.
	    			if (queueInitialized)
	    			{
	    				// PREF_SHIELDS_INSTALL
	    				if (_prefName.compareTo("PREF_SHIELDS_INSTALL")==0)
	    				{
	    					// The setting ID is fixed by the branch, while the value is read from
	    					// preferences when the thread runs, not when Update was called.
	    					settingChanged(_context,MobilePortalSettings.SETTING_INSTALL_SHIELD_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_SHIELDS_FILE_SYSTEM
	    				else if (_prefName.compareTo("PREF_SHIELDS_FILE_SYSTEM")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_FILE_SYSTEM_SHIELD_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_SHIELDS_EXECUTION
	    				else if (_prefName.compareTo("PREF_SHIELDS_EXECUTION")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_EXECUTION_SHIELD_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_SETTINGS_AUDIT_UNKSRC_ENABLED
	    				else if (_prefName.compareTo("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_UNKNOWN_SOURCES_SHIELD_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_SETTINGS_AUDIT_USBDBG_ENABLED
	    				else if (_prefName.compareTo("PREF_SETTINGS_AUDIT_USBDBG_ENABLED")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_USB_DEBUGGING_SHIELD_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_SHIELDS_LOST_PHONE
	    				else if (_prefName.compareTo("PREF_SHIELDS_LOST_PHONE")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_LOST_DEVICE_PROTECTION_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_SHIELDS_SECURE_BROWSING
	    				else if (_prefName.compareTo("PREF_SHIELDS_SECURE_BROWSING")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_SECURE_WEB_BROWSING_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_LOST_DEVICE_WATCH_SIMCARD
	    				else if (_prefName.compareTo("PREF_LOST_DEVICE_WATCH_SIMCARD")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_SIM_CARD_LOCK_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_CALL_BLOCKING_ENABLED
	    				else if (_prefName.compareTo("PREF_CALL_BLOCKING_ENABLED")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_SMS_CALL_BLOCKING_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS
	    				else if (_prefName.compareTo("PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_SMS_CALL_BLOCKING_UNKNOWN_NUMBERS_ENABLED,AppPreferences.getBooleanPreference(_context, _prefName));
	    				}
	    				// PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY
	    				else if (_prefName.compareTo("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY")==0)
	    				{
	    					// Frequencies are stored as strings and sent as ints. For example, "7"
	    					// is sent as 7, while "" or null throws and is logged below.
	    					settingChanged(_context,MobilePortalSettings.SETTING_SCHEDULED_SCAN_FREQUENCY,Integer.parseInt(AppPreferences.getStringPreference(_context, _prefName)));
	    				}
	    				// PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY
	    				else if (_prefName.compareTo("PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_SCHEDULED_DEF_UPDATE_FREQUENCY,Integer.parseInt(AppPreferences.getStringPreference(_context, _prefName)));
	    				}
	    				// last_scan
	    				else if (_prefName.compareTo("last_scan")==0)
	    				{
	    					// Date reads the stored long as milliseconds since the epoch, and the
	    					// Date overload then sends it as a UTC string.
	    					settingChanged(_context,MobilePortalSettings.SETTING_LAST_SCAN,new Date(AppPreferences.getLongPreference(_context, _prefName)));
	    				}
	    				// PREF_SETTINGS_AUDIT_LAST_SCAN
	    				else if (_prefName.compareTo("PREF_SETTINGS_AUDIT_LAST_SCAN")==0)
	    				{
	    					settingChanged(_context,MobilePortalSettings.SETTING_LAST_APP_INSPECTOR_SCAN,new Date(AppPreferences.getLongPreference(_context, _prefName)));
	    				}
	    				// PREF_C2DM_REGISTRATION_ID
	    				else if (_prefName.compareTo("PREF_C2DM_REGISTRATION_ID")==0)
	    				{
	    					String registrationID=AppPreferences.getStringPreference(_context, _prefName);
	    					// Only if there is an ID
	    					if ((registrationID!=null) && (!registrationID.equals("")))
	    					{
	    						settingChanged(_context,MobilePortalSettings.SETTING_C2DM_REGISTRATION_ID,registrationID);
	    					}
	    				}
	    			}
	    		}catch (Exception e)
    			{
	    			// Any exception from a preference read, a number parse or message building is
	    			// caught here, so a failing setting is logged by name and does not end the
	    			// thread with an uncaught error.
	    			Log.e(TAG, "Update - failed to send setting " + _prefName + ": ", e);
    			}
	    		
	        }
	    }).start();
		
	}
		
	public static void settingChanged(final Context _context,final int _settingID, boolean _newSettingValue)
	{
		// Booleans are sent as integers: true becomes 1 and false becomes 0.
		settingChangedPrim(_context,_settingID,_newSettingValue?1:0);
	}
	
	public static void settingChanged(final Context _context,final int _settingID, int _newSettingValue)
	{
		settingChangedPrim(_context,_settingID,_newSettingValue);
	}
	
	public static void settingChanged(final Context _context,final int _settingID, Date _newSettingValue)
	{
		// A Date is formatted by MobilePortal.dateToUtcString before sending, so the portal
		// receives text rather than a number.
		settingChangedPrim(_context,_settingID,MobilePortal.dateToUtcString(_newSettingValue));
	}
	
	public static void settingChanged(final Context _context,final int _settingID, String _newSettingValue)
	{
		settingChangedPrim(_context,_settingID,_newSettingValue);
	}
	
	/*
	 *  Sent to inform the cloud of a change in the settings of a device.
	 */
	private static void settingChangedPrim(final Context _context,final int _settingID, Object _newSettingValue)
	{
	     // Check if user has set up their account
        if (LicenseManager.accountSetupComplete(_context)) {
            // Reached only after account setup is complete, because the request carries the
            // account email, password hash and device ID; this method keeps no record of changes
            // it skips.
            JSONObject accountInfo = new JSONObject();
            JSONObject accountInfoParams = new JSONObject();

            try {
                accountInfoParams.put("email", LicenseManager.getAccountUserName(_context));
                accountInfoParams.put("passwordHash", LicenseManager.getPasswordHash(_context));
                accountInfoParams.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(_context));
                accountInfoParams.put("installedProductCode", "30000000");
                // The value goes in as the converted Object, so it appears in JSON as a number for
                // booleans, ints and parsed frequencies, and as a string for dates and the
                // registration ID.
                accountInfoParams.put("settingId", _settingID);
                accountInfoParams.put("newSettingValue", _newSettingValue);
                
                accountInfo.put("params", accountInfoParams);

            } catch (JSONException e) {
                // A JSONException is only logged; the message is still queued below with whatever
                // fields were put before the failure.
                Log.e(TAG, "settingChanged - JSONException: ", e);
            }
            // Every setting message is passed with function ID 0, and delivery is left to the
            // shared queue.
            MobilePortalMessages.addMessage(_context, 0, accountInfo);
        }
	}
	
	
	
	/**
	 * Launches one Update per mapped preference, fifteen in all, each on its own thread; this list
	 * must stay in step with the branches in Update for a setting to be sent here.
	 */
	public static void initializeSettings(Context context) 
    {
	
		// Now go and do all of the preferences one by one.
		Update(context,"PREF_SHIELDS_INSTALL");
		Update(context,"PREF_SHIELDS_FILE_SYSTEM");
		Update(context,"PREF_SHIELDS_EXECUTION");	
		Update(context,"PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
		Update(context,"PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
		Update(context,"PREF_SHIELDS_LOST_PHONE");
		Update(context,"PREF_SHIELDS_SECURE_BROWSING");
		Update(context,"PREF_LOST_DEVICE_WATCH_SIMCARD");
		Update(context,"PREF_CALL_BLOCKING_ENABLED");
		Update(context,"PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS");
		Update(context,"PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
		Update(context,"PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY");
		Update(context,"last_scan");
		Update(context,"PREF_SETTINGS_AUDIT_LAST_SCAN");
		Update(context,"PREF_C2DM_REGISTRATION_ID");
    }
	
}
