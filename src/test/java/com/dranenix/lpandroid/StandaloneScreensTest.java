/*
 * Runs the standalone app's AccountDialog and BrowserActivity under Robolectric against a fresh
 * PasswordServer, finding views by type and by translated label rather than by id. Each test
 * starts with LP.instance and VaultClient.current cleared and the server url set in
 * vault.serverUrl. Setup builds the activity through resume, and teardown takes it down before
 * stopping the server. Server answers arrive on other threads and UI work is queued on the main
 * looper, so await and dialogView idle the looper before checking anything.
 */
package com.dranenix.lpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.dranenix.FormFillImporter;
import com.dranenix.LPAccount;
import com.dranenix.VaultClient;
import com.dranenix.server.PasswordServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The standalone app's screens as LP drives them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneScreensTest {
	private PasswordServer server;
	/**
	 * Kept so tearDown can run pause, stop and destroy on the same activity.
	 */
	private ActivityController<AccountDialog> controller;
	private AccountDialog screen;

	@Before
	public void setUp() throws Exception {
		server = new PasswordServer();
		System.setProperty("vault.serverUrl", server.url());
		LP.instance = null;
		VaultClient.current = null;
		// setup runs create, start, post-create, resume and visible in order, so the login screen
		// is laid out.
		controller = Robolectric.buildActivity(AccountDialog.class).setup();
		screen = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
		System.clearProperty("vault.serverUrl");
	}

	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		// Each poll first runs the tasks queued on the main looper, so UI updates posted from
		// network threads can take effect.
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The first view of this type (with this text, unless null) under root. */
	private static <T extends View> T find(View root, Class<T> type, String text) {
		// When text is given the view is cast to TextView, so text matching suits Button and
		// EditText. The search is depth first and returns the first match in child order, or null.
		if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Labels come from the app's own translation table, so the tests match whatever text the
	 * screens show.
	 */
	private static String text(String name) {
		return LP.instance.getTranslation(name);
	}

	private View content() {
		return screen.findViewById(android.R.id.content);
	}

	private View dialogView() {
		// Idling first lets a dialog shown by a posted task be created before ShadowDialog returns
		// the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Logs in through the login screen and waits for the account list. */
	private ListView logIn(String user, String password) throws Exception {
		// The email field is taken as the first EditText in layout order.
		EditText email = find(content(), EditText.class, null);
		email.setText(user);
		find(content(), EnterKeyEditText.class, null).setText(password);
		find(content(), Button.class, text("login")).performClick();
		// Waits until screen.screen is 2 and a ListView is on screen.
		await(() -> screen.screen == 2 && find(content(), ListView.class, null) != null);
		return find(content(), ListView.class, null);
	}

	@Test
	public void logsInShowsTheListAndOpensAndFillsASite() throws Exception {
		ListView list = logIn(PasswordServer.USER, PasswordServer.PASSWORD);
		assertEquals(2, list.getCount());
		// The list order is not assumed: the index of Example Mail is taken as 0 or 1.
		int mail = list.getItemAtPosition(0).equals("Example Mail") ? 0 : 1;
		assertEquals("Example Mail", list.getItemAtPosition(mail));
		shadowOf(list).performItemClick(mail);

		// Clicking a site starts BrowserActivity with the site's url as an extra, and the test
		// then builds that activity from the same intent.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://mail.example.com/login", intent.getStringExtra("url"));
		ActivityController<BrowserActivity> opened = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		BrowserActivity browser = opened.get();
		WebView page = find(browser.findViewById(android.R.id.content), WebView.class, null);
		assertEquals("https://mail.example.com/login", shadowOf(page).getLastLoadedUrl());
		// onPageFinished is called by hand because nothing loads in the test. After it, the last
		// loaded url is the fill script.
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://mail.example.com/login");
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("LP_fill(\"alice@example.com\",\"s3cret!\""));
		opened.pause().stop().destroy();
	}

	@Test
	public void basicAuthRequestIsAnsweredWithTheAccountChosenFromTheMenu() throws Exception {
		logIn(PasswordServer.USER, PasswordServer.PASSWORD);
		ActivityController<BrowserActivity> opened = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(screen, BrowserActivity.class).putExtra("url", "http://intranet.example.org/")).setup();
		BrowserActivity browser = opened.get();
		final String[] answer = new String[2];
		HttpAuthHandler request = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				answer[0] = user;
				answer[1] = password;
			}
		};
		// The auth request carries host and realm. Choosing context item 0 is expected to answer
		// the handler with the Intranet login and record the user under the key host|realm.
		shadowOf(browser.webView).getWebViewClient().onReceivedHttpAuthRequest(browser.webView, request,
				"intranet.example.org", "Staff");
		browser.onContextItemSelected(new RoboMenuItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("bob", answer[0]);
		assertEquals("pw2", answer[1]);
		assertEquals("bob", browser.usernames.get("intranet.example.org|Staff"));
		opened.pause().stop().destroy();
	}

	@Test
	public void createsAnAccountAndLogsIntoIt() throws Exception {
		// The first round only checks that the terms button opens terms.php on the server and that
		// cancel closes the dialog.
		find(content(), Button.class, text("createaccount")).performClick();
		find(dialogView(), Button.class, text("termsofservice")).performClick();
		assertEquals(server.url() + "terms.php", shadowOf(screen).getNextStartedActivity().getDataString());
		find(dialogView(), Button.class, text("cancel")).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		find(content(), Button.class, text("createaccount")).performClick();
		View form = dialogView();
		EditText email = find(form, EditText.class, null);
		email.setText("new@example.com");
		// The password and its confirmation are reached by position, as children 3 and 5 among the
		// email field's siblings.
		ViewGroup fields = (ViewGroup) email.getParent();
		((EditText) fields.getChildAt(3)).setText("long secret");
		((EditText) fields.getChildAt(5)).setText("long secret");
		find(form, Button.class, text("createaccount")).performClick();

		await(() -> screen.screen == 2 && find(content(), ListView.class, null) != null);
		assertTrue(server.hasAccount("new@example.com"));
		assertEquals("new@example.com", LP.instance.username);
		// Encrypting and decrypting a note checks that the new account's keys work both ways.
		assertEquals("note", LP.instance.decrypt(LP.instance.encrypt("note", true), true));
		// A new account starts with an empty site list.
		assertEquals(0, find(content(), ListView.class, null).getCount());
	}

	@Test
	public void yesNoDialogDeletesASiteOnlyOnYes() throws Exception {
		logIn(PasswordServer.USER, PasswordServer.PASSWORD);
		LPAccount site = (LPAccount) LP.instance.getAccounts().elementAt(1);
		// run shows the yes/no dialog on the main looper. Cancelling it must leave both sites on
		// the server.
		new ConfirmDeleteAccountTask(screen, site).run();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, server.sites().size());

		new ConfirmDeleteAccountTask(screen, site).run();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button deletes, leaving one site on the server whose aid differs from
		// the deleted one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> server.sites().size() == 1);
		assertFalse(server.sites().get(0).aid.equals(site.aid));
	}

	@Test
	public void submittedLoginIsOfferedAndSavedOrNeverAsked() throws Exception {
		logIn(PasswordServer.USER, PasswordServer.PASSWORD);
		String form = "login\tuser\tcarol\ttext\nlogin\tpass\tpw3\tpassword\n";
		// The imported form and the savesite broadcast make the screen offer to save the login.
		FormFillImporter.importFormData("https://shop.example.com/login", form);
		screen.sendBroadcast(new Intent(LP.appPackageName() + ".savesite"));
		find(dialogView(), Button.class, text("lpsave")).performClick();
		await(() -> server.sites().size() == 3);
		assertEquals("https://shop.example.com/login", server.sites().get(2).url);
		assertEquals("pw3", server.decrypt(server.sites().get(2).password));

		FormFillImporter.importFormData("https://bank.example.com/", form);
		screen.sendBroadcast(new Intent(LP.appPackageName() + ".savesite"));
		// Pressing never opens a second alert, and its negative button is expected to send
		// add_never.php and add the site's domain to attachments.
		find(dialogView(), Button.class, text("never")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> server.requests().contains("add_never.php"));
		assertTrue(VaultClient.current.attachments.contains("example.com"));
	}

	@Test
	public void generatedPasswordIsSavedForItsSite() throws Exception {
		logIn(PasswordServer.USER, PasswordServer.PASSWORD);
		LP.instance.showPasswordGenerator(screen, "https://gen.example.com/");
		View generator = dialogView();
		// Climbs two parents from the generate button to the group holding the fields. The
		// generated password is in its second-to-last child.
		ViewGroup all = (ViewGroup) find(generator, Button.class, text("generate")).getParent().getParent();
		String password = ((EditText) all.getChildAt(all.getChildCount() - 2)).getText().toString();
		// The generator's length field starts at 8, and the password is expected to have that
		// length.
		assertEquals(8, password.length());
		find(generator, Button.class, text("lpsave")).performClick();
		await(() -> server.sites().size() == 3);
		assertTrue(server.sites().get(2).genpw);
		assertEquals(password, server.decrypt(server.sites().get(2).password));
	}

	/** The text with one style over all of it, as copied from a styled page. */
	private static SpannableString styled(String text) {
		// The span covers the whole text, so the input filter receives spanned text rather than a
		// plain string.
		SpannableString s = new SpannableString(text);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	@Test
	public void styledTextPastedIntoTheLengthFieldKeepsOnlyItsDigits() throws Exception {
		LP.instance.showPasswordGenerator(screen, "https://gen.example.com/");
		// The length field is found by its starting text, 8.
		EditText length = find(dialogView(), EditText.class, "8");
		// replace passes the styled text through the field's input filters: 1a2 keeps only 1 and
		// 2.
		length.getText().replace(0, length.length(), styled("1a2"));
		assertEquals("12", length.getText().toString());
	}

	@Test
	public void styledTextPastedOverTwoLinesLosesOnlyTheLineBreak() throws Exception {
		LP.instance.showPasswordGenerator(screen, "https://gen.example.com/");
		EditText length = find(dialogView(), EditText.class, "8");
		// The line break is dropped and both digits stay, giving 12.
		length.getText().replace(0, length.length(), styled("1\n2"));
		assertEquals("12", length.getText().toString());
	}
}
