/*
 * Queues messages for the mobile portal in a database and sends them from a single background
 * looper thread shared by all instances. processMessage stores a message and posts an empty
 * Handler message. The handler then drains the queue, taking a batch when the backlog exceeds
 * four, posts each message and passes its result code to processResults. A connectivity or logon
 * error stops draining, marks connectivity off and arms a repeating wake-up alarm whose interval
 * backs off. Callers that must read queue state set the paused flag and wait on m_currentMessage,
 * which the thread publishes under m_currentMessageLock.
 */
package com.obdator.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.flurry.android.FlurryAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalMessageQueue
{
	private static final String TAG = "WebrootSecurity";
	private static MobilePortalDatabase m_portalDb = null;
	/**
	 * Created and started by the first constructor only. Because ProcessQueueThread is an inner
	 * class, its handler reads the connectivity and pause flags of that first instance, not those
	 * of later instances.
	 */
	private static ProcessQueueThread m_queueThread = null;
	/**
	 * Copied lazily from the thread in processMessage, since the thread creates its Handler only
	 * once run() has begun.
	 */
	private static Handler m_handler = null;
	private Context m_context = null;
	/**
	 * Starts true; only a change between true and false arms or cancels the retry alarm.
	 */
	private boolean m_networkConnectivity = true;
	/**
	 * Checked by the handler's outer loop before it takes a message; set around database queries
	 * that must not overlap a send.
	 */
	private boolean m_paused = false;
	/**
	 * Static, so one alarm flag is shared by all instances; while it is set, neither
	 * setNetworkConnectivity nor processResults arms a second alarm and advances the backoff
	 * again.
	 */
	private static boolean m_processingAlarmSet = false;
	/**
	 * The message the thread is sending, or null; written by the thread and read by
	 * waitForCurrentMessage, both under m_currentMessageLock.
	 */
	private MobilePortalMessage m_currentMessage = null;
	/**
	 * Retry interval in milliseconds; 0 means the next alarm starts the backoff again at 30
	 * seconds, and processResults resets it to 0 after each successful send.
	 */
	private int m_alarmInterval = 0;
	private Object m_currentMessageLock = new Object();
	
	public MobilePortalMessageQueue(Context context)
	{
		m_context = context;
		if (m_queueThread == null)
		{
			m_queueThread = new ProcessQueueThread(context);
			m_queueThread.setPriority(Thread.MIN_PRIORITY);
			m_queueThread.start();
		}
		
		if (m_portalDb == null)
		{
			m_portalDb = new MobilePortalDatabase(context);
			m_portalDb.open();
		}
		
		// Runs on every construction, but the file is deleted after a read, so later instances
		// find it missing and return at once.
		loadQueueFromFile();

	}
	
	/**
	 * Stores the message only when the useWebrootPortal build option is true; otherwise the
	 * message is dropped without notice.
	 */
	private void add(MobilePortalMessage msg)
	{
		if (BuildOptions.getBooleanBuildOption(m_context, "useWebrootPortal"))
		{
			m_portalDb.insertMessage(msg);
		}
	}
	
	private long backlogCount()
	{
		long result = m_portalDb.getBacklogCount(); 
		Log.v(TAG, String.format("BACKLOG COUNT: %d", result));
		return result;
	}
	
	private MobilePortalBatchMessage createBatchMessage()
	{
		return m_portalDb.createBatchMessage();
	}
	/**
	 * With a backlog count of five or more, one batch message built by the database replaces
	 * single sends; otherwise the next stored message is returned, and the handler treats null as
	 * an exhausted queue.
	 */
	private MobilePortalMessage getNext()
	{
		MobilePortalMessage result = null;
		if (backlogCount() > 4)
		{
			result = createBatchMessage();
		}
		else
		{			
			result = m_portalDb.getNext();
		}
		
		return result;
	}
	
	private void remove(MobilePortalMessage msg)
	{
		m_portalDb.deleteMessage(msg.getId());
	}
	
	private long size()
	{
		return m_portalDb.getCount();
	}
	
	private boolean isEmpty()
	{
		boolean result = false;
		long count = m_portalDb.getCount(); 
		if (count < 1)
		{
			result = true;
		}
				
		return result;
	}
	
	/**
	 * Stores msg, unless it is null or a settings message the database says is not needed, then
	 * wakes the queue thread. A null msg therefore only triggers another drain of what is already
	 * stored.
	 */
	public void processMessage(Context context, MobilePortalMessage msg)
	{
		if (msg != null)
		{
			boolean add = true;
			
			if (msg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SETTING_MSG)
			{
				add = isSettingChangeNeeded(msg);
			}

			if (add)
			{
				add(msg);
				Log.d(TAG, "Add to Portal Queue: " + size());
			}
		}
	
		// If the thread's run() has not yet created its Handler, the message stays stored but no
		// drain starts until a later call finds the handler.
		if (m_handler == null)
		{
			m_handler = m_queueThread.getHandler();
		}
		
		if (m_handler == null)
		{
			Log.w(TAG, "Still no handler available.");
		}
		
		if (m_handler != null)
		{
			// The content of this Message is ignored; handleMessage only uses it as a signal to
			// drain.
			Message newMsg = m_handler.obtainMessage();
			// Forcing connectivity on cancels any retry alarm and lets the handler's loop run, so
			// each new message causes an immediate attempt.
			setNetworkConnectivity(true);
			m_handler.sendMessage(newMsg);
		}
		
	}
	
	/**
	 * Pausing first keeps the handler's outer loop from taking a new message while the database
	 * compares the setting; the finally block clears the pause even if the query throws.
	 */
	private boolean isSettingChangeNeeded(MobilePortalMessage msg)
	{
		boolean result = false;
		
		setPaused(true);
		try
		{
			waitForCurrentMessage();
			result = m_portalDb.isSettingChangeNeeded(msg);
		}
		finally
		{
			setPaused(false);
		}

		return result;
	}
	
	
	/**
	 * Polls once a second and returns as soon as there is no current message, or it is not flagged
	 * as processing, or it is already processed. An interrupt is swallowed and the loop keeps
	 * waiting.
	 */
	private void waitForCurrentMessage()
	{
		// If there is a message currently being sent, wait until it is sent.
		while (true)
		{
			MobilePortalMessage msg = null;
			synchronized (m_currentMessageLock)
			{
				msg = m_currentMessage; 
			}
			
			if (msg == null || !msg.getProcessing() || msg.getProcessed())
			{
				return;
			}
			
			try 
			{
				Thread.sleep(1000);
				Log.v("Waiting for current message to finish processing");
			}
			catch (InterruptedException ie)
			{
			}
		}

	}
	
	/**
	 * Same pause, wait and unpause sequence as isSettingChangeNeeded, so the alert check reads the
	 * database between sends.
	 */
	public boolean shouldDeactivateThreatAlert()
	{
		boolean result = false;
		
		setPaused(true);
		try
		{
			waitForCurrentMessage();
			result = m_portalDb.shouldDeactivateThreatAlert();
		}
		finally
		{
			setPaused(false);
		}
		
		return result;
	}
	
	public void updateMessagesWithNewPassword()
	{
		m_portalDb.updateMessagesWithNewPassword();
	}
	
	/**
	 * Imports entries from the PortalProcessingQueue file into the database through add(), so they
	 * are subject to the same build option.
	 */
	private void loadQueueFromFile()
	{
		try 
		{
			FileInputStream fis = m_context.openFileInput("PortalProcessingQueue");
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			// The file is deleted before parsing, so a corrupt file is logged once and not read
			// again on the next construction.
			m_context.deleteFile("PortalProcessingQueue");
			
			String fileStr = new String(data);
			try
			{					
				JSONArray array = new JSONArray(fileStr);
				for (int x = 0; x < array.length(); x++)
				{
					try
					{
						JSONObject entry = array.getJSONObject(x);
						// Entries without an integer type yield -1 and are skipped.
						int messageType = getMessageType(entry);
						if (messageType != -1)
						{
							MobilePortalMessage msg = new MobilePortalMessage(m_context, messageType, entry);
							boolean addMessage = true;
							if (messageType == MobilePortalMessage.MOBILE_PORTAL_ADD_ALERT_MSG ||
								messageType == MobilePortalMessage.MOBILE_PORTAL_REMOVE_ALERT_MSG)
							{
								// A missing params object throws here, outside the inner try, so
								// the per-entry catch logs it and skips only that entry.
								JSONObject paramsObject = entry.getJSONObject("params");
								try
								{
									int alertType = paramsObject.getInt("alertTypeId");
									// The alert index is one less than the stored alertTypeId,
									// e.g. alertTypeId 1 selects index 0.
									msg.setPortalAlert(MobilePortalAlerts.getAlert(m_context, alertType - 1));
								}
								catch (JSONException je)
								{
									// We were unable to retrieve the alertType id from the params.  Let's just
									// not add this item to the queue.
									addMessage = false;
									Log.w(TAG, "Corrupt persisted alert: " + paramsObject.toString(), je);
								}
							}
							if (addMessage)
							{
								add(msg);
							}
						}
					}
					catch (JSONException je)
					{
						Log.w(TAG, "Corrupt item found in portal queue", je);
					}
				}
				
				Log.d(TAG, "Loaded (" + array.length() + " items)");
			}
			catch (JSONException je)
			{
				// If we get a JSONException, it means the file is corrupted - nothing we can do.
				Log.e(TAG, "Corrupt portal queue found", je);
			}
		}
		catch (FileNotFoundException e)
		{
			// If the file hasn't been created yet, it's normal for it to be missing.  Just return.
			return;
		}
		catch (IOException e)
		{
			Log.e(TAG, "IOException loading portal queue", e);
		}
	}

	/**
	 * Returns the integer "type" field, or -1 when it is missing or not an integer; callers use -1
	 * to mark an unusable entry.
	 */
	private static int getMessageType(JSONObject msg)
	{
		int result = -1;
		
		try
		{
			result = msg.getInt("type");
		}
		catch (JSONException e)
		{
			Log.e(TAG, "getMessageType: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Acts only on changes: true to false arms the retry alarm unless one is already armed, false
	 * to true cancels it. Setting the same value again changes nothing.
	 */
	public synchronized void setNetworkConnectivity(boolean value)
	{
		if (value == false && m_networkConnectivity == true)
		{
			if (!m_processingAlarmSet)
			{
				setMessageProcessingAlarm(m_context);
			}
		}
		else if (value == true && m_networkConnectivity == false)
		{
			cancelMessageProcessingAlert(m_context);
		}

		m_networkConnectivity = value;
	}
	
	public synchronized boolean getNetworkConnectivity()
	{
		return m_networkConnectivity;
	}
	
	public synchronized void setPaused(boolean value)
	{
		m_paused = value;
	}
	
	public synchronized boolean getPaused()
	{
		return m_paused;
	}

	
	/**
	 * Each call advances the backoff: from 0 it gives 30,000 ms, then doubles while below 960,000
	 * ms, giving 30, 60, 120, 240, 480 and 960 seconds, after which it stays at 960 seconds.
	 */
	private synchronized int getAlarmInterval()
	{
		if (m_alarmInterval == 0)
		{
			m_alarmInterval = 1000 * 30;
		}
		else if (m_alarmInterval < 1000 * 60 * 16)
		{
			m_alarmInterval *= 2;
		}
		Log.d(TAG, "MobilePortalMessageQueue alarmRetry set to " + m_alarmInterval + "ms");
		
		return m_alarmInterval;
	}
	
	/**
	 * Cancels any matching alarm, then schedules a repeating RTC_WAKEUP broadcast of
	 * PROCESS_QUEUE_ALARM whose first firing and period both equal the next backoff interval, e.g.
	 * 30 seconds after the first error.
	 */
	private synchronized void setMessageProcessingAlarm(Context context)
	{
		m_context = context;
		Intent intent = new Intent("PROCESS_QUEUE_ALARM");
		PendingIntent pending = PendingIntent.getBroadcast(m_context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pending);

		long timeAfterThreshold = new Date().getTime();
		int alarmRetry = getAlarmInterval();
		am.setRepeating(AlarmManager.RTC_WAKEUP,  timeAfterThreshold + alarmRetry, alarmRetry, pending);
		m_processingAlarmSet = true;
		Log.d(TAG, "Set alarm to retry MobilePortal Queue: " + new Date(timeAfterThreshold + alarmRetry).toLocaleString());
	}
	
	/**
	 * Builds a PendingIntent with the same action and request code 0 as setMessageProcessingAlarm,
	 * so AlarmManager.cancel matches the armed alarm.
	 */
	private synchronized void cancelMessageProcessingAlert(Context context)
	{
		m_context = context;
		AlarmManager am = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("PROCESS_QUEUE_ALARM");
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
		m_processingAlarmSet = false;
		am.cancel(pending);
	}
	
	public void updateMessage(Long id, int batched, int processing)
	{
		m_portalDb.updateMessage(id, batched, processing);
	}
	
	/**
	 * Receives the result code for one message; the queue thread implements it and passes itself
	 * to processResponseArray of batch messages.
	 */
	public interface MobilePortalResponseListener
	{
		public void processResults(int responseCode, MobilePortalMessage msg);
	}
	
	/**
	 * Daemon looper thread that owns the Handler; its m_handler and m_context shadow the outer
	 * fields of the same names.
	 */
	private class ProcessQueueThread extends Thread implements MobilePortalResponseListener
	{
		private Handler m_handler = null;
		private Context m_context = null;
		
		public ProcessQueueThread(Context context)
		{
			super("ProcessQueueThread");
			this.setDaemon(true);
			m_context = context;
		}
		
		public Handler getHandler()
		{
			return m_handler;
		}
		
		public void run()
		{
			// Looper.prepare must precede creating the Handler, which binds to this thread's
			// looper; Looper.loop then blocks and dispatches the wake-ups from processMessage.
			Looper.prepare();
			
			m_handler = new Handler()
			{					
				public void handleMessage(Message message)
				{
					int resultCode = -1;
					
					// Without finished account setup or valid credentials, the wake-up is ignored
					// and messages stay stored.
					if (MobilePortal.accountSetupComplete(m_context) && MobilePortal.getValidCredentials())
					{
						// The inner loop only ends with msg null, so the break below always fires
						// and this loop runs at most once per Handler message.
						while (getNetworkConnectivity() && !getPaused())
						{
							MobilePortalMessage msg = getNext();
							
							// Publishing the message lets waitForCurrentMessage block callers
							// until this send finishes.
							synchronized(m_currentMessageLock)
							{
								m_currentMessage = msg;
							}
							
							Log.v(TAG, "Process Portal Queue: " + size());
							while (msg != null)
							{
								// A message that can't be sent, or whose answer can't be read, is
								// not retried.
								resultCode = MobilePortal.ERROR_FAILURE;
								// A message with type -1 or no payload is never posted; it reaches
								// processResults with ERROR_FAILURE and is marked processed and
								// removed.
								if (msg.getMessageType() != -1 && msg.getPayload() != null)
								{
									try
									{
			
										String url = MobilePortal.constructMobilePortalUrl(m_context, msg.getApi());
										String response = MobilePortal.postToPortal(url, msg.getPayload());
										if (msg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG)
										{
											MobilePortalBatchMessage batchMsg = (MobilePortalBatchMessage) msg;
											resultCode = batchMsg.processResponseArray(m_context, MobilePortal.processPortalResponseArray(response), ProcessQueueThread.this);		
										}
										else
										{
											msg.setResponseObj(MobilePortal.processPortalResponse(response));	
											
											if (msg.getResponseObj() != null)
											{
												resultCode = MobilePortal.getResultCode(m_context, msg.getResponseObj());
											}
											else
											{
												// A response that cannot be parsed gets code -1,
												// which processResults treats as a non-retryable
												// error.
												resultCode = -1;
											}
										}
			
									}
									catch (LicenseManager.WRLicenseManagerNetworkError e)
									{
										Log.e(TAG, "PostToPortalTask: ", e);
										resultCode = MobilePortal.ERROR_NETWORK_CONNECTIVITY;
									}
									catch (LicenseManager.WRLicenseManagerUnexpectedError e)
									{
										// An unexpected error leaves ERROR_FAILURE, so the message
										// is dropped rather than retried.
										Log.e(TAG, "PostToPortalTask: ", e);
									}
								
								}
								
								processResults(resultCode, msg);
								
								// After a connectivity or logon error the loop stops without
								// fetching another message; m_currentMessage keeps the failed
								// message, and processResults clears its processing flag except
								// for a batch after a logon error.
								if (resultCode == MobilePortal.ERROR_NETWORK_CONNECTIVITY || resultCode == MobilePortal.ERROR_INVALID_LOGON)
								{
									msg = null;	
								}
								else
								{
									msg = getNext();
									synchronized(m_currentMessageLock)
									{
										m_currentMessage = msg;
									}
								}
							}
							
							if (msg == null)
							{
								// We're out of the retry loop, so let's get out of our loop too until we get a new message from the queue
								break;
							}
						}
						
					}
				}
			};
			
			Looper.loop();
		}
		
		/**
		 * Runs the commands in the response's info array while holding a partial wake lock so the
		 * device stays awake; the Flurry session is closed and the lock released in finally blocks
		 * even if a command throws.
		 */
		private void processCommandQueue(MobilePortalMessage msg)
		{			
			JSONObject commandQueue = msg.getResponseObj();
			
			PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE); 
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());
			wl.acquire();
			try
			{
				// we need to set the flurry metrics to not report location info
				FlurryAgent.setReportLocation(false);
				Flurry.onStartSession(m_context);
				try
				{
					Log.d(TAG, "Processing command queue");

					if (commandQueue != null)
					{
						try
						{
							// Each entry supplies commandSpecifier as a numeric string, plus
							// commandId and message; a JSONException aborts the remaining commands
							// of this response.
							JSONArray commandArray = commandQueue.getJSONArray("info");
							LDPCommandProcessor commandProcessor = new LDPCommandProcessor();
							for (int x = 0; x < commandArray.length(); x++)
							{
								commandProcessor.processLDPCommand(
										m_context,		
										Integer.parseInt(commandArray.getJSONObject(x).getString("commandSpecifier")),
										commandArray.getJSONObject(x).getString("commandId"),
										commandArray.getJSONObject(x).getString("message"),
										"",
										m_handler	
										);
							}
						}
						catch (JSONException e)
						{
							Log.e(TAG, "Error parsing command queue result: " + commandQueue.toString(), e);
						}		
					}
					
				}
				finally
				{
					Flurry.onEndSession(m_context);
				}
			}
			finally
			{
				// The lock is checked before release because releasing a wake lock that is not
				// held throws.
				if (wl.isHeld())
				{
					wl.release();
				}
				else
				{
					Log.w(TAG, "CommandPollRunnable - Under-locked wakelock.");
				}
			}
		}


		/**
		 * Applies a result to one message on the queue thread: success updates alert ids and runs
		 * command queues, connectivity and logon errors reset the message for retry and stop
		 * sending, and any other code marks the message processed so it is dropped.
		 */
		@Override
		public void processResults(int resultCode, MobilePortalMessage msg)
		{
			if (resultCode == MobilePortal.ERROR_SUCCESS)
			{
				try
				{
					if (msg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_ADD_ALERT_MSG)
					{
						MobilePortalAlert alert = msg.getPortalAlert();
						if (alert != null)
						{
							JSONObject obj = msg.getResponseObj();
							if (obj != null)
							{
								JSONObject info = obj.getJSONObject("info");
								if (info != null)
								{
									// On an add-alert success the portal's info.alertId is stored
									// on the alert and all alerts are saved; a missing field
									// throws JSONException, which is logged, and the message is
									// still marked processed below.
									int alertId = info.getInt("alertId");
									alert.setAlertId(alertId);
									Log.d(TAG, "processResults (alert activated) - id: " + alert.getAlertId());
									MobilePortalAlerts.saveAlertsToFile(m_context);
								}
							}
						}
					}
					else if (msg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_REMOVE_ALERT_MSG)
					{
						MobilePortalAlert alert = msg.getPortalAlert();
						if (alert != null)
						{							
							Log.d(TAG, "processResults (alert deactivated) - id: " + alert.getAlertId());
							// Setting the id to -1 records the deactivation before the alerts are
							// saved.
							alert.setAlertId(-1);
							MobilePortalAlerts.saveAlertsToFile(m_context);
						}
					}
				}
				catch (JSONException je)
				{
					Log.e(TAG, "processResults - JSONException:", je);
				}
		
				msg.setProcessed(true);
				// A success resets the backoff, so the next error schedules its alarm at 30
				// seconds again.
				m_alarmInterval = 0;
				
				if (msg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE_MSG)
				{
					// Command queue results are executed on this thread before the next message is
					// fetched.
					processCommandQueue(msg);
				}
										
				Log.d(TAG, "PostToPortalTask - Success");
			}		
			else if (resultCode == MobilePortal.ERROR_NETWORK_CONNECTIVITY)
			{
				Log.e(TAG, "PostToPortalTask - Connectivity Issues");
				if (msg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG)
				{
					MobilePortalBatchMessage batchMsg = (MobilePortalBatchMessage) msg;
					//Reset the batch, clearing out the batch list
					batchMsg.resetBatch(m_context, m_portalDb);
					
					Log.d(TAG, "Batch messages cleared, removing it from queue");
				}
				else
				{
					msg.resetForRetry(m_portalDb);
				}
				// Turning connectivity off arms the retry alarm on a true-to-false change and ends
				// the handler's outer loop.
				setNetworkConnectivity(false);		
			}
			else if (resultCode == MobilePortal.ERROR_INVALID_LOGON)
			{
				if (msg.getResponseObj() != null && msg.getResponseObj().toString() != null)
				{
					Log.e(TAG, "PostToPortalTask - Error Code: " + resultCode + " " + msg.getResponseObj().toString());	
				}
				else
				{
					Log.e(TAG, "PostToPortalTask - Error Code: " + resultCode);									
				}
				if (msg.getMessageType() == MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG)
				{
					MobilePortalBatchMessage batchMsg = (MobilePortalBatchMessage) msg;
					//Reset the batch, clearing out the batch list
					batchMsg.resetBatch(m_context, m_portalDb);
					
					// Only the local reference is cleared, so the removal and processing-flag
					// steps below skip the batch.
					msg = null;			
					Log.i(TAG, "Batch messages cleared, removing it from queue");
				}
				else
				{
					msg.resetForRetry(m_portalDb);
				}
				setNetworkConnectivity(false);
				// With credentials marked invalid, handleMessage ignores wake-ups until they are
				// marked valid again.
				MobilePortal.setValidCredentials(m_context, false);
			}
			// Other non-retryable errors
			else
			{
				if (msg.getResponseObj() != null && msg.getResponseObj().toString() != null)
				{
					Log.e(TAG, "PostToPortalTask - Error Code: " + resultCode + " " + msg.getResponseObj().toString());	
				}
				else
				{
					Log.e(TAG, "PostToPortalTask - Error Code: " + resultCode);									
				}
				// Non-retryable codes, including ERROR_FAILURE and -1, drop the message by marking
				// it processed.
				msg.setProcessed(true);
			}
			
			// If the message was processed
			if (resultCode != MobilePortal.ERROR_NETWORK_CONNECTIVITY && 
				msg != null &&
				msg.getProcessed() &&
				msg.getMessageType() != MobilePortalMessage.MOBILE_PORTAL_SEND_BATCH_MSG )
			{
				// Remove this message from the queue
				remove(msg);
			}
			
			// An armed alarm is cancelled here, except after an error while messages remain; then
			// it is kept. If no alarm is armed after an error, one is armed below.
			if (m_processingAlarmSet == true && ((resultCode != MobilePortal.ERROR_NETWORK_CONNECTIVITY && resultCode != MobilePortal.ERROR_INVALID_LOGON) || isEmpty()))
			{
				cancelMessageProcessingAlert(m_context);
			}
			// If we hit an error and no retry alarm is set...
			if (resultCode == MobilePortal.ERROR_NETWORK_CONNECTIVITY || resultCode == MobilePortal.ERROR_INVALID_LOGON)
			{
				// Clearing the processing flag lets callers blocked in waitForCurrentMessage
				// return.
				if (msg != null)
				{
					msg.setProcessing(false);
				}
				
				// Example for a connectivity error with messages left:
				// setNetworkConnectivity(false) already armed the alarm, the check above kept it
				// because the queue is not empty, and this test then skips arming a second one. It
				// arms one only when no alarm survived, e.g. when no true-to-false change
				// occurred.
				if (!isEmpty() && m_processingAlarmSet == false)
				{
					setMessageProcessingAlarm(m_context);
				}
			}
		}
	}		
}
