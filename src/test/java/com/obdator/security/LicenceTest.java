package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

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

/** Licence state, keycode activation, and purchases, against the refusing licence server. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Context m_context;
	private LicenseServer m_server;

	@Before
	public void setUp() throws Exception
	{
		m_context = RuntimeEnvironment.getApplication();
		// AppPreferences keeps the first application's store for the process; each test starts afresh
		java.lang.reflect.Field store = AppPreferences.class.getDeclaredField("m_shared");
		store.setAccessible(true);
		store.set(null, null);
		m_server = new LicenseServer();
		AppPreferences.setStringPreference(m_context, AppPreferences.PREF_LICENSE_SERVER_HOST, m_server.host());
	}

	@After
	public void tearDown()
	{
		m_server.stop();
	}

	/** The state a licence server would have left: a type and an expiry. */
	private void licence(LicenseType type, long expiresInMs) throws Exception
	{
		JSONObject info = new JSONObject().put("licenseType", type.name())
				.put("expiration", new Date().getTime() + expiresInMs).put("keycode", "ABCD1234EFGH5678IJKL");
		AppPreferences.setStringPreference(m_context, AppPreferences.PREF_LICENSE_INFO, info.toString());
	}

	@Test
	public void refusedKeycodeLeavesTheLicenceAsItWas() throws Exception
	{
		licence(LicenseType.Trial, 10 * DAY);
		try {
			LicenseManager.licenseCheck(m_context, "WXYZ-9876-WXYZ-9876-WXYZ");
			fail("the server accepted a keycode");
		} catch (LicenseManager.WRLicenseManagerInvalidKeycode e) {
			// NewRegistrationActivity shows activation_invalid_keycode for this one
		}
		assertEquals("licenseCheck", m_server.calls.get(0));
		assertEquals(LicenseType.Trial, LicenseManager.getLicenseType(m_context));
		assertEquals(10, LicenseManager.getDaysUntilExpire(m_context).intValue());
		assertEquals("ABCD1234EFGH5678IJKL", LicenseManager.getKeycode(m_context));
	}

	@Test
	public void storeAnswersUnpaidSoNoUpgradeIsOffered()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BillingPurchaseObserver observer = new BillingPurchaseObserver(activity, new Handler(), null);
		assertFalse(observer.configureUpgradeTrialFunctionality());
		assertEquals(LicenseType.Free, LicenseManager.getLicenseType(m_context));
	}

	@Test
	public void purchaseFromAPaidStoreReachesTheOrderNotification() throws Exception
	{
		final CountDownLatch delivered = new CountDownLatch(1);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseObserver screen = new BillingPurchaseObserver(activity, new Handler(), null) {
			@Override
			void postPurchaseStateChange(BillingConsts.PurchaseState state, String itemId, int quantity,
					long time, String payload, boolean orderNotificationSuccessful) {
				delivered.countDown();
			}
		};
		BillingResponseHandler.register(screen);
		// the store, set to paid here, reports the order
		BillingResponseHandler.purchaseResponse(m_context, BillingConsts.PurchaseState.PURCHASED,
				LicenseManager.getProductPurchaseSku(m_context), "order-1", new Date().getTime(), null);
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
		assertEquals(LicenseType.Free, LicenseManager.getLicenseType(m_context));
		assertEquals(0, LicenseManager.getDaysUntilExpire(m_context).intValue());
		assertFalse(LicenseManager.isLicensePaidOrGreater(m_context));
		assertFalse(LicenseManager.accountSetupComplete(m_context));
	}

	@Test
	public void expiryFollowsTheDaysLeft() throws Exception
	{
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
		licence(LicenseType.Trial, -DAY);
		AppPreferences.setBooleanPreference(m_context, AppPreferences.PREF_LICENSE_EXPIRED_SHUTDOWN, true);
		assertEquals(LicenseType.ExpiredShutdown, LicenseManager.getLicenseType(m_context));
		assertTrue(LicenseManager.isExpiredShutdown(m_context));
		assertFalse(LicenseManager.isExpired(m_context));
	}

	@Test
	public void accountPasswordIsCheckedAgainstTheStoredHash() throws Exception
	{
		String user = "Someone@Example.com";
		LicenseManager.updateUserCredentials(m_context, user, LicenseManager.hash(user, "secret1"),
				LicenseManager.enckey(user, "secret1"));
		assertTrue(LicenseManager.accountSetupComplete(m_context));
		// the portal's form: SHA-256 of (SHA-256 of lower-case name + password) + password
		String first = LicenseManager.SHA256Hash("someone@example.com" + "secret1");
		assertEquals(LicenseManager.SHA256Hash(first + "secret1"), LicenseManager.getPasswordHash(m_context));
		assertTrue(LicenseManager.checkPasswordAgainstHashedVersion(m_context, "secret1"));
		assertFalse(LicenseManager.checkPasswordAgainstHashedVersion(m_context, "secret2"));
	}
}
