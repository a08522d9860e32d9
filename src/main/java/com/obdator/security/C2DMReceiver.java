/*
 * Registers the app with Android's C2DM push service and handles the broadcasts that come back.
 * checkRegistration sends a REGISTER request only when no registration ID is stored. A static
 * in-progress flag stops concurrent callers from starting a second request. The REGISTRATION
 * broadcast later arrives in onReceive, which stores a returned ID, pushes it to
 * MobilePortalSettings and clears the flag, while errors and unregistration are only logged.
 * RECEIVE broadcasts carry a message string that is handed to LDPCommandProcessor.
 */
package com.obdator.security;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdator.engine.Scanner;

public class C2DMReceiver extends BaseBroadcastReceiver
{
	/**
	 * True from the moment checkRegistration claims a registration until handleRegistration runs
	 * or the service fails to start; it is read and written only while holding m_registerSync.
	 */
	private static boolean m_registerCallInProgress = false;
	private static Object m_registerSync = new Object();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("WebrootSecurity", "C2DM: intent received");
		
		// Only the two C2DM actions are handled; any other action is ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			handleMessage(context, intent);
		}
	}
	
	private void handleRegistration(Context context, Intent intent)
	{
		String registration = intent.getStringExtra("registration_id");
		
		// An error extra takes precedence over both unregistration and a registration ID; each
		// error code is only logged, so nothing is retried here.
		if (intent.getStringExtra("error") != null)
		{
			Log.d("WebrootSecurity", "C2DM: registration failed");
            String error = intent.getStringExtra("error");
            if (error.equals("SERVICE_NOT_AVAILABLE"))
            {
            	Log.d("WebrootSecurity", "C2DM: SERVICE_NOT_AVAILABLE");
            }
            else if (error.equals("ACCOUNT_MISSING")) 
            {
            	Log.d("WebrootSecurity", "C2DM: ACCOUNT_MISSING");
            }
            else if (error.equals("AUTHENTICATION_FAILED")) 
            {
            	Log.d("WebrootSecurity", "C2DM: AUTHENTICATION_FAILED");
            }
            else if (error.equals("TOO_MANY_REGISTRATIONS")) 
            {
            	Log.d("WebrootSecurity", "C2DM: TOO_MANY_REGISTRATIONS");
            }
            else if (error.equals("INVALID_SENDER")) 
            {
            	Log.d("WebrootSecurity", "C2DM: INVALID_SENDER");
            }
            else if (error.equals("PHONE_REGISTRATION_ERROR")) 
            {
            	Log.d("WebrootSecurity", "C2DM: PHONE_REGISTRATION_ERROR");
            }
            else if (error.equals("SERVICE_NOT_AVAILABLE"))
            {
            	Log.d("WebrootSecurity", "C2DM: SERVICE_NOT_AVAILABLE");
            }
            else       
            {
            	Log.d("WebrootSecurity", "C2DM: UNKNOWN ERROR RESPONSE: " + error);
            }
		}
		else if (intent.getStringExtra("unregistered") != null)
		{
			Log.d("WebrootSecurity", "C2DM: unregistered");
		}
		else if (registration != null)
		{
			Log.d("WebrootSecurity", "C2DM: " + registration);
			// Storing the ID makes later checkRegistration calls skip registration, since they
			// test for a non-empty stored value.
			AppPreferences.setStringPreference(context, "PREF_C2DM_REGISTRATION_ID", registration);
			MobilePortalSettings.Update(context, "PREF_C2DM_REGISTRATION_ID");
		}
		
		// Cleared on every outcome, including errors, so a later checkRegistration may try again.
		setRegisterCallInProgress(false);
	}
	private void handleMessage(Context context, Intent intent)
	{
		String message = intent.getExtras().getString("message");
		// Null or empty messages are dropped without processing.
		if (message != null && ! message.equals(""))
		{
			Log.d("WebrootSecurity", "C2DM message received: " + message);
			
			LDPCommandProcessor processor = new LDPCommandProcessor();
			processor.processLDPCommand(context, message);
		}
	}
	
	public static void setRegisterCallInProgress(boolean value)
	{
		synchronized (m_registerSync)
		{
			m_registerCallInProgress = value;
		}
	}
	
	public static boolean getRegisterCallInProgress()
	{
		synchronized (m_registerSync)
		{
			return m_registerCallInProgress;
		}
	}
	
	/**
	 * Checks whether a C2DM registration ID has been stored for this application.  If not,
	 * it starts a registration request with Android's C2DM service.  The result arrives as a
	 * REGISTRATION broadcast, which is handled by this receiver.
	 */
	public static void checkRegistration(Context context)
	{
		// Each of these guards returns without registering and without touching the in-progress
		// flag.
		if (BuildOptions.getBooleanBuildOption(context, BuildOptions.BUILD_OPTION_HIDE_FEATURE_LDP))
			return;
		
		if (android.os.Build.VERSION.SDK_INT <= 7)
		{
			// C2DM registration requires Android 2.2 or later
			Log.d("WebrootSecurity", "Unable to use C2DM as less than Android 2.2");
			return;
		}
		
		if (!Scanner.packageInstalled(context, "com.android.vending"))
		{
			// Cloud to Device Messaging is not available without Android Market on the device
			Log.d("WebrootSecurity", "Unable to use C2DM as Android Market is not present");
			return;
		}
		
		if (!hasGoogleAccount(context))
		{
			Log.d("WebrootSecurity", "Unable to use C2DM as no Google account present");
			return;
		}
		
		Log.d("WebrootSecurity", "Entering C2DM register");

		String regId = AppPreferences.getStringPreference(context, "PREF_C2DM_REGISTRATION_ID");
		if (regId != null && ! regId.equals(""))
		{
			Log.d("WebrootSecurity", "C2DM ID: " + regId);
		}
		else
		{
			synchronized (m_registerSync)
			{
				// The test and the set happen under one lock, so of two racing callers only one
				// sends a REGISTER intent.
				if (m_registerCallInProgress)
					return;
			
				m_registerCallInProgress = true;
				// Cleared again when the registration result arrives or the service can't be started
			}
			
			Log.d("WebrootSecurity", "Calling C2DM registration service");

			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			// The app extra is a broadcast PendingIntent that identifies this application to the
			// C2DM service.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "push.sender@mail.example");
			ComponentName service = context.startService(registrationIntent);
			
			// startService returns null when no service matches the intent, so no REGISTRATION
			// broadcast will come and the flag must be cleared here.
			if (service == null)
			{
				Log.d("WebrootSecurity", "C2DM registration service does not exist and could not be started");
				setRegisterCallInProgress(false);
			}
			else
			{
				Log.d("WebrootSecurity", "C2DM registration service started.  Service description: " +
						service.flattenToString());
			}
		}
		
	}
	
	/**
	 * Returns true if a Google account is present, false otherwise
	 * @return true if a Google account is present
	 */
	private static boolean hasGoogleAccount(Context context)
	{
		AccountManager accountManager = AccountManager.get(context); 
		Account[] accounts = accountManager.getAccounts();
		
		for (Account account : accounts)
		{
			// Only accounts of type com.google count; the first match ends the scan, and an empty
			// account list returns false.
			if (account.type.equals("com.google"))
			{
				return true;
			}
	    }
		return false;
	}
}
