package com.obdator.security.sync;

import static com.obdator.security.sync.SyncServiceTest.KEY;
import static com.obdator.security.sync.SyncServiceTest.PWD;
import static com.obdator.security.sync.SyncServiceTest.USER;
import static com.obdator.security.sync.SyncServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.LicenseManager;
import com.obdator.security.NewAboutActivity;
import com.obdator.security.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sync screen: its licence gate, sign-in and logout, against the online-storage stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncActivityTest
{
	OnlineStorageServer server;
	Context context;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		server = SyncServiceTest.startStandIn(context);
		SyncServiceTest.configured(context);
		LicenseManager.updateUserCredentials(context, USER, PWD, "k");
	}

	@After
	public void tearDown()
	{
		SyncServiceTest.stopStandIn(server);
	}

	/** The licence state a successful licence check leaves (LicenseManager.licenseCheck). */
	private void completeLicence() throws Exception
	{
		JSONObject info = new JSONObject(AppPreferences.getStringPreference(context, AppPreferences.PREF_LICENSE_INFO, "{}"));
		info.put("licenseType", "Complete").put("expiration", System.currentTimeMillis() + 30L * 24 * 3600 * 1000).put("keycode", KEY);
		AppPreferences.setStringPreference(context, AppPreferences.PREF_LICENSE_INFO, info.toString());
	}

	private SyncActivity connected() throws Exception
	{
		completeLicence();
		final SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		final TextView status = activity.findViewById(R.id.syncStatusText);
		await(() -> activity.getString(R.string.sync_status_connected).equals(status.getText().toString()));
		return activity;
	}

	@Test
	public void withoutACompleteLicenceTheScreenSendsToAbout()
	{
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(NewAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.linkedDevices(USER).isEmpty());
	}

	@Test
	public void signInLinksTheDeviceAndListsItsContainers() throws Exception
	{
		SyncActivity activity = connected();
		assertEquals(1, server.linkedDevices(USER).size());
		ExpandableListView files = activity.findViewById(R.id.syncFilesBox);
		ExpandableListAdapter adapter = files.getExpandableListAdapter();
		FrameLayout parent = new FrameLayout(activity);
		View group = adapter.getGroupView(1, true, null, parent);
		assertEquals("Remote Devices", ((TextView) group.findViewById(R.id.tvGroupName)).getText().toString());
		assertEquals(2, adapter.getChildrenCount(1));
		View drive = adapter.getChildView(1, 0, false, null, parent);
		assertEquals("Cloud Drive", ((TextView) drive.findViewById(R.id.tvChildName)).getText().toString());
	}

	@Test
	public void logoutUnlinksTheDevice() throws Exception
	{
		final SyncActivity activity = connected();
		activity.onContextItemSelected(new RoboMenuItem(3));
		await(() -> server.linkedDevices(USER).isEmpty() && activity.isFinishing());
		assertEquals("", LicenseManager.getVoguePasswordHash(context));
	}

	@Test
	public void aRefusedStoredLoginAsksForThePasswordInsteadOfResending() throws Exception
	{
		LicenseManager.updateUserCredentials(context, USER, "wrong", "k");
		completeLicence();
		final SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(server.linkedDevices(USER).isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> activity.isFinishing());
	}
}
