/*
 * Parses remote lost-device commands and carries them out: locate, scream, lock, wipe, and setting
 * a lock-screen message. Text messages go through the string overload of processLDPCommand, which
 * recognises command words or numbered portal commands and checks the password, either inline by
 * hashing or through CheckPasswordAsyncTask. A valid password leads to checkPasswordResult, which
 * starts LDPCommandProcessorTask; that task matches the message prefix and calls the matching
 * process*Command method. The int overload skips the password step and dispatches directly.
 * Parsing stores the command id, message, msg id, number and portal flag in instance fields that
 * the task reads later, and portal lock-screen text waits in the static message map until the task
 * collects it.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the password delegate so that CheckPasswordAsyncTask reports its outcome through
 * checkPasswordResult, which starts the command task.
 */
public class LDPCommandProcessor implements CheckPasswordAsyncTask.CheckPasswordResultDelegate
{
	private static final String TAG = "WebrootSecurity";
	
	private static final String CMD_SMSG_ = "smsg ";

	/**
	 * Holds the 128 characters at positions 2 to 129 of a lowercased portal SMS. It is sent back
	 * when a portal command is acknowledged and is passed to the locate command.
	 */
	protected String 	m_commandId;
	/**
	 * Holds the text the background task matches against. For portal calls this is the rebuilt
	 * lowercase command; otherwise it is the trimmed original-case message.
	 */
	protected String 	m_message;
	/**
	 * Holds the key under which the task polls m_msgMap for lock-screen text.
	 */
	protected String 	m_msgId;
	protected String 	m_incomingNumber;
	protected Context	m_context;
	/**
	 * Reset to false at the start of every string parse. It is set to true only for a numbered
	 * command of at least 130 characters.
	 */
	protected boolean	m_portalCall;
	
	/**
	 * Created with new Handler() in the string overload, so it is bound to the calling thread's
	 * Looper. That thread must have a Looper, or the constructor throws.
	 */
	protected Handler 	m_handler;
	
	/**
	 * Shared by all instances. It maps an eight-digit id to lock-screen text that arrives in its
	 * own SMS. Every access synchronises on the map itself, and the task removes an entry once it
	 * has polled for it.
	 */
	protected static HashMap<String, String> m_msgMap = new HashMap<String, String>();
	
	private static HashMap<String,String> getMessageMap()
	{
		return m_msgMap;
	}
	
	/**
	 * Handles a command given as a number from 1 to 5 instead of as SMS text, with no password
	 * step. Any other number is ignored. Specifier 5 applies the given lockScreenMessage directly,
	 * without using the message map.
	 */
	public void processLDPCommand( final Context context, final int commandSpecifier, final String commandId, final String lockScreenMessage, final String incomingNumber, final Handler mainThreadHandler )
	{
		m_context = context;
		
		// The acknowledgement runs on its own thread so the network call does not block the
		// caller. Both license-manager errors are swallowed.
		new Thread( new Runnable() {
			public void run()
			{
				try 
				{
					MobilePortal.acknowledgeCommand( context, commandId );
				} 
				catch ( LicenseManager.WRLicenseManagerNetworkError e ) 
				{
					// network error
				} catch ( LicenseManager.WRLicenseManagerUnexpectedError e ) 
				{
					// unexpected error
				}
			}
		}).start();
		
		// This check comes after the acknowledgement thread has started, so the command is
		// acknowledged even when the preference disables the feature.
		if ( AppPreferences.getBooleanPreference(m_context, "PREF_SHIELDS_LOST_PHONE") == false )
		{
			Log.d(TAG, "LDP command ignored since LDP is disabled");
			return;
		}
		

		// Clears "crf" before the handlers below store the incoming number in it again.
		AppPreferences.setStringPreference(m_context, "crf", "");
		
		switch ( commandSpecifier )
		{
		case 1:
			processLocateCommand( incomingNumber, true, commandId, mainThreadHandler );
			break;

		case 2:
			processScreamCommand( incomingNumber, true );
			break;
			
		case 3:
			processLockCommand( incomingNumber, true );
			break;
			
		case 4:
			processWipeCommand( incomingNumber, true );
			break;
			
		case 5:
			processLockScreenMessageCommand( lockScreenMessage, mainThreadHandler );
			break;
		
		default:
			break;
		}
		
	}
	
	
	/**
	 * Passes an empty number. With an empty number, lock and wipe send no SMS reply.
	 */
	public boolean processLDPCommand( final Context context, final String body )
	{
		return processLDPCommand( context, body, "" );	
	}
	
	/**
	 * Returns true when the text is consumed: parked lock-screen text, a portal command while the
	 * feature is off, a quoted or spaced password that matches, or any unspaced password of at
	 * least six characters. Null, fewer than four characters, an unrecognised prefix, a short
	 * password or an unmatched spaced password return false.
	 */
	public boolean processLDPCommand( final Context context, final String body, String incomingNumber )
	{
		if (body == null)
		{
			return false;
		}
		
		m_context = context;
		m_handler = new Handler();
		
		boolean isProcessed = false;

		// Pre-process the message
		String message = body.trim();
		// The lowercase copy is used for matching. The original-case message is kept because
		// password hashes depend on case.
		String messageLower = message.toLowerCase();
		
		String baseCommand = "";
		m_portalCall = false;
		
		// Message must be at least four characters
		if ( messageLower.length() < 4 )
		{
			return false;
		} else 
			if ( checkForPortalLockMessage( body ) &&
				PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_SHIELDS_LOST_PHONE", false) )
			{
				// This is a portal lock message 
				// first 8 characters are the msgId, follow by a space, then
				// then message
				
				String id = body.substring( 0, 8 );
				// Takes the untrimmed body. checkForPortalLockMessage guarantees more than 10
				// characters and a space at index 8, so "12345678 Call me" gives id "12345678" and
				// text "Call me".
				String mess = body.substring( 9 );
				
				synchronized ( getMessageMap() )
				{
				String msgMessage = getMessageMap().get( id );
								
				// Stores the text only when no entry exists or the existing entry is empty. A
				// repeated SMS with the same id therefore keeps the first non-empty text.
				if ( msgMessage != null )
				{
					if ( msgMessage.compareTo("") == 0 )
					{
						getMessageMap().put( id, mess );
					}
				} else
				{
					getMessageMap().put( id, mess );
				}
				}
				
				isProcessed = true;
				
			} else
			{
				if ( messageLower.startsWith("1 ")) 
				{
					baseCommand = context.getString(R.string.ldp_command_locate_base);
				} else if ( messageLower.startsWith("2 ") )
				{
					baseCommand = context.getString(R.string.ldp_command_scream_base);
				} else if (messageLower.startsWith("3 ") )
				{
					baseCommand = context.getString(R.string.ldp_command_lock_base);
				} else if (messageLower.startsWith("4 ") )
				{
					baseCommand = context.getString(R.string.ldp_command_wipe_base);
				} else if (messageLower.startsWith("5 ") )
				{
					baseCommand = CMD_SMSG_;
				}
				
				String msgId = "";
				
				// The minimum of 130 is 2 characters for the digit and space plus a 128-character
				// command id. Shorter numbered messages are not treated as portal calls.
				if ( baseCommand.length() > 0 && messageLower.length() >= 130 ) 
				{
					Log.d(TAG, "Portal SMS message received: " + baseCommand);
					
					// the first two characters are the command number and a space,
					// the next 128 characters are the command ID

					Log.d(TAG, "SMS received");
					
					m_commandId = messageLower.substring( 2, 130 );
					
					Log.d(TAG, "commandId extracted");
					if ( baseCommand.compareTo( CMD_SMSG_ ) == 0 )
					{
						// if it is an Lock Screen Message command, then we need to extract the msgid and remove it from the message
						msgId = messageLower.substring( messageLower.lastIndexOf(" ") + 1 );
						messageLower = messageLower.substring( 0, messageLower.lastIndexOf(" ") );
					}

					// Rebuilds the message as the base command word followed directly by the last
					// space-separated token. For example, "3 " plus a 128-character id plus " xyz"
					// becomes the lock base string followed by "xyz".
					messageLower = baseCommand + messageLower.substring( messageLower.lastIndexOf(" ")+1);
					m_portalCall = true;
				}
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	
				// A portal command that arrives while the feature is off is reported as processed,
				// but nothing is done with it.
				if (sharedPrefs.getBoolean("PREF_SHIELDS_LOST_PHONE", false) == false &&
					m_portalCall == true)
				{
					isProcessed = true;
				} else if (messageLower.startsWith(context.getString(R.string.ldp_command_locate)) || 
					messageLower.startsWith(context.getString(R.string.ldp_command_locate_base)) || 
					messageLower.startsWith(context.getString(R.string.ldp_command_scream)) || 
					messageLower.startsWith(context.getString(R.string.ldp_command_scream_base)) || 
					messageLower.startsWith(context.getString(R.string.ldp_command_lock)) ||
					messageLower.startsWith(context.getString(R.string.ldp_command_lock_base)) ||				
					messageLower.startsWith(context.getString(R.string.ldp_command_wipe)) ||
					messageLower.startsWith(context.getString(R.string.ldp_command_wipe_base)) ||
					messageLower.startsWith(CMD_SMSG_) )
				{
					// count becomes the length of the matched prefix, so the password is taken
					// from the text after it and one separator character.
					int count = 0;
					// Trim off the command
					if (messageLower.startsWith(context.getString(R.string.ldp_command_locate))) {
						count = context.getString(R.string.ldp_command_locate).length();
					} else if (messageLower.startsWith(context.getString(R.string.ldp_command_locate_base))) {
						count = context.getString(R.string.ldp_command_locate_base).length();
					} else if (messageLower.startsWith(context.getString(R.string.ldp_command_scream_base))) {
						count = context.getString(R.string.ldp_command_scream_base).length();
					} else if (messageLower.startsWith(context.getString(R.string.ldp_command_scream))) {
						count = context.getString(R.string.ldp_command_scream).length();
					} else if (messageLower.startsWith(context.getString(R.string.ldp_command_lock))) {
						count = context.getString(R.string.ldp_command_lock).length();
					} else if (messageLower.startsWith(context.getString(R.string.ldp_command_lock_base))) {
						count = context.getString(R.string.ldp_command_lock_base).length();
					} else if (messageLower.startsWith(context.getString(R.string.ldp_command_wipe))) {
						count = context.getString(R.string.ldp_command_wipe).length();
					} else if (messageLower.startsWith(context.getString(R.string.ldp_command_wipe_base))) {
						count = context.getString(R.string.ldp_command_wipe_base).length();
					} else if (messageLower.startsWith(CMD_SMSG_)) {
						count = CMD_SMSG_.length() - 1;
					}

					// First check password
					String password = "";
					// If the message ends at the prefix or the separator, password stays empty and
					// fails the length check below.
					if (messageLower.length() > count + 1) {
						password = messageLower.substring(count + 1);
					}
					
					if ( password.length() >= 6 ) {
						m_incomingNumber = incomingNumber;

						// A password containing a space is checked here rather than
						// asynchronously. The key is the lowercase SHA-256 of the account user
						// name plus the password. The result is the lowercase SHA-256 of that key
						// plus the password, compared with the stored hash.
						if (password.contains(" "))
						{
							// The hash is of the password as typed, not of its lower-cased form
							password = message.substring(count + 1);
							// The password might be quoted, check that first
							if (password.startsWith("\"") && password.endsWith("\""))
							{
								// Strips the surrounding quotes, so "\"my pass\"" is hashed as my
								// pass.
								String passwordQuoted = password.substring(1, password.length()-1);

								String enckey = LicenseManager.SHA256Hash(LicenseManager.getAccountUserName(context) + passwordQuoted).toLowerCase();
								String result = LicenseManager.SHA256Hash(enckey + passwordQuoted).toLowerCase();

								if (result.compareTo(LicenseManager.getPasswordHash(context)) == 0) {
									m_message = message;
									// Passes the feature preference as the validity flag, so a
									// matching password still starts no task while the feature is
									// off.
									checkPasswordResult(sharedPrefs.getBoolean("PREF_SHIELDS_LOST_PHONE", false));
									return true;
								}
							}

							// Reached when the password is unquoted or its quoted form did not
							// match. In that case the quotes stay part of the hashed text.
							String enckey = LicenseManager.SHA256Hash(LicenseManager.getAccountUserName(context) + password).toLowerCase();
							String result = LicenseManager.SHA256Hash(enckey + password).toLowerCase();

							if (result.compareTo(LicenseManager.getPasswordHash(context)) == 0) {
								m_message = message;
								checkPasswordResult(sharedPrefs.getBoolean("PREF_SHIELDS_LOST_PHONE", false));

								isProcessed = true;
							}
						} else {
							//  call the AsyncTask for it.
							
							isProcessed = true;
							
							if (sharedPrefs.getBoolean("PREF_SHIELDS_LOST_PHONE", false) ) {
																
								m_incomingNumber = incomingNumber;
								
								if ( m_portalCall )
								{
									m_message = messageLower;
									m_msgId = msgId;
									// Portal calls pass an empty password and the command id to
									// the check, not text taken from the message.
									new CheckPasswordAsyncTask( context, false, this ).execute( "", m_commandId );
								} else 
								{
									m_message = message;
									// Extracts the password again from the original-case message,
									// taking everything after the first space.
									password = extractPassword( message );
									new CheckPasswordAsyncTask( context, false, this ).execute( password );
								}
							}
						}
					}
				}
			}

		return isProcessed;
	}
	
	
	/**
	 * Returns true when the message is longer than 10 characters, has a space at index 8, and its
	 * first eight characters parse with Integer.parseInt.
	 */
	private boolean checkForPortalLockMessage( String message )
	{
		// portal lock messages are an eight character id followed by a
		// space and the message text.
		// A return of true only means that we think it is a portal command,
		// it says nothing about whether that command has already been processed
		
		boolean result = false;
		
		if ( message.length() > 10)
		{
			if ( message.substring(8, 9).compareTo(" ") == 0) 
			{
				String id = message.substring( 0, 8 );
				
				// make sure it is an 8 digit number
				try
				{
					Integer.parseInt( id );
					
					result = true;
				} catch ( Exception e )
				{
					// not an integer
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the trimmed text after the first ASCII space or, if there is none, after the first
	 * ideographic space (U+3000), for example "abc secret1" gives "secret1". It returns an empty
	 * string when neither space is present.
	 */
	private String extractPassword( String message )
	{
		String result = "";
		 
		// Build the password string to be all of the text after the first space in the case of English or the Ideographic Space in the case of Japanese/Chinese
		// Get the index of the first space or the first ideographic space
		int firstSpace = message.indexOf(' ');
		if (firstSpace == -1) {
			firstSpace = message.indexOf(12288);
		}
		
		if ( firstSpace != -1 )
		{
			// this message contains a space, so skip over everything
			result = message.substring( firstSpace + 1 );

			result = result.trim();
		}
		
		return result;
	}
	
	/**
	 * Disables location reporting, then opens an analytics session, logs one event and closes the
	 * session. Callers in this class pass null parameters.
	 */
	protected static void logFlurryEvent( Context ctx, String event, Map<String, String> parameters )
	{
		// Log the event to Flurry
		FlurryAgent.setReportLocation(false);
		Flurry.onStartSession(ctx);

		Flurry.onEvent(event, parameters);

		Flurry.onEndSession(ctx);
	}

	/**
	 * Follows the same session bracketing as logFlurryEvent but records an error instead of an
	 * event.
	 */
	protected static void logFlurryError( Context ctx, String event, String message, String exception )
	{
		// Log the event to Flurry
		FlurryAgent.setReportLocation(false);
		Flurry.onStartSession(ctx);

		Flurry.onError(event, message, exception);

		Flurry.onEndSession(ctx);
	}
	
	
	
	/**
	 * Runs the command dispatch off the main thread while holding a partial wake lock, which is
	 * taken in onPreExecute and released in onPostExecute. It reads the outer instance's fields,
	 * and its result is the lock-screen text or null.
	 */
	private class LDPCommandProcessorTask extends AsyncTask<String, Void, String> 
	{
		PowerManager.WakeLock m_wakelock;

		@Override
		protected String doInBackground(String... params) 
		{
			String returnValue = null;
			String lockScreenMessage = null;

			// params[0] is the message and params[1] is the incoming number, in the order
			// checkPasswordResult passes them.
			String message = params[0];
			String incomingNumber = params[1];

			String messageLower = message.toLowerCase();

			try {
				if (
						messageLower.startsWith(m_context.getString(R.string.ldp_command_lock)) ||
						messageLower.startsWith(m_context.getString(R.string.ldp_command_lock_base)) ) {
					processLockCommand(incomingNumber, m_portalCall);
				} else if (
					messageLower.startsWith(m_context.getString(R.string.ldp_command_wipe)) ||
					messageLower.startsWith(m_context.getString(R.string.ldp_command_wipe_base)) ) {
						processWipeCommand(incomingNumber,  m_portalCall);
				} else if (
					messageLower.startsWith(m_context.getString(R.string.ldp_command_scream)) ||
					messageLower.startsWith(m_context.getString(R.string.ldp_command_scream_base)) ) {
						processScreamCommand(incomingNumber,  m_portalCall);
				} else if ( 
						messageLower.startsWith(m_context.getString(R.string.ldp_command_locate)) || 
						messageLower.startsWith(m_context.getString(R.string.ldp_command_locate_base)) ) {
					
					processLocateCommand(incomingNumber, m_portalCall, m_commandId, m_handler );
					
				} else if ( messageLower.startsWith(CMD_SMSG_) &&
							messageLower.length() > 130) 
				{
					String requestId = "";
					
					requestId = m_msgId;
						
					// Wait for the message text to arrive in its own SMS
					for(int x=0; x<20; x++)
					{
						synchronized ( getMessageMap() )
						{
							lockScreenMessage = getMessageMap().get(requestId);
						}
						if ( lockScreenMessage != null )
						{
							Log.i(TAG, "SMS Message Recieved (" + x + ")" );
							break;
						}
						
						try 
						{
							Thread.sleep(1000);
						} catch (InterruptedException e) 
						{
						}
						
						Log.i(TAG, "SMS Message Command Recieved, but not message yet (" + x + ")" );

					}
					
					if ( lockScreenMessage != null )
					{
						processLockScreenMessageCommand( lockScreenMessage, m_handler );
					}
					
					// The entry is removed whether or not text arrived, so a later command with
					// the same id waits for fresh text.
					synchronized ( getMessageMap() )
					{
						getMessageMap().remove( requestId );
					}
					
					
				}
			}
			catch (Exception e) 
			{
				// Because every exception is caught here, doInBackground returns normally and
				// onPostExecute still releases the wake lock.
				Log.e(TAG, "Caught exception in LDPProcessorTask: " + e.getMessage(), e);			
			}
			
			returnValue = lockScreenMessage;	

			return returnValue;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Acquire wakelock
			PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
			// The outer instance's toString serves as the wake-lock tag.
			m_wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LDPCommandProcessor.this.toString());
			m_wakelock.acquire();				
		}

		@Override
		public void onPostExecute(String result) 
		{ 
			m_wakelock.release();
		}	
    }
	
	/**
	 * Receives the result either from CheckPasswordAsyncTask or from the inline hash check. When
	 * valid is false, nothing happens.
	 */
	@Override
	public void checkPasswordResult( boolean valid )
	{
		if ( valid )
		{
			// Only portal calls are acknowledged at this point, using the command id parsed from
			// the SMS, on a separate thread.
			if ( m_portalCall )
			{
				new Thread( new Runnable() {
					public void run()
					{
						try 
						{
							MobilePortal.acknowledgeCommand( m_context, m_commandId );
						} 
						catch ( LicenseManager.WRLicenseManagerNetworkError e ) 
						{
							// network error
						} catch ( LicenseManager.WRLicenseManagerUnexpectedError e ) 
						{
							// unexpected error
						}
					}
				}).start();
			}
			
			new LDPCommandProcessorTask().execute( m_message, m_incomingNumber );
		}
	}
	
	/**
	 * Stores the number in "crf" and, if the number is not empty, replies by SMS on a new thread.
	 * It then sets the "ild" flag, posts a notification, reports to the portal and logs the entry.
	 * The portal variant shows the portal-initiated string instead of the number.
	 */
	private void processLockCommand( String incomingNumber, boolean portalInitiated )
	{
		Log.d(TAG, "Lock command received");

		AppPreferences.setStringPreference(m_context, "crf", incomingNumber);

		if (incomingNumber.equals("") == false) {
			// Send a text response
			Runnable t = new SendSmsRunnable(incomingNumber, m_context.getString(R.string.sms_receiver_locked));
			Thread newtask = new Thread(t);
			newtask.start();
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(m_context);
			// Clears "crf" through the default shared preferences once the reply thread has been
			// started.
			sharedPrefs.edit().putString("crf", "").commit();
		}
		
		// Set the lockdown boolean
		AppPreferences.setBooleanPreference(m_context, "ild", true);

		//
		// Now create the notification in the system tray
		//
		
		if ( portalInitiated == false )
		{
			WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_lockdown_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), incomingNumber), false, new Intent(m_context, LDPLogActivity.class));
			
			MobilePortalActivities.ldpLockReceived( m_context, incomingNumber );
			
			LdpLog.addEntry( m_context, LdpLog.TYPE_LOCKDOWN, incomingNumber );
		} else
		{
			WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_lockdown_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), m_context.getString( R.string.sms_receiver_message_portal_initiated)), false, new Intent(m_context, LDPLogActivity.class));
			
			MobilePortalActivities.ldpLockReceived( m_context, "activity_ldp_param_portal" );
			LdpLog.addEntry( m_context, LdpLog.TYPE_LOCKDOWN, m_context.getString( com.obdator.security.R.string.sms_receiver_message_portal_initiated) );
		}

		// Log the event to Flurry
		logFlurryEvent(m_context, "LDP: Remote Lock Received", null);		

	}		
	
	/**
	 * Does nothing unless the license is paid or greater. The reply is sent synchronously on this
	 * thread, only with device admin enabled and a non-empty number, and a one-second pause
	 * follows before the device is locked.
	 */
	private void processWipeCommand( String incomingNumber, boolean portalInitiated )
	{
		if (LicenseManager.isLicensePaidOrGreater(m_context)) 
		{
			Log.d(TAG, "Wipe command received");

			if (DeviceAdminHelper.isDeviceAdminEnabled(m_context) && incomingNumber.equals("") == false) 
			{
				Runnable t = new SendSmsRunnable(incomingNumber, m_context.getString(R.string.sms_receiver_wipe_response));
				t.run();

				try 
				{
					Thread.sleep(1000);
				} catch (InterruptedException e) 
				{
				}
			}

			AppPreferences.setStringPreference(m_context, "crf", incomingNumber);
			
			// Set the wipe device key
			AppPreferences.setBooleanPreference(m_context, "rw", true);
			// The lock screen carries out the pending wipe
			DeviceAdminHelper.lockDevice(m_context);
			
			if ( portalInitiated == false )
			{
				WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_wipe_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), incomingNumber), false, new Intent(m_context, LDPLogActivity.class));
				
				MobilePortalActivities.ldpWipeReceived(m_context, incomingNumber);
				LdpLog.addEntry( m_context, LdpLog.TYPE_WIPE, incomingNumber );
				
			} else
			{
				WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_wipe_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), m_context.getString( R.string.sms_receiver_message_portal_initiated)), false, new Intent(m_context, LDPLogActivity.class));
				
				MobilePortalActivities.ldpWipeReceived(m_context, "activity_ldp_param_portal");
				LdpLog.addEntry( m_context, LdpLog.TYPE_WIPE, m_context.getString( com.obdator.security.R.string.sms_receiver_message_portal_initiated) );
				
			}
			// Log the event to Flurry
			logFlurryEvent(m_context, "LDP: Remote Wipe Received", null);		
		}
	}	
	
	
	/**
	 * Stores the number in "crf", sets the "ild" and "is" flags, then notifies, reports to the
	 * portal, logs the entry and records the analytics event. It starts no thread of its own.
	 */
	private void processScreamCommand( String incomingNumber, boolean portalInitiated )
	{
		Log.d(TAG, "Scream command received");

		AppPreferences.setStringPreference(m_context, "crf", incomingNumber);

		AppPreferences.setBooleanPreference(m_context, "ild", true);
		
		AppPreferences.setBooleanPreference(m_context, "is", true);

			if ( portalInitiated == false )
			{
				WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_scream_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), incomingNumber), false, new Intent(m_context, LDPLogActivity.class));
				
				MobilePortalActivities.ldpScreamReceived( m_context, incomingNumber );
				
				LdpLog.addEntry( m_context, LdpLog.TYPE_SCREAM, incomingNumber );
				
			} else
			{
				WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_scream_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), m_context.getString( R.string.sms_receiver_message_portal_initiated)), false, new Intent(m_context, LDPLogActivity.class));
				
				MobilePortalActivities.ldpScreamReceived( m_context, "activity_ldp_param_portal" );
				LdpLog.addEntry( m_context, LdpLog.TYPE_SCREAM, m_context.getString( com.obdator.security.R.string.sms_receiver_message_portal_initiated) );
			}

		// Log the event to Flurry
		logFlurryEvent(m_context, "LDP: Scream Received", null);		
	}	
	
	private void processLocateCommand( String incomingNumber, boolean portalInitiated, String commandId, Handler mainThreadHandler )
	{
		Log.d(TAG, "Locate command received");

		// "crf" is stored before the number is replaced below, so it keeps the original value,
		// which is empty for the int-specifier path.
		AppPreferences.setStringPreference(m_context, "crf", incomingNumber);

		AppPreferences.setBooleanPreference(m_context, "ild", true);

		if ( portalInitiated )
		{
			// Portal calls pass "web" as the number to LocateRunnable. The notification and log
			// use the portal-initiated string instead.
			incomingNumber = "web";
		}
		
		// Locating runs on its own thread with the command id and handler, so this method returns
		// without waiting for it.
		Runnable t = new LocateRunnable( m_context, incomingNumber, commandId, mainThreadHandler );
		Thread newtask = new Thread(t);
		newtask.start();

		if ( portalInitiated == false ) 
		{
			WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_locate_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), incomingNumber), false, new Intent(m_context, LDPLogActivity.class));
			
			// Call out to the mobileportal api stuff.   
			MobilePortalActivities.ldpLocateReceived( m_context, incomingNumber );
			
			LdpLog.addEntry( m_context, LdpLog.TYPE_LOCATE, incomingNumber );
		} else
		{
			WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_locate_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), m_context.getString( R.string.sms_receiver_message_portal_initiated)), false, new Intent(m_context, LDPLogActivity.class));
			
			// Call out to the mobileportal api stuff.
			MobilePortalActivities.ldpLocateReceived( m_context, "activity_ldp_param_portal" );
			
			LdpLog.addEntry( m_context, LdpLog.TYPE_LOCATE, m_context.getString( com.obdator.security.R.string.sms_receiver_message_portal_initiated));
		}
		
		// Log the event to Flurry
		logFlurryEvent(m_context, "LDP: Locate Received", null);		
	}
	
	
	/**
	 * Always reports as portal-initiated and logs a lockdown entry. The notification and log calls
	 * run right away on the caller's thread, which may be before the posted preference writes run.
	 */
	private void processLockScreenMessageCommand( final String lockScreenMessage, Handler mh )
	{
		Log.d(TAG, "Set lockscreen message command received");
		
		// Posts the preference writes to the given handler's thread. That is the parsing thread's
		// m_handler in the text path, or the caller's mainThreadHandler in the int path.
		mh.post(new Runnable() 
		{
			public void run() 
			{
				AppPreferences.setBooleanPreference(m_context, "ild", true);
				AppPreferences.setStringPreference(m_context, "PREF_LOST_DEVICE_SMS_TEXT", lockScreenMessage);
			}
		});
		
		//
		// Now create the notification in the system tray
		//
		WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info, m_context.getString(R.string.sms_receiver_lockdown_notification_title), String.format(m_context.getString(R.string.sms_receiver_locate_notification_body), m_context.getString( R.string.sms_receiver_message_portal_initiated)), false, new Intent(m_context, LDPLogActivity.class));
		
		// Inform our API library this was done through the mobile portal
		MobilePortalActivities.ldpLockReceived(m_context, "activity_ldp_param_portal");
		LdpLog.addEntry( m_context, LdpLog.TYPE_LOCKDOWN, m_context.getString( com.obdator.security.R.string.sms_receiver_message_portal_initiated) );
	}
	
}
