/*
 * Drives SyncActivity: its licence gate, sign-in and logout, device rename, cache cleanup, camera
 * and media uploads, and opening a browser from its file list. setUp starts the local
 * OnlineStorageServer, sets the configuration flags and stores credentials that the server
 * accepts. Tests that need a signed-in screen call connected, which writes a complete licence
 * first, then builds the activity and waits for the connected status. The Videos provider answers
 * the media store's video query, so that a recorded-video result can be resolved to a file on
 * disk.
 */
package com.obdator.security.sync;

import static com.obdator.security.sync.SyncServiceTest.KEY;
import static com.obdator.security.sync.SyncServiceTest.PWD;
import static com.obdator.security.sync.SyncServiceTest.USER;
import static com.obdator.security.sync.SyncServiceTest.await;
import static com.obdator.security.sync.SyncServiceTest.choose;
import static com.obdator.security.sync.SyncServiceTest.row;
import static com.obdator.security.sync.SyncServiceTest.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.LicenseManager;
import com.obdator.security.NewAboutActivity;
import com.obdator.security.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The sync screen: its licence gate, sign-in and logout, against the online-storage stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncActivityTest
{
	/**
	 * Started in setUp and stopped in tearDown after background sync work has ended.
	 */
	OnlineStorageServer server;
	Context context;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		server = SyncServiceTest.startStandIn(context);
		SyncServiceTest.configured(context);
		// Stored credentials that the server accepts let the screen sign in on its own; one test
		// overwrites the password to make that sign-in fail.
		LicenseManager.updateUserCredentials(context, USER, PWD, "k");
	}

	@After
	public void tearDown() throws Exception
	{
		SyncServiceTest.stopStandIn(server);
	}

	/** The licence state a successful licence check leaves (LicenseManager.licenseCheck). */
	private void completeLicence() throws Exception
	{
		// Merges into any licence JSON already stored, or into "{}" when none is, so other stored
		// fields are kept.
		JSONObject info = new JSONObject(AppPreferences.getStringPreference(context, AppPreferences.PREF_LICENSE_INFO, "{}"));
		// Expiry is 30 days ahead: 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, above the int maximum
		// of 2,147,483,647, so the 30L keeps the product in long arithmetic.
		info.put("licenseType", "Complete").put("expiration", System.currentTimeMillis() + 30L * 24 * 3600 * 1000).put("keycode", KEY);
		AppPreferences.setStringPreference(context, AppPreferences.PREF_LICENSE_INFO, info.toString());
	}

	private SyncActivity connected() throws Exception
	{
		completeLicence();
		// setup runs create, start and resume; sign-in then goes on in the background.
		final SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		final TextView status = activity.findViewById(R.id.syncStatusText);
		// Returns only once the status text shows the connected string, so callers can assume the
		// device is linked.
		await(() -> activity.getString(R.string.sync_status_connected).equals(status.getText().toString()));
		return activity;
	}

	@Test
	public void withoutACompleteLicenceTheScreenSendsToAbout()
	{
		// No complete licence is written here, so the screen must finish itself and start
		// NewAboutActivity.
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(NewAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The gate must act before any sign-in, so the server has no linked device.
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
		// Group 1 of the file list is "Remote Devices"; it holds two containers, the first being
		// "Cloud Drive".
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
		// Hands a menu item with id 3 straight to the handler, without showing a menu.
		activity.onContextItemSelected(new RoboMenuItem(3));
		await(() -> server.linkedDevices(USER).isEmpty() && activity.isFinishing());
		// After logout the stored password hash is the empty string.
		assertEquals("", LicenseManager.getVoguePasswordHash(context));
	}

	@Test
	public void aRefusedStoredLoginAsksForThePasswordInsteadOfResending() throws Exception
	{
		// A password the server refuses replaces the stored one, so the automatic sign-in fails.
		LicenseManager.updateUserCredentials(context, USER, "wrong", "k");
		completeLicence();
		final SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// The refused login must bring up a password prompt rather than sending the same
		// credentials again, and no device gets linked.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(server.linkedDevices(USER).isEmpty());
		// Cancelling the prompt must close the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> activity.isFinishing());
	}

	@Test
	public void cacheCleanupDropsWeekOldFilesAtMostEverySevenHours() throws Exception
	{
		File cache = new File(SyncUtils.getServerFileCacheFolder());
		final File old = write(new File(cache, "old.txt"), "old"), fresh = write(new File(cache, "fresh.txt"), "fresh");
		// Eight days back, 8 * 24 * 3600 * 1000 = 691,200,000 ms, is past the week after which
		// cached files are dropped; fresh.txt keeps its new date.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		Robolectric.buildActivity(SyncActivity.class).setup();
		// The cleanup shows a dialog while it runs; its closing marks the end of the pass.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(old.exists());
		assertTrue(fresh.exists());

		// The file is recreated and aged again, but a second screen opened this soon must skip the
		// cleanup, so it survives.
		old.createNewFile();
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		Robolectric.buildActivity(SyncActivity.class).setup();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(old.exists());
	}

	/** The media store's video table, holding the one clip the test recorded. */
	public static class Videos extends ContentProvider
	{
		/**
		 * Set by the test before the provider is created; query reports this file.
		 */
		static File clip;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Each query returns one row no matter the selection. The two values, path then
			// length, fill whatever two columns the caller's projection names, and
			// MatrixCursor.addRow rejects a row whose size differs from the column count.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { clip.getPath(), clip.length() });
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// The provider only serves reads; insert returns null and delete and update report no
			// rows changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Test
	public void aPictureAndAVideoAreQueuedForUpload() throws Exception
	{
		// The picture button needs the camera feature to be present.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SyncActivity activity = connected();
		activity.findViewById(R.id.syncTakePictureButton).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The capture intent names its output file; writing bytes there plays the camera's part
		// before the result is delivered.
		final File photo = write(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "jpeg");
		// The result carries no data intent, so the activity must use the output file it chose.
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);

		Videos.clip = write(new File(SyncUtils.getExternalStorageRoot(), "DCIM/clip.mp4"), "video");
		Robolectric.buildContentProvider(Videos.class).create(MediaStore.AUTHORITY);
		activity.findViewById(R.id.syncRecordVideoButton).performClick();
		ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/1")));

		SyncAccount account = SyncAccount.instance(context);
		final String[] media = account.getMyDeviceMediaFolderUrl().split(":");
		final SyncOnlineStore store = account.createOnlineStore();
		// Both files must reach the device's media folder: the photo under its generated name, the
		// video under clip.mp4.
		await(() -> store.findFile(media[0], media[1], photo.getName()) != null && store.findFile(media[0], media[1], "clip.mp4") != null);
	}

	@Test
	public void uploadCurrentMediaQueuesTheCheckedFiles() throws Exception
	{
		// Two images under DCIM and one text file at the root; the picker must list only the two
		// images.
		write(new File(SyncUtils.getExternalStorageRoot(), "DCIM/keep.jpg"), "keep");
		write(new File(SyncUtils.getExternalStorageRoot(), "DCIM/skip.jpg"), "skip");
		write(new File(SyncUtils.getExternalStorageRoot(), "notes.txt"), "not media");
		SyncActivity activity = connected();
		activity.findViewById(R.id.syncUploadCurrentMediaButton).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ListView01) != null);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = picker.findViewById(R.id.ListView01);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(2, names.size());
		assertTrue(names.containsAll(Arrays.asList("keep.jpg", "skip.jpg")));
		// Clicking skip.jpg's row toggles it, so only keep.jpg stays checked when the positive
		// button is pressed.
		shadowOf(list).performItemClick(names.indexOf("skip.jpg"));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		SyncAccount account = SyncAccount.instance(context);
		final String[] media = account.getMyDeviceMediaFolderUrl().split(":");
		final SyncOnlineStore store = account.createOnlineStore();
		await(() -> store.findFile(media[0], media[1], "keep.jpg") != null);
		// The queue holds one entry, which shows that the toggled file was never queued.
		assertEquals(1, FileTransferQueue.queue(context).sizeOfQueue());
	}

	@Test
	public void renamingTheDeviceRenamesItsContainerAndReconnects() throws Exception
	{
		final SyncActivity activity = connected();
		// Hands a menu item with id 5 to the handler; the dialog it opens takes the new device
		// name.
		activity.onContextItemSelected(new RoboMenuItem(5));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Work phone");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ExpandableListView files = activity.findViewById(R.id.syncFilesBox);
		final FrameLayout parent = new FrameLayout(activity);
		// Renaming reconnects, so the test waits for the connected status and for child 1 of group
		// 1, after Cloud Drive, to show the new name.
		await(() -> activity.getString(R.string.sync_status_connected).equals(((TextView) activity.findViewById(R.id.syncStatusText)).getText().toString())
				&& files.getExpandableListAdapter().getChildrenCount(1) == 2
				&& "Work phone".equals(((TextView) files.getExpandableListAdapter().getChildView(1, 1, false, null, parent).findViewById(R.id.tvChildName)).getText().toString()));
		// The server's container list must carry the new name as a JSON string value.
		assertTrue(SyncAccount.instance(context).createOnlineStore().getStorageContainers().toString().contains("\"Work phone\""));
		assertEquals("Work phone", SyncAccount.instance(context).getMyDeviceLabel());
	}

	@Test
	public void aRemoteFileIsSynchronisedShownAndUnsynchronised() throws Exception
	{
		SyncActivity activity = connected();
		SyncAccount account = SyncAccount.instance(context);
		final SyncOnlineStore store = account.createOnlineStore();
		String cid = account.getCloudboxContainerId(), note = store.createFileItem(cid, account.getCloudboxContainerRootId(), "note.txt");
		assertTrue(store.uploadFileToCloud(cid, note, write(new File(context.getCacheDir(), "note.txt"), "hello").getPath(), null, null));
		ExpandableListView files = activity.findViewById(R.id.syncFilesBox);
		// Group 1 is expanded first, so flat position 2 is the container row named in the note on
		// the click.
		files.expandGroup(1);
		files.performItemClick(null, 2, 0); // Remote Devices: Cloud Drive
		// The intent the sync screen started is used to build the device browser, so its extras
		// are the ones SyncActivity sets.
		final BrowseDeviceActivity screen = Robolectric.buildActivity(BrowseDeviceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		final ListView list = screen.findViewById(android.R.id.list);

		// Syncing a single remote file copies it into the local favourites folder.
		choose(row(list, "note.txt"), BrowseBaseDeviceActivity.FILE_SYNC);
		final File favourite = new File(BrowseBaseActivity.getLocalFavoritesFolder(), "note.txt");
		await(() -> "hello".equals(SyncServiceTest.read(favourite)));

		choose(row(list, "note.txt"), BrowseBaseDeviceActivity.FILE_INFO);
		// The info dialog shows the container name followed by the file's path.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Cloud Drive/note.txt".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		choose(row(list, "note.txt"), BrowseBaseDeviceActivity.FILE_UNSYNC);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(favourite.exists());
		// Unsyncing must delete the local copy and also drop the "cid:itemId" record from the
		// device database.
		assertFalse(DeviceDataSource.isSynchronizedFile(context, cid + ":" + note));
	}
}
