/*
 * Tests call and text blocking under Robolectric with a paused main looper. setUp resets stored
 * state through LdpTestSupport, starts a local portal server, and sets up a "Free" account against
 * it. It then turns call blocking on and the bad-link check off, so each test turns on only what
 * it needs. Tests add numbers by hand, from the call log or directly, then feed ringing broadcasts
 * or texts through LdpTestSupport.sms and read the block log and the activities posted to the
 * portal. Others drive unblocking from the log, the settings screen and the call-log picker, and
 * one resets state to check that an edit was kept.
 */
package com.obdator.security;

import static com.obdator.security.LdpTestSupport.sms;
import static com.obdator.security.LdpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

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
import org.robolectric.shadows.ShadowToast;

import com.obdator.engine.SecureWebBrowsing;
import com.obdator.engine.UrlLookupServer;
import com.obdator.security.full.R;

/** Call and SMS blocking: the block list, blocked calls and texts, and the block log. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BlockingTest
{
	/**
	 * The two numbers differ only in their last digit. Since the friend's texts pass while the
	 * spammer's are blocked, matching must use the whole number.
	 */
	private static final String SPAMMER = "+16502530000";
	private static final String FRIEND = "+16502530001";

	private Application m_app;
	/**
	 * A fresh server starts for each test and is stopped in tearDown so its port is released.
	 */
	private PortalServer m_portal;

	@Before
	public void setUp() throws Exception
	{
		m_app = RuntimeEnvironment.getApplication();
		LdpTestSupport.reset(m_app);
		m_portal = new PortalServer();
		m_portal.connect(m_app);
		LdpTestSupport.account(m_app, m_portal, "Free");
		AppPreferences.setBooleanPreference(m_app, "PREF_CALL_BLOCKING_ENABLED", true);
		AppPreferences.setBooleanPreference(m_app, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", false);
	}

	@After
	public void tearDown()
	{
		m_portal.stop();
	}

	/**
	 * Fills the dialog's name and number fields and presses OK. The dialog stays open when
	 * validation fails, so one dialog serves several attempts.
	 */
	private static void save(Dialog dialog, String name, String number)
	{
		((EditText) dialog.findViewById(R.id.blockName)).setText(name);
		((EditText) dialog.findViewById(R.id.blockNumber)).setText(number);
		dialog.findViewById(R.id.addBlockListOK).performClick();
	}

	@Test
	public void numberAddedByHandIsValidatedThenBlockedOnAnIncomingCall() throws Exception
	{
		Activity list = Robolectric.buildActivity(CallBlockListActivity.class).setup().get();
		// Menu.FIRST opens the dialog for adding an entry by hand.
		list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		Dialog dialog = ShadowDialog.getLatestDialog();

		// An empty name is rejected, and so is "12" as a phone number. Neither attempt stores an
		// entry.
		save(dialog, "", SPAMMER);
		assertEquals(list.getString(R.string.block_list_add_empty_name), ShadowToast.getTextOfLatestToast());
		save(dialog, "Telemarketer", "12");
		assertEquals(list.getString(R.string.block_list_add_invalid_phone), ShadowToast.getTextOfLatestToast());
		assertEquals(0, CallSMSBlockList.size(m_app));
		save(dialog, "Telemarketer", SPAMMER);
		assertFalse(dialog.isShowing());
		assertEquals(1, ((ListView) list.findViewById(R.id.blockListView)).getAdapter().getCount());

		m_app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, SPAMMER));
		// Blocking a ringing call does not finish at once, so waitFor polls first for the log
		// entry and then for the post to the portal.
		assertTrue(waitFor(() -> CallSMSBlockLog.size(m_app) == 1));
		assertEquals(CallSMSBlockLog.BLOCK_LOG_PHONE, CallSMSBlockLog.getType(m_app, 0));
		assertEquals("Telemarketer", CallSMSBlockLog.getName(m_app, 0));
		assertTrue(waitFor(() -> !m_portal.getPosted("add-activity").isEmpty()));
		// The activity type ID of the post marks the event as a blocked call.
		assertEquals(MobilePortalActivities.ACTIVITY_CALL_BLOCKED, m_portal.getPosted("add-activity").get(0).params().getInt("activityTypeId"));

		// a withheld number is ended only while unknown numbers are blocked
		AppPreferences.setBooleanPreference(m_app, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS", true);
		m_app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "Private"));
		// The withheld caller "Private" makes the second log entry.
		assertTrue(waitFor(() -> CallSMSBlockLog.size(m_app) == 2));
	}

	@Test
	public void pickedNumberJoinsTheListAndLongPressDeletesIt() throws Exception
	{
		Activity list = Robolectric.buildActivity(CallBlockListActivity.class).setup().get();
		// Menu.FIRST + 2 starts the call-log picker for a result. The faked result carries name
		// and number extras, the same ones the picker returns in the last test.
		list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(PickCallLogActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("name", "Caller").putExtra("number", SPAMMER));
		assertTrue(CallSMSBlockList.indexOfPhone(m_app, SPAMMER) >= 0);

		ListView rows = (ListView) list.findViewById(R.id.blockListView);
		// populateItems creates the row views, so a real row can back the context-menu info for
		// position 0.
		shadowOf(rows).populateItems();
		View row = rows.getChildAt(0);
		list.registerForContextMenu(row);
		final android.widget.AdapterView.AdapterContextMenuInfo pressed = new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, 0);
		// Menu.FIRST + 3 is the entry that deletes. getMenuInfo is overridden so that the
		// selection refers to the pressed row at position 0.
		list.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 3) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return pressed;
			}
		});
		assertEquals(0, CallSMSBlockList.size(m_app));
	}

	@Test
	public void textFromAListedOrHiddenSenderIsAbortedAndLogged() throws Exception
	{
		CallSMSBlockList.add(m_app, "Spammer", SPAMMER);
		// sms returns true when the text was aborted. The text from the listed sender is logged
		// with its body unchanged, while the friend's text passes.
		assertTrue(sms(m_app, SPAMMER, "Win a prize now"));
		assertEquals(1, CallSMSBlockLog.size(m_app));
		assertEquals(CallSMSBlockLog.BLOCK_LOG_SMS, CallSMSBlockLog.getType(m_app, 0));
		assertEquals("Win a prize now", CallSMSBlockLog.getSMSBody(m_app, 0));
		assertFalse(sms(m_app, FRIEND, "See you at eight"));

		// a text without a sender only while unknown numbers are blocked
		assertFalse(sms(m_app, "", "Hidden hello"));
		AppPreferences.setBooleanPreference(m_app, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS", true);
		assertTrue(sms(m_app, "", "Hidden hello"));
		assertEquals(2, CallSMSBlockLog.size(m_app));
	}

	@Test
	public void textWithABadLinkIsAborted() throws Exception
	{
		// A local lookup server judges the links: the phish.example link is aborted, the other
		// passes, and only the aborted text is logged, as a bad-link entry.
		UrlLookupServer lookup = new UrlLookupServer();
		try {
			SecureWebBrowsing.setLookupURL(lookup.getLookupURL());
			AppPreferences.setBooleanPreference(m_app, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", true);
			assertFalse(sms(m_app, FRIEND, "Menu at http://fine.example/menu"));
			assertTrue(sms(m_app, FRIEND, "Your parcel http://phish.example/login"));
			assertEquals(1, CallSMSBlockLog.size(m_app));
			assertEquals(CallSMSBlockLog.BLOCK_LOG_SMS_BAD_LINK, CallSMSBlockLog.getType(m_app, 0));
		} finally {
			lookup.stop();
		}
	}

	@Test
	public void unblockFromTheLogRemovesTheNumber() throws Exception
	{
		CallSMSBlockList.add(m_app, "Spammer", SPAMMER);
		assertTrue(sms(m_app, SPAMMER, "Win a prize now"));

		Activity log = Robolectric.buildActivity(BlockLogActivity.class).setup().get();
		// Clicking the log's first entry opens its detail screen. The unblock button shows while
		// the sender is still on the list.
		shadowOf((ListView) log.findViewById(R.id.threatListView)).performItemClick(0);
		Intent details = shadowOf(log).getNextStartedActivity();
		Activity detail = Robolectric.buildActivity(BlockLogDetailActivity.class, details).setup().get();
		View unblock = detail.findViewById(R.id.unblockButton);
		assertEquals(View.VISIBLE, unblock.getVisibility());
		unblock.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming removes the number, so indexOfPhone gives -1, and the button is hidden.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, CallSMSBlockList.indexOfPhone(m_app, SPAMMER));
		assertEquals(View.GONE, unblock.getVisibility());
	}

	@Test
	public void settingsTogglesAndButtons() throws Exception
	{
		Activity settings = Robolectric.buildActivity(NewCallBlockingActivity.class).setup().get();
		ToggleButton unknown = (ToggleButton) settings.findViewById(R.id.ctbBlockUnidentifiedBox).findViewById(R.id.tbToggleButton);
		// The toggle flips the stored preference whatever its earlier value, so the test reads
		// that value first.
		boolean before = AppPreferences.getBooleanPreference(m_app, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS");
		unknown.performClick();
		assertEquals(!before, AppPreferences.getBooleanPreference(m_app, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS"));

		// The two buttons in the button bar open the block list and the block log, in that order.
		settings.findViewById(R.id.ctbButtonBar).findViewById(R.id.buttonBarButton1).performClick();
		assertEquals(CallBlockListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.ctbButtonBar).findViewById(R.id.buttonBarButton2).performClick();
		assertEquals(BlockLogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editedEntryIsKeptAfterARestart() throws Exception
	{
		CallSMSBlockList.add(m_app, "Spammer", SPAMMER);
		Activity list = Robolectric.buildActivity(CallBlockListActivity.class).setup().get();
		shadowOf((ListView) list.findViewById(R.id.blockListView)).performItemClick(0);
		// Clicking a row opens the same dialog filled for editing. Saving renames the entry and
		// keeps its number.
		save(ShadowDialog.getLatestDialog(), "Telemarketer", SPAMMER);

		// Resetting stands in for a restart. One entry remains, under the new name, so the edit
		// replaced the old entry rather than adding a second one.
		LdpTestSupport.reset(m_app);
		assertEquals(1, CallSMSBlockList.size(m_app));
		assertEquals("Telemarketer", CallSMSBlockList.getName(m_app, 0));
	}

	@Test
	public void callLogPickerReturnsTheChosenNumber() throws Exception
	{
		org.robolectric.fakes.RoboCursor calls = new org.robolectric.fakes.RoboCursor();
		calls.setColumnNames(java.util.Arrays.asList(android.provider.CallLog.Calls.CACHED_NAME, android.provider.CallLog.Calls.NUMBER));
		calls.setResults(new Object[][] { { "Caller", SPAMMER } });
		// The picker is served a one-row fake call log. waitFor covers the time the picker takes
		// to show it.
		shadowOf(m_app.getContentResolver()).setCursor(android.provider.CallLog.Calls.CONTENT_URI, calls);

		android.app.ListActivity pick = Robolectric.buildActivity(PickCallLogActivity.class).setup().get();
		assertTrue(waitFor(() -> pick.getListAdapter() != null && pick.getListAdapter().getCount() == 1));
		shadowOf(pick.getListView()).performItemClick(0);
		// Picking the row finishes the picker with RESULT_OK and name and number extras. The
		// number must also pass the block list's own validation.
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals("Caller", shadowOf(pick).getResultIntent().getStringExtra("name"));
		assertTrue(CallSMSBlockList.isValidNumber(m_app, shadowOf(pick).getResultIntent().getStringExtra("number")));
	}
}
