/*
 * Exercises the inspector screens end to end under Robolectric with a paused main looper. setUp
 * clears the stored preferences and both malware lists, then writes a trial license, credentials
 * and finished-setup flags, so every test starts from the same licensed state. The helpers open a
 * screen by clicking a box's abContainer and building the activity named in the intent that click
 * started; idle pumps the main looper in wall-clock time so that work running off the main thread
 * can post back. Tests fake installed packages, a sticky battery broadcast, kept battery use, and
 * real sockets with a local geo-IP server, then check shown text, started intents and stored
 * counts.
 */
package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.obdator.security.full.R;

/** App Inspector: apps by permission, the battery monitor, the network monitor, from ID & Privacy. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppInspectorTest
{
	private Application m_app;

	@Before
	public void setUp() throws Exception
	{
		m_app = RuntimeEnvironment.getApplication();
		// Nulls the static m_shared field of AppPreferences, so no instance left over from an
		// earlier test carries over into this one.
		ReflectionHelpers.setStaticField(AppPreferences.class, "m_shared", null);
		com.obdator.engine.MalwareFoundAppList.clearList(m_app);
		com.obdator.engine.MalwareFoundFileList.clearList(m_app);
		// a trial install, set up; the App Inspector is offered to Trial, Paid and Complete
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_INFO, new JSONObject()
				.put("licenseType", LicenseType.Trial.name()).put("expiration", new Date().getTime() + 20 * 86400000L).toString());
		// The license written just above expires 20 days from now (20 × 86,400,000 ms), so it
		// stays current for the whole run. The stored hash and key are both computed by
		// LicenseManager from the same email and password pair.
		LicenseManager.updateUserCredentials(m_app, "owner@example.com",
				LicenseManager.hash("owner@example.com", "Secret123"), LicenseManager.enckey("owner@example.com", "Secret123"));
		AppPreferences.setBooleanPreference(m_app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
		AppPreferences.setBooleanPreference(m_app, "PREF_CONFIGURATOR_COMPLETE", true);
	}

	/**
	 * Runs the main looper's queued tasks every 20 ms until ms of wall-clock time have passed. The
	 * real sleep gives other threads time to post their results, which a single idle() call would
	 * miss. For example, idle(50) makes a few passes and then returns.
	 */
	private static void idle(long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the abContainer inside the given box and takes the intent that click started, failing
	 * if there is none. It then builds the activity class named in that intent, passing the intent
	 * so its extras reach the new activity. The unchecked cast holds only if the named class is an
	 * Activity.
	 */
	@SuppressWarnings("unchecked")
	private static Activity open(Activity from, int boxId) throws Exception
	{
		from.findViewById(boxId).findViewById(R.id.abContainer).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		Activity opened = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
				.setup().get();
		// Idles once so tasks posted during setup run before the caller reads any views.
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	/**
	 * Opens ID & Privacy and requires the App Inspector box to be visible, which it is for the
	 * trial license from setUp. It then opens the inspector. A boxId of 0 returns the inspector
	 * itself; any other id opens that box from the inspector.
	 */
	private static Activity fromIdAndPrivacy(int boxId) throws Exception
	{
		Activity privacy = Robolectric.buildActivity(NewIdAndPrivacyActivity.class).setup().get();
		assertEquals(View.VISIBLE, privacy.findViewById(R.id.inpAppInspectorBox).getVisibility());
		Activity inspector = open(privacy, R.id.inpAppInspectorBox);
		assertTrue(inspector instanceof NewAppInspectorActivity);
		return boxId == 0 ? inspector : open(inspector, boxId);
	}

	/**
	 * Registers a fake package with the shadow package manager, giving it the requested
	 * permissions and a source path built from its name. For example, org.example.maps gets
	 * /data/app/org.example.maps.apk.
	 */
	private void install(String packageName, String... permissions)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.requestedPermissions = permissions;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
		shadowOf(m_app.getPackageManager()).installPackage(info);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void reviewCountsAppsByWhatTheirPermissionsAllow() throws Exception
	{
		install("org.example.texter", "android.permission.READ_SMS", "android.permission.SEND_SMS");
		install("org.example.maps", "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET");
		install("org.example.dialer", "android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE");

		Activity inspector = fromIdAndPrivacy(0);
		// The click does not start the review at once, so the loop polls up to 100 times, idling
		// 50 ms each time (about 5 s), until an activity has been started.
		inspector.findViewById(R.id.ainReviewAppsBox).findViewById(R.id.abContainer).performClick();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			idle(50);
			next = shadowOf(inspector).getNextStartedActivity();
		}
		assertNotNull("the review did not open", next);
		assertEquals(NewAppInspectorReviewActivity.class.getName(), next.getComponent().getClassName());
		Activity review = Robolectric.buildActivity(NewAppInspectorReviewActivity.class, next).setup().get();
		assertEquals("1", text(review, R.id.canAccessMessagesCount));
		// Two of the three apps count as able to cost money, and the dialer is one of them:
		// removing it later drops the stored count to 1.
		assertEquals("2", text(review, R.id.canCostYouMoneyCount));
		assertEquals("1", text(review, R.id.canReadIdentityInfoCount));
		assertEquals("1", text(review, R.id.canTrackYourLocationCount));

		// The arrow opens the list of apps behind the money count, so its adapter should hold
		// exactly those two apps.
		review.findViewById(R.id.canCostYouMoneyDetailsArrow).performClick();
		next = shadowOf(review).getNextStartedActivity();
		Activity apps = Robolectric.buildActivity(PrivacyAuditSubitemsActivity.class, next).setup().get();
		ListView list = (ListView) apps.findViewById(R.id.ListView01);
		assertEquals(2, list.getAdapter().getCount());

		// an app opens the system's details of it
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(apps).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertTrue(details.getData().toString().startsWith("package:org.example."));

		// back from the details, where the app was removed: the apps are scanned again
		shadowOf(m_app.getPackageManager()).deletePackage("org.example.dialer");
		// Delivering the result makes the list scan again. The loop waits up to about 5 s for the
		// list to finish. The stored count then drops from 2 to 1 because the dialer has been
		// deleted.
		shadowOf(apps).receiveResult(details, Activity.RESULT_OK, null);
		for (int i = 0; i < 100 && !apps.isFinishing(); i++)
			idle(50);
		assertTrue(apps.isFinishing());
		assertEquals(1, AppPreferences.paGetCountAppsCanCostYouMoney(m_app));
	}

	@Test
	public void theBatteryMonitorShowsTheBroadcastBatteryState() throws Exception
	{
		Activity battery = fromIdAndPrivacy(R.id.ainBatteryMonitorBox);
		assertTrue(battery instanceof PrivacyAuditBatteryActivity);
		// The sticky broadcast gives level 64 of scale 100, shown as 64%. Temperature 312 is in
		// tenths of a degree, so 31.2C; 31.2 × 9/5 + 32 = 88.16, which is shown as 88F.
		m_app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 3912).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
		// Half a second of idling lets the broadcast reach the receiver and the views update
		// before they are read.
		idle(500);
		assertEquals("64%", text(battery, R.id.batteryMonitorCharge));
		assertEquals("3912mV", text(battery, R.id.batteryMonitorVoltage));
		assertEquals("88F (31.2C)", text(battery, R.id.batteryMonitorTemperature));
		assertEquals("Li-ion", text(battery, R.id.batteryMonitorType));
		assertEquals("Good", text(battery, R.id.batteryMonitorHealth));

		// Current usage: the time and use since the last charge
		battery.findViewById(R.id.buttonBarButton1).performClick();
		idle(500);
		String usage = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.privacyAuditBatteryStatsText)).getText().toString();
		// The usage line opens one of two ways, depending on whether the device is plugged in. A
		// duration follows whose hour and minute parts are optional, for example "On battery for
		// 5s, 0uAh used."
		assertTrue(usage, usage.matches("(On battery for|Plugged in\\. Figures cover) (\\d+h )?(\\d+m )?\\d+s, \\d+uAh used\\."));
	}

	/** Battery use kept from earlier days, as the stats load it when first set up. */
	private void keptBatteryUse(long stamp, String uses)
	{
		// The stored value is a token timestamp followed by entries joined with "+-+". Each entry
		// is a name, "=", and seven numbers separated by semicolons.
		AppPreferences.setStringPreference(m_app, "PREF_BIG_SIPPERS", "token_timeStamp=" + stamp + "+-+" + uses);
		// the stats load the kept use once for the process
		ReflectionHelpers.setStaticField(BatteryStats.class, "mSelf", null);
		BatteryStats.initialize(m_app);
	}

	@Test
	public void appsThatDrewTheSamePowerAreBothListed() throws Exception
	{
		keptBatteryUse(new Date().getTime(), "Maps=0;0;0;0;0;0;120+-+Mail=0;0;0;0;0;0;120+-+");
		// getStats_Sippers gives a map whose values are app names. Both apps must appear even
		// though their figures are identical.
		assertTrue(BatteryStats.getStats_Sippers().values().containsAll(java.util.Arrays.asList("Maps", "Mail")));
	}

	@Test
	public void daysWithoutAChargeAgeTheKeptUseByAsManyDays() throws Exception
	{
		// The stamp is 3 days and 1 hour ago: 3 × 86,400,000 + 3,600,000 ms.
		keptBatteryUse(new Date().getTime() - 3 * 86400000L - 3600000L, "Maps=0;0;0;0;0;0;120+-+");
		// the charger is connected
		new BatteryStats.PowerConnectedReceiver().onReceive(m_app, new Intent(Intent.ACTION_POWER_CONNECTED));
		String kept = AppPreferences.getStringPreference(m_app, "PREF_BIG_SIPPERS");
		// Traced through: Maps' 120 in the last of the seven slots moves three slots earlier, to
		// the fourth. The other slots stay zero, and every figure is now written with two
		// decimals.
		assertTrue(kept, kept.contains("+-+Maps=0.00;0.00;0.00;120.00;0.00;0.00;0.00+-+"));
	}

	/** The rows of the network list: the views tagged with a connection. */
	private static void rows(View view, java.util.List<View> out)
	{
		// Walks the view tree depth-first and collects every view tagged with a NetInfoEntry,
		// however deeply it is nested.
		if (view.getTag() instanceof PrivacyAuditNetworkHelper.NetInfoEntry)
			out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				rows(((ViewGroup) view).getChildAt(i), out);
	}

	/**
	 * Returns the first row whose remote address matches the IPv4 text, or ends the IPv6 text, and
	 * whose local port matches. A localPort of 0 accepts any port. Returns null when no row
	 * matches.
	 */
	private static View rowFor(Activity network, int localPort, String remoteIp)
	{
		java.util.List<View> all = new java.util.ArrayList<View>();
		rows(network.findViewById(R.id.networklist), all);
		for (View row : all) {
			PrivacyAuditNetworkHelper.NetInfoEntry ni = (PrivacyAuditNetworkHelper.NetInfoEntry) row.getTag();
			if ((localPort == 0 || ni.localport == localPort) && (ni.remoteip.equals(remoteIp) || ni.remoteip6.endsWith(remoteIp)))
				return row;
		}
		return null;
	}

	@Test
	public void theNetworkMonitorListsConnectionsAndLooksUpWhereTheyGo() throws Exception
	{
		// a UDP socket whose peer is an address of the documentation network (TEST-NET-1, in the
		// geo-IP data file): connecting a UDP socket sends nothing, it only names the peer the
		// kernel's table shows. The geo-IP answer is for that address.
		InetAddress address = InetAddress.getByName("192.0.2.123");
		// The local server answers the geo-IP lookup. The socket from this JVM to it also gives
		// the monitor a loopback TCP connection to list.
		GeoIpServer geoIp = new GeoIpServer();
		Socket loopback = new Socket(InetAddress.getLoopbackAddress(), geoIp.port());
		DatagramSocket client = new DatagramSocket(new InetSocketAddress(0));
		client.connect(address, 9);
		try {
			// Pointing the lookup at the local server lets the test see which address was queried,
			// through geoIp.queries.
			AppPreferences.setStringPreference(m_app, "PREF_GEOIP_URL", geoIp.queryUrl());
			// this app's process is this JVM: its /proc/<pid>/net tables are the ones read
			android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
					m_app.getPackageName(), (int) ProcessHandle.current().pid(), new String[] { m_app.getPackageName() });
			shadowOf((android.app.ActivityManager) m_app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
					.setProcesses(Collections.singletonList(process));
			Activity network = fromIdAndPrivacy(R.id.ainNetworkMonitorBox);
			assertTrue(network instanceof PrivacyAuditNetworkActivity);
			// Polls up to 400 times (about 20 s) until both the UDP row, on any local port, and
			// the loopback row are listed.
			for (int i = 0; i < 400 && (rowFor(network, 0, address.getHostAddress()) == null
					|| rowFor(network, loopback.getLocalPort(), "127.0.0.1") == null); i++)
				idle(50);
			assertNotNull("the loopback connection is not listed", rowFor(network, loopback.getLocalPort(), "127.0.0.1"));
			View row = rowFor(network, 0, address.getHostAddress());
			assertNotNull(row);

			// A click on the row starts the lookup. The loop waits up to about 10 s for a showing
			// dialog titled Whois and ignores any other dialog.
			row.performClick();
			AlertDialog answer = null;
			for (int i = 0; i < 200 && answer == null; i++) {
				idle(50);
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				if (latest != null && latest.isShowing() && "Whois".equals(String.valueOf(shadowOf(latest).getTitle())))
					answer = latest;
			}
			assertNotNull("no geo-IP answer", answer);
			String message = shadowOf(answer).getMessage().toString();
			// The message must begin with the clicked row's address, and the server must have been
			// asked about it, which ties the answer to this row.
			assertTrue(message, message.startsWith("IP: " + address.getHostAddress()));
			assertTrue(message, geoIp.queries.contains(address.getHostAddress()));
			assertTrue(message, message.contains("\nCountry: ZZ\nRegion: Documentation network\nISP: Example ISP\nOrganization: TEST-NET-1"));

			// Pinpoint shows the place on a map
			answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent map = shadowOf(network).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, map.getAction());
			assertEquals("maps.google.com", map.getData().getHost());
		} finally {
			// Closing everything in finally releases the sockets and the server's port even when
			// an assertion fails.
			client.close();
			loopback.close();
			geoIp.stop();
		}
	}
}
