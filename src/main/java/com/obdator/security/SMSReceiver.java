/*
 * Screens incoming SMS broadcasts against the blocking settings and, when a message matches,
 * aborts the broadcast, posts a notification and writes a block-log entry. onReceive hands the PDU
 * bundle to checkSMS, which tests each message against the phone block list, then the email block
 * list, then the LDP command processor, stopping at the first that claims it. If link blocking is
 * on, bodies that no step claimed are collected, and checkUrlList classifies their URLs on a
 * worker thread while the receiver thread waits on m_monitor for up to five seconds. The worker
 * reports back through a doNotify overload, which sets the shared flags and bad-message fields
 * under that monitor.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.obdator.engine.SecureWebBrowsing;
import com.obdator.engine.UrlClassificationEnum;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//
// The SmsReceiver is responsible to receiving and deleting (so the user won't see)
// SMS messages that are sent to the phone.  It checks the configuration (defined in
// the call/SMS blocking feature part of the UI) to see if the senders are accepted
// or should be blocked and acts accordingly (eg. log the text as blocked).
//
public class SMSReceiver extends BaseBroadcastReceiver {
	private static final String TAG = "WebrootSecurity";
	/**
	 * Static, so shared by every receiver instance; checkAlreadyProcessed looks here for a key
	 * made of timestamp, sender address and body, and removes a key the first time it matches.
	 */
	protected static ArrayList<String> m_alreadyProcessed = new ArrayList<String>();
	protected Context m_context;
	
	/**
	 * This monitor and the four fields below are reset before the worker thread starts, then
	 * touched only inside synchronized (m_monitor) by the worker's doNotify calls and the waiting
	 * receiver thread.
	 */
	private Object m_monitor = new Object();
	private boolean m_signalled = false;
	private boolean m_urlIsBad = false;
	private String m_badBody;
	private String m_badNumber;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored first because every helper method below reads m_context instead of taking the
		// context as a parameter.
		m_context = context;
		// Only when both features are hidden is the broadcast ignored; if either one is shown,
		// checking goes on.
		if( BuildOptions.getBooleanBuildOption(context, "hideFeatureLDP") && 
			BuildOptions.getBooleanBuildOption(context, "hideFeatureCallSMSBlock") ) return;

		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			checkSMS(intent.getExtras());
		}
	}
	
	private void checkSMS(Bundle bundle) {
		if (bundle == null)
			return;

		// Keyed by body, so two messages with the same body in one broadcast keep a single entry
		// holding the later sender's number.
		HashMap<String, String> urlMap = new HashMap<String, String>();
		boolean blockUrls = AppPreferences.getBooleanPreference(m_context, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS");

		//---retrieve the SMS message received---
		Object[] pdus = (Object[]) bundle.get("pdus");
		// The "pdus" extra holds one byte array per message, and each is parsed separately.
		SmsMessage[] msgs = new SmsMessage[pdus.length];
		for (int i = 0; i < msgs.length; i++) {
			msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
			// A message found by checkAlreadyProcessed gets no check at all.
			if(!checkAlreadyProcessed(msgs[i]))
			{
				String body = msgs[i].getMessageBody();
				String incomingEmail = msgs[i].getEmailFrom();
				String incomingNumber = null;
				// If the address lookup throws, incomingNumber stays null, which
				// processCallAgainstBlockList treats as a withheld number.
				try {
					incomingNumber = msgs[i].getOriginatingAddress();
				}
				catch(Exception e) { }
				
				// Short-circuit order matters: a number on the block list means the email list and
				// LDP commands are never checked, and a body is queued for URL checks only when
				// all three return false and blockUrls is set.
				if (!processCallAgainstBlockList(incomingNumber, body) &&
						!processEmailAgainstBlockList(incomingEmail, body) &&
						!processLDPCommands(body, incomingNumber) &&
						blockUrls) {
					urlMap.put(body, incomingNumber);
				}
			}
		}

		// The worker thread and its wait are started only when at least one body was queued.
		if (urlMap.size() > 0) {
			checkUrlList(urlMap);
		}
	}

	/**
	 * Returns true only when blocking is enabled, the message has an email sender and that address
	 * is on the block list; it then aborts the broadcast, notifies, logs and reports the block.
	 */
	private boolean processEmailAgainstBlockList(String incomingEmail, String body) {
		if (AppPreferences.getBooleanPreference(m_context, "PREF_CALL_BLOCKING_ENABLED") && incomingEmail != null)
		{
			int i = CallSMSBlockList.indexOfEmail(m_context, incomingEmail);
			if (i >= 0)
			{
				abortBroadcast();
				
				String cn = CallSMSBlockList.getName(m_context, i);
				// The "Unknown" name is swapped for the address so the notification names the
				// sender.
				if (cn.compareTo("Unknown") == 0) {
					cn = incomingEmail;
				}

				WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info,
						String.format(m_context.getString(R.string.sms_receiver_message_blocked_notification_title),
								cn),
						String.format(m_context.getString(R.string.sms_receiver_message_blocked_notification_body),
								cn),
								false,
								new Intent(m_context, BlockLogActivity.class));

				// An empty name is logged when the shown name is just the address itself.
				CallSMSBlockLog.add(m_context, 1/*type*/, new Date().getTime(), 
						incomingEmail, cn.equals(incomingEmail) ? "" : cn, 
						body);

				MobilePortalActivities.textMessageBlocked(m_context, incomingEmail);

				logFlurryEvent(m_context, "Call Blocking: SMS Message Blocked from Specified email", null);
				
				return true;
			}
		}
		return false;
	}

	private boolean checkAlreadyProcessed(SmsMessage mesg) {
		if(mesg == null)
			return true;
		// For example, timestamp 1000, address "555" and body "hi" give the key "1000555hi".
		String uid = String.valueOf(mesg.getTimestampMillis()) + mesg.getOriginatingAddress() + mesg.getMessageBody();
		
		Log.d(TAG, "Checking for: " + uid.hashCode());
		if(m_alreadyProcessed.contains(uid))
		{
			Log.d(TAG, "Skipping: " + uid);
			// Removing the key means a listed message is skipped only once.
			m_alreadyProcessed.remove(uid);
			return true;
		}
		else
			return false;
	}

	/**
	 * Applies two rules in turn: a listed number is blocked when blocking is enabled, and
	 * otherwise a null or blank number is blocked when unknown-number blocking is on.
	 */
	private boolean processCallAgainstBlockList(String incomingNumber, String body) {
		if (AppPreferences.getBooleanPreference(m_context, "PREF_CALL_BLOCKING_ENABLED") && incomingNumber != null
				&& CallSMSBlockList.indexOfPhone(m_context, incomingNumber) >= 0)
		{
			abortBroadcast();

			// The index is looked up a second time here to fetch the contact name.
			String cn = CallSMSBlockList.getName(m_context, CallSMSBlockList.indexOfPhone(m_context, incomingNumber));
			if (cn.compareTo("Unknown") == 0) {
				cn = incomingNumber;
			}

			WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info,
					String.format(m_context.getString(R.string.sms_receiver_message_blocked_notification_title), 
							cn),
							String.format(m_context.getString(R.string.sms_receiver_message_blocked_notification_body), 
									cn),
									false,
									new Intent(m_context, BlockLogActivity.class));

			CallSMSBlockLog.add(m_context, 1/*type*/, new Date().getTime(), 
					incomingNumber, cn.equals(incomingNumber) ? "" : cn, 
					body);

			MobilePortalActivities.textMessageBlocked(m_context, incomingNumber);

			logFlurryEvent(m_context, "Call Blocking: SMS Message Blocked from Specified #", null);
			
			return true;
		}
		else if (AppPreferences.getBooleanPreference(m_context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS") && 
				(incomingNumber == null || 
				incomingNumber.trim().equals("")))
		{
			WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info,
					m_context.getString(R.string.sms_receiver_unknown_message_blocked_notification_title),
					m_context.getString(R.string.sms_receiver_unknown_message_blocked_notification_body),
					false,
					new Intent(m_context, BlockLogActivity.class));

			abortBroadcast();

			// A withheld sender is logged with a null address and an empty name.
			CallSMSBlockLog.add(m_context, 1/*type*/, new Date().getTime(), 
					null, "", 
					body);

			MobilePortalActivities.textMessageBlocked(m_context, "activity_call_blocked_param_unknown");

			logFlurryEvent(m_context, "Call Blocking: SMS Message Blocked from Withheld #", null);

			return true;
		}
		
		return false;
	}
	
	private boolean processLDPCommands(String body, String incomingNumber) {
		// A new processor is made for each message; the broadcast is aborted only when it reports
		// that the body was a command.
		LDPCommandProcessor ldpProcessor = new LDPCommandProcessor();
		boolean isLDPCommand = ldpProcessor.processLDPCommand(m_context, body, incomingNumber);
		if(isLDPCommand) {
			abortBroadcast();
		}
		return isLDPCommand;
	}
	
	/**
	 * Runs on the worker thread; it linkifies each body, classifies every web URL synchronously,
	 * and on the first Phishing, KnownBadDomain or KnownBadPage result reports that body and
	 * number and returns; if none is found, it signals with no verdict.
	 */
	private void checkURLs(HashMap<String, String> urlsToCheck)
	{
		Set<Map.Entry<String, String>> mapSet = urlsToCheck.entrySet();
		Iterator<Map.Entry<String, String>> mapIterator = mapSet.iterator();
		while (mapIterator.hasNext()) {
			Map.Entry<String, String> msgEntry = mapIterator.next();
			String body = msgEntry.getKey();
			String incomingNumber = msgEntry.getValue();
			
			if (body != null)
			{
				SpannableString bodyspan = new SpannableString(body);
				// Linkify marks web URLs as URLSpan objects, which getSpans then returns as an
				// array.
				Linkify.addLinks(bodyspan, Linkify.WEB_URLS);
				URLSpan[] urls = bodyspan.getSpans(0, bodyspan.length(), URLSpan.class);
				for (int i = 0; i < urls.length; i++) {
					Log.v(TAG, "Urls found in SMS: " + urls.length);
					try {
						Log.v(TAG, "Scanning potential URL: " + urls[i].getURL());
						// Each call may take up to 3000 ms, so two slow URLs can outlast the
						// receiver's 5000 ms wait.
						UrlClassificationEnum res = SecureWebBrowsing.classifyUrlSync(m_context, urls[i].getURL(), 3000 /*ms*/);
						switch (res)
						{
						case Phishing:
						case KnownBadDomain:
						case KnownBadPage:
	
							// if we get here, skip to the end.
							// the mesage is blocked!  now all we need to do
							// is notify and do some logging...
							
							doNotify(body, incomingNumber);
							
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("url", urls[i].getURL());
							logFlurryEvent(m_context, "Call Blocking: SMS Message Blocked due to malicious URL", params);
							
							return;
	
						// Other classifications move on to the next URL.
						default: break;
						}
					}
					catch (MalformedURLException e) {
						
					}
				}
			}
		}
		
		// if you get this, no bad urls have been found!
		doNotify();
	}
	
	private void checkUrlList(final HashMap<String, String> urlsToCheck)
	{
		// Reset before the thread starts, so results from an earlier run on this instance are not
		// read as this run's verdict.
		m_signalled = false;
		m_urlIsBad = false;
		
		Thread thread = new Thread()
		{
			@Override 
			public void run() {
				checkURLs(urlsToCheck);
			}
		};

		thread.start();

		boolean urlIsBad;
		String badBody;
		String badNumber;

		// wait up to 5 seconds
		synchronized (m_monitor) {
			// If the worker already signalled, there is no wait; otherwise wait returns on notify
			// or after 5000 ms, and the values read below are used either way.
			if (!m_signalled) {
				try {
					m_monitor.wait(5000);
				} catch (InterruptedException interruptedException) {
				}
			}
			// Copied under the lock so the notification and log below use one consistent verdict.
			urlIsBad = m_urlIsBad;
			badBody = m_badBody;
			badNumber = m_badNumber;
		}

        // After a timeout with no bad verdict yet, urlIsBad is false and the message is delivered;
        // a verdict reported later is not acted on here.
        if(urlIsBad)
        {
        	WebrootNotificationManager.setNotification(m_context, R.drawable.icon_info,
					String.format(m_context.getString(R.string.sms_receiver_message_with_bad_link_blocked_title),
                        badNumber),
					m_context.getString(R.string.sms_receiver_message_with_bad_link_blocked_body),
					false, 
					new Intent(m_context, BlockLogActivity.class));
        		
        	abortBroadcast();

			// Logged with the bad-link type rather than the type 1 used for block-list matches.
			CallSMSBlockLog.add(m_context, CallSMSBlockLog.BLOCK_LOG_SMS_BAD_LINK, new Date().getTime(), 
					badNumber, "", 
					badBody);
			
			MobilePortalActivities.textMessageBlocked(m_context, badNumber);
			// no need to flurry log this case, as that code will do it
        }
	}
	
	/**
	 * Signals completion without a verdict, leaving m_urlIsBad false.
	 */
	private void doNotify() {
		synchronized (m_monitor) {
			m_signalled = true;
			m_monitor.notify();
		}
	}

	/**
	 * Records the offending body and sender before waking the waiting receiver thread.
	 */
	private void doNotify(String body, String incomingNumber) {
		synchronized (m_monitor) {
			m_urlIsBad = true;
			m_badBody = body;
			m_badNumber = incomingNumber;
			m_signalled = true;
			m_monitor.notify();
		}
	}
}
