package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;

/**
 * Broadcast receiver for the phone state intent
 * 
 * We use the phone state intent to get information about the phone number of 
 * incoming calls (if any) and then hang up the phone if it is on the blocked 
 * list
 *
 */
public class PhoneStateReceiver extends BaseBroadcastReceiver {
	/**
	 * Shared with every log call in this file so all output carries the one tag.
	 */
	private final static String TAG = "WebrootSecurity";
	
	/**
	 * The calls this receiver makes on the platform's hidden telephony service.
	 */
	protected interface ITelephony {
		boolean endCall();
		void silenceRinger();
		void cancelMissedCallsNotification();
		void toggleRadioOnOff();
		boolean isRadioOn();
	}

	protected ITelephony m_telephonyService = null;
	/**
	 * Static so the last seen state outlives this receiver object and is still there when the next
	 * phone state broadcast is handled.
	 */
	protected static String m_previousState = null;
	protected Context m_context;
	
	/**
	 * The phone state has changed.  Most times we do nothing.  If the phone is ringing
	 * block the call if necessary.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Phone state changed: " + intent.getExtras().getString("state") + " previous state: " + m_previousState);
		
		// Check to see if the SIM has been changed.
		PhoneUtils.checkSimCard(context);
		
		// Must be set before blockCall, getTeleService and blockCallTask run, since all of them
		// read it.
		m_context = context;
		if (intent.getExtras().getString("state").compareTo(
				TelephonyManager.EXTRA_STATE_RINGING) == 0) {
			String incomingNumber = intent.getExtras().getString("incoming_number");
			Log.d(TAG, "Call received from: "+ incomingNumber);
			
			// A null number, a one-character number or one whose second character is not a digit
			// goes to the unknown-number branch.
			if(isPhoneNumber(incomingNumber))
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				// Blocking of listed numbers defaults to on when the preference has never been
				// written.
				if(prefs.getBoolean("PREF_CALL_BLOCKING_ENABLED", true))
				{
					// Call blocking enabled
					if(CallSMSBlockList.indexOfPhone(context, incomingNumber) >= 0)
					{
						// Call is from blocked number
						blockCall(incomingNumber);
						Log.d(TAG, "Blocking call from: "+ incomingNumber);
						
						MobilePortalActivities.callBlocked(context, incomingNumber);
						// Returning here skips the update of m_previousState below, so after a
						// block it keeps the state from before the ringing.
						return;
					}
				}
			} 
			else 
			{
				// No usable number - block the call if unknown numbers are to be blocked
				if(AppPreferences.getBooleanPreference(context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS"))
				{
					// incomingNumber may be null here; blockCallTask then takes its
					// withheld-number branch, because isPhoneNumber rejects it.
					blockCall(incomingNumber);
					Log.d(TAG, "Blocked call from unknown number");
					MobilePortalActivities.callBlocked(context, "activity_call_blocked_param_unknown");
					return;
				}
			}
		}
		// Remember what the current state is until we get another phone state change message
		m_previousState = intent.getExtras().getString("state");	
	}

	/**
	 * Based on the phone state information block the call from the specified number.
	 * 
	 * @param incomingNumber Number to block.
	 */
	private void blockCall(String incomingNumber) 
	{
		boolean callBlocked = false;
		if(getTeleService() != null)
		{
			Log.d(TAG, "Got teleservice");
			// A RINGING broadcast while the last state was OFFHOOK means a second call is coming
			// in during an active call.
			if (m_previousState != null && m_previousState.compareTo(
					TelephonyManager.EXTRA_STATE_OFFHOOK) == 0) {
				// The phone was already off hook, and we've got new incoming call. 
				// This is a call waiting, so we need to handle it differently
				if(((TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
				{
					callBlocked = endCall(false);
					String results;
					if(callBlocked)
						results = blockCallTask.CALL_BLOCK_SUCCESS;
					else
						results = blockCallTask.CALL_BLOCK_FAILURE;
					// Arguments go in the order blockCallTask reads them: the number first, then
					// one of its two result strings.
					new blockCallTask().execute(incomingNumber, results);
				}
				else
				{
					// On a non GSM phone the waiting call can't be ended, only silenced
					Log.d(TAG, "In call waiting on a non-GSM device - nothing we can do");
					// No blockCallTask is started here, so nothing is logged or notified for a
					// silenced call.
					getTeleService().silenceRinger();
				}
			} else {
				// Not in a call - end the incoming call
				callBlocked = endCall(false);
				String results;
				if(callBlocked)
					results = blockCallTask.CALL_BLOCK_SUCCESS;
				else
					results = blockCallTask.CALL_BLOCK_FAILURE;
				new blockCallTask().execute(incomingNumber, results);
			}
		}
		else
		{
			Log.e(TAG, "Could not block call as teleservice was not available");
		}
	}

	/**
	 * Use reflection to get a handle to the telephony service
	 * 
	 * @return ITelephony service (if available) NULL otherwise
	 */
	private ITelephony getTeleService() 
	{
		// Cached per receiver object; endCall clears it after an exception so the next use looks
		// the service up again.
		if(m_telephonyService != null)
			return m_telephonyService;
		
		TelephonyManager telephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c;
		try 
		{
			Log.v(TAG, "Get getTeleService...");
			// getDeclaredMethod only finds methods declared on this exact runtime class, not
			// inherited ones, so the lookup uses the concrete class.
			c = (Class<TelephonyManager>) Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			// getITelephony is not public, so it can only be invoked after access checks are
			// switched off.
			m.setAccessible(true);
			final Object service = m.invoke(telephonyManager);
			final TelecomManager telecomManager = (TelecomManager) m_context.getSystemService(Context.TELECOM_SERVICE);
			// Each call goes to the hidden service by name; where it no longer has the method (API 28
			// and up moved the call controls), or there is none, to TelecomManager.
			m_telephonyService = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
					new Class<?>[] { ITelephony.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					try {
						return service.getClass().getMethod(method.getName()).invoke(service);
					} catch (Exception e) {
						return TelecomManager.class.getMethod(method.getName()).invoke(telecomManager);
					}
				}
			});
			return m_telephonyService;
		} catch (Exception e) {
			// Many things could go wrong...
			e.printStackTrace();
			Log.e(TAG, "FATAL ERROR: could not connect to telephony subsystem");
			Log.e(TAG, "Exception object: " + e);
		}
		// Reached on any reflection failure; callers must test for null before calling methods on
		// the result.
		return null;
	}
	
	/**
	 * Return true if phone number specified is likely a real 
	 * MSISDN
	 * 
	 * @param incomingNumber Phone number to check
	 * @return true if phone number looks OK 
	 */
	private boolean isPhoneNumber(String incomingNumber)
	{
		boolean result = false;
		
		if(incomingNumber != null)
		{
			if(incomingNumber.length() >= 2)
			{
				byte[] b = incomingNumber.getBytes();
				// Bytes 48 to 57 are '0' to '9'. Example: "+4412345" gives '4' and passes,
				// "Private" gives 'r' and fails.
				if(b[1] > 47 && b[1] < 58)
				{
					// The second character is an ASCII digit
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * End the incoming call, retrying once if an exception occurs.
	 * 
	 * @param retry true if this is the retry attempt; a notification is shown if ending the call fails
	 *    
	 * @return true if no exception occurred while ending the call
	 */
	private boolean endCall(boolean retry) 
	{
		boolean result = false;
		try 
		{
			// This is the normal way to end a call and should work most of the time
			if(! getTeleService().endCall())
			{
				Log.d(TAG, "End call failed");
				// Only API level 8 and below take the radio toggle path; later levels just log,
				// and notify on the retry pass.
				if(Build.VERSION.SDK_INT > 8)
				{
					Log.d(TAG, "Cannot use special end call handling on Android 2.3 and up");
					if(retry) 
					{
						WebrootNotificationManager.setNotification(m_context, 
								R.drawable.icon_info, 
								m_context
									.getString(R.string.phone_receiver_could_not_block_call_title),
								m_context
									.getString(R.string.phone_receiver_could_not_block_call_body),
								false, 
								new Intent(m_context, BlockLogActivity.class));					
					}
				}
				else
				{
					// Mimic end call by toggling radio on and off
					toggleRadio();
					// The toggling radio method of call blocking does not remove the missed call notification
					// Remove it by calling cancelMissedCallsNotification
					getTeleService().cancelMissedCallsNotification();
				}
			}
			// Reached even when endCall() returned false, so only an exception leaves result false
			// and leads to the one retry.
			result=true;
		} catch (Exception e) {
			Log.e(TAG, "Exception trying to end call: " + e.getMessage(), e);
			// Dropped so the retry fetches the service again through reflection instead of reusing
			// a handle that just threw.
			m_telephonyService = null;
		}

		// The retry call passes true, so recursion goes at most one level deep.
		if(!result && ! retry)
			result=endCall(true);

		return result;
	}

	/**
	 * Block an incoming call by toggling the radio off and on again.
	 * 
	 * @see #endCall invokes this method where appropriate
	 */
	private void toggleRadio() 
	{
		// Close radio
		getTeleService().toggleRadioOnOff();
		// Waits up to 5000 ms for the radio to go off, polling every 100 ms, so about 50 checks at
		// most.
		long timeout = (new Date().getTime()) + 5000;
		while(getTeleService().isRadioOn() && (new Date().getTime() < timeout))
		{
			Log.d(TAG, "Timeout: " + timeout + " Now: " + (new Date()).getTime());
			try		{ Thread.sleep(100); } catch (InterruptedException e) 		{		}
		}
		// If radio is off at this point
		if(!getTeleService().isRadioOn())
		{
			Log.d(TAG, "Special end call handling - radio confirmed off - reenable");
			// Re-open radio
			getTeleService().toggleRadioOnOff();
		}
		else
		{
			Log.d(TAG, "Special end call handling failed");
		}
	}
	
	/** 
	 * Records and notifies a blocked call asynchronously.  
	 */
	private class blockCallTask extends AsyncTask<String, Void, Void> {
		/**
		 * The call was blocked successfully.
		 */
		public static final String CALL_BLOCK_SUCCESS = "Success";
		
		/**
		 * The call was not blocked successfully.
		 */
		public static final String CALL_BLOCK_FAILURE = "Failure";
		
		@Override
		protected Void doInBackground(String ... args)
		{
			String incomingNumber = args[0];
			boolean callBlocked = args[1].equals(CALL_BLOCK_SUCCESS);

			Log.d(TAG, "Ending call");

			if(callBlocked)
			{
				if(isPhoneNumber(incomingNumber))
				{
					// Normal blocking
					String contactName = CallSMSBlockList.getName(m_context, CallSMSBlockList.indexOfPhone(m_context, incomingNumber));
					if(contactName.compareTo("Unknown") == 0)
					{
						contactName = incomingNumber;
					}
					Log.d(TAG, "Setting blocked call notification: " + contactName);
					WebrootNotificationManager.setNotification(m_context, 
							R.drawable.icon_info, 
							String.format(m_context.getString(R.string.phone_receiver_call_blocked_notification_title), contactName),
							String.format(m_context.getString(R.string.phone_receiver_call_blocked_notification_body), contactName), false, 
							new Intent(m_context, BlockLogActivity.class));

					// The name is stored empty when it is just the number repeated.
					CallSMSBlockLog.add(
							m_context, 
							2, 
							(new Date()).getTime(), 
							incomingNumber,
							contactName.equals(incomingNumber) ? "" : contactName,
							""); // no text for calls
					
					logFlurryEvent(m_context, "Call Blocking: Call from Custom # Blocked", null);
				}
				else
				{
					// No phone number provided so we have a call from a withheld number
					Log.d(TAG, "Setting blocked call notification for withheld #");
					WebrootNotificationManager.setNotification(m_context, 
							R.drawable.icon_info, 
							m_context.getString(R.string.phone_receiver_unknown_call_blocked_notification_title),
							m_context.getString(R.string.phone_receiver_unknown_call_blocked_notification_body),
							false, 
							new Intent(m_context, BlockLogActivity.class));

					CallSMSBlockLog.add(
							m_context, 
							2, 
							(new Date()).getTime(), 
							incomingNumber, 
							"", // no name 
							""); // no text for calls
					
					logFlurryEvent(m_context, "Call Blocking: Call from Withheld # Blocked", null);
				}
			}
			return null;
		}

		@Override
		  protected void onPreExecute() {
		    super.onPreExecute();
		  }

		@Override
		  protected void onPostExecute(Void result) {
		    super.onPostExecute(result);
		  }
	}

}
