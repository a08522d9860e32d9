package com.obdator.security;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.flurry.android.FlurryAgent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the actual business of querying the server for commands.
 */
public class CommandPollRunnable implements Runnable
{
	private final static String TAG = "WebrootSecurity";
	private Context m_context;
	//Handler for the main thread, passed down to the command processor.
	private Handler m_handler;
	private PowerManager.WakeLock wl;
	private PowerManager pm;
	
	//Enforce that a command poll is only running one instance at a time.
	private static Object m_commandPollInProgressSync = new Object(); 
	/**
	 * Static, so it keeps polls from overlapping across all instances; it is read and written only
	 * under m_commandPollInProgressSync.
	 */
	private static boolean m_commandPollInProgress = false; 
	
	public CommandPollRunnable(Context context, Handler mainThreadHandler)
	{
		m_context = context;
		m_handler = mainThreadHandler;
	}
	
	@Override
	public void run()
	{
		//Keep ourselves on when we're running to maintain robustness.
		pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
		// Acquired before the in-progress check so the outer finally releases it on every exit,
		// including the early return.
		wl.acquire();
		
		try
		{
			//Atomically set a boolean to set the "in progress" state.
			synchronized(m_commandPollInProgressSync)
			{
				if (m_commandPollInProgress)
				{
					Log.i(TAG, "Command poll already in progress");
					return;
				}
				else
				{
					m_commandPollInProgress = true;
				}
			}
			// The session starts only after the in-progress check passes, pairing with the
			// onEndSession in the inner finally.
			FlurryAgent.setReportLocation(false);
			Flurry.onStartSession(m_context);
			
			try
			{
				JSONArray infoArray;
				JSONObject result;
				
				Log.d(TAG, "Retrieving command queue");
				result = MobilePortal.retrieveCommandQueue(m_context);
				if (result != null)
				{
					try
					{
						infoArray = result.getJSONArray("info");
						LDPCommandProcessor p = new LDPCommandProcessor();
						// A JSONException on any entry ends the loop, and later entries are
						// skipped.
						for (int i = 0; i < infoArray.length(); i++)
						{
							//The LDPCommandProcessor instance is used so the handler can be
							//	passed down to the command handlers.
							p.processLDPCommand(m_context, 
									Integer.parseInt(infoArray.getJSONObject(i).getString("commandSpecifier")), 
									infoArray.getJSONObject(i).getString("commandId"), 
									infoArray.getJSONObject(i).getString("message"), "", m_handler);
						}
					}
					catch (JSONException jsone)
					{
						Log.e(TAG, "Error parsing command queue result: " + result.toString(), jsone);
					}
				}
			}
			catch (LicenseManager.WRLicenseManagerException wrlme)
			{
				Log.e(TAG, "Error retrieving command queue", wrlme);
			}
			finally
			{
				//Atomically set the last poll time and reset the "in progress" status..
				synchronized(m_commandPollInProgressSync)
				{
					// Runs even when retrieval or parsing fails, so the stored time records
					// attempts, not only successes.
					AppPreferences.setLongPreference(m_context, "PREF_LAST_COMMAND_POLL", new Date().getTime());
					m_commandPollInProgress = false;
				}
				//Done calling the server for this request, so indicate to flurry
				Flurry.onEndSession(m_context);
			}
		}
		finally
		{
			if (wl.isHeld())
				wl.release();
			else
				Log.w(TAG, "CommandPollRunnable - Under-locked wakelock.");
		}
	}

}
