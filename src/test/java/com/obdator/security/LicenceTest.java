/*
 * Drives the licence code under Robolectric. Each test clears the process-wide preference store,
 * starts a local licence server and writes its host into the preferences, then seeds a licence or
 * account state. It then works a screen, a service, the check runnable or a billing callback. The
 * assertions cover the calls the server recorded and what the preferences and LicenseManager
 * report afterwards. Licence state is written as JSON straight into the preferences by licence(),
 * so expiry offsets are relative to the moment of writing.
 */
package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Licence state, keycode activation, and purchases, against the refusing licence server. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	/**
	 * One day in milliseconds; expiries are offsets from now, so 10 * DAY reads back as 10 days
	 * left.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Context m_context;
	private LicenseServer m_server;

	@Before
	public void setUp() throws Exception
	{
		m_context = RuntimeEnvironment.getApplication();
		// AppPreferences keeps the first application's store for the process; each test starts afresh
		ReflectionHelpers.setStaticField(AppPreferences.class, "m_shared", null);
		// A fresh server for each test, so its calls list starts empty and index 0 is the first
		// request made by the code under test.
		m_server = new LicenseServer();
		// Written after the store reset, so the host lands in the fresh store that the licence
		// code reads.
		AppPreferences.setStringPreference(m_context, AppPreferences.PREF_LICENSE_SERVER_HOST, m_server.host());
	}

	@After
	public void tearDown()
	{
		// Stops this test's server; setUp starts a new one for the next test.
		m_server.stop();
	}

	/** The state a licence server would have left: a type and an expiry. */
	private void licence(LicenseType type, long expiresInMs) throws Exception
	{
		// Stores a type name, an absolute expiration in milliseconds (now plus the offset) and a
		// fixed keycode that later assertions compare against.
		JSONObject info = new JSONObject().put("licenseType", type.name())
				.put("expiration", new Date().getTime() + expiresInMs).put("keycode", "ABCD1234EFGH5678IJKL");
		AppPreferences.setStringPreference(m_context, AppPreferences.PREF_LICENSE_INFO, info.toString());
	}

	@Test
	public void refusedKeycodeShowsTheScreensErrorAndLeavesTheLicence() throws Exception
	{
		// A trial with ten days left, plus a stored account and both setup flags, so the
		// registration screen is built with the account and setup already in place.
		licence(LicenseType.Trial, 10 * DAY);
		String user = "someone@example.com";
		LicenseManager.updateUserCredentials(m_context, user, LicenseManager.hash(user, "secret1"), LicenseManager.enckey(user, "secret1"));
		AppPreferences.setBooleanPreference(m_context, "PREF_CONFIGURATOR_COMPLETE", true);
		AppPreferences.setBooleanPreference(m_context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
		NewRegistrationActivity screen = Robolectric.buildActivity(NewRegistrationActivity.class).setup().get();

		// Opens the keycode dialog; the keycode typed into it is then sent with OK.
		screen.findViewById(R.id.regActivateButton).performClick();
		Dialog keycodeDialog = ShadowDialog.getLatestDialog();
		((EditText) keycodeDialog.findViewById(R.id.keyCode)).setText("wxyz9876wxyz9876wxyz");
		keycodeDialog.findViewById(R.id.keyCodeOK).performClick();
		// Activation finishes off the main thread, so the loop sleeps, drains the main looper to
		// run posted UI work and re-reads the latest alert, for at most ten seconds.
		AlertDialog result = null;
		// the "Activating…" progress dialog comes first; the result is the alert after it
		for (long deadline = new Date().getTime() + 10000; (result == null || result instanceof android.app.ProgressDialog)
				&& new Date().getTime() < deadline; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			result = ShadowAlertDialog.getLatestAlertDialog();
		}

		// The activation reached the server as a licenceCheck call.
		assertEquals("licenseCheck", m_server.calls.get(0));
		// The alert shows the screen's invalid-keycode text with the server's reason filled in;
		// the type, days left and keycode are still those written by licence(), so the refusal
		// changed none of them.
		assertEquals(String.format(screen.getString(R.string.activation_invalid_keycode), "keycode not recognised"),
				shadowOf(result).getMessage().toString());
		assertEquals(LicenseType.Trial, LicenseManager.getLicenseType(m_context));
		assertEquals(10, LicenseManager.getDaysUntilExpire(m_context).intValue());
		assertEquals("ABCD1234EFGH5678IJKL", LicenseManager.getKeycode(m_context));
	}

	@Test
	public void refusedBackgroundCheckRecordsTheFailure() throws Exception
	{
		licence(LicenseType.Trial, 10 * DAY);
		// Starts the scan service with the licence-check action; the check runs in the background,
		// so the test polls the failure timestamp for up to ten seconds.
		Robolectric.buildService(ScanService.class, new Intent(ScanService.ACTION_LICENSE_CHECK)).create().startCommand(0, 1);
		long deadline = new Date().getTime() + 10000;
		while (AppPreferences.getLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE") == 0
				&& new Date().getTime() < deadline)
			Thread.sleep(50);

		// Only the failure time is stamped: the success time stays 0 and the licence remains a
		// trial.
		assertTrue(AppPreferences.getLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE") > 0);
		assertEquals(0, AppPreferences.getLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK"));
		assertEquals("licenseCheck", m_server.calls.get(0));
		assertEquals(LicenseType.Trial, LicenseManager.getLicenseType(m_context));
	}

	@Test
	public void refusedPendingOrderHoldsBackTheCheck() throws Exception
	{
		// With an order notification pending, the runnable sends it first; the server saw only
		// that call and no check time was recorded, so the refusal stopped the run before any
		// licence check.
		AppPreferences.setBooleanPreference(m_context, "PREF_ORDER_NOTIFICATION_PENDING", true);
		AppPreferences.setStringPreference(m_context, "PREF_ORDER_NOTIFICATION_ORDER_NUMBER", "order-1");
		new LicenseCheckRunnable(m_context).run();
		assertEquals(java.util.Arrays.asList("orderNotification"), m_server.calls);
		assertEquals(0, AppPreferences.getLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK"));
	}

	@Test
	public void gracePeriodSkipsTheCheck() throws Exception
	{
		// A grace period that began a day ago makes the runnable skip the server entirely, yet it
		// still stamps the last-check time above 0.
		AppPreferences.setLongPreference(m_context, "PREF_ORDER_PAID_GRACE_PERIOD_START", new Date().getTime() - DAY);
		new LicenseCheckRunnable(m_context).run();
		assertTrue(m_server.calls.isEmpty());
		assertTrue(AppPreferences.getLongPreference(m_context, "PREF_LICENSE_LAST_LICENSE_CHECK") > 0);
	}

	@Test
	public void storeAnswersUnpaidSoAboutOffersNoUpgrade() throws Exception
	{
		// An account with no licence info reads as Free; the About screen then builds no purchase
		// observer and hides both upgrade boxes.
		String user = "someone@example.com";
		LicenseManager.updateUserCredentials(m_context, user, LicenseManager.hash(user, "secret1"), LicenseManager.enckey(user, "secret1"));
		NewAboutActivity about = Robolectric.buildActivity(NewAboutActivity.class).setup().get();
		assertEquals(LicenseType.Free, LicenseManager.getLicenseType(m_context));
		assertEquals(null, about.m_billingPurchaseObserver);
		assertEquals(View.GONE, about.findViewById(R.id.aboutMoreFeaturesBox).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.aboutBuyNowBox).getVisibility());
	}

	@Test
	public void purchaseFromAPaidStoreReachesTheOrderNotification() throws Exception
	{
		// Counted down by the overridden callback, which replaces the screen update so the test
		// only waits for the purchase to reach the observer.
		final CountDownLatch delivered = new CountDownLatch(1);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseObserver screen = new BillingPurchaseObserver(activity, new Handler(), null) {
			@Override
			void postPurchaseStateChange(PurchaseState state, String itemId, int quantity,
					long time, String payload, boolean orderNotificationSuccessful) {
				delivered.countDown();
			}
		};
		// Registers the observer so the handler's purchase response is delivered to it.
		BillingResponseHandler.register(screen);
		// the store, set to paid here, reports the order
		BillingResponseHandler.purchaseResponse(m_context, PurchaseState.PURCHASED,
				LicenseManager.getProductPurchaseSku(m_context), "order-1", new Date().getTime(), null);
		// The callback receives whether the order notification succeeded, so once it fires the
		// server has already been called.
		assertTrue(delivered.await(10, TimeUnit.SECONDS));

		assertEquals("orderNotification", m_server.calls.get(0));
		// refused by the server: kept for the next background check, paid locally, no grace period
		assertTrue(AppPreferences.getBooleanPreference(m_context, "PREF_ORDER_NOTIFICATION_PENDING"));
		assertEquals("order-1", AppPreferences.getStringPreference(m_context, "PREF_ORDER_NOTIFICATION_ORDER_NUMBER"));
		assertEquals(1, AppPreferences.getIntPreference(m_context, "PREF_ORDER_NOTIFICATION_TYPE"));
		assertEquals(LicenseType.Paid, LicenseManager.getLicenseType(m_context));
		assertFalse(BillingResponseHandler.isWithinGrace(m_context));
	}

	@Test
	public void freshInstallIsFreeWithoutAccount()
	{
		// With nothing stored the licence reads Free with 0 days left and no account.
		assertEquals(LicenseType.Free, LicenseManager.getLicenseType(m_context));
		assertEquals(0, LicenseManager.getDaysUntilExpire(m_context).intValue());
		assertFalse(LicenseManager.isLicensePaidOrGreater(m_context));
		assertFalse(LicenseManager.accountSetupComplete(m_context));
	}

	@Test
	public void expiryFollowsTheDaysLeft() throws Exception
	{
		// A day and a half reads as 2 days left, and a running trial counts as paid or greater; an
		// expiry a day in the past gives 0 days and turns Paid into Expired.
		licence(LicenseType.Trial, DAY + DAY / 2);
		assertEquals(2, LicenseManager.getDaysUntilExpire(m_context).intValue());
		assertTrue(LicenseManager.isLicensePaidOrGreater(m_context));

		licence(LicenseType.Paid, -DAY);
		assertEquals(0, LicenseManager.getDaysUntilExpire(m_context).intValue());
		assertEquals(LicenseType.Expired, LicenseManager.getLicenseType(m_context));
		assertTrue(LicenseManager.isExpired(m_context));
		assertFalse(LicenseManager.isLicensePaidOrGreater(m_context));
	}

	@Test
	public void hardExpiryShutsDown() throws Exception
	{
		// An expired trial with the shutdown flag set reads as ExpiredShutdown, which isExpired
		// does not count as plain expiry.
		licence(LicenseType.Trial, -DAY);
		AppPreferences.setBooleanPreference(m_context, AppPreferences.PREF_LICENSE_EXPIRED_SHUTDOWN, true);
		assertEquals(LicenseType.ExpiredShutdown, LicenseManager.getLicenseType(m_context));
		assertTrue(LicenseManager.isExpiredShutdown(m_context));
		assertFalse(LicenseManager.isExpired(m_context));
	}

	@Test
	public void accountPasswordIsCheckedAgainstTheStoredHash() throws Exception
	{
		// Mixed-case name: the expected hash below uses the lower-cased name, so the case of the
		// name does not change the stored hash.
		String user = "Someone@Example.com";
		LicenseManager.updateUserCredentials(m_context, user, LicenseManager.hash(user, "secret1"),
				LicenseManager.enckey(user, "secret1"));
		assertTrue(LicenseManager.accountSetupComplete(m_context));
		// the portal's form: SHA-256 of (SHA-256 of lower-case name + password) + password
		String first = LicenseManager.SHA256Hash("someone@example.com" + "secret1");
		assertEquals(LicenseManager.SHA256Hash(first + "secret1"), LicenseManager.getPasswordHash(m_context));
		// The typed password is hashed the same way and compared with the stored hash; any other
		// password fails.
		assertTrue(LicenseManager.checkPasswordAgainstHashedVersion(m_context, "secret1"));
		assertFalse(LicenseManager.checkPasswordAgainstHashedVersion(m_context, "secret2"));
	}
}
