/*
 * Drives the app's start-up path and main screens under Robolectric against a LicenseServer and a
 * PortalServer created for each test. setUp clears AppPreferences' cached store and the engine's
 * in-memory threat lists, points the licence host at the new server and connects the portal;
 * tearDown stops both. The helpers work the paused main looper: nextStarted and shown idle it and
 * sleep until a screen of this app is started or a view is shown, show builds an activity from an
 * intent, and assertOpens checks an intent's target class. Tests either walk the wizard from the
 * launcher with StartProgram.follow, or write finished set-up state with setUpInstall and then
 * check routing, home controls, hub screens and the expired-licence shutdown.
 */
package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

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
import org.robolectric.util.ReflectionHelpers;

import com.obdator.engine.ActiveProtection;
import com.obdator.security.full.R;

/** The start: the wizard of a fresh install, the home screen, its hubs, and the frame's rules. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest
{
	/**
	 * One day in milliseconds, 86,400,000; the product is long, so 200 * DAY, 17,280,000,000, does
	 * not overflow int.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Application context shared by setUp, each test and the helpers that write preferences.
	 */
	private Application m_app;
	/**
	 * Its host is written to PREF_LICENSE_SERVER_HOST in setUp, so licence calls made during a
	 * test go to it.
	 */
	private LicenseServer m_licenceServer;
	/**
	 * Connected to the application in setUp; tests add or look up accounts on it directly.
	 */
	private PortalServer m_portal;

	@Before
	public void setUp() throws Exception
	{
		// Robolectric gives each test a new application, which is why the static store cached from
		// an earlier one is cleared next.
		m_app = RuntimeEnvironment.getApplication();
		// AppPreferences keeps the first application's store for the process; each test starts afresh
		ReflectionHelpers.setStaticField(AppPreferences.class, "m_shared", null);
		// the engine keeps its found threats in memory for the process
		com.obdator.engine.MalwareFoundAppList.clearList(m_app);
		com.obdator.engine.MalwareFoundFileList.clearList(m_app);
		m_licenceServer = new LicenseServer();
		// Set before the portal is connected and before any screen starts, so the first licence
		// request already uses this server.
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_SERVER_HOST, m_licenceServer.host());
		m_portal = new PortalServer();
		m_portal.connect(m_app);
	}

	@After
	public void tearDown()
	{
		m_portal.stop();
		// Stopped in reverse order of creation, each per test.
		m_licenceServer.stop();
	}

	/** The activities the activity has started since last asked, oldest first. */
	private static java.util.List<Intent> started(Activity activity)
	{
		// Robolectric's getNextStartedActivity hands back the most recent intent first, so adding
		// each at the front restores start order: starts A, B, C come out as C, B, A and end as A,
		// B, C.
		java.util.LinkedList<Intent> all = new java.util.LinkedList<Intent>();
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
			all.addFirst(i);
		return all;
	}

	/**
	 * Runs the main looper, and waits for background tasks, until the activity starts a screen
	 * of this app; returns the first one it started.
	 */
	private static Intent nextStarted(Activity activity) throws InterruptedException
	{
		// At most 200 rounds of 50 ms, about 10 seconds, before giving up with null, which
		// assertOpens reports as nothing started.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Intents without a component, such as implicit actions, are passed over but still
			// consumed by the drain.
			for (Intent next : started(activity))
				if (next.getComponent() != null)
					return next;
			Thread.sleep(50);
		}
		return null;
	}

	/** Runs the main looper, and waits for background tasks, until the view is shown. */
	private static android.view.View shown(Activity activity, int id) throws InterruptedException
	{
		// Up to 300 rounds of 50 ms, about 15 seconds; after that the view is returned whether
		// shown or not.
		for (int i = 0; i < 300 && activity.findViewById(id).getVisibility() != android.view.View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return activity.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	private static Activity show(Intent intent) throws Exception
	{
		// The class is loaded from the intent's component name, so only intents naming a class can
		// be shown.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// One more idle lets work posted during start-up run before the caller reads views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void assertOpens(Class<?> expected, Intent started)
	{
		// A null intent fails with a message naming the screen that was expected.
		assertNotNull("nothing was started, expected " + expected.getSimpleName(), started);
		assertEquals(expected.getName(), started.getComponent().getClassName());
	}

	/** What a finished set-up leaves: an account on this device and on the portal, wizard done. */
	private void setUpInstall(LicenseType type, long expiresInMs) throws Exception
	{
		// Expiry is absolute: now plus expiresInMs, so a negative value such as -DAY gives a
		// licence that ran out a day ago.
		AppPreferences.setStringPreference(m_app, AppPreferences.PREF_LICENSE_INFO, new JSONObject()
				.put("licenseType", type.name()).put("expiration", new Date().getTime() + expiresInMs).toString());
		// Email, hash and key are all derived from the same email and password, as a real sign-up
		// would store them.
		LicenseManager.updateUserCredentials(m_app, "owner@example.com",
				LicenseManager.hash("owner@example.com", "Secret123"), LicenseManager.enckey("owner@example.com", "Secret123"));
		// With both flags true a launch goes straight to the home screen instead of the wizard.
		AppPreferences.setBooleanPreference(m_app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
		AppPreferences.setBooleanPreference(m_app, "PREF_CONFIGURATOR_COMPLETE", true);
	}

	@Test
	public void freshInstallWalksTheWizardToTheHomeScreen() throws Exception
	{
		// follow stops at the first screen that stays; on a fresh install that is the welcome
		// screen.
		Activity welcome = StartProgram.follow(StartProgram.launcherIntent(m_app));
		assertTrue(welcome instanceof ConfiguratorWelcomeScreen);
		assertFalse(Eula.eulaAgreedTo(m_app));

		// after the check for another installed edition: the EULA sentence and Agree & launch
		shown(welcome, R.id.next_button).performClick();
		// Agreement is recorded on the click itself, before the next screen opens.
		assertTrue(Eula.eulaAgreedTo(m_app));
		Intent next = nextStarted(welcome);
		// With the EULA accepted the wizard moves on to account creation.
		assertOpens(AccountCreationActivity.class, next);

		Activity account = show(next);
		((EditText) account.findViewById(R.id.accountCreationEmail)).setText("owner@example.com");
		((EditText) account.findViewById(R.id.accountCreationEmailConfirm)).setText("owner@example.com");
		((EditText) account.findViewById(R.id.accountCreationPassword)).setText("Secret123");
		((EditText) account.findViewById(R.id.accountCreationPasswordConfirm)).setText("Secret123");
		// Submitting creates the account on the portal server and stores it locally, both checked
		// below.
		account.findViewById(R.id.accountCreationSubmit).performClick();
		next = nextStarted(account);
		assertOpens(ConfiguratorPortalScreen.class, next);
		assertTrue(m_portal.hasAccount("owner@example.com"));
		assertTrue(LicenseManager.accountSetupComplete(m_app));

		Activity portal = show(next);
		// Inside the wizard the portal step's button reads Next.
		assertEquals("Next", ((TextView) portal.findViewById(R.id.next_button)).getText().toString());
		portal.findViewById(R.id.next_button).performClick();
		next = nextStarted(portal);
		assertOpens(ConfiguratorLdpScreen.class, next);

		Activity ldp = show(next);
		assertEquals("Next", ((TextView) ldp.findViewById(R.id.next_button)).getText().toString());
		// getNextStartedActivity takes that request off the queue, so nextStarted afterwards sees
		// only the screen opened once the result is in.
		ldp.findViewById(R.id.next_button).performClick();
		// the device-admin step answers before the next screen opens
		shadowOf(ldp).receiveResult(shadowOf(ldp).getNextStartedActivity(), Activity.RESULT_OK, null);
		next = nextStarted(ldp);
		assertOpens(ConfiguratorCompleteScreen.class, next);

		Activity complete = show(next);
		complete.findViewById(R.id.next_button).performClick();
		next = nextStarted(complete);
		assertOpens(MainActivity.class, next);
		// The final step marks the wizard complete before handing over to the home screen.
		assertTrue(AppPreferences.getBooleanPreference(m_app, "PREF_CONFIGURATOR_COMPLETE"));

		// a second start goes straight to the home screen, with protection on
		Activity home = StartProgram.follow(StartProgram.launcherIntent(m_app));
		// The completion flag now makes the launcher path stop at the home screen.
		assertTrue(home instanceof MainActivity);
		assertFalse(home.isFinishing());
		// Completing set-up also turns protection on.
		assertTrue(ActiveProtection.getMasterSwitchEnabled(m_app));
	}

	@Test
	public void aStartSetsUpThePortalAccountOnceTheSaltedCheckPasses() throws Exception
	{
		// A paid licence with 200 days left.
		setUpInstall(LicenseType.Paid, 200 * DAY);
		// Portal set-up is marked not done, so this start has to finish it.
		AppPreferences.setBooleanPreference(m_app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", false);
		// The portal server holds the same password hash as the device, which is what lets the
		// check pass.
		m_portal.addAccount("owner@example.com", LicenseManager.getPasswordHash(m_app));
		StartProgram.follow(StartProgram.launcherIntent(m_app));
		// Portal set-up finishes in the background; up to 100 rounds of 50 ms are allowed.
		for (int i = 0; i < 100 && !MobilePortal.accountSetupComplete(m_app); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(MobilePortal.accountSetupComplete(m_app));
	}

	@Test
	public void eachHomeControlOpensItsScreen() throws Exception
	{
		// A trial with 20 days left, so the subscription button below leads to registration.
		setUpInstall(LicenseType.Trial, 20 * DAY);
		Activity home = StartProgram.follow(StartProgram.launcherIntent(m_app));
		assertTrue(home instanceof MainActivity);
		// never scanned, definitions never updated: items need attention, Fix it leads to them
		assertEquals(AppStateManager.AppState.Yellow, AppStateManager.getAppState(m_app));
		// The yellow state shows the warning title on the home screen.
		assertEquals(home.getString(R.string.main_status_warning), ((TextView) home.findViewById(R.id.TitleText)).getText().toString());
		home.findViewById(R.id.Button1).performClick();
		// Button1 here is Fix it, which opens the remediation screen.
		assertOpens(NewRemediationActivity.class, shadowOf(home).getNextStartedActivity());

		// Scan (shown once all is well) opens the antivirus screen on its scan action
		home.findViewById(R.id.Button2).performClick();
		Intent scan = shadowOf(home).getNextStartedActivity();
		assertOpens(NewAvProtectionActivity.class, scan);
		// The action extra must be 0; the default of -1 would mean it was missing.
		assertEquals(0, scan.getIntExtra("action", -1));

		home.findViewById(R.id.Button3).performClick();
		// Button3 opens the launchers screen.
		assertOpens(LaunchersActivity.class, shadowOf(home).getNextStartedActivity());

		home.findViewById(R.id.mainButtonBar).findViewById(R.id.buttonBarButton1).performClick();
		// The button bar's first two buttons open the security and the identity and privacy hubs.
		assertOpens(NewSecurityActivity.class, shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.mainButtonBar).findViewById(R.id.buttonBarButton2).performClick();
		assertOpens(NewIdAndPrivacyActivity.class, shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.mainButtonBar).findViewById(R.id.buttonBarButton4).performClick();
		// buttonBarButton4 starts an implicit view intent, so only its action is checked.
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

		// a trial is expiring: the subscription button leads to registration
		home.findViewById(R.id.SubscriptionButton).performClick();
		assertOpens(NewRegistrationActivity.class, shadowOf(home).getNextStartedActivity());

		// RoboMenuItem(n) carries item id n; the home menu maps 1 to settings, 2 to registration,
		// 5 to about, 3 to a dialog and 6 to uninstall.
		home.onOptionsItemSelected(new RoboMenuItem(1));
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertOpens(PreferencesActivity.class, settings);
		// Settings opens on page 2; -1 would mean the extra was absent.
		assertEquals(2, settings.getIntExtra("page", -1));
		home.onOptionsItemSelected(new RoboMenuItem(2));
		assertOpens(NewRegistrationActivity.class, shadowOf(home).getNextStartedActivity());
		home.onOptionsItemSelected(new RoboMenuItem(5));
		assertOpens(NewAboutActivity.class, shadowOf(home).getNextStartedActivity());
		home.onOptionsItemSelected(new RoboMenuItem(3));
		// Item 3 opens a dialog in place rather than starting a screen.
		assertTrue(shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		home.onOptionsItemSelected(new RoboMenuItem(6));
		// Item 6 starts three intents at once; started returns them oldest first: application
		// settings, the home screen, then the delete request.
		java.util.List<Intent> uninstall = started(home);
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, uninstall.get(0).getAction());
		assertOpens(MainActivity.class, uninstall.get(1));
		assertEquals(Intent.ACTION_DELETE, uninstall.get(2).getAction());
	}

	@Test
	public void hubBoxesOpenTheirScreens() throws Exception
	{
		// A paid install, so the hub screens open normally.
		setUpInstall(LicenseType.Paid, 200 * DAY);
		Activity security = show(new Intent(m_app, NewSecurityActivity.class));
		// Each hub box takes clicks on its inner abContainer view, not on the box itself.
		security.findViewById(R.id.secAvProtectionBox).findViewById(R.id.abContainer).performClick();
		assertOpens(NewAvProtectionActivity.class, shadowOf(security).getNextStartedActivity());

		Activity privacy = show(new Intent(m_app, NewIdAndPrivacyActivity.class));
		privacy.findViewById(R.id.inpLdpBox).findViewById(R.id.abContainer).performClick();
		assertOpens(NewLdpActivity.class, shadowOf(privacy).getNextStartedActivity());

		Activity about = show(new Intent(m_app, NewAboutActivity.class));
		// About shows the application's version text.
		assertEquals("1.0.0.1", ((TextView) about.findViewById(R.id.aboutVersionText)).getText().toString());
		// Compared with the engine's own current definitions version, not a fixed value.
		assertEquals(com.obdator.engine.Definitions.getDefsVersion(m_app),
				((TextView) about.findViewById(R.id.aboutDefinitionSetText)).getText().toString());
		assertEquals(about.getString(R.string.webroot_mobile_security),
				((TextView) about.findViewById(R.id.aboutProductText)).getText().toString());

		Activity registration = show(new Intent(m_app, NewRegistrationActivity.class));
		assertEquals(registration.getString(R.string.webroot_mobile_security),
				((TextView) registration.findViewById(R.id.regProductText)).getText().toString());
		// Registration shows the email stored by setUpInstall.
		assertEquals("owner@example.com", ((TextView) registration.findViewById(R.id.regEmailAddressText)).getText().toString());
	}

	@Test
	public void configuratorRoutesByAccountAndSetupState() throws Exception
	{
		// A bare activity suffices: checkConfiguration starts its screens from it, and its queue
		// of started intents is read after each call.
		Activity any = Robolectric.buildActivity(Activity.class).create().get();

		// no account: the wizard starts from the welcome screen and protection is off
		ActiveProtection.setMasterSwitchEnabled(m_app, true);
		// Protection is turned on first so the test can see this routing turn it off.
		Configurator.checkConfiguration(any);
		assertOpens(ConfiguratorWelcomeScreen.class, shadowOf(any).getNextStartedActivity());
		assertFalse(ActiveProtection.getMasterSwitchEnabled(m_app));

		// an account, the wizard never started: set-up counts as done
		LicenseManager.updateUserCredentials(m_app, "owner@example.com", "h", "k");
		// Only credentials were added; with the wizard never started, this call marks set-up
		// complete and starts nothing.
		Configurator.checkConfiguration(any);
		assertTrue(AppPreferences.getBooleanPreference(m_app, "PREF_CONFIGURATOR_COMPLETE"));
		// Null means nothing was started.
		assertEquals(null, shadowOf(any).getNextStartedActivity());

		// wizard under way, no lost-device protection yet: the portal step
		Configurator.resetConfigurator(m_app);
		// A started wizard without lost-device protection resumes at the portal step.
		AppPreferences.setBooleanPreference(m_app, "PREF_CONFIGURATOR_STARTED", true);
		Configurator.checkConfiguration(any);
		assertOpens(ConfiguratorPortalScreen.class, shadowOf(any).getNextStartedActivity());

		// lost-device protection on without device administration: the administrator step;
		// outside the wizard it is marked as an upgrade
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_LOST_PHONE", true);
		// With the started flag off this step is reached outside the wizard, which the upgrade
		// extra then marks.
		AppPreferences.setBooleanPreference(m_app, "PREF_CONFIGURATOR_STARTED", false);
		Configurator.checkConfiguration(any);
		Intent ldp = shadowOf(any).getNextStartedActivity();
		assertOpens(ConfiguratorLdpScreen.class, ldp);
		assertTrue(ldp.getBooleanExtra("upgrade", false));

		// an upgrade bought in the app skips that step
		Configurator.setUpgrade(m_app, true, true);
		// After setUpgrade the administrator step is skipped and marked as configured.
		Configurator.checkConfiguration(any);
		assertEquals(null, shadowOf(any).getNextStartedActivity());
		assertTrue(AppPreferences.getBooleanPreference(m_app, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED"));

		// set-up complete: protection on
		Configurator.configuratorComplete(m_app);
		// Once set-up is complete, checking again turns protection on.
		Configurator.checkConfiguration(any);
		assertTrue(ActiveProtection.getMasterSwitchEnabled(m_app));
	}

	@Test
	public void expiredShutdownSendsOtherScreensHome() throws Exception
	{
		// A trial that ran out a day ago, with the shutdown flag set.
		setUpInstall(LicenseType.Trial, -DAY);
		AppPreferences.setBooleanPreference(m_app, AppPreferences.PREF_LICENSE_EXPIRED_SHUTDOWN, true);
		assertTrue(LicenseManager.isExpiredShutdown(m_app));

		Activity security = show(new Intent(m_app, NewSecurityActivity.class));
		// A hub screen finishes at once and hands over to the home screen.
		assertTrue(security.isFinishing());
		assertOpens(MainActivity.class, shadowOf(security).getNextStartedActivity());

		Activity about = show(new Intent(m_app, NewAboutActivity.class));
		// About stays open under shutdown, unlike the security hub.
		assertFalse(about.isFinishing());

		// the home screen stays, red, with its buttons hidden
		Activity home = show(new Intent(m_app, MainActivity.class));
		assertFalse(home.isFinishing());
		// Under shutdown the home screen hides Button2 and shows protection as disabled.
		assertEquals(android.view.View.GONE, home.findViewById(R.id.Button2).getVisibility());
		assertEquals(home.getString(R.string.main_status_protection_disabled),
				((TextView) home.findViewById(R.id.StatusText)).getText().toString());
	}
}
