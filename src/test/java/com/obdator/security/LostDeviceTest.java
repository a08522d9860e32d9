/*
 * Exercises lost-device protection through its real entry points: texts, portal commands, push
 * messages, broadcasts and activities. The main looper is paused, so posted work only runs when a
 * test idles it or a LdpTestSupport helper waits. Each test resets state, starts a local licence
 * server and a local portal server, stores an account on a Free licence and turns protection on.
 * Tests then assert on LdpLog entries, preference flags such as "ild", started activities,
 * shadowed system services and the requests the portal recorded. Offline password checks stop the
 * licence server first; tearDown stops both servers.
 */
package com.obdator.security;

import static com.obdator.security.LdpTestSupport.PASSWORD;
import static com.obdator.security.LdpTestSupport.enterPassword;
import static com.obdator.security.LdpTestSupport.sms;
import static com.obdator.security.LdpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ToggleButton;

import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import com.obdator.security.full.R;

/** Lost-device protection: SMS and portal commands, the lock screen, the SIM watch and the portal queue. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LostDeviceTest
{
	/**
	 * Sender of every test text; the reply SMS is checked to go back to this number.
	 */
	private static final String OWNER_PHONE = "+15551234567";

	private Application m_app;
	private PortalServer m_portal;
	private LicenseServer m_licence;
	/**
	 * Set once the licence server is stopped, so offline() can be called by a test and again by
	 * tearDown without stopping it twice.
	 */
	private boolean m_licenceStopped;

	@Before
	public void setUp() throws Exception
	{
		m_app = RuntimeEnvironment.getApplication();
		// Clears state left by earlier tests before any server host is written.
		LdpTestSupport.reset(m_app);
		m_licence = new LicenseServer();
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_SERVER_HOST, m_licence.host());
		m_portal = new PortalServer();
		m_portal.connect(m_app);
		// An account on a Free licence; tests that need wipe or the SIM watch upgrade it to Paid
		// with the same call.
		LdpTestSupport.account(m_app, m_portal, "Free");
		// Protection is on by default; tests of the off case clear it themselves.
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", true);
	}

	@After
	public void tearDown()
	{
		m_portal.stop();
		offline();
	}

	/** The licence server can't be reached: password checks fall back to the stored hash. */
	private void offline()
	{
		if (!m_licenceStopped)
			m_licence.stop();
		m_licenceStopped = true;
	}

	/**
	 * Binds port 0 so the OS picks a free port, then closes it: nothing listens there afterwards,
	 * giving an address the portal client can't reach.
	 */
	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Fakes the task list so the top activity belongs to another package; code that checks what is
	 * in front then finds another app there.
	 */
	private void otherAppInFront()
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		shadowOf((ActivityManager) m_app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void smsLockWithThePasswordLocksLogsAndRelocksTheScreen() throws Exception
	{
		// the password is checked as typed: its lower-cased form is wrong, and the text goes through
		assertFalse(sms(m_app, OWNER_PHONE, "lock my secret"));
		assertFalse(sms(m_app, OWNER_PHONE, "lock " + PASSWORD.toLowerCase()));

		// The command word's case doesn't matter, only the password's: this text is taken.
		assertTrue(sms(m_app, OWNER_PHONE, "LOCK " + PASSWORD));
		// The lock runs in the background; waitFor polls until one log entry exists before the
		// lockdown flag and entry type are checked.
		assertTrue(waitFor(() -> LdpLog.getEntryCount(m_app) == 1));
		assertTrue(AppPreferences.getBooleanPreference(m_app, "ild"));
		assertEquals(LdpLog.TYPE_LOCKDOWN, LdpLog.getEntryType(m_app, 0));
		android.app.NotificationManager notifications = (android.app.NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
		// A reply text goes to the sender, and the lock is reported to the portal as an
		// add-activity post with the lock activity type.
		assertTrue(waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
		assertEquals(OWNER_PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(waitFor(() -> !m_portal.getPosted("add-activity").isEmpty()));
		assertEquals(MobilePortalActivities.ACTIVITY_LDP_LOCK, m_portal.getPosted("add-activity").get(0).params().getInt("activityTypeId"));

		// the screen is unlocked while another app is in front: the lock screen comes back
		otherAppInFront();
		// ACTION_USER_PRESENT is sent on unlock; idling the paused looper delivers it, and with
		// another app in front LockDownActivity is started again.
		m_app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(m_app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(LockDownActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void screamSoundsTheAlarmOnTheLockScreenUntilThePasswordUnlocksIt() throws Exception
	{
		// Scream is logged as its own entry type.
		assertTrue(sms(m_app, OWNER_PHONE, "scream " + PASSWORD));
		assertTrue(waitFor(() -> LdpLog.getEntryCount(m_app) == 1));
		assertEquals(LdpLog.TYPE_SCREAM, LdpLog.getEntryType(m_app, 0));
		// A message set before the lock screen opens appears on its second status line.
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LOST_DEVICE_SMS_TEXT, "Reward if found");

		Activity lock = Robolectric.buildActivity(LockDownActivity.class).setup().get();
		AudioManager audio = (AudioManager) m_app.getSystemService(Context.AUDIO_SERVICE);
		// Opening the lock screen raises the alarm stream to its maximum volume.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertTrue(((android.widget.TextView) lock.findViewById(R.id.StatusLine2Text)).getText().toString().contains("Reward if found"));

		// With the licence server stopped the typed password is checked against the stored hash;
		// the right one finishes the lock screen and clears "is", "ild" and the message.
		offline();
		lock.findViewById(R.id.Button1).performClick();
		enterPassword(PASSWORD);
		assertTrue(waitFor(() -> lock.isFinishing() && !AppPreferences.getBooleanPreference(m_app, "is")));
		assertFalse(AppPreferences.getBooleanPreference(m_app, "ild"));
		assertEquals("", AppPreferences.getStringPreference(m_app, AppPreferences.PREF_LOST_DEVICE_SMS_TEXT));
	}

	@Test
	public void wipeNeedsAPaidLicenceAndWipesThroughTheLockScreen() throws Exception
	{
		// Makes the app's admin receiver active, which DevicePolicyManager requires before a wipe.
		DevicePolicyManager dpm = (DevicePolicyManager) m_app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(m_app, WrDeviceAdminReceiver.class));

		// a free licence: the command is taken, nothing is wiped (the lock after it runs alone)
		assertTrue(sms(m_app, OWNER_PHONE, "wipe " + PASSWORD));
		assertTrue(sms(m_app, OWNER_PHONE, "lock " + PASSWORD));
		// Only the lock was logged, showing the free wipe did nothing; clearing started activities
		// lets the next check see the wipe's own launch.
		assertTrue(waitFor(() -> LdpLog.getEntryCount(m_app) == 1));
		assertEquals(LdpLog.TYPE_LOCKDOWN, LdpLog.getEntryType(m_app, 0));
		shadowOf(m_app).clearNextStartedActivities();

		// On Paid the wipe is logged; the order of the two entries isn't fixed, so either slot may
		// hold it.
		LdpTestSupport.account(m_app, m_portal, "Paid");
		assertTrue(sms(m_app, OWNER_PHONE, "wipe " + PASSWORD));
		assertTrue(waitFor(() -> LdpLog.getEntryCount(m_app) == 2));
		assertTrue(LdpLog.getEntryType(m_app, 0) == LdpLog.TYPE_WIPE || LdpLog.getEntryType(m_app, 1) == LdpLog.TYPE_WIPE);

		// The wipe goes through the lock screen: building it from the started intent calls wipe
		// once and clears the "rw" flag.
		Intent started = shadowOf(m_app).getNextStartedActivity();
		assertEquals(LockDownActivity.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(LockDownActivity.class, started).setup();
		assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
		assertFalse(AppPreferences.getBooleanPreference(m_app, "rw"));
	}

	@Test
	public void portalLocateCommandIsAcknowledgedAndAnsweredWithTheFix() throws Exception
	{
		// Both providers are enabled so the locate command can listen on either.
		LocationManager location = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Queues command type 1 with this id and no text; the log then shows it as a locate.
		m_portal.addCommand(1, "locate-0001", "");

		// the 30-minute poll fetches the command queue; the command is acknowledged and run
		m_app.sendBroadcast(new Intent("COMMAND_POLL"));
		assertTrue(waitFor(() -> m_portal.getPendingCommandCount() == 0));
		assertTrue(waitFor(() -> LdpLog.getEntryCount(m_app) == 1));
		assertEquals(LdpLog.TYPE_LOCATE, LdpLog.getEntryType(m_app, 0));

		// Fixes are fed on every poll, so a listener registered after the command started still
		// receives one; the wait ends once the portal has a locate-response.
		assertTrue(waitFor(() -> {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				Location fix = new Location(provider);
				fix.setLatitude(52.37);
				fix.setLongitude(4.89);
				fix.setAccuracy(20);
				fix.setTime(System.currentTimeMillis());
				shadowOf(location).simulateLocation(fix);
			}
			return !m_portal.getPosted("locate-response").isEmpty();
		}));
		// The response names the command it answers and carries the coordinates that were fed in.
		JSONObject answer = m_portal.getPosted("locate-response").get(0).params();
		assertEquals("locate-0001", answer.getString("commandId"));
		assertEquals(52.37, answer.getDouble("latitude"), 1e-6);
		assertEquals(4.89, answer.getDouble("longitude"), 1e-6);
	}

	@Test
	public void portalQueueBacksOffWhileAwayAndPausesOnInvalidCredentials() throws Exception
	{
		AlarmManager alarms = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadowAlarms = shadowOf(alarms);
		String live = m_portal.getHost();
		// Points the portal at a closed local port so queued posts fail and the queue arms a retry
		// alarm.
		MobilePortal.setMobilePortal(m_app, "127.0.0.1:" + freePort());

		MobilePortalActivities.callBlocked(m_app, OWNER_PHONE);
		long[] interval = { 0 };
		// True when the next alarm repeats at a longer interval than the last one seen; thanks to
		// the && order, interval[0] is overwritten only when the interval grew.
		java.util.concurrent.Callable<Boolean> retryArmed = () -> {
			ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getNextScheduledAlarm();
			return alarm != null && alarm.interval > interval[0] && (interval[0] = alarm.interval) > 0;
		};
		assertTrue(waitFor(retryArmed));
		// The first retry interval, compared after the next failure to show the wait grew.
		long first = interval[0];
		// the retry alarm fires while the portal is still away: it waits longer
		m_app.sendBroadcast(new Intent("PROCESS_QUEUE_ALARM"));
		assertTrue(waitFor(retryArmed));
		assertTrue(interval[0] > first);

		// the portal is back: the next retry delivers the message
		MobilePortal.setMobilePortal(m_app, live);
		m_app.sendBroadcast(new Intent("PROCESS_QUEUE_ALARM"));
		// With the portal reachable again the one queued activity is posted.
		assertTrue(waitFor(() -> m_portal.getPosted("add-activity").size() == 1));

		// the portal refuses the credentials: the queue holds its messages
		m_portal.addAccount(LdpTestSupport.USER, "a password changed elsewhere");
		// A new activity posted with the refused password makes the client mark its credentials
		// invalid.
		MobilePortalActivities.textMessageBlocked(m_app, OWNER_PHONE);
		assertTrue(waitFor(() -> !MobilePortal.getValidCredentials()));
		// Counts the posts so far; after a queue alarm, half a second and a looper idle the count
		// is unchanged, so nothing is sent while credentials are invalid.
		int posted = m_portal.getPosted().size();
		m_app.sendBroadcast(new Intent("PROCESS_QUEUE_ALARM"));
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(posted, m_portal.getPosted().size());
	}

	/** A portal that can't be reached is tried again after 30 s, then after 60 s. */
	@Test
	public void portalRetryWaitsThirtySecondsThenSixty() throws Exception
	{
		ShadowAlarmManager shadowAlarms = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
		// Finds the alarm whose saved intent has the queue action and returns its repeat interval,
		// or 0 when none is set.
		java.util.concurrent.Callable<Long> retry = () -> {
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowAlarms.getScheduledAlarms())
				if (alarm.operation != null && "PROCESS_QUEUE_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
					return alarm.interval;
			return 0L;
		};
		MobilePortal.setMobilePortal(m_app, "127.0.0.1:" + freePort());

		MobilePortalActivities.callBlocked(m_app, OWNER_PHONE);
		// Waits for the first alarm, pauses 300 ms so any later reschedule would show, and expects
		// 30000 ms; one more failed retry makes it 60000 ms.
		assertTrue(waitFor(() -> retry.call() > 0));
		Thread.sleep(300);
		assertEquals(30000L, (long) retry.call());
		m_app.sendBroadcast(new Intent("PROCESS_QUEUE_ALARM"));
		assertTrue(waitFor(() -> retry.call() > 30000L));
		Thread.sleep(300);
		assertEquals(60000L, (long) retry.call());
	}

	/** The portal refuses the account while the status notification is refreshed on another thread. */
	@Test
	public void refusedCredentialsDoNotStopTheStatusRefresh() throws Exception
	{
		LdpTestSupport.account(m_app, m_portal, "Paid");
		// Released once the refresh thread holds the class lock, so the refusal starts only while
		// that lock is held.
		java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
		Thread refresh = new Thread(() -> {
			synchronized (WebrootNotificationManager.class) {
				held.countDown();
				try {
					Thread.sleep(300); // the refusal takes the credentials meanwhile
				} catch (InterruptedException e) {
				}
				MobilePortal.getValidCredentials();
			}
		});
		// Calls setValidCredentials(false) while the other thread holds the lock; if either thread
		// ends up waiting on the other, its join times out after 5 s and the alive checks fail.
		Thread refusal = new Thread(() -> MobilePortal.setValidCredentials(m_app, false));
		// Daemon threads, so a thread stuck on a lock doesn't keep the JVM alive after the test
		// fails.
		refresh.setDaemon(true);
		refusal.setDaemon(true);
		refresh.start();
		held.await();
		refusal.start();
		refresh.join(5000);
		refusal.join(5000);
		assertFalse("the refresh waits for good", refresh.isAlive());
		assertFalse("the refusal waits for good", refusal.isAlive());
		assertFalse(MobilePortal.getValidCredentials());
	}

	@Test
	public void changedSimCardLocksTheDevice() throws Exception
	{
		// The SIM watch is tested on Paid; the stored serial differs from the one the phone
		// reports.
		LdpTestSupport.account(m_app, m_portal, "Paid");
		AppPreferences.setBooleanPreference(m_app, "PREF_LOST_DEVICE_WATCH_SIMCARD", true);
		AppPreferences.setStringPreference(m_app, "PREF_LOST_DEVICE_SIMCARD_SN", "8901000000000000001");
		TelephonyManager phone = (TelephonyManager) m_app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone).setSimSerialNumber("8901000000000000002");

		// An idle phone-state broadcast triggers the SIM check: the new serial replaces the stored
		// one, "ild" is set and the single log entry's phone field is SIMCARDLOCK.
		m_app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(waitFor(() -> "8901000000000000002".equals(AppPreferences.getStringPreference(m_app, "PREF_LOST_DEVICE_SIMCARD_SN"))));
		assertTrue(AppPreferences.getBooleanPreference(m_app, "ild"));
		assertEquals(1, LdpLog.getEntryCount(m_app));
		assertEquals("SIMCARDLOCK", LdpLog.getEntryPhone(m_app, 0));
	}

	@Test
	public void ldpToggleAsksForThePasswordBeforeItChanges() throws Exception
	{
		Activity ldp = Robolectric.buildActivity(NewLdpActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) ldp.findViewById(R.id.ldpPhoneProtectionBox).findViewById(R.id.tbToggleButton);
		// Checked because setUp turned protection on.
		assertTrue(toggle.isChecked());

		offline();
		// A click alone does not flip the toggle; only the password entered offline clears the
		// preference, and the toggle follows it.
		toggle.performClick();
		assertTrue(toggle.isChecked());
		enterPassword(PASSWORD);
		assertTrue(waitFor(() -> !AppPreferences.getBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE")));
		assertFalse(toggle.isChecked());

		// turned on without device admin: the configurator's device-admin step follows
		toggle.performClick();
		enterPassword(PASSWORD);
		assertTrue(waitFor(() -> AppPreferences.getBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE")));
		assertEquals(ConfiguratorPaidScreen.class.getName(), shadowOf(ldp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushRegistrationIsSentAndAPushedCommandRunsLikeAText() throws Exception
	{
		// A registration broadcast for this package stores the id and reports it to the portal as
		// a setting-changed post.
		m_app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory("com.obdator.security.full").putExtra("registration_id", "push-registration-1"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("push-registration-1", AppPreferences.getStringPreference(m_app, "PREF_C2DM_REGISTRATION_ID"));
		assertTrue(waitFor(() -> !m_portal.getPosted("setting-changed").isEmpty()));

		// A pushed message with the text of an SMS command locks the device the same way.
		m_app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.obdator.security.full").putExtra("message", "lock " + PASSWORD));
		assertTrue(waitFor(() -> LdpLog.getEntryCount(m_app) == 1));
		assertTrue(AppPreferences.getBooleanPreference(m_app, "ild"));
	}

	@Test
	public void eightDigitMessageFormIsTakenOnlyWithProtectionOn() throws Exception
	{
		// An eight-digit prefix followed by text is taken only while protection is on; with it off
		// the text goes through.
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", false);
		assertFalse(sms(m_app, OWNER_PHONE, "20251217 see you at eight"));
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", true);
		assertTrue(sms(m_app, OWNER_PHONE, "20251217 Reward if found"));
	}

	@Test
	public void smsCommandWithThePasswordIsNotRunWithProtectionOff() throws Exception
	{
		// With protection off plain text goes through, and even the right password neither logs
		// nor locks; the sleep and idle give background work time to show.
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", false);
		assertFalse(sms(m_app, OWNER_PHONE, "lock the door when you leave"));
		sms(m_app, OWNER_PHONE, "lock " + PASSWORD);
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(AppPreferences.getBooleanPreference(m_app, "ild"));
		assertEquals(0, LdpLog.getEntryCount(m_app));
	}

	@Test
	public void deviceCheckInReadsAShortVersionName() throws Exception
	{
		// Version name "2.1" has only two parts: the check-in sends major 2, minor 1 and 0 for the
		// missing build part.
		shadowOf(m_app.getPackageManager()).getInternalMutablePackageInfo(m_app.getPackageName()).versionName = "2.1";
		MobilePortal.deviceCheckIn(m_app);
		assertTrue(waitFor(() -> !m_portal.getPosted("device-check-in").isEmpty()));
		JSONObject params = m_portal.getPosted("device-check-in").get(0).params();
		assertEquals(2, params.getInt("majorVersion"));
		assertEquals(1, params.getInt("minorVersion"));
		assertEquals(0, params.getInt("buildVersion"));
	}

	@Test
	public void portalMessageCommandSetsTheLockScreenMessage() throws Exception
	{
		// Command type 5 carries text: it becomes the lock-screen message and sets "ild", and the
		// command leaves the portal queue once acknowledged.
		m_portal.addCommand(5, "message-0001", "Reward if found");
		m_app.sendBroadcast(new Intent("COMMAND_POLL"));
		assertTrue(waitFor(() -> "Reward if found".equals(AppPreferences.getStringPreference(m_app, AppPreferences.PREF_LOST_DEVICE_SMS_TEXT))));
		assertTrue(AppPreferences.getBooleanPreference(m_app, "ild"));
		assertTrue(waitFor(() -> m_portal.getPendingCommandCount() == 0));
	}

	@Test
	public void logListsNewestFirstAndClears() throws Exception
	{
		// The SIM lock is added last, so it is the newest entry and should be the log screen's
		// first row.
		LdpLog.addEntry(m_app, LdpLog.TYPE_LOCATE, OWNER_PHONE);
		LdpLog.addEntry(m_app, LdpLog.TYPE_LOCKDOWN, "SIMCARDLOCK");
		Activity ldp = Robolectric.buildActivity(NewLdpActivity.class).setup().get();
		// The first button-bar button opens the log screen.
		ldp.findViewById(R.id.ldpButtonBar).findViewById(R.id.buttonBarButton1).performClick();
		Intent open = shadowOf(ldp).getNextStartedActivity();
		assertEquals(LDPLogActivity.class.getName(), open.getComponent().getClassName());

		Activity log = Robolectric.buildActivity(LDPLogActivity.class, open).setup().get();
		android.widget.ListView rows = (android.widget.ListView) log.findViewById(R.id.threatListView);
		assertEquals(2, rows.getAdapter().getCount());
		android.database.Cursor newest = (android.database.Cursor) rows.getAdapter().getItem(0);
		// The stored SIMCARDLOCK marker is shown as the SIM-lock string resource, not as the raw
		// text.
		assertEquals(log.getString(R.string.ldp_log_sim_card_lock), newest.getString(newest.getColumnIndex("phone")));
		// The menu item with id Menu.FIRST clears the log, and the open list's adapter then holds
		// no rows.
		log.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.view.Menu.FIRST));
		assertEquals(0, LdpLog.getEntryCount(m_app));
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void deviceAdminReceiverFollowsTheAdminAndPasswordEvents() throws Exception
	{
		// The receiver's callbacks are called directly, with no real admin change behind them.
		WrDeviceAdminReceiver admin = new WrDeviceAdminReceiver();
		admin.onEnabled(m_app, new Intent());
		assertTrue(AppPreferences.getBooleanPreference(m_app, "PREF_DEVICE_ADMINISTRATION_ENABLED"));
		// switching admin off warns only where the licence enforces it
		assertEquals(null, admin.onDisableRequested(m_app, new Intent()));
		LdpTestSupport.account(m_app, m_portal, "Paid");
		// On Paid the disable request returns the confirmation warning text.
		assertEquals(m_app.getString(R.string.device_admin_confirmation), admin.onDisableRequested(m_app, new Intent()));

		// the right device password ends a lockdown
		AppPreferences.setBooleanPreference(m_app, "ild", true);
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LOST_DEVICE_SMS_TEXT, "Reward if found");
		admin.onPasswordSucceeded(m_app, new Intent());
		assertFalse(AppPreferences.getBooleanPreference(m_app, "ild"));
		assertEquals("", AppPreferences.getStringPreference(m_app, AppPreferences.PREF_LOST_DEVICE_SMS_TEXT));

		// Losing admin also turns protection off.
		admin.onDisabled(m_app, new Intent());
		assertFalse(AppPreferences.getBooleanPreference(m_app, "PREF_DEVICE_ADMINISTRATION_ENABLED"));
		assertFalse(AppPreferences.getBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE"));
	}

	@Test
	public void portalSmsFormIsCheckedWithTheAccountServer() throws Exception
	{
		// A 128-character command id: sixteen repeats of an 8-character block.
		StringBuilder commandId = new StringBuilder();
		while (commandId.length() < 128)
			commandId.append("a1b2c3d4");
		// with protection off the command is taken and dropped
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", false);
		assertTrue(sms(m_app, OWNER_PHONE, "3 " + commandId));
		assertTrue(m_portal.getPosted("verify-password").isEmpty());

		// with it on, the command id goes to the portal, which holds the account and refuses it
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", true);
		assertTrue(sms(m_app, OWNER_PHONE, "3 " + commandId));
		// verify-password is posted; the portal refuses, so after a short wait and a looper idle
		// the device is still unlocked.
		assertTrue(waitFor(() -> !m_portal.getPosted("verify-password").isEmpty()));
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(AppPreferences.getBooleanPreference(m_app, "ild"));

		// the portal's own id, a salt and the hash of salt and account hash, is taken: the device locks
		String salt = LicenseManager.SHA256Hash("portal salt");
		// The id is the salt followed by hash(salt, stored account hash); it is taken and the
		// device locks.
		assertTrue(sms(m_app, OWNER_PHONE, "3 " + salt + LicenseManager.hash(salt, LicenseManager.getPasswordHash(m_app))));
		assertTrue(waitFor(() -> AppPreferences.getBooleanPreference(m_app, "ild")));
	}

	/** The portal can't be reached: its salted id is checked against the stored account hash. */
	@Test
	public void portalSmsFormIsCheckedAgainstTheStoredHashWhileThePortalIsDown() throws Exception
	{
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", true);
		// The portal is on a closed port: an id built from a wrong password's hash leaves the
		// device unlocked, and one built from the stored hash locks it.
		MobilePortal.setMobilePortal(m_app, "127.0.0.1:" + freePort());
		String salt = LicenseManager.SHA256Hash("portal salt");
		assertTrue(sms(m_app, OWNER_PHONE, "3 " + salt + LicenseManager.hash(salt, LicenseManager.hash(LdpTestSupport.USER, "not " + PASSWORD))));
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(AppPreferences.getBooleanPreference(m_app, "ild"));
		assertTrue(sms(m_app, OWNER_PHONE, "3 " + salt + LicenseManager.hash(salt, LicenseManager.getPasswordHash(m_app))));
		assertTrue(waitFor(() -> AppPreferences.getBooleanPreference(m_app, "ild")));
	}

	@Test
	public void anotherAppInFrontDuringALockdownBringsTheLockScreenBack() throws Exception
	{
		// Lockdown flag set and another app on top before the services start; the test polls until
		// LockDownActivity appears among the started activities.
		AppPreferences.setBooleanPreference(m_app, "ild", true);
		otherAppInFront();
		org.robolectric.android.controller.ServiceController<ScanService> scan = Robolectric.buildService(ScanService.class).create();
		org.robolectric.android.controller.ServiceController<com.obdator.engine.ActiveProtectionService> protection =
				Robolectric.buildService(com.obdator.engine.ActiveProtectionService.class).create().startCommand(0, 1);
		try {
			assertTrue(waitFor(() -> {
				Intent next = shadowOf(m_app).getNextStartedActivity();
				return next != null && next.getComponent() != null
						&& LockDownActivity.class.getName().equals(next.getComponent().getClassName());
			}));
		} finally {
			// Clears the flag and destroys both services even when the wait fails, so the lockdown
			// doesn't carry into later tests.
			AppPreferences.setBooleanPreference(m_app, "ild", false);
			protection.destroy();
			scan.destroy();
		}
	}
}
