/*
 * Robolectric tests that drive the app's frame through its own activities, receivers and services,
 * checking settings pages, password gates, uninstall, alarms, other editions, upgrade export,
 * support screens, launcher installs, crash reports and WARN records. Each test gets a fresh
 * Application, but static stores survive in the process, so setUp wipes them through
 * LdpTestSupport.reset and then points the licence host and the portal at local test servers,
 * which tearDown stops. Most tests first call setUpInstall so the launcher lands past the set-up
 * wizard. The main looper is paused, and work often moves to background threads, so the helpers
 * poll in a loop: idle the looper, check for a dialog, started activity or received record, sleep,
 * and give up after a fixed number of rounds.
 */
package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.obdator.engine.Scanner;
import com.obdator.security.full.R;

/** The rest of the frame: settings, password protection, uninstall, support, launchers, receivers, crash reports, WARN. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FrameTest
{
	/**
	 * This class's own account, separate from the one in LdpTestSupport; setUpInstall registers it
	 * locally and on the portal, so any prompt answered with PASSWORD must pass both checks.
	 */
	private static final String USER = "owner@example.com";
	private static final String PASSWORD = "Secret123";

	/**
	 * Replaced in every setUp; nothing here carries state from one test to the next.
	 */
	private Application m_app;
	private LicenseServer m_licenceServer;
	private PortalServer m_portal;

	@Before
	public void setUp() throws Exception
	{
		// Robolectric builds a new Application per test, while static fields in app classes keep
		// their values, hence the resets that follow.
		m_app = RuntimeEnvironment.getApplication();
		// the preferences and the portal queue of the last test's application are left behind
		LdpTestSupport.reset(m_app);
		// The engine's two found lists are cleared per application, so entries an earlier test
		// left do not carry into this one.
		com.obdator.engine.MalwareFoundAppList.clearList(m_app);
		com.obdator.engine.MalwareFoundFileList.clearList(m_app);
		m_licenceServer = new LicenseServer();
		// Must be set before anything asks the licence server; the WARN tests later overwrite this
		// same preference with their WarnServer's host.
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_SERVER_HOST, m_licenceServer.host());
		m_portal = new PortalServer();
		// The portal server is handed the new application, so it is built again in each setUp
		// rather than shared across tests.
		m_portal.connect(m_app);
	}

	/**
	 * Stops only the two servers from setUp; tests that start a BugReportServer or WarnServer stop
	 * those in their own finally blocks.
	 */
	@After
	public void tearDown()
	{
		m_portal.stop();
		m_licenceServer.stop();
	}

	/** A finished set-up: a paid licence, the account on this device and on the portal, wizard done. */
	private void setUpInstall() throws Exception
	{
		// The expiry is 200 days ahead: 200 * 86400000L = 17,280,000,000 ms, which needs the L,
		// since as int arithmetic the product would overflow past about 2.1 billion.
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_INFO, new JSONObject()
				.put("licenseType", LicenseType.Paid.name()).put("expiration", new Date().getTime() + 200 * 86400000L).toString());
		// The same hash goes to the portal on the next line, so checks made against the portal and
		// checks made against the stored hash agree on PASSWORD.
		LicenseManager.updateUserCredentials(m_app, USER, LicenseManager.hash(USER, PASSWORD), LicenseManager.enckey(USER, PASSWORD));
		m_portal.addAccount(USER, LicenseManager.hash(USER, PASSWORD));
		// With these two flags and the accepted EULA, the launcher goes straight to MainActivity;
		// the other-edition test skips setUpInstall and lands on ConfiguratorWelcomeScreen
		// instead.
		AppPreferences.setBooleanPreference(m_app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
		AppPreferences.setBooleanPreference(m_app, "PREF_CONFIGURATOR_COMPLETE", true);
		Eula.accept(m_app.getSharedPreferences("eula", Context.MODE_PRIVATE));
	}

	/**
	 * Bounded by wall time, not by a condition: it always runs the full ms, idling every 20 ms, so
	 * idle(1500) makes about 75 rounds.
	 */
	private static void idle(long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper, and waits for background work, until a dialog holding the view id is shown. */
	private static Dialog dialogWith(int id) throws InterruptedException
	{
		// At most 300 rounds of 50 ms, about 15 s; a shown dialog without the view id, such as a
		// progress dialog shown first, keeps it waiting, and null means the time ran out.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
				return dialog;
			Thread.sleep(50);
		}
		return null;
	}

	/** The password prompt: types the password and presses OK. */
	private static void answerPasswordPrompt(String password) throws InterruptedException
	{
		// LdpTestSupport asserts that a showing AlertDialog exists; the idle then runs whatever
		// the OK handler posted to the main looper.
		LdpTestSupport.enterPassword(password);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the activity starts an activity matching the action; returns it. */
	private static Intent startedWith(Activity activity, String action) throws InterruptedException
	{
		// Up to 200 rounds of 50 ms, about 10 s; each round drains every started activity, so
		// intents with another action are consumed and no longer seen by later
		// getNextStartedActivity calls.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
				if (action.equals(next.getAction()))
					return next;
			Thread.sleep(50);
		}
		return null;
	}

	private static void clickPreference(PreferenceActivity activity, String key)
	{
		// The root adapter lists the page's items in display order, which is how a key is turned
		// into a list position.
		ListAdapter items = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) instanceof Preference && key.equals(((Preference) items.getItem(i)).getKey())) {
				// List positions count header views first, so the index is shifted by their
				// number; with one header, item 3 is clicked at position 4.
				activity.getListView().performItemClick(null, i + activity.getListView().getHeaderViewsCount(), i);
				return;
			}
		// A preference missing from this page, for example one the licence hides, fails the test
		// here instead of clicking the wrong row.
		throw new AssertionError(key + " is not on the page");
	}

	/**
	 * The check box starts false, so the click must turn it on, save it and start ScanService.
	 */
	@Test
	public void aShieldSettingChangeTakesEffect() throws Exception
	{
		setUpInstall();
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_FILE_SYSTEM", false);
		PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(m_app, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_ANTIVIRUS_SHIELDS))
				.setup().get();
		// Empties the services started while the page was built, so the next started service read
		// below can only come from the click.
		while (shadowOf(m_app).getNextStartedService() != null) { }
		// a paid licence sees the extended shields page; its check box is the frame's own preference
		assertEquals("PREF_SCREEN_ANTIVIRUS_SHIELD_SETTINGS_EXTENDED", page.getPreferenceScreen().getKey());
		assertTrue(page.findPreference("PREF_SHIELDS_FILE_SYSTEM") instanceof WrCheckBoxPreference);

		clickPreference(page, "PREF_SHIELDS_FILE_SYSTEM");
		assertTrue(((CheckBoxPreference) page.findPreference("PREF_SHIELDS_FILE_SYSTEM")).isChecked());
		assertTrue(AppPreferences.getBooleanPreference(m_app, "PREF_SHIELDS_FILE_SYSTEM"));
		Intent service = shadowOf(m_app).getNextStartedService();
		assertEquals(ScanService.class.getName(), service.getComponent().getClassName());
	}

	/**
	 * Menu item 1 on the home screen opens the General page, whose support entry opens a second
	 * settings page.
	 */
	@Test
	public void theSupportOptionsPageMailsTheLogAndChecksTheLicence() throws Exception
	{
		setUpInstall();
		Activity home = StartProgram.follow(StartProgram.launcherIntent(m_app));
		// Drains the activities started during launch, so the next one read is the one the menu
		// item started.
		while (shadowOf(home).getNextStartedActivity() != null) { }
		home.onOptionsItemSelected(new RoboMenuItem(1));
		Intent general = shadowOf(home).getNextStartedActivity();
		assertEquals(PreferencesActivity.PAGE_GENERAL, general.getIntExtra(PreferencesActivity.PAGE_TAG, -1));
		PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class, general).setup().get();
		clickPreference(page, "PREF_SUPPORT_OPTIONS");
		PreferencesActivity support = Robolectric.buildActivity(PreferencesActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals("PREF_SCREEN_SUPPORT_OPTIONS", support.getPreferenceScreen().getKey());

		// Cleared again so the service read after the click is the one the licence check started.
		while (shadowOf(m_app).getNextStartedService() != null) { }
		clickPreference(support, "PREF_SUPPORT_FORCE_LICENSE_CHECK");
		assertEquals(ScanService.ACTION_LICENSE_CHECK, shadowOf(m_app).getNextStartedService().getAction());

		clickPreference(support, "PREF_SUPPORT_COLLECT_AND_MAIL_LOGS");
		// Sending the log goes through a chooser, whose wrapped intent must be a plain
		// ACTION_SEND.
		Intent chooser = startedWith(support, Intent.ACTION_CHOOSER);
		assertNotNull("the log was not offered for sending", chooser);
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	/**
	 * The PIN entry exists only once the use-PIN option is on, which the first assertion shows
	 * before the click.
	 */
	@Test
	public void turningTheSyncPinOnAsksForANewPin() throws Exception
	{
		setUpInstall();
		PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(m_app, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_SYNC_SETTINGS))
				.setup().get();
		assertNull(page.findPreference("PREF_SYNC_SETTINGS_PCODE"));
		clickPreference(page, "PREF_SYNC_SETTINGS_USEPIN");
		shadowOf(Looper.getMainLooper()).idle();

		// the PIN entry is added and its dialog opened: a PIN typed twice is kept (as its hash)
		assertNotNull(page.findPreference("PREF_SYNC_SETTINGS_PCODE"));
		Dialog pin = ShadowDialog.getLatestDialog();
		assertTrue(pin.isShowing());
		for (int round = 0; round < 2; round++) {
			// Each round focuses the first box before typing, so the second round enters the
			// confirmation; the keypad buttons are looked up by resource name, one per digit.
			pin.findViewById(R.id.pinbox1).requestFocus();
			for (char c : "2468".toCharArray())
				pin.findViewById(page.getResources().getIdentifier("vBtn" + c, "id", m_app.getPackageName())).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The stored value is checked only for being non-empty, not against any expected hash.
		assertTrue(AppPreferences.getStringPreference(m_app, "PREF_SYNC_SETTINGS_PCODEH").length() > 0);
		assertFalse(pin.isShowing());
	}

	/**
	 * The status notification is posted with id 1 on launch when the preference is on, and must be
	 * ongoing and open MainActivity.
	 */
	@Test
	public void theStatusNotificationOpensTheHomeScreen() throws Exception
	{
		setUpInstall();
		AppPreferences.setBooleanPreference(m_app, "PREF_ONGOING_NOTIFICATION", true);
		StartProgram.follow(StartProgram.launcherIntent(m_app));
		android.app.NotificationManager notifications = (android.app.NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification status = shadowOf(notifications).getNotification(1);
		assertNotNull("no status notification", status);
		assertTrue((status.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
		Intent opens = shadowOf(status.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

		// Settings -> General: the toggle off takes the notification away when the home screen resumes
		PreferencesActivity general = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(m_app, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_GENERAL)).setup().get();
		clickPreference(general, "PREF_ONGOING_NOTIFICATION");
		assertFalse(AppPreferences.getBooleanPreference(m_app, "PREF_ONGOING_NOTIFICATION"));
		// A second launch resumes the home screen, which is where the turned-off preference
		// removes the notification.
		StartProgram.follow(StartProgram.launcherIntent(m_app));
		assertNull("the status notification stayed", shadowOf(notifications).getNotification(1));
	}

	/**
	 * The LDP page opens behind a password prompt; a wrong answer shows the incorrect-password
	 * toast, and the page's screen is not the LDP one.
	 */
	@Test
	public void theLostDevicePageWantsTheAccountPassword() throws Exception
	{
		setUpInstall();
		PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(m_app, PreferencesActivity.class).putExtra(PreferencesActivity.PAGE_TAG, PreferencesActivity.PAGE_LDP))
				.setup().get();
		answerPasswordPrompt("Wrong999");
		// The check runs in the background against the portal, so a fixed wait is used instead of
		// a condition.
		idle(1500);
		assertEquals(page.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
		assertFalse("PREF_SCREEN_LDP_SETTINGS".equals(page.getPreferenceScreen().getKey()));

		// asked again; the portal takes the right password and the page opens
		answerPasswordPrompt(PASSWORD);
		idle(1500);
		assertEquals("PREF_SCREEN_LDP_SETTINGS", page.getPreferenceScreen().getKey());
		// Two posts show both attempts were checked on the portal, the wrong one included.
		assertEquals(2, m_portal.getPosted("verify-password").size());
	}

	/**
	 * Menu item 3 opens the change-password dialog, found by its new-password field.
	 */
	@Test
	public void aPasswordChangeReachesThePortal() throws Exception
	{
		setUpInstall();
		Activity home = StartProgram.follow(StartProgram.launcherIntent(m_app));
		assertTrue(home instanceof MainActivity);
		home.onOptionsItemSelected(new RoboMenuItem(3));
		Dialog dialog = dialogWith(R.id.newPassword);
		((EditText) dialog.findViewById(R.id.currentPassword)).setText(PASSWORD);
		((EditText) dialog.findViewById(R.id.newPassword)).setText("Better456");
		((EditText) dialog.findViewById(R.id.confirmNewPassword)).setText("Better456");
		dialog.findViewById(R.id.okPassword).performClick();
		idle(1500);

		// After the change, the portal received exactly one change-password request, the success
		// dialog is shown, and both the portal account and the stored hash accept the new
		// password.
		assertEquals(1, m_portal.getPosted("change-password").size());
		assertEquals(home.getString(R.string.account_settings_password_change_successful_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// the portal and this device now hold the new password
		assertTrue(LicenseManager.verifyAccount(m_app, USER, "Better456"));
		assertTrue(LicenseManager.checkPasswordAgainstHashedVersion(m_app, "Better456"));
	}

	/**
	 * With password protection on and the device admin active, menu item 6 starts nothing until
	 * the password is given.
	 */
	@Test
	public void uninstallAsksThePasswordFirst() throws Exception
	{
		setUpInstall();
		AppPreferences.setBooleanPreference(m_app, "PREV_LOST_DEVICE_PWD_PROTECT", true);
		ComponentName admin = new ComponentName(m_app, WrDeviceAdminReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager) m_app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(admin);
		Activity home = StartProgram.follow(StartProgram.launcherIntent(m_app));
		while (shadowOf(home).getNextStartedActivity() != null) { }

		home.onOptionsItemSelected(new RoboMenuItem(6));
		shadowOf(Looper.getMainLooper()).idle();
		// Before the prompt is answered, no uninstall has started and the admin is still active.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(dpm.isAdminActive(admin));

		answerPasswordPrompt(PASSWORD);
		// After the password, the system uninstall is started for this package and the admin has
		// been removed.
		Intent delete = startedWith(home, Intent.ACTION_DELETE);
		assertNotNull("the system uninstall was not started", delete);
		assertEquals("package:" + m_app.getPackageName(), delete.getData().toString());
		assertFalse(dpm.isAdminActive(admin));
	}

	/**
	 * No alarms exist at first; the boot broadcast reaches the manifest receiver, which schedules
	 * some.
	 */
	@Test
	public void bootAndPackageReplacedResetTheAlarms() throws Exception
	{
		setUpInstall();
		AlarmManager alarms = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// The count after boot is the baseline the package-replaced path must restore.
		int set = shadowOf(alarms).getScheduledAlarms().size();
		AlarmScheduler.dismissActiveAlarms(m_app);
		// Removing the shield preference as well lets the test show that the replaced-package path
		// writes defaults, not only alarms.
		AppPreferences.removePreference(m_app, "PREF_SHIELDS_INSTALL");
		assertTrue(shadowOf(alarms).getScheduledAlarms().size() < set);
		// Robolectric hands a broadcast with data to no manifest receiver: delivered to the one the manifest resolves
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", m_app.getPackageName(), null));
		java.util.List<android.content.pm.ResolveInfo> receivers = m_app.getPackageManager().queryBroadcastReceivers(replaced, 0);
		// Exactly one manifest receiver must claim the replaced-package broadcast; its class is
		// then built and called by hand.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(m_app, replaced);
		shadowOf(Looper.getMainLooper()).idle();
		// a shield setting never written gets its default
		assertTrue(AppPreferences.getBooleanPreference(m_app, "PREF_SHIELDS_INSTALL"));
		// The same number of alarms as after boot shows the receiver scheduled the full set again.
		assertEquals(set, shadowOf(alarms).getScheduledAlarms().size());
	}

	/**
	 * No setUpInstall here, so the launcher opens the welcome screen, where the check for another
	 * edition runs.
	 */
	@Test
	public void anotherEditionIsFoundAndOfferedForRemoval() throws Exception
	{
		final String other = "com.obdator.security.complete";
		PackageInfo info = new PackageInfo();
		info.packageName = other;
		info.versionName = "2.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = other;
		shadowOf(m_app.getPackageManager()).installPackage(info);
		// the other edition's receivers, as that program answers: it names itself, and removes itself when asked
		IntentFilter asks = new IntentFilter("SECURITY_ALREADY_INSTALLED");
		// The top priority lets this receiver answer the ordered broadcast; the result data it
		// sets names the other edition.
		asks.setPriority(1000);
		m_app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				setResultData(other);
			}
		}, asks);
		m_app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The second receiver removes the package only when the request names that
				// edition, as the other program would.
				if (other.equals(intent.getStringExtra("package")))
					shadowOf(m_app.getPackageManager()).deletePackage(other);
			}
		}, new IntentFilter(SingleInstallCheckReceiver.ACTION_REMOVE_SELF));

		Activity welcome = StartProgram.follow(StartProgram.launcherIntent(m_app));
		assertTrue(welcome instanceof ConfiguratorWelcomeScreen);
		Dialog selector = dialogWith(R.id.rowThat);
		assertNotNull("the selector was not offered", selector);
		assertEquals(other, ((android.widget.TextView) selector.findViewById(R.id.app_package2)).getText().toString());

		// removing the other edition imports its data first, then asks it to remove itself
		selector.findViewById(R.id.rowThat).performClick();
		// Polls up to 200 times with idle(50), about 10 s, until the package is gone.
		for (int i = 0; i < 200 && ScanService.isPackageInstalled(m_app, other); i++)
			idle(50);
		assertFalse(ScanService.isPackageInstalled(m_app, other));
		// Import is checked after removal: the other edition's data must have been taken before it
		// left.
		assertTrue(UpgradeManager.getImported());
	}

	@Test
	public void anotherEditionsExportRequestWritesThisOnesData() throws Exception
	{
		// The export is triggered by broadcast only, with no activity, so the receiver alone
		// writes the files.
		setUpInstall();
		// the other edition's UpgradeManager.run asks with this broadcast; the manifest's receiver exports
		m_app.sendBroadcast(new Intent(UpgradeManager.EXPORT_UPGRADE_DATA));
		shadowOf(Looper.getMainLooper()).idle();
		// the folder the class fixed when first loaded (an earlier test's external storage here)
		File temp = new File(ReflectionHelpers.<String>getStaticField(UpgradeManager.class, "m_webrootTempPath"));
		// Both files must exist and be non-empty; length() is 0 for a missing file.
		assertTrue("the eula was not exported", new File(temp, "eula.xml").length() > 0);
		assertTrue("the settings were not exported", new File(temp, "preferences.xml").length() > 0);
	}

	@Test
	public void theSupportScreenPointsThePortalAndClearsItsAlerts() throws Exception
	{
		setUpInstall();
		// A different host is set first, so the assertion after the dialog shows the dialog
		// changed it.
		MobilePortal.setMobilePortal(m_app, "mobile.portal.example");
		Activity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
		// every button shown has its word
		android.view.ViewGroup buttons = (android.view.ViewGroup) support.findViewById(R.id.BodyFrame);
		// Starts at index 1, so the first child is not checked; each visible child after it must
		// be a Button with text.
		for (int i = 1; i < buttons.getChildCount(); i++)
			assertTrue(buttons.getChildAt(i).getVisibility() != android.view.View.VISIBLE || ((android.widget.Button) buttons.getChildAt(i)).getText().length() > 0);
		support.findViewById(R.id.supportSetMobilePortal).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(m_portal.getHost());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(m_portal.getHost(), MobilePortal.getMobilePortal(m_app));

		support.findViewById(R.id.supportRemoveAllAlerts).performClick();
		// The request goes through the portal queue on a background thread, so this polls up to
		// about 5 s for it.
		for (int i = 0; i < 100 && m_portal.getPosted("remove-all-alert").isEmpty(); i++)
			idle(50);
		assertEquals(1, m_portal.getPosted("remove-all-alert").size());
	}

	/**
	 * The web launcher package is installed already, and the download folder is created so the
	 * other launcher can be saved there.
	 */
	@Test
	public void extrasHandTheMissingLaunchersToTheInstaller() throws Exception
	{
		setUpInstall();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.obdator.security.launchers.web";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(m_app.getPackageManager()).installPackage(info);
		new File(LicenseManager.getDownloadDirectory()).mkdirs();

		Activity launchers = Robolectric.buildActivity(LaunchersActivity.class).setup().get();
		launchers.findViewById(R.id.installButton).performClick();
		// The install is handed to the system viewer as a package archive pointing at the
		// downloaded file, which must be non-empty.
		Intent install = startedWith(launchers, Intent.ACTION_VIEW);
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("WebrootSecurityLauncherSync.apk"));
		assertTrue(new File(install.getData().getPath()).length() > 0);
		// the web launcher is installed already: it counts as done
		assertNull(shadowOf(launchers).getNextStartedActivity());
		assertTrue(launchers.isFinishing());
	}

	@Test
	public void aCrashReportReachesTheBugReportService() throws Exception
	{
		// A local server takes the reports; the report URL preference points ACRA's sender at it.
		BugReportServer reports = new BugReportServer();
		try {
			AppPreferences.setStringPreference(m_app, "PREF_BUG_REPORT_URL", reports.url());
			ACRA.getErrorReporter().handleSilentException(new IllegalStateException("frame test crash"));
			// reports an earlier start left unsent may come first
			JSONObject report = null;
			// Reports left unsent by earlier runs can arrive first, so each received report is
			// searched for this test's message; about 10 s at most.
			for (int i = 0; i < 200 && report == null; i++) {
				idle(50);
				for (JSONObject sent : reports.reports)
					if (sent.getJSONObject("ReportData").getString("STACK_TRACE").contains("frame test crash"))
						report = sent;
			}
			assertNotNull("the crash report did not arrive", report);
			assertEquals(m_app.getPackageName(), report.getString("PackageName"));
		} finally {
			reports.stop();
		}
	}

	@Test
	public void aScannedPackagesWarnRecordIsSentOverWifiOnly() throws Exception
	{
		// WARN records go to the licence-server host, so that preference is pointed at the WARN
		// server.
		WarnServer warn = new WarnServer();
		try {
			AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_SERVER_HOST, warn.host());
			// the records already sent are kept per process; this test starts afresh
			ReflectionHelpers.setStaticField(WarnHandler.class, "m_hashed", null);
			// A real file is written so the record's MD5 can be computed and compared with the
			// file's own hash.
			File apk = new File(Environment.getExternalStorageDirectory(), "apps/org.example.game.apk");
			apk.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(apk);
			out.write("apk of org.example.game".getBytes("UTF-8"));
			out.close();
			PackageInfo info = new PackageInfo();
			info.packageName = "org.example.game";
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.sourceDir = apk.getPath();
			shadowOf(m_app.getPackageManager()).installPackage(info);
			ConnectivityManager connectivity = (ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With wifi disconnected, scanning the package only queues its record.
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

			// the scanner hands the package to WARN, which the app registered as its delegate: queued, not sent
			Scanner.scanPackage(m_app, "org.example.game");
			idle(500);
			// After 500 ms offline, nothing has reached the server.
			assertTrue(warn.records.isEmpty());

			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// With wifi connected, the queued record is sent on request; the loop polls up to
			// about 5 s.
			WarnHandler.SendWarnInfoToWebroot(m_app);
			for (int i = 0; i < 100 && warn.records.isEmpty(); i++)
				idle(50);
			assertEquals(1, warn.records.size());
			JSONObject record = warn.records.get(0);
			assertEquals(com.obdator.engine.HashUtils.hashFile2MD5(apk.getPath()), record.getString("md5"));
			// The record carries the file's MD5 and this device's unique id.
			assertEquals(LicenseManager.getUniqueDeviceId(m_app), record.getString("wrID"));

			// turned off, nothing more is recorded
			AppPreferences.setBooleanPreference(m_app, "PREF_WARN_ENABLED", false);
			// With WARN turned off, processWarnData returns null, even for a new package.
			assertNull(new WarnHandler(m_app).processWarnData("org.example.other", info.applicationInfo, null, "<manifest/>",
					new java.util.HashMap<String, String>()));
		} finally {
			warn.stop();
		}
	}

	@Test
	public void aWarnRecordKeepsItsNonAsciiText() throws Exception
	{
		WarnServer warn = new WarnServer();
		try {
			// an app whose label is not plain ASCII
			String manifest = "<manifest package=\"org.example.cafe\"><application android:label=\"Café Zürich\"/></manifest>";
			// The label is not plain ASCII; the manifest must reach the server byte for byte as
			// given.
			JSONObject record = warnRecord(warn, "org.example.cafe", "0123456789abcdef0123456789abcdef", manifest);
			assertNotNull(record);
			assertEquals(manifest, record.getString("manifest"));
		} finally {
			warn.stop();
		}
	}

	@Test
	public void aWarnRecordIsWrittenForARegionWithoutAThreeLetterCode() throws Exception
	{
		WarnServer warn = new WarnServer();
		// The default locale is JVM-wide, so it is saved here and restored in finally for the
		// tests after this one.
		Locale locale = Locale.getDefault();
		try {
			// Latin American Spanish: the region 419 has no three-letter code
			Locale.setDefault(new Locale("es", "419"));
			JSONObject record = warnRecord(warn, "org.example.tienda", "fedcba9876543210fedcba9876543210",
					"<manifest package=\"org.example.tienda\"/>");
			assertNotNull(record);
			// The numeric region is kept as given in the record's country field.
			assertEquals("419", record.getString("country"));
		} finally {
			Locale.setDefault(locale);
			warn.stop();
		}
	}

	/** Hands the app's manifest to WarnHandler, online, and returns the record the WARN server got for it, or null. */
	private JSONObject warnRecord(WarnServer warn, String packageName, String md5, String manifest) throws Exception
	{
		// Each call points the host at this WARN server and clears the per-process record store,
		// so records from earlier tests cannot block this one.
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_SERVER_HOST, warn.host());
		ReflectionHelpers.setStaticField(WarnHandler.class, "m_hashed", null);
		ConnectivityManager connectivity = (ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With no ApplicationInfo, the given MD5 is used, and processWarnData must return it
		// unchanged.
		assertEquals(md5, new WarnHandler(m_app).processWarnData(packageName, null, md5, manifest,
				new java.util.HashMap<String, String>()));
		JSONObject record = null;
		// Polls up to 100 times with idle(50), about 5 s, matching the record by MD5; null means
		// none came and callers assert on it.
		for (int i = 0; i < 100 && record == null; i++) {
			idle(50);
			for (JSONObject r : warn.records)
				if (md5.equals(r.optString("md5")))
					record = r;
		}
		return record;
	}
}
