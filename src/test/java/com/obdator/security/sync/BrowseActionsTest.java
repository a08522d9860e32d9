/*
 * Runs the long-press menu actions of the remote and local folder browsers from start to finish.
 * Each test creates files or folders on the device or in the cloud container and opens a browser
 * through SyncServiceTest.browse. It then picks menu entries with choose and waits with await
 * until the disk, the store or the listed names show the result. setUp starts the local
 * OnlineStorageServer, signs in and sets the configuration flags before any screen opens. Dialogs
 * are answered through confirm or pick, and folder pickers through paste, so each action's
 * follow-up runs on the main looper in step order.
 */
package com.obdator.security.sync;

import static com.obdator.security.sync.SyncServiceTest.await;
import static com.obdator.security.sync.SyncServiceTest.browse;
import static com.obdator.security.sync.SyncServiceTest.choose;
import static com.obdator.security.sync.SyncServiceTest.names;
import static com.obdator.security.sync.SyncServiceTest.paste;
import static com.obdator.security.sync.SyncServiceTest.read;
import static com.obdator.security.sync.SyncServiceTest.row;
import static com.obdator.security.sync.SyncServiceTest.write;
import static com.obdator.security.sync.BrowseBaseDeviceActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The long-press actions of the folder browsers, against the online-storage stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrowseActionsTest
{
	/**
	 * Started in setUp and stopped in tearDown, which first lets the sync threads and tasks of the
	 * test finish.
	 */
	OnlineStorageServer server;
	Context context;
	SyncAccount account;
	SyncOnlineStore store;
	/**
	 * Container id and root folder id of the cloud drive; joined as cid + ":" + root they form the
	 * remote URL the device browser opens.
	 */
	String cid, root;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// Must come before signedIn: startStandIn resets the sync singletons and points the sync
		// settings at this server, so an account made earlier would use old state.
		server = SyncServiceTest.startStandIn(context);
		account = SyncServiceTest.signedIn(context);
		store = account.createOnlineStore();
		cid = account.getCloudboxContainerId();
		root = account.getCloudboxContainerRootId();
		// Without these flags the browser screens do not open, so this runs before any test builds
		// one.
		SyncServiceTest.configured(context);
	}

	@After
	public void tearDown() throws Exception
	{
		SyncServiceTest.stopStandIn(server);
	}

	/**
	 * Presses the positive button of the newest alert dialog, then idles the main looper so the
	 * work that click posts has run before the next step checks anything.
	 */
	private static void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRemoteFileIsOpenedDownloadedAndDeleted() throws Exception
	{
		// The item is created first and its bytes uploaded into it second; the cache file written
		// here supplies the content "hello".
		String note = store.createFileItem(cid, root, "note.txt");
		assertTrue(store.uploadFileToCloud(cid, note, write(new File(context.getCacheDir(), "note.txt"), "hello").getPath(), null, null));
		final BrowseBaseActivity screen = browse(context, BrowseDeviceActivity.class, cid + ":" + root);
		final ListView list = screen.findViewById(android.R.id.list);
		// The listing is loaded in the background, so the test waits for the name before it
		// long-presses its row.
		await(() -> names(list).contains("note.txt"));

		// Opening downloads the file and then starts a view intent; comparing the viewed file's
		// text with "hello" shows the whole download arrived.
		choose(row(list, "note.txt"), FILE_OPEN);
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("hello", read(new File(view.getData().getPath())));

		choose(row(list, "note.txt"), FILE_DOWNLOAD);
		// The download asks for a target folder; paste answers the picker and returns the chosen
		// folder, where the copy is then expected.
		final String folder = paste(screen);
		await(() -> "hello".equals(read(new File(folder, "note.txt"))));

		choose(row(list, "note.txt"), FILE_DELETE);
		confirm();
		// Both sides are checked: the item is gone from the store and its row from the list.
		await(() -> store.findFile(cid, root, "note.txt") == null && !names(list).contains("note.txt"));
	}

	@Test
	public void aLocalFileIsRenamedCopiedUploadedAndDeleted() throws Exception
	{
		final File docs = new File(SyncUtils.getExternalStorageRoot(), "Docs");
		write(new File(docs, "a.txt"), "local text");
		// A local path makes browse treat the root as local, so the screen is a
		// BrowseLocalActivity on this folder.
		BrowseBaseActivity screen = browse(context, BrowseLocalActivity.class, docs.getPath() + File.separator);
		final ListView list = screen.findViewById(android.R.id.list);
		await(() -> names(list).contains("a.txt"));

		// The rename dialog's view is a single EditText; the new name is typed into it before
		// confirming.
		choose(row(list, "a.txt"), FILE_RENAME);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("b.txt");
		confirm();
		// The list must show the new name and no longer the old one, so a copy instead of a rename
		// fails here.
		await(() -> names(list).contains("b.txt") && !names(list).contains("a.txt"));
		final File b = new File(docs, "b.txt");

		choose(row(list, "b.txt"), FILE_COPY);
		final String folder = paste(screen);
		await(() -> "local text".equals(read(new File(folder, "b.txt"))));

		choose(row(list, "b.txt"), FILE_UPLOAD);
		// The device root folder URL has the form "containerId:folderId"; the two parts are the
		// arguments findFile needs.
		final String[] device = account.getMyDeviceRootFolderUrl(false).split(":");
		// The upload mirrors the file's absolute local path, minus its leading slash, under the
		// device's root folder.
		await(() -> store.findFile(device[0], device[1], SyncUtils.removeLeadingSlash(b.getPath())) != null);

		choose(row(list, "b.txt"), FILE_DELETE);
		confirm();
		await(() -> !names(list).contains("b.txt"));
		// The row vanishing is not enough; the file must also be gone from disk.
		assertFalse(b.exists());
	}

	/**
	 * Writes the text to one shared cache file, "up.txt", and uploads it into an item that already
	 * exists, failing the test if the upload is refused.
	 */
	private void upload(String item, String text) throws Exception
	{
		assertTrue(store.uploadFileToCloud(cid, item, write(new File(context.getCacheDir(), "up.txt"), text).getPath(), null, null));
	}

	/** Checks these entries of the group dialog shown and presses its button. */
	private static void pick(int... positions)
	{
		// Positions index the entries of the newest dialog; clicking an entry checks it before the
		// positive button runs the group action.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int position : positions)
		{
			shadowOf(dialog).clickOnItem(position);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRemoteFolderIsDownloadedSynchronisedSyncedNowUnsynchronisedAndDeleted() throws Exception
	{
		// Paths such as "Trip/day1.txt" are relative to the root folder, so the file lands inside
		// the folder just made.
		store.createFolderItem(cid, root, "Trip");
		String day = store.createFileItem(cid, root, "Trip/day1.txt");
		upload(day, "sunny");
		BrowseBaseActivity screen = browse(context, BrowseDeviceActivity.class, cid + ":" + root);
		final ListView list = screen.findViewById(android.R.id.list);

		choose(row(list, "Trip"), FOLDER_DOWNLOAD);
		final String folder = paste(screen);
		await(() -> "sunny".equals(read(new File(folder, "Trip/day1.txt"))));

		// browse set the local root to filesDir/synced/, so syncing Trip puts its file at
		// synced/Trip/day1.txt.
		choose(row(list, "Trip"), FOLDER_SYNC);
		final File local = new File(context.getFilesDir(), "synced/Trip/day1.txt");
		await(() -> "sunny".equals(read(local)));

		// The local copy is rewritten and dated a minute ahead, so it is newer than the server's.
		// Sync now must upload it, which the MD5 check then confirms.
		write(local, "edited here").setLastModified(System.currentTimeMillis() + 60000);
		// Waits until the Trip row is laid out, so that indexOf below finds it before the click
		// opens the folder.
		row(list, "Trip");
		shadowOf(list).performItemClick(names(list).indexOf("Trip"));
		choose(row(list, "day1.txt"), FILE_SYNCNOW);
		await(() -> SyncUtils.computeMD5Hash(local).equalsIgnoreCase(store.findFile(cid, root, "Trip/day1.txt").getHash()));
		// ".." leads back to the root listing, where the folder's own menu is offered.
		shadowOf(list).performItemClick(names(list).indexOf(".."));

		choose(row(list, "Trip"), FOLDER_UNSYNC);
		confirm();
		// Checked straight after confirm, with no await, so the unsync step must remove the local
		// copy before the confirm click returns.
		assertFalse(local.exists());
		choose(row(list, "Trip"), FOLDER_DELETE);
		confirm();
		await(() -> !names(list).contains("Trip") && store.findFile(cid, root, "Trip/day1.txt") == null);
	}

	@Test
	public void aLocalFolderIsUploadedMadeTheDefaultRenamedAndDeleted() throws Exception
	{
		final File album = new File(SyncUtils.getExternalStorageRoot(), "Album");
		write(new File(album, "pic.txt"), "pixels");
		// This browser starts at the storage root, so Album shows as a folder row.
		BrowseBaseActivity screen = browse(context, BrowseLocalActivity.class, SyncUtils.getExternalStorageRoot());
		final ListView list = screen.findViewById(android.R.id.list);

		// A folder upload asks for confirmation before it queues anything.
		choose(row(list, "Album"), FOLDER_UPLOAD);
		confirm();
		final String[] device = account.getMyDeviceRootFolderUrl(false).split(":");
		// The folder's files mirror its absolute path, minus the leading slash, under the device
		// root folder.
		await(() -> store.findFile(device[0], device[1], SyncUtils.removeLeadingSlash(album.getPath()) + "/pic.txt") != null);

		choose(row(list, "Album"), FOLDER_DEFAULTTO);
		// A fresh local browser opened at the storage root lists pic.txt, which shows the chosen
		// default folder is where new browsers start.
		final ListView again = browse(context, BrowseLocalActivity.class, SyncUtils.getExternalStorageRoot()).findViewById(android.R.id.list);
		// Advances the looper clock by 100 ms so that delayed work posted by the new screen runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		await(() -> names(again).contains("pic.txt"));

		// The rename dialog's EditText takes the new folder name.
		choose(row(list, "Album"), FOLDER_RENAME);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Photos");
		confirm();
		choose(row(list, "Photos"), FOLDER_DELETE);
		confirm();
		await(() -> !names(list).contains("Photos"));
		// The folder is checked on disk as well as in the list.
		assertFalse(new File(SyncUtils.getExternalStorageRoot(), "Photos").exists());
	}

	@Test
	public void groupActionsWorkOnTheCheckedFiles() throws Exception
	{
		upload(store.createFileItem(cid, root, "a.txt"), "A");
		upload(store.createFileItem(cid, root, "b.txt"), "B");
		BrowseBaseActivity remote = browse(context, BrowseDeviceActivity.class, cid + ":" + root);
		final ListView list = remote.findViewById(android.R.id.list);
		// The first id, 0, opens the group submenu and the second picks its entry; the row only
		// anchors the long press.
		choose(row(list, "a.txt"), 0, GROUP_DOWNLOAD);
		// Checks entries 0 and 1, a.txt and b.txt in list order.
		pick(0, 1);
		final String folder = paste(remote);
		await(() -> "A".equals(read(new File(folder, "a.txt"))) && "B".equals(read(new File(folder, "b.txt"))));
		choose(row(list, "a.txt"), 0, GROUP_SYNC);
		pick(0, 1);
		// A group sync copies the checked files into the local favourites folder.
		final File favourites = new File(BrowseBaseActivity.getLocalFavoritesFolder());
		await(() -> "A".equals(read(new File(favourites, "a.txt"))) && "B".equals(read(new File(favourites, "b.txt"))));
		choose(row(list, "a.txt"), 0, GROUP_UNSYNC);
		pick(0, 1);
		confirm();
		assertFalse(new File(favourites, "a.txt").exists() || new File(favourites, "b.txt").exists());
		choose(row(list, "a.txt"), 0, GROUP_RDELETE);
		// Only entry 1 (b.txt) is checked, so only b.txt should be deleted from the store and the
		// list.
		pick(1);
		confirm();
		await(() -> store.findFile(cid, root, "b.txt") == null && !names(list).contains("b.txt"));

		final File dir = new File(SyncUtils.getExternalStorageRoot(), "Group");
		write(new File(dir, "x.txt"), "X");
		write(new File(dir, "y.txt"), "Y");
		BrowseBaseActivity local = browse(context, BrowseLocalActivity.class, dir.getPath() + File.separator);
		final ListView files = local.findViewById(android.R.id.list);
		choose(row(files, "x.txt"), 0, GROUP_UPLOAD);
		// Only x.txt is checked; the group upload then asks for confirmation.
		pick(0);
		confirm();
		final String[] device = account.getMyDeviceRootFolderUrl(false).split(":");
		await(() -> store.findFile(device[0], device[1], SyncUtils.removeLeadingSlash(dir.getPath()) + "/x.txt") != null);
		choose(row(files, "x.txt"), 0, GROUP_COPY);
		// Only y.txt is checked for the copy, so only it is expected in the pasted folder.
		pick(1);
		final String into = paste(local);
		await(() -> "Y".equals(read(new File(into, "y.txt"))));
		choose(row(files, "x.txt"), 0, GROUP_LDELETE);
		// Both local files are checked and deleted after confirming.
		pick(0, 1);
		confirm();
		await(() -> !names(files).contains("x.txt") && !names(files).contains("y.txt"));
	}
}
