/*
 * Drives the password-vault client through login, offline login from its cache, page and
 * basic-auth matching, decryption, fill scripts, saving and deleting sites, the retry queue,
 * refresh and logout. Each test runs against a fresh PasswordServer whose url the client reads
 * from the vault.serverUrl property. The client reports to one callback that stores its results in
 * volatile fields, and tests poll those fields with await because answers arrive on other threads.
 * The process-wide statics LP.instance, VaultClient.current and AsyncRequest's queue state are
 * reset so no session or queued request carries over.
 */
package com.dranenix.lpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dranenix.LPAccount;
import com.dranenix.AsyncRequest;
import com.dranenix.LPFormFill;
import com.dranenix.SilentCallback;
import com.dranenix.VaultClient;
import com.dranenix.server.PasswordServer;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The embedded password manager as the secure browser drives it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LastPassMobileTest {
	/**
	 * A new server per test, stopped in tearDown.
	 */
	private PasswordServer server;
	private Context context;
	/**
	 * A boxed Boolean, so null can mean no login answer yet. It is written on the client's thread
	 * and read on the test thread, hence volatile.
	 */
	private volatile Boolean loginOk;
	private volatile String loginMessage;
	/**
	 * Stays null until dataAvailable runs; several tests wait on it becoming non-null.
	 */
	private volatile Vector sites;
	private volatile Vector formFills;

	private final LastPassCallback callback = new LastPassCallback() {
		// formFills is written before the volatile sites, so once a test sees sites non-null, the
		// form fills from the same call are visible too.
		public void dataAvailable(Vector accounts, Vector fills) {
			formFills = fills;
			sites = accounts;
		}

		// The message is written before loginOk for the same reason, so it is readable as soon as
		// loginOk is.
		public void loginResponse(boolean success, String message) {
			loginMessage = message;
			loginOk = success;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new PasswordServer();
		System.setProperty("vault.serverUrl", server.url());
		context = RuntimeEnvironment.getApplication();
		// the retry queue is process-wide: start each test without an earlier test's timer or queue
		java.util.Timer timer = org.robolectric.util.ReflectionHelpers.getStaticField(com.dranenix.AsyncRequest.class, "timer");
		if (timer != null)
			timer.cancel();
		org.robolectric.util.ReflectionHelpers.setStaticField(com.dranenix.AsyncRequest.class, "timer", null);
		// The remaining queue state goes back to unloaded, zero and new empty collections, so
		// nothing an earlier test queued is retried.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.dranenix.AsyncRequest.class, "cacheLoaded", false);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.dranenix.AsyncRequest.class, "lastCheckTime", 0L);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.dranenix.AsyncRequest.class, "pendingRequests", new Vector());
		org.robolectric.util.ReflectionHelpers.setStaticField(com.dranenix.AsyncRequest.class, "failureCounts", new java.util.Hashtable());
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing the property lets the next setUp point the client at its own server.
		System.clearProperty("vault.serverUrl");
	}

	/** A fresh client, as the browser builds it on opening. */
	private LastPassMobile client() {
		// The singletons are cleared before construction so no earlier session is carried in.
		// loginOk and sites are cleared so await waits for this client's answers.
		LP.instance = null;
		VaultClient.current = null;
		loginOk = null;
		sites = null;
		return new LastPassMobile(context, callback);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls every 50 ms for up to 40 seconds. The assert fails the test on timeout, and an
		// exception thrown by done propagates.
		long end = System.currentTimeMillis() + 40000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private LastPassMobile loggedIn() throws Exception {
		LastPassMobile mobile = client();
		mobile.login(PasswordServer.USER, PasswordServer.PASSWORD);
		// Waits for the account data, since callers read sites and formFills.
		await(() -> sites != null);
		return mobile;
	}

	/**
	 * Linear search by name. It returns null when no site has that name, which the delete test
	 * relies on.
	 */
	private LPAccount site(String name) {
		for (Object o : sites) {
			if (((LPAccount) o).name.equals(name)) {
				return (LPAccount) o;
			}
		}
		return null;
	}

	/**
	 * The view's loaded url is the page address that canFill matches accounts against.
	 */
	private WebView page(String url) {
		WebView view = new WebView(context);
		view.loadUrl(url);
		return view;
	}

	@Test
	public void logsInAndReceivesAccountsAndFormFills() throws Exception {
		loggedIn();
		assertTrue(loginOk);
		assertEquals(2, sites.size());
		assertNotNull(site("Example Mail"));
		assertEquals("Mail", site("Example Mail").group);
		assertEquals("Home", ((LPFormFill) formFills.elementAt(0)).profilename);
	}

	@Test
	public void wrongMasterPasswordIsRefused() throws Exception {
		LastPassMobile mobile = client();
		mobile.login(PasswordServer.USER, "wrong horse");
		await(() -> loginOk != null);
		assertFalse(loginOk);
		assertEquals("Invalid password.", loginMessage);
		// A refused login must not deliver any account data.
		assertTrue(sites == null);

		// verify_password is checked only after a successful login, against both passwords.
		mobile = loggedIn();
		assertTrue(mobile.verify_password(PasswordServer.PASSWORD));
		assertFalse(mobile.verify_password("wrong horse"));
	}

	@Test
	public void logsInOfflineFromTheCacheOnlyWithTheRightPassword() throws Exception {
		loggedIn();
		// Waits until the user's vault file is written, so the offline logins below have a cache
		// to read.
		await(() -> LP.instance.readFile(PasswordServer.USER) != null);
		server.setAvailable(false);

		LastPassMobile mobile = client();
		mobile.login(PasswordServer.USER, "wrong horse");
		// Even with a cache, the wrong password is refused offline.
		await(() -> loginOk != null);
		assertFalse(loginOk);

		mobile = client();
		mobile.login(PasswordServer.USER, PasswordServer.PASSWORD);
		await(() -> sites != null);
		assertTrue(loginOk);
		assertNotNull(site("Intranet"));
	}

	@Test
	public void findsAccountsForAPageAndForBasicAuth() throws Exception {
		LastPassMobile mobile = loggedIn();
		// Only the site for the page's host is offered. A page on an unrelated host gets an empty
		// vector, not null.
		Vector forPage = mobile.canFill(page("https://mail.example.com/inbox"));
		assertEquals(1, forPage.size());
		assertEquals("Example Mail", ((LPAccount) forPage.elementAt(0)).name);
		assertEquals(0, mobile.canFill(page("https://other.example.net/")).size());

		// The basic-auth lookup matches by host and realm rather than by a page.
		Vector forAuth = mobile.canFill("intranet.example.org", "Staff");
		assertEquals(1, forAuth.size());
		assertTrue(((LPAccount) forAuth.elementAt(0)).basic_auth);
	}

	@Test
	public void decryptsAnAccountAndAFormFill() throws Exception {
		LastPassMobile mobile = loggedIn();
		// decrypt returns an account whose username, password and realm are readable.
		LPAccount plain = mobile.decrypt(site("Intranet"));
		assertEquals("bob", plain.username);
		assertEquals("pw2", plain.password);
		assertEquals("Staff", plain.realm);
		assertEquals("Alice", mobile.decrypt((LPFormFill) formFills.elementAt(0)).firstname);
	}

	@Test
	public void fillScriptsCarryTheDecryptedValues() throws Exception {
		LastPassMobile mobile = loggedIn();
		WebView view = page("https://mail.example.com/login");
		assertTrue(mobile.fillLogin(view, site("Example Mail")));
		// Filling loads a javascript: url into the view, and the shadow records it as the last
		// loaded url. The script passes the decrypted user and password as quoted arguments to
		// LP_fill.
		String script = Shadows.shadowOf(view).getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		assertTrue(script.contains("LP_fill(\"alice@example.com\",\"s3cret!\""));

		assertTrue(mobile.fillForms(view, (LPFormFill) formFills.elementAt(0)));
		assertTrue(Shadows.shadowOf(view).getLastLoadedUrl().contains("[\"firstname\",\"Alice\"]"));
	}

	/**
	 * Calls the add-site dialog's click listener directly with the name Shop, an empty group and a
	 * two-line tab-separated form holding the user and the password.
	 */
	private void saveSite(String url, String user, String password) {
		ScrollView sv = new ScrollView(context);
		EditText name = new EditText(context);
		name.setText("Shop");
		EditText group = new EditText(context);
		String form = "login\temail\t" + user + "\temail\nlogin\tpass\t" + password + "\tpassword\n";
		new AddSiteClickListener(LP.instance, sv, name, group, url, false, user, password, null, form,
				new Dialog(context)).onClick(null);
	}

	@Test
	public void savedAndDeletedSitesReachTheServer() throws Exception {
		loggedIn();
		saveSite("https://shop.example.com/login", "carol", "pw3");
		// Waits for a third site on the server. The saved user and password arrive encrypted and
		// are read back through server.decrypt.
		await(() -> server.sites().size() == 3);
		PasswordServer.Site saved = server.sites().get(2);
		assertEquals("https://shop.example.com/login", saved.url);
		assertEquals("carol", server.decrypt(saved.username));
		assertEquals("pw3", server.decrypt(saved.password));
		// The test waits until the local Shop entry's aid is no longer 0, then expects it to match
		// the aid the server assigned.
		await(() -> site("Shop") != null && !site("Shop").aid.equals("0"));
		assertEquals(saved.aid, site("Shop").aid);

		// The delete goes through the dialog's listener with no activity, and the site should
		// vanish both on the server and locally.
		new DeleteSiteListener(new ConfirmDeleteAccountTask(null, site("Shop"))).onClick(null, 0);
		await(() -> server.sites().size() == 2);
		assertTrue(site("Shop") == null);
	}

	@Test
	public void aChangeMadeOfflineIsSentWhenTheServerIsBack() throws Exception {
		loggedIn();
		server.setAvailable(false);
		// The save fails while the server is unavailable.
		saveSite("https://bank.example.com/", "dave", "pw4");
		// Waits until the user's _retry file exists and names the deliver_and_add.php request, so
		// the failed save is known to be queued.
		await(() -> LP.instance.readFile(PasswordServer.USER + "_retry") != null
				&& LP.instance.readFile(PasswordServer.USER + "_retry").contains("deliver_and_add.php"));
		server.setAvailable(true);
		// With the server back, the queued save is sent again without any further call from the
		// test.
		await(() -> server.sites().size() == 3);
		assertEquals("https://bank.example.com/", server.sites().get(2).url);
		assertEquals("pw4", server.decrypt(server.sites().get(2).password));
	}

	@Test
	public void aQueuedRequestWithoutPostParametersKeepsItsPlaceInTheRetryQueue() throws Exception {
		loggedIn();
		server.setAvailable(false); // a retry sent by the timer fails and stays queued
		SilentCallback noParams = new SilentCallback();
		// One failed request has only a url and the other has a url and params. Both are put in
		// the queue through handleFailure.
		noParams.url = LP.instance.serverUrl + "add_never.php";
		noParams.handleFailure();
		SilentCallback withParams = new SilentCallback();
		withParams.url = LP.instance.serverUrl + "show.php";
		withParams.params = "aid=1";
		withParams.handleFailure();

		// With cacheLoaded false, getPending is expected to return both entries in the order they
		// failed, the one without params first.
		org.robolectric.util.ReflectionHelpers.setStaticField(AsyncRequest.class, "cacheLoaded", false);
		Vector pending = AsyncRequest.getPending();
		assertEquals(2, pending.size());
		assertEquals(noParams.url, ((Hashtable) pending.elementAt(0)).get("url"));
		assertEquals(withParams.url, ((Hashtable) pending.elementAt(1)).get("url"));
	}

	@Test
	public void refreshFetchesTheVaultAgain() throws Exception {
		LastPassMobile mobile = loggedIn();
		// The site is changed on the server only, so the new url can reach the client only through
		// a new fetch.
		server.sites().get(1).url = "http://intranet.example.org/new/";
		// sites is cleared so await waits for the data from this refresh, not the login's.
		sites = null;
		mobile.refreshSites();
		await(() -> sites != null);
		assertEquals("http://intranet.example.org/new/", site("Intranet").url);
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		LastPassMobile mobile = loggedIn();
		mobile.logout();
		// The local session is cleared as soon as logout returns, while the logout.php request
		// reaches the server later, hence the await.
		assertFalse(LP.instance.loggedIn);
		assertTrue(LP.instance.username == null);
		await(() -> server.requests().contains("logout.php"));
	}
}
