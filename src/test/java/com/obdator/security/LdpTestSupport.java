package com.obdator.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Fresh lost-device and blocking state per test, incoming texts, the password prompt, and waiting
 * for background work.
 */
final class LdpTestSupport
{
	static final String USER = "owner@example.com";
	static final String PASSWORD = "My Secret";
	static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private LdpTestSupport()
	{
	}

	/** The process keeps these stores and the portal queue from the last test's application. */
	static void reset(Application app) throws Exception
	{
		ReflectionHelpers.setStaticField(AppPreferences.class, "m_shared", null);
		AppPreferences.getBooleanPreference(app, "ild");
		ReflectionHelpers.setStaticField(LdpLog.class, "logEntries", null);
		ReflectionHelpers.setStaticField(CallSMSBlockLog.class, "m_blockLog", null);
		ReflectionHelpers.setStaticField(CallSMSBlockList.class, "m_phoneNumberList", null);
		ReflectionHelpers.setStaticField(PhoneUtils.class, "m_GSMCapabilityEnabled", null);
		ReflectionHelpers.setStaticField(MobilePortalMessages.class, "m_portalQueue", null);
		ReflectionHelpers.setStaticField(MobilePortalMessageQueue.class, "m_portalDb", null);
		ReflectionHelpers.setStaticField(MobilePortalMessageQueue.class, "m_queueThread", null);
		ReflectionHelpers.setStaticField(MobilePortalMessageQueue.class, "m_handler", null);
		ReflectionHelpers.setStaticField(MobilePortalMessageQueue.class, "m_processingAlarmSet", false);
		ReflectionHelpers.setStaticField(MobilePortal.class, "m_validCredentials", true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// the queue's worker takes a moment to start; until then a message waits for the next one
		MobilePortalMessages.checkQueueInitialized(app);
		Object worker = ReflectionHelpers.getStaticField(MobilePortalMessageQueue.class, "m_queueThread");
		waitFor(() -> ReflectionHelpers.getField(worker, "m_handler") != null);
	}

	/** The account this device and the portal know, and a licence of the given type. */
	static void account(Application app, PortalServer portal, String licenseType) throws Exception
	{
		AppPreferences.setStringPreference(app, AppPreferences.PREF_LICENSE_INFO, new JSONObject()
				.put("licenseType", licenseType).put("expiration", System.currentTimeMillis() + 100L * 86400000L).toString());
		LicenseManager.updateUserCredentials(app, USER, LicenseManager.hash(USER, PASSWORD), LicenseManager.enckey(USER, PASSWORD));
		AppPreferences.setBooleanPreference(app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
		portal.addAccount(USER, LicenseManager.hash(USER, PASSWORD));
	}

	/** A GSM SMS-DELIVER PDU in the 7-bit alphabet (letters, digits and plain punctuation). */
	static byte[] pdu(String from, String body)
	{
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0x00);
		p.write(0x04);
		String digits = from.startsWith("+") ? from.substring(1) : from;
		p.write(digits.length());
		p.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			p.write((high << 4) | (digits.charAt(i) - '0'));
		}
		p.write(0x00);
		p.write(0x00);
		p.write(new byte[] { 0x52, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		p.write(body.length());
		byte[] packed = new byte[(body.length() * 7 + 7) / 8];
		for (int i = 0; i < body.length(); i++) {
			int c = body.charAt(i) & 0x7f, bit = i * 7;
			packed[bit / 8] |= (byte) (c << (bit % 8));
			if (bit % 8 > 1)
				packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
		}
		p.write(packed, 0, packed.length);
		return p.toByteArray();
	}

	/** Delivers a text as the system does (an ordered broadcast); true when a receiver aborted it. */
	static boolean sms(Application app, String from, String body)
	{
		final boolean[] delivered = { false };
		BroadcastReceiver after = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				delivered[0] = true;
			}
		};
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.setPriority(-1);
		app.registerReceiver(after, filter);
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", new Object[] { pdu(from, body) });
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
		app.unregisterReceiver(after);
		return !delivered[0];
	}

	/** Types the password into the shown password prompt and presses OK. */
	static void enterPassword(String password)
	{
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no password prompt", prompt);
		assertTrue(prompt.isShowing());
		((EditText) shadowOf(prompt).getView()).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Runs the main looper, and waits for background threads, until the condition holds. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
