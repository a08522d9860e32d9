/*
 * Drives the antivirus features through their screens under Robolectric with a paused main looper:
 * scans, threat details, quarantine and restore, ignore lists, shield alerts, status, safe
 * browsing, the daily alarm and remediation. setUp resets static state left by earlier tests,
 * signs an account in locally and on a PortalServer, and loads definitions from a
 * DefinitionsServer shared by the class. tearDown ends any running scan and destroys the services
 * a test built. Background work is awaited by helpers that idle the main looper between sleeps.
 * Service starts recorded by the shadow application are replayed into a ScanService controller by
 * runService, and activity starts are picked off by class with started or opened.
 */
package com.obdator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.concurrent.Callable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.obdator.engine.Definitions;
import com.obdator.engine.DefinitionsServer;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundFileList;
import com.obdator.engine.MalwareIgnoreList;
import com.obdator.engine.Quarantine;
import com.obdator.engine.Scanner;
import com.obdator.security.full.R;

/**
 * The antivirus jobs from the screens the user works with, on a finished set-up (the licence as a
 * fresh install has it), with the definitions stand-in naming a planted file (by its checksum)
 * and an installed package.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AntivirusTest
{
	/** The content whose checksum the stand-in's definitions name. */
	private static final String PAYLOAD = "obdator test threat\n";
	/**
	 * Installed by install() and found by scans and found(); the uninstall flows remove it from
	 * the shadow package manager before returning from the system screen, so later checks see it
	 * gone.
	 */
	private static final String BAD_APP = "com.example.badapp";

	/**
	 * Created once for the class; every setUp points Definitions at its URL and updates from it.
	 */
	private static DefinitionsServer s_definitions;
	/**
	 * The current test's Robolectric application; each test gets a new one, which is why setUp
	 * clears static state that points at older ones.
	 */
	private Application m_app;
	/**
	 * A new portal per test, connected in setUp and stopped in tearDown; getPosted reads what the
	 * app sent to it.
	 */
	private PortalServer m_portal;
	/**
	 * Set by runService on its first matching start or by startShields, and kept for the rest of
	 * the test so later starts reach the same service; tearDown destroys it when set.
	 */
	private ServiceController<ScanService> m_service;

	@BeforeClass
	public static void startDefinitionsServer() throws Exception
	{
		// The JVM has no AES/CBC/PKCS7Padding, which Android's providers have.
		Security.addProvider(new BouncyCastleProvider());
		s_definitions = new DefinitionsServer();
	}

	@AfterClass
	public static void stopDefinitionsServer()
	{
		s_definitions.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		// Taken first because every later step of setUp writes into this application's preferences
		// and lists.
		m_app = RuntimeEnvironment.getApplication();
		// the preferences and the portal queue of the last test's application are left behind
		LdpTestSupport.reset(m_app);
		// an install alert left pending by an earlier test would hold back this test's alert
		InstallShieldAlertActivity.pendingAlerts.clear();
		// as would the alert listeners of services that earlier tests' applications left registered
		((java.util.List<?>) ReflectionHelpers.getStaticField(com.obdator.engine.ActiveProtection.class, "m_listeners")).clear();
		// A fresh portal per test; connect ties it to this test's application before the account
		// is written below.
		m_portal = new PortalServer();
		m_portal.connect(m_app);
		// what the start's set-up leaves: an account here and on the portal, the wizard done
		LicenseManager.updateUserCredentials(m_app, "owner@example.com",
				LicenseManager.hash("owner@example.com", "Secret123"), LicenseManager.enckey("owner@example.com", "Secret123"));
		// The portal account gets the hash the licence manager has just stored, read back rather
		// than computed again, so both sides hold the same value.
		m_portal.addAccount("owner@example.com", LicenseManager.getPasswordHash(m_app));
		AppPreferences.setBooleanPreference(m_app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
		AppPreferences.setBooleanPreference(m_app, "PREF_CONFIGURATOR_COMPLETE", true);

		// Definitions must point at the class's server before updateDefinitions, which loads what
		// this test's scans match against.
		Definitions.setDefinitionsURL(s_definitions.getDefinitionsURL());
		Definitions.updateDefinitions(m_app);
		// the engine's lists and the results screen's state live on between tests of one run
		MalwareFoundAppList.clearList(m_app);
		MalwareFoundFileList.clearList(m_app);
		MalwareIgnoreList.clear(m_app);
		// Reset in every test because quarantineFailureAsksAndRemovesTheFileAnyway points it at a
		// folder that cannot be made.
		Quarantine.setQuarantinePath(new File(Environment.getExternalStorageDirectory(), "webroot/quarantine").getPath());
		// A static flag on the screen, so a cancel in an earlier test would otherwise still be set
		// here.
		NewAvProtectionActivity.cancelRequested = false;
	}

	@After
	public void tearDown() throws Exception
	{
		// a scan a test leaves running ends before the next test (a cancel with no scan would stop the next one)
		if (Scanner.scanInProgress())
			Scanner.cancelScan();
		// Waits up to 200 rounds of 50 ms, about 10 seconds, for the scan thread to act on the
		// cancel.
		for (int i = 0; i < 200 && Scanner.scanInProgress(); i++)
			Thread.sleep(50);
		// Only tests that used runService or startShields set m_service; destroying it ends that
		// ScanService before the next test's application.
		if (m_service != null)
			m_service.destroy();
		m_portal.stop();
		// Cleared after the test as well as in setUp, so the lists are empty between tests
		// whichever way a test ends.
		MalwareFoundAppList.clearList(m_app);
		MalwareFoundFileList.clearList(m_app);
		MalwareIgnoreList.clear(m_app);
	}

	/**
	 * Writes PAYLOAD under external storage at the relative path, making parent folders, and
	 * returns the file. An existing file is truncated and rewritten. Every planted file has the
	 * same content and so the same checksum, which is why two planted files give two matches.
	 */
	private static File plant(String relativePath) throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), relativePath);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(PAYLOAD.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Installs a package whose APK is a planted file. */
	private void install(String packageName) throws Exception
	{
		// The APK goes under apps/ and holds "apk of" plus the package name, not PAYLOAD, so a
		// storage scan does not count it as a file threat. For example, one planted file plus
		// BAD_APP gives the two threats scanShowsTheThreatsAndReportsThemToThePortal expects.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		File apk = new File(Environment.getExternalStorageDirectory(), "apps/" + packageName + ".apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), ("apk of " + packageName).getBytes("UTF-8"));
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(m_app.getPackageManager()).installPackage(info);
		// Gives the package an 8×8 bitmap icon, so code that loads the app's icon gets one.
		shadowOf(m_app.getPackageManager()).setApplicationIcon(packageName, new android.graphics.drawable.BitmapDrawable(
				m_app.getResources(), android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	/** Runs the main looper, and waits for background work, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls up to 400 times, idling the main looper and then sleeping 50 ms, about 20 seconds
		// in all; idling first lets UI work posted by background threads run before each check.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle after the loop lets work posted in the last round reach the views; a
		// condition still false then fails with "timed out".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.call());
	}

	private static Callable<Boolean> shown(final Activity activity, final int id)
	{
		return new Callable<Boolean>() {
			public Boolean call() {
				// A view that findViewById cannot find throws here instead of counting as not
				// shown.
				return activity.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	private static Callable<Boolean> finishing(final Activity activity)
	{
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	private static Callable<Boolean> quarantineDone()
	{
		return new Callable<Boolean>() {
			public Boolean call() {
				return !Quarantine.quarantineInProgress();
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T show(Intent intent) throws Exception
	{
		// The class is taken from the intent's component, so the intent must be explicit; the cast
		// is unchecked, so a mismatch fails at the caller's assignment.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume; the idle after it runs work
		// those callbacks posted to the paused looper.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The next screen the activity started, skipping system screens when a class is given. */
	private static Intent started(Activity activity, Class<?> type)
	{
		// Takes started-activity intents in order, dropping those of other classes or with no
		// component, such as the system's uninstall screen; skipped intents cannot be read again.
		// Returns null when none matches.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
				return next;
		return null;
	}

	/** Runs ScanService, as Android would, on the first start of it with this action. */
	private void runService(String action)
	{
		// Takes started-service intents until one carries the action, and drops any before it. The
		// first match builds and creates the service; every match is delivered through
		// startCommand with start id 1.
		for (Intent next; (next = shadowOf(m_app).getNextStartedService()) != null; ) {
			if (action.equals(next.getAction())) {
				// The start must be explicit, by component or by package, as Android requires of
				// service intents.
				assertTrue(next.getComponent() != null || m_app.getPackageName().equals(next.getPackage()));
				if (m_service == null)
					m_service = Robolectric.buildService(ScanService.class, next).create();
				m_service.withIntent(next).startCommand(0, 1);
				return;
			}
		}
		throw new AssertionError("ScanService was not started with " + action);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The system's uninstall or install screen returns to the activity; the waiting quarantine or
	 * restore thread wakes on the result, so it is handed back until the thread has gone on.
	 */
	private static void returnFrom(final Activity activity, Intent systemScreen, Callable<Boolean> done) throws Exception
	{
		// Delivers RESULT_OK again each round until done holds, up to 100 rounds 100 ms apart; the
		// await that follows then adds its own wait and the final check.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(activity).receiveResult(systemScreen, Activity.RESULT_OK, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		await(done);
	}

	/** Waits for the activity to open the system's uninstall screen, and returns its intent. */
	private static Intent uninstallAsked(final Activity activity) throws Exception
	{
		await(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place so each round can look again; it is taken off
				// with getNextStartedActivity only once the wait succeeds.
				Intent uninstall = shadowOf(activity).peekNextStartedActivity();
				return uninstall != null && Intent.ACTION_DELETE.equals(uninstall.getAction());
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	private NewAvProtectionActivity scanFromTheAntivirusScreen() throws Exception
	{
		// the home screen's Scan opens the antivirus screen on its scan action
		NewAvProtectionActivity av = show(new Intent(m_app, NewAvProtectionActivity.class).putExtra("action", 0));
		// The screen only asks for the scan; runService plays that start into ScanService, and the
		// results button becoming visible marks the scan's end.
		runService(ScanService.ACTION_COMMAND_START_SCAN);
		await(shown(av, R.id.avMainResultsButton));
		return av;
	}

	@Test
	public void scanShowsTheThreatsAndReportsThemToThePortal() throws Exception
	{
		File file = plant("Download/payload.bin");
		install(BAD_APP);

		NewAvProtectionActivity av = scanFromTheAntivirusScreen();
		assertFalse(Scanner.scanInProgress());
		// Two threats: the planted file and BAD_APP.
		assertEquals(String.format(av.getString(R.string.av_FMT_threats_found), 2),
				text(av.findViewById(R.id.avMainStatusBand), R.id.sbStatusText));
		ViewGroup apps = (ViewGroup) av.findViewById(R.id.avMainCriticalResultsAppsBox);
		ViewGroup files = (ViewGroup) av.findViewById(R.id.avMainCriticalResultsFilesBox);
		// Each box has two children for its one threat; the tests below click child 1 as the
		// threat's row.
		assertEquals(2, apps.getChildCount());
		assertEquals(2, files.getChildCount());
		assertNotNull(MalwareFoundFileList.getByFilePath(m_app, file.getPath()));
		// the home screen's status follows
		assertEquals(AppStateManager.AppState.Red, AppStateManager.getAppState(m_app));

		// The portal posts are sent after the results show, so they are awaited rather than
		// asserted at once.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return m_portal.getPosted("add-activity").size() >= 3;
			}
		});
	}

	@Test
	public void scanNeedsANetworkAndCanBeCanceled() throws Exception
	{
		plant("Download/payload.bin");
		// The active network is saved so it can be restored after the offline check; setting it to
		// null makes the device look offline.
		org.robolectric.shadows.ShadowConnectivityManager connectivity = shadowOf(
				(android.net.ConnectivityManager) m_app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
		android.net.NetworkInfo active = ((android.net.ConnectivityManager) m_app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		connectivity.setActiveNetworkInfo(null);
		NewAvProtectionActivity av = show(new Intent(m_app, NewAvProtectionActivity.class));
		av.findViewById(R.id.avMainScanButton).performClick();
		// Offline, Scan shows an alert, and the loop below checks that no scan start was recorded.
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offline.isShowing());
		for (Intent next; (next = shadowOf(m_app).getNextStartedService()) != null; )
			assertFalse(ScanService.ACTION_COMMAND_START_SCAN.equals(next.getAction()));

		// cancelled while it runs: the scan stops before the files, the screen ends on the results
		connectivity.setActiveNetworkInfo(active);
		av.findViewById(R.id.avMainScanButton).performClick();
		// scanInProgress is true right after runService, so Cancel below lands on a running scan;
		// the empty file list shows the planted file was never reached.
		runService(ScanService.ACTION_COMMAND_START_SCAN);
		assertTrue(Scanner.scanInProgress());
		av.findViewById(R.id.antivirusCancelScanButton).performClick();
		await(shown(av, R.id.avMainResultsButton));
		assertFalse(Scanner.scanInProgress());
		assertEquals(0, MalwareFoundFileList.size(m_app));
		// After a cancel the results button shows the finish text.
		assertEquals(av.getString(R.string.av_finish_btn_text), text(av, R.id.avMainResultsButton));
	}

	@Test
	public void threatDetailsRemoveTheAppAndIgnoreTheFile() throws Exception
	{
		final File file = plant("Download/payload.bin");
		install(BAD_APP);
		NewAvProtectionActivity av = scanFromTheAntivirusScreen();

		// the file: ignore, always
		((ViewGroup) av.findViewById(R.id.avMainCriticalResultsFilesBox)).getChildAt(1).performClick();
		// Child 1 of the files box is the file's row; the details screen it starts is picked off
		// the started list by class.
		Intent details = started(av, NewScanResultsItemDetailsActivity.class);
		NewScanResultsItemDetailsActivity fileDetails = show(details);
		assertEquals("Android.Test.Payload", text(fileDetails, R.id.threatDetailTitle));
		((CheckBox) fileDetails.findViewById(R.id.threatDetailCheckbox)).setChecked(true);
		fileDetails.findViewById(R.id.threatDetailBottomButton).performClick();
		assertTrue(fileDetails.isFinishing());
		// Robolectric does not pass results between activities itself, so the details screen's
		// result code and intent are handed to the antivirus screen by hand before the lists are
		// checked.
		shadowOf(av).receiveResult(details, shadowOf(fileDetails).getResultCode(), shadowOf(fileDetails).getResultIntent());
		assertTrue(MalwareIgnoreList.indexOfFile(m_app, file.getPath()) >= 0);
		assertNull(MalwareFoundFileList.getByFilePath(m_app, file.getPath()));

		// the app: remove, which quarantines it and uninstalls it
		((ViewGroup) av.findViewById(R.id.avMainCriticalResultsAppsBox)).getChildAt(1).performClick();
		NewScanResultsItemDetailsActivity appDetails = show(started(av, NewScanResultsItemDetailsActivity.class));
		appDetails.findViewById(R.id.threatDetailTopButton).performClick();
		// Remove asks the system to uninstall the package; uninstallAsked waits for that
		// ACTION_DELETE intent on the details screen.
		Intent uninstall = uninstallAsked(appDetails);
		assertEquals("package:" + BAD_APP, uninstall.getDataString());
		// The package is removed from the shadow package manager first, as the system uninstall
		// would remove it, before the result returns.
		shadowOf(m_app.getPackageManager()).removePackage(BAD_APP);
		returnFrom(appDetails, uninstall, finishing(appDetails));
		assertEquals(NewScanResultsItemDetailsActivity.RESULT_QUARANTINED_APP_SUCCESS, shadowOf(appDetails).getResultCode());
		await(quarantineDone());
		assertEquals(0, MalwareFoundAppList.size(m_app));
		// refresh reloads the quarantine before it is counted.
		Quarantine.refresh();
		assertEquals(1, Quarantine.size());
		assertEquals(BAD_APP, Quarantine.get(0).getPackageName());
	}

	/** Found by the engine, as a scan or a shield leaves them. */
	private void found(File file, String packageName) throws Exception
	{
		// Either argument may be null to skip that half; each scan must report a find. The package
		// is installed first so scanPackage can see it.
		if (file != null)
			assertTrue(Scanner.scanFile(m_app, file.getPath()));
		if (packageName != null) {
			install(packageName);
			assertTrue(Scanner.scanPackage(m_app, packageName));
		}
	}

	/** The antivirus screen on the last results (action 3, as the alerts' View results). */
	private NewAvProtectionActivity results() throws Exception
	{
		// Action 3 opens the screen on the last results; a visible results button confirms that
		// found() left results to show.
		NewAvProtectionActivity av = show(new Intent(m_app, NewAvProtectionActivity.class).putExtra("action", 3));
		assertEquals(View.VISIBLE, av.findViewById(R.id.avMainResultsButton).getVisibility());
		return av;
	}

	/** Quarantines every found threat from the results screen, uninstalling the found app. */
	private NewAvProtectionActivity quarantineAll(boolean withApp) throws Exception
	{
		NewAvProtectionActivity av = results();
		av.findViewById(R.id.avMainResultsButton).performClick();
		// With an app among the threats, the screen asks the system to uninstall it, and the test
		// removes the package and returns from that screen so the quarantine can go on. Without
		// one, only the final await is needed.
		if (withApp) {
			Intent uninstall = uninstallAsked(av);
			shadowOf(m_app.getPackageManager()).removePackage(BAD_APP);
			returnFrom(av, uninstall, quarantineDone());
		}
		await(quarantineDone());
		// as the quarantine list reads it
		Quarantine.refresh();
		return av;
	}

	@Test
	public void removeAllQuarantinesEveryThreat() throws Exception
	{
		final File file = plant("Download/payload.bin");
		found(file, BAD_APP);
		NewAvProtectionActivity av = quarantineAll(true);

		// Two entries: the file and the app, each moved into quarantine.
		assertEquals(2, Quarantine.size());
		assertFalse(file.exists());
		assertFalse(Scanner.packageInstalled(m_app, BAD_APP));
		assertEquals(0, MalwareFoundAppList.size(m_app) + MalwareFoundFileList.size(m_app));
		// back on the results: nothing left
		await(shown(av, R.id.avMainNormalResultsBox));
		// These literal strings tie the test to the English resources.
		assertEquals("Scan complete", text(av, R.id.avMainNormalResultsTitle));
		assertEquals("No threats found.", text(av, R.id.avMainNormalResultsDetails));
	}

	@Test
	public void quarantineFailureAsksAndRemovesTheFileAnyway() throws Exception
	{
		final File file = plant("Download/payload.bin");
		found(file, null);
		// the quarantine folder cannot be made: a file stands in its place
		File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
		// createNewFile makes an empty plain file; the quarantine path below sits inside it.
		blocker.createNewFile();
		Quarantine.setQuarantinePath(new File(blocker, "quarantine").getPath());

		NewAvProtectionActivity av = results();
		av.findViewById(R.id.avMainResultsButton).performClick();
		// Waits for the failure question raised from the quarantine thread; getLatestAlertDialog
		// is null until a dialog has been built.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(av.getString(R.string.quarantining_failed_message_file),
				shadowOf(question).getMessage().toString());
		// the quarantine thread waits for the answer
		Thread.sleep(300);
		// Positive is the answer that removes the file anyway; the quarantine stays empty because
		// the file never got into it.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(quarantineDone());
		assertFalse(file.exists());
		assertEquals(0, Quarantine.size());
		assertNull(MalwareFoundFileList.getByFilePath(m_app, file.getPath()));
	}

	@Test
	public void aSecondQuarantineRequestToTheOpenScreenQuarantinesItsOwnItems() throws Exception
	{
		File file = plant("Download/payload.bin");
		found(file, null);
		// the screen is open (on no action) when an alert asks it to quarantine the file
		org.robolectric.android.controller.ActivityController<NewAvProtectionActivity> av =
				Robolectric.buildActivity(NewAvProtectionActivity.class, new Intent(m_app, NewAvProtectionActivity.class)).setup();
		// The screen was built and set up with no action, so it is already open when the second
		// intent arrives through newIntent.
		java.util.ArrayList<String> files = new java.util.ArrayList<String>();
		files.add(file.getPath());
		// Action 2 carries the lists to quarantine; the package list is empty, so only the file is
		// handled, and the asserts show the screen acted on this intent's lists.
		av.newIntent(new Intent(m_app, NewAvProtectionActivity.class).putExtra("action", 2)
				.putStringArrayListExtra("packagesToQuarantine", new java.util.ArrayList<String>()).putStringArrayListExtra("filesToQuarantine", files));
		await(quarantineDone());
		Quarantine.refresh();
		assertFalse(file.exists());
		assertEquals(1, Quarantine.size());
		assertNull(MalwareFoundFileList.getByFilePath(m_app, file.getPath()));
	}

	@Test
	public void closingTheScreenWhileAFailureQuestionIsOpenReleasesTheQuarantine() throws Exception
	{
		File file = plant("Download/payload.bin");
		found(file, null);
		final org.robolectric.android.controller.ActivityController<NewAvProtectionActivity> av =
				Robolectric.buildActivity(NewAvProtectionActivity.class).setup();
		final com.obdator.engine.MalwareFoundItem item = MalwareFoundFileList.getByFilePath(m_app, file.getPath());
		// Starts true, so a false at the end can only come from the answer quarantineFailure
		// returned.
		final boolean[] removeAnyway = { true };
		// the quarantine thread asks how to go on after a failure, and waits for the answer
		Thread quarantine = new Thread() {
			// quarantineFailure blocks its caller until answered, so it runs on its own thread
			// while the main looper shows the dialog.
			public void run() {
				removeAnyway[0] = av.get().quarantineFailure(item, new java.io.IOException("cannot move"));
			}
		};
		// A daemon thread, so one left waiting cannot keep the JVM alive.
		quarantine.setDaemon(true);
		quarantine.start();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		// the screen goes before the user answers: the question counts as answered no
		av.pause().stop().destroy();
		// join waits at most 5 seconds; a thread still alive then means closing the screen did not
		// release the wait.
		quarantine.join(5000);
		assertFalse("the quarantine thread still waits", quarantine.isAlive());
		assertFalse(removeAnyway[0]);
	}

	/** The list's row whose item is of the class (and, for quarantine rows, of this original path). */
	private static int row(android.widget.ListView list, Class<?> type, String path)
	{
		// Returns the first adapter position whose item is of the type. With a path, the item is
		// also cast to NewQuarantineListViewItem and matched on its original path, so a path only
		// works for quarantine rows. Throws when nothing matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (type.isInstance(item) && (path == null
					|| ((NewQuarantineListViewItem) item).getItem().getOriginalFilePath().equals(path)))
				return i;
		}
		throw new AssertionError("no row of " + type.getSimpleName());
	}

	private static void clickRow(android.widget.ListView list, int position)
	{
		// The row's view is built from the adapter because performItemClick needs one; the
		// position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static org.robolectric.fakes.RoboMenuItem contextItem(int id, final int position)
	{
		// The override supplies an AdapterContextMenuInfo carrying the position, as a long press
		// on that row would, with no target view.
		return new org.robolectric.fakes.RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void quarantineListRestoresAndDeletes() throws Exception
	{
		File first = plant("Download/first.bin");
		File second = plant("Download/second.bin");
		found(first, null);
		found(second, null);
		// false: no app among the threats, so there is no uninstall screen to return from.
		NewAvProtectionActivity av = quarantineAll(false);
		assertEquals(2, Quarantine.size());

		// bar: Quarantine
		av.findViewById(R.id.avMainButtonBar).findViewById(R.id.buttonBarButton3).performClick();
		NewQuarantineListViewActivity quarantine = show(started(av, NewQuarantineListViewActivity.class));
		android.widget.ListView list = (android.widget.ListView) quarantine.findViewById(R.id.threatListView);

		// an item's details: Restore
		clickRow(list, row(list, NewQuarantineListViewItem.class, first.getPath()));
		Intent details = started(quarantine, NewQuarantineItemDetailsActivity.class);
		NewQuarantineItemDetailsActivity restore = show(details);
		restore.findViewById(R.id.threatDetailTopButton).performClick();
		await(finishing(restore));
		// Reading PAYLOAD back from the original path shows the restore put the content back.
		assertEquals(PAYLOAD, new String(Files.readAllBytes(first.toPath()), "UTF-8"));
		// RESULT_OK is handed back to the list by hand, as with the details screen earlier.
		shadowOf(quarantine).receiveResult(details, Activity.RESULT_OK, null);
		assertEquals(1, Quarantine.size());

		// the options menu's Delete, on the selected row
		list.setSelection(row(list, NewQuarantineListViewItem.class, second.getPath()));
		// Menu item 2 works on the list's selected row, set just above.
		assertTrue(quarantine.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(2)));
		assertEquals(0, Quarantine.size());
		assertEquals(View.VISIBLE, quarantine.findViewById(R.id.threatEmptyText).getVisibility());
		assertEquals("No threats are in quarantine.", text(quarantine, R.id.threatEmptyText));
		assertFalse(second.exists());
	}

	@Test
	public void restoredAppGoesThroughTheInstallerAndStaysIgnored() throws Exception
	{
		found(null, BAD_APP);
		quarantineAll(true);
		assertFalse(Scanner.packageInstalled(m_app, BAD_APP));
		// Turns on the unknown-sources setting before the restore asks for the installer.
		android.provider.Settings.Secure.putInt(m_app.getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 1);

		// context menu: Restore
		NewQuarantineListViewActivity quarantine = show(new Intent(m_app, NewQuarantineListViewActivity.class));
		android.widget.ListView list = (android.widget.ListView) quarantine.findViewById(R.id.threatListView);
		// Context item 1 on the quarantine row opens the details screen with the restore extra.
		assertTrue(quarantine.onContextItemSelected(contextItem(1, row(list, NewQuarantineListViewItem.class, null))));
		Intent details = started(quarantine, NewQuarantineItemDetailsActivity.class);
		assertTrue(details.hasExtra("restore"));
		final NewQuarantineItemDetailsActivity restore = show(details);
		// The restore hands the APK to the installer as ACTION_VIEW with the package-archive type;
		// its data path must be an existing file.
		await(new Callable<Boolean>() {
			public Boolean call() {
				Intent installer = shadowOf(restore).peekNextStartedActivity();
				return installer != null && Intent.ACTION_VIEW.equals(installer.getAction());
			}
		});
		Intent installer = shadowOf(restore).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(new File(installer.getData().getPath()).isFile());
		// Installing again plays the user finishing the install before the result returns.
		install(BAD_APP);
		returnFrom(restore, installer, finishing(restore));

		// as the list reads the quarantine folder when it comes back
		Quarantine.refresh();
		// The restored app leaves quarantine and goes on the ignore list, so scanPackage no longer
		// reports it.
		assertEquals(0, Quarantine.size());
		assertTrue(MalwareIgnoreList.indexOfApp(m_app, BAD_APP) >= 0);
		assertFalse(Scanner.scanPackage(m_app, BAD_APP));
	}

	@Test
	public void aRestoreScreenWhoseItemIsGoneStillOpens() throws Exception
	{
		// as when the process was recreated: the screen comes back with its restore extra, the handed-over item is gone
		NewQuarantineItemDetailsActivity.setItem(null);
		// The item handed over statically was cleared just above; the screen must still open with
		// Restore enabled.
		NewQuarantineItemDetailsActivity restore = show(new Intent(m_app, NewQuarantineItemDetailsActivity.class).putExtra("restore", true));
		assertTrue(restore.findViewById(R.id.threatDetailTopButton).isEnabled());
		assertFalse(restore.isFinishing());
	}

	@Test
	public void ignoreListsStopIgnoring() throws Exception
	{
		File file = plant("Download/payload.bin");
		found(file, BAD_APP);
		// Both finds go on the ignore list as the found lists hold them.
		MalwareIgnoreList.add(m_app, MalwareFoundAppList.getByPackageName(m_app, BAD_APP));
		MalwareIgnoreList.add(m_app, MalwareFoundFileList.getByFilePath(m_app, file.getPath()));

		// More: Ignored threats
		NewAvProtectionActivity av = show(new Intent(m_app, NewAvProtectionActivity.class));
		// Context item 1 on the antivirus screen opens the ignored threats list.
		assertTrue(av.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1)));
		Intent ignored = started(av, NewIgnoreListViewActivity.class);
		NewIgnoreListViewActivity threats = show(ignored);
		android.widget.ListView list = (android.widget.ListView) threats.findViewById(R.id.threatListView);
		clickRow(list, row(list, IgnoreListViewItemApp.class, null));
		Intent details = started(threats, NewIgnoreAppDetailsActivity.class);
		NewIgnoreAppDetailsActivity app = show(details);
		// The subtitle's last line is the package name: the text after the last newline is taken,
		// or all of it when there is none, since lastIndexOf then gives -1 and adding 1 gives 0.
		assertEquals(BAD_APP, text(app, R.id.threatDetailSubTitle).trim().substring(text(app, R.id.threatDetailSubTitle).trim().lastIndexOf('\n') + 1));
		app.findViewById(R.id.threatDetailTopButton).performClick();
		assertEquals(-1, MalwareIgnoreList.indexOfApp(m_app, BAD_APP));
		shadowOf(threats).receiveResult(details, Activity.RESULT_OK, null);
		// context menu: delete the file
		assertTrue(threats.onContextItemSelected(contextItem(1, row(list, IgnoreListViewItemFile.class, null))));
		// The file's row was the last ignored file, so the count falls to 0.
		assertEquals(0, MalwareIgnoreList.getFileCount(m_app));

		// Secure browsing: Ignored websites
		com.obdator.engine.UrlIgnoreList.clear(m_app);
		// Added by domain; the ignored websites list shows it as its one url row.
		com.obdator.engine.UrlIgnoreList.add(m_app, "bad.example.com", com.obdator.engine.UrlClassificationEnum.KnownBadDomain, true);
		NewSecureBrowsingActivity browsing = show(new Intent(m_app, NewSecureBrowsingActivity.class));
		// Button 1 of the secure browsing bar opens the ignored websites list.
		browsing.findViewById(R.id.secbButtonBar).findViewById(R.id.buttonBarButton1).performClick();
		NewIgnoreListViewActivity websites = show(started(browsing, NewIgnoreListViewActivity.class));
		list = (android.widget.ListView) websites.findViewById(R.id.threatListView);
		clickRow(list, row(list, IgnoreListViewItemUrl.class, null));
		NewIgnoreUrlDetailsActivity url = show(started(websites, NewIgnoreUrlDetailsActivity.class));
		url.findViewById(R.id.threatDetailTopButton).performClick();
		assertEquals(0, com.obdator.engine.UrlIgnoreList.size(m_app));
	}

	/** The program's background service (the start starts it), with the engine's shields service. */
	private ServiceController<com.obdator.engine.ActiveProtectionService> startShields()
	{
		// Turns on the master switch and three shields before the shields service starts.
		// ScanService is only created, not started, and is kept in m_service so tearDown destroys
		// it; the caller must destroy the returned shields controller, as each test does in
		// finally.
		com.obdator.engine.ActiveProtection.setMasterSwitchEnabled(m_app, true);
		com.obdator.engine.ActiveProtection.setInstallShieldEnabled(m_app, true);
		com.obdator.engine.ActiveProtection.setExecutionShieldEnabled(m_app, true);
		com.obdator.engine.ActiveProtection.setFileSystemShieldEnabled(m_app, true);
		m_service = Robolectric.buildService(ScanService.class).create();
		return Robolectric.buildService(com.obdator.engine.ActiveProtectionService.class).create().startCommand(0, 1);
	}

	/** Waits for the program to open the screen (from the service, a new task). */
	private Intent opened(final Class<?> type) throws Exception
	{
		final Intent[] found = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Takes started activities until one has the type and drops the others; found
				// keeps the match across calls because await polls the callable many times.
				for (Intent next; found[0] == null && (next = shadowOf(m_app).getNextStartedActivity()) != null; )
					if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
						found[0] = next;
				return found[0] != null;
			}
		});
		return found[0];
	}

	@Test
	public void appShieldAlertsQuarantineOrIgnore() throws Exception
	{
		ServiceController<com.obdator.engine.ActiveProtectionService> shields = startShields();
		try {
			// the execution shield holds the app's start: ignored once, it may run
			install(BAD_APP);
			// Called by name through reflection with the context and package, as the shield would
			// run it when the app starts.
			ReflectionHelpers.callStaticMethod(Class.forName("com.obdator.engine.ExecutionShield"), "doMalwareCheck",
					ClassParameter.from(android.content.Context.class, m_app), ClassParameter.from(String.class, BAD_APP));
			ExecutionShieldAlertActivity executionAlert = show(opened(ExecutionShieldAlertActivity.class));
			assertEquals("Android.Test.BadApp", text(executionAlert, R.id.exThreatName));
			// Button2 ignores once: the app goes on the temporary ignore list only, not the
			// lasting one.
			executionAlert.findViewById(R.id.Button2).performClick();
			assertTrue(executionAlert.isFinishing());
			assertTrue(com.obdator.engine.TemporaryMalwareIgnoreList.isIgnored(m_app, BAD_APP));
			assertEquals(-1, MalwareIgnoreList.indexOfApp(m_app, BAD_APP));

			// the install shield finds the newly installed app: quarantine, on the antivirus screen
			m_app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BAD_APP)));
			// The broadcast plays the install; the service opens the alert, so opened looks at the
			// application's started activities.
			InstallShieldAlertActivity installAlert = show(opened(InstallShieldAlertActivity.class));
			assertEquals("Android.Test.BadApp", text(installAlert, R.id.exThreatName));
			// Button1 quarantines: the pending alert is cleared, and the antivirus screen is
			// started with action 2 and the package.
			installAlert.findViewById(R.id.Button1).performClick();
			assertTrue(InstallShieldAlertActivity.pendingAlerts.isEmpty());
			Intent quarantine = started(installAlert, NewAvProtectionActivity.class);
			assertEquals(2, quarantine.getIntExtra("action", -1));
			assertEquals(BAD_APP, quarantine.getStringArrayListExtra("packagesToQuarantine").get(0));
			NewAvProtectionActivity av = show(quarantine);
			Intent uninstall = uninstallAsked(av);
			shadowOf(m_app.getPackageManager()).removePackage(BAD_APP);
			returnFrom(av, uninstall, quarantineDone());
			assertEquals(0, MalwareFoundAppList.size(m_app));
			Quarantine.refresh();
			assertEquals(1, Quarantine.size());
			assertEquals(BAD_APP, Quarantine.get(0).getPackageName());
		} finally {
			shields.destroy();
		}
	}

	@Test
	public void fileShieldAlertIgnoresOrQuarantinesItsFile() throws Exception
	{
		ServiceController<com.obdator.engine.ActiveProtectionService> shields = startShields();
		File file;
		try {
			// a memory card comes in: the file-system shield scans it
			file = plant("card/payload.bin");
			// Mounting the card's folder sets off the file-system shield's scan; the alert carries
			// the matched file's path.
			m_app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getParentFile())));
			Intent alert = opened(FileSystemShieldAlertActivity.class);
			assertEquals(file.getPath(), alert.getStringExtra("path"));
			FileSystemShieldAlertActivity fileAlert = show(alert);
			assertEquals(file.getPath(), text(fileAlert, R.id.exAppName));
			((CheckBox) fileAlert.findViewById(R.id.Checkbox1)).setChecked(true);
			// With the checkbox ticked first, Button2 ignores the file lastingly, on
			// MalwareIgnoreList.
			fileAlert.findViewById(R.id.Button2).performClick();
			assertTrue(fileAlert.isFinishing());
			assertTrue(MalwareIgnoreList.indexOfFile(m_app, file.getPath()) >= 0);
		} finally {
			shields.destroy();
		}

		// an alert that carries only its path (as the chained alerts do) quarantines that file
		MalwareIgnoreList.clear(m_app);
		// The ignore list was cleared just before, so the file is no longer ignored when found()
		// scans it again.
		found(file, null);
		FileSystemShieldAlertActivity single = show(new Intent(m_app, FileSystemShieldAlertActivity.class).putExtra("path", file.getPath()));
		single.findViewById(R.id.Button1).performClick();
		Intent quarantine = started(single, NewAvProtectionActivity.class);
		assertEquals(file.getPath(), quarantine.getStringArrayListExtra("filesToQuarantine").get(0));
	}

	@Test
	public void fileShieldAlertOfSeveralFilesViewsTheResults() throws Exception
	{
		ServiceController<com.obdator.engine.ActiveProtectionService> shields = startShields();
		try {
			plant("card/first.bin");
			File second = plant("card/second.bin");
			m_app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(second.getParentFile())));
			Intent alert = opened(FileSystemShieldAlertActivity.class);
			// Two planted files give two matches, and with several matches Button2 reads as view
			// results.
			assertEquals(2, alert.getStringArrayListExtra("matches").size());
			FileSystemShieldAlertActivity fileAlert = show(alert);
			assertEquals(fileAlert.getString(R.string.alert_file_shield_button_view_results), text(fileAlert, R.id.Button2));
			fileAlert.findViewById(R.id.Button2).performClick();
			Intent results = started(fileAlert, NewAvProtectionActivity.class);
			// Action 3 views the results and carries no file list, unlike the single-file
			// quarantine.
			assertEquals(3, results.getIntExtra("action", -1));
			assertNull(results.getStringArrayListExtra("filesToQuarantine"));
			NewAvProtectionActivity av = show(results);
			assertEquals(View.VISIBLE, av.findViewById(R.id.avMainResultsButton).getVisibility());
			assertEquals(String.format(av.getString(R.string.av_FMT_threats_found), 2),
					text(av.findViewById(R.id.avMainStatusBand), R.id.sbStatusText));
		} finally {
			shields.destroy();
		}
	}

	@Test
	public void statusFollowsTheThreats() throws Exception
	{
		// all else well: shields on, scanned now, schedules set, the other bands ignored
		com.obdator.engine.ActiveProtection.setInstallShieldEnabled(m_app, true);
		// Each setting here clears a reason other than threats for a non-green status, so only the
		// found file sets the status.
		com.obdator.engine.ActiveProtection.setExecutionShieldEnabled(m_app, true);
		com.obdator.engine.ActiveProtection.setFileSystemShieldEnabled(m_app, true);
		com.obdator.engine.ActiveProtection.setDialerShieldEnabled(m_app, true);
		AppPreferences.setLongPreference(m_app, "last_scan", System.currentTimeMillis());
		AppPreferences.setStringPreference(m_app, "PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY", "24");
		AppPreferences.setStringPreference(m_app, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "168");
		AppPreferences.setBooleanPreference(m_app, "PREF_SHIELDS_SECURE_BROWSING", true);
		AppPreferences.setBooleanPreference(m_app, "PREF_ONGOING_NOTIFICATION", true);
		m_app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted.2", true).commit();
		AppStateManager.setIgnored_Ldp(m_app);
		AppStateManager.setIgnored_PwdProtect(m_app);
		AppStateManager.setIgnored_devAdmin(m_app);
		AppStateManager.setIgnored_lockScreen(m_app);
		AppStateManager.setIgnored_Unksrc(m_app);
		AppStateManager.setIgnored_Usbdbg(m_app);
		// Notification 1 carries the status; it is read again after the list is cleared.
		android.app.NotificationManager notifications = (android.app.NotificationManager) m_app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// a found threat: red, on the home screen, the antivirus screen and the notification
		File file = plant("Download/payload.bin");
		found(file, null);
		// Both screens are built after the find, so their first status already reflects it.
		org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(m_app.getString(R.string.main_status_items_need_attention), text(home.get(), R.id.StatusText));
		org.robolectric.android.controller.ActivityController<NewAvProtectionActivity> av = Robolectric.buildActivity(NewAvProtectionActivity.class).setup();
		assertEquals(m_app.getString(R.string.av_status_critical), text(av.get().findViewById(R.id.avMainStatusBand), R.id.sbStatusText));
		android.app.Notification status = shadowOf(notifications).getNotification(1);
		assertEquals(m_app.getString(R.string.status_text_critical), shadowOf(status).getContentTitle());

		// cleared: green again
		MalwareFoundFileList.clearList(m_app);
		// Pause then resume makes each screen read the status again; the notification is read
		// after with no further step.
		av.pause().resume();
		assertEquals(m_app.getString(R.string.av_status_ok), text(av.get().findViewById(R.id.avMainStatusBand), R.id.sbStatusText));
		home.pause().resume();
		assertEquals(m_app.getString(R.string.main_status_normal), text(home.get(), R.id.StatusText));
		status = shadowOf(notifications).getNotification(1);
		assertEquals(m_app.getString(R.string.status_text_ok), shadowOf(status).getContentTitle());
	}

	@Test
	public void safeBrowsingAlertBlocksProceedsOrNeverBlocks() throws Exception
	{
		com.obdator.engine.UrlIgnoreList.clear(m_app);
		// the program's start again: the first ran before setUp handed the preferences to this application
		m_app.onCreate();
		// One intent serves both alerts below: it is shown twice, once for each button.
		Intent alert = new Intent(m_app, SafeBrowsingAlertActivity.class).putExtra("url", "bad.example.com/a/b")
				.putExtra("originalUrl", "http://bad.example.com/a/b").putExtra("result", com.obdator.engine.UrlClassificationEnum.KnownBadDomain);

		SafeBrowsingAlertActivity block = show(alert);
		// Button1 blocks: a ScanService start with the redirect action is recorded, and running it
		// opens the blocked page.
		block.findViewById(R.id.Button1).performClick();
		runService(ScanService.ACTION_REDIRECT_BROWSER);
		Intent page = shadowOf(m_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// the page the app ships, set at the program's start
		assertEquals("file:///android_asset/blocked.html", page.getDataString());
		// Opening the asset by its last path segment shows the app ships that page; close releases
		// the stream.
		m_app.getAssets().open(page.getData().getLastPathSegment()).close();

		// never block: the whole domain goes on the ignore list, then the page opens
		SafeBrowsingAlertActivity never = show(alert);
		// Button3 adds the whole domain, so another path on it is found on the ignore list.
		never.findViewById(R.id.Button3).performClick();
		assertTrue(never.isFinishing());
		assertTrue(com.obdator.engine.UrlIgnoreList.indexOf(m_app, "bad.example.com/other") >= 0);
		runService(ScanService.ACTION_REDIRECT_BROWSER);
		// The second redirect opens the original url, not the blocked page.
		assertEquals("http://bad.example.com/a/b", shadowOf(m_app).getNextStartedActivity().getDataString());
	}

	@Test
	public void dailyAlarmUpdatesDefinitionsWhenDueAndStartsTheScheduledScan() throws Exception
	{
		// hour is 3,600,000 ms. With updates every 24 hours, definitions 2 hours old are not due
		// and 25 hours old are; with scans every 168 hours, a last scan 2 hours ago is not due and
		// 169 hours ago is.
		final long hour = 60 * 60 * 1000L;
		final long now = System.currentTimeMillis();
		// settings page 1: definitions every 24 hours, a scan every week
		AppPreferences.setStringPreference(m_app, "PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY", "24");
		AppPreferences.setStringPreference(m_app, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "168");
		AppPreferences.setLongPreference(m_app, "last_scan", now - 2 * hour);
		// Explicit by package, so the app's own receiver gets it.
		Intent alarm = new Intent("DAILY_ALARM").setPackage(m_app.getPackageName());

		// definitions two hours old: not due
		AppPreferences.setLongPreference(m_app, "PREF_DEFINITIONS_LAST_UPDATE", now - 2 * hour);
		m_app.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every recorded service start; neither the update nor a scan may be among them.
		for (Intent next; (next = shadowOf(m_app).getNextStartedService()) != null; ) {
			assertFalse(ScanService.ACTION_DEF_UPDATE.equals(next.getAction()));
			assertFalse(ScanService.ACTION_COMMAND_START_SCAN.equals(next.getAction()));
		}

		// a day old: the definitions update runs
		AppPreferences.setLongPreference(m_app, "PREF_DEFINITIONS_LAST_UPDATE", now - 25 * hour);
		m_app.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		runService(ScanService.ACTION_DEF_UPDATE);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The update is done once the stored update time reaches the time this test
				// started.
				return Definitions.getLastUpdate(m_app).getTime() >= now;
			}
		});

		// a week since the last scan: the scheduled scan starts
		AppPreferences.setLongPreference(m_app, "last_scan", now - 169 * hour);
		m_app.sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		runService(ScanService.ACTION_COMMAND_START_SCAN);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return AppPreferences.getLongPreference(m_app, "last_scan") >= now;
			}
		});
	}

	@Test
	public void remediationBandsFixOrIgnoreTheirIssue() throws Exception
	{
		// The install shield is off with the master switch on, and a last update time of 1 ms
		// after the epoch leaves the definitions out of date; each gives its own band.
		com.obdator.engine.ActiveProtection.setMasterSwitchEnabled(m_app, true);
		com.obdator.engine.ActiveProtection.setInstallShieldEnabled(m_app, false);
		AppPreferences.setLongPreference(m_app, "PREF_DEFINITIONS_LAST_UPDATE", 1);

		// home: Fix it
		MainActivity home = show(new Intent(m_app, MainActivity.class));
		// Button1 on the home screen is Fix it.
		home.findViewById(R.id.Button1).performClick();
		NewRemediationActivity fix = show(started(home, NewRemediationActivity.class));

		View install = fix.findViewById(R.id.bandShieldTurnedOff_Install);
		assertEquals(View.VISIBLE, install.getVisibility());
		assertEquals("Fix now", text(install, R.id.rbActionButton));
		// Fix now turns the shield on and hides its band at once, with no wait.
		install.findViewById(R.id.rbActionButton).performClick();
		assertTrue(com.obdator.engine.ActiveProtection.getInstallShieldEnabled(m_app));
		assertEquals(View.GONE, install.getVisibility());

		View ldp = fix.findViewById(R.id.bandLdpTurnedOff);
		assertEquals(View.VISIBLE, ldp.getVisibility());
		assertEquals("Ignore", text(ldp, R.id.rbIgnoreButton));
		ldp.findViewById(R.id.rbIgnoreButton).performClick();
		assertEquals(View.GONE, ldp.getVisibility());

		final View defs = fix.findViewById(R.id.bandDefOutOfDate);
		assertEquals(View.VISIBLE, defs.getVisibility());
		defs.findViewById(R.id.rbActionButton).performClick();
		// The definitions fix runs in the background, so its band's hiding is awaited.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return defs.getVisibility() == View.GONE;
			}
		});

		View scan = fix.findViewById(R.id.bandScanOutOfDate);
		assertEquals(View.VISIBLE, scan.getVisibility());
		scan.findViewById(R.id.rbActionButton).performClick();
		assertNotNull(started(fix, NewAvProtectionActivity.class));
		// Read before the start, so a changed value afterwards shows a scan that already finished.
		long lastScan = AppPreferences.getLongPreference(m_app, "last_scan");
		runService(ScanService.ACTION_COMMAND_START_SCAN);
		// running, or (on a fast machine) already done
		assertTrue(Scanner.scanInProgress() || AppPreferences.getLongPreference(m_app, "last_scan") != lastScan);
	}

	/**
	 * Like text(Activity, int) but searches within one view, such as a band or a status box.
	 */
	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
