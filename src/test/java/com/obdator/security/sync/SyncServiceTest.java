/*
 * Tests file sync and also holds the helpers that the other sync tests import statically.
 * startStandIn makes the JVM trust the local OnlineStorageServer's certificate, clears the sync
 * classes' statics and points the sync settings at that server. stopStandIn undoes this after
 * quiesce has let background threads and tasks finish. await runs the main looper and fires the
 * queue's retry alarm until a condition holds. names, row, choose and paste reach list entries,
 * context menus and folder pickers. The tests cover authentication, secret renewal, downloads,
 * listings, cached listings, thumbnails, queued transfers, folder reconciliation, retries,
 * Wi-Fi-only waiting, cancelling and retrying.
 */
package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** File sync against the loopback online-storage stand-in (JDK TLS, which trusts its certificate). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncServiceTest
{
	/**
	 * The one account registered with the server in startStandIn; KEY is passed as the key code
	 * when signing in.
	 */
	static final String USER = "user@example.com", KEY = "KEY-1234", PWD = "pwdhash";
	OnlineStorageServer server;
	Context context;

	/** Starts the stand-in, trusts it and points the two sync settings at it; new singletons. */
	static OnlineStorageServer startStandIn(Context context) throws Exception
	{
		OnlineStorageServer server = new OnlineStorageServer();
		// Registers the account whose credentials the tests sign in with.
		server.addAccount(USER, KEY, PWD);
		// These properties reach only an SSL context created later with default settings. The
		// explicit factory built below also covers HttpsURLConnection when its default was created
		// before this point.
		System.setProperty("javax.net.ssl.trustStore", server.getKeyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(server.getKeyStore()))
		{
			trusted.load(in, "standin".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// The reset comes before the preferences are written and the account is created, so the
		// fresh singletons are made with this test's context and see the new settings.
		resetStatics(); // last, then bound to this test's context at once
		AppPreferences.setStringPreference(context, "PREF_SYNC_AUTH_URL", server.getAuthUrl());
		AppPreferences.setStringPreference(context, "PREF_SYNC_SERVICE_HOST", server.getServiceHost());
		SyncAccount.instance(context);
		return server;
	}

	/** The sync classes' static state, set back to its start so that no test sees an earlier one's. */
	static void resetStatics() throws Exception
	{
		// Each row holds a class name, a static field and its start value; a bare name is taken
		// from the sync package, and a name with a dot is used as written.
		Object[][] fields = { { "SyncAccount", "m_singleton", null }, { "DeviceDataSource", "m_singleton", null },
				{ "DeviceDataSource", "m_purged", 0L }, { "DeviceDataSource", "m_urlCache", new HashMap<String, String>() },
				{ "FileTransferQueue", "m_transferQueue", null }, { "FileTransferStatusActivity", "m_queue", null },
				{ "SyncActivity", "m_syncPage", "FILES" }, { "SyncActivity", "m_syncStatus", "DISCONNECTED" },
				{ "SyncActivity", "m_snapshotFilepath", null }, { "SyncActivity", "m_enumDevices", null }, { "SyncComm", "m_myVersion", null },
				{ "SyncFileTransferQueue", "m_savelistLastSaved", 0L }, { "TransferQueueThread", "m_suspendNotificationRef", -1 },
				{ "TransferQueueThread$NotificationTextColorDetector", "m_singleton", null }, { "UploadMediaTask", "m_activity", null },
				{ "com.obdator.security.AppPreferences", "m_shared", null } };
		for (Object[] f : fields)
		{
			String type = (String) f[0];
			// A renamed or missing field makes getDeclaredField throw, so the setup fails at once
			// instead of leaving old state behind.
			Field field = Class.forName(type.contains(".") ? type : "com.obdator.security.sync." + type).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			// Enum fields get their constant by name, so "DISCONNECTED" becomes that constant of
			// the field's enum type; all other values are set as given.
			field.set(null, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), (String) f[2]) : f[2]);
		}
	}

	/**
	 * Lets the test's own work end before the next test: stops the transfer queue's worker, then
	 * waits for the other sync threads and the AsyncTasks, running their results on the main looper.
	 */
	static void quiesce() throws Exception
	{
		// A deadline of 20 seconds; past it the loop fails and lists the threads still alive.
		long end = System.currentTimeMillis() + 20000;
		// The AsyncTask pool is read as a ThreadPoolExecutor, so that started and completed task
		// counts can be compared.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		boolean busy = true;
		while (busy)
		{
			// Idling first lets the results of finished AsyncTasks run on the main looper before
			// the counts are read.
			shadowOf(Looper.getMainLooper()).idle();
			busy = tasks.getTaskCount() != tasks.getCompletedTaskCount();
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				// Only threads whose class lies in the sync package are waited for; an
				// unnamed-class or plain Thread does not match this prefix.
				if (thread.isAlive() && thread.getClass().getName().startsWith("com.obdator.security.sync."))
				{
					if (thread instanceof TransferQueueThread)
					{
						// Quitting the worker's looper ends its message loop, so the thread can
						// exit.
						Handler worker = ReflectionHelpers.getField(thread, "m_handler");
						if (worker != null)
						{
							worker.getLooper().quit();
						}
						thread.interrupt(); // ends its 30 s wait after a failure
					}
					// Any live sync thread keeps the loop going, including the worker just told to
					// stop, until it has actually ended.
					busy = true;
				}
			}
			assertFalse("still running: " + Thread.getAllStackTraces().keySet(), busy && System.currentTimeMillis() > end);
			// Sleeps 20 ms between passes while work is still running.
			Thread.sleep(busy ? 20 : 0);
		}
	}

	static void stopStandIn(OnlineStorageServer server) throws Exception
	{
		// The server is stopped even when quiescing or resetting throws.
		try
		{
			quiesce();
			resetStatics();
		}
		finally
		{
			server.stop();
		}
		// Puts back the JDK's default SSL factory and clears the trust-store properties that
		// startStandIn set.
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	/**
	 * Runs the main looper until the condition holds (20 s at most). The transfer queue's retry
	 * alarm goes off at once: a queue nudged before its worker was ready waits for it.
	 */
	static void await(Callable<Boolean> done) throws Exception
	{
		// Gives up after 20 seconds with a "timed out" failure.
		long end = System.currentTimeMillis() + 20000;
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		while (!done.call())
		{
			// Firing the queue's retry alarm on every pass makes a waiting queue try again at once
			// instead of after the alarm's interval.
			if (queueAlarm() != null)
			{
				shadowOf(alarms).fireAlarm(queueAlarm());
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The 20 ms pause gives background threads time to make progress between checks.
			Thread.sleep(20);
		}
	}

	/** The transfer queue's retry alarm, if one is set. */
	static ShadowAlarmManager.ScheduledAlarm queueAlarm()
	{
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
		{
			// Alarms set with a listener have no PendingIntent and are skipped; the queue's alarm
			// is recognised by the action of the intent it carries.
			if (alarm.operation != null && "PROCESS_QUEUE_ALARM_SYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
			{
				return alarm;
			}
		}
		return null;
	}

	/** The state the configurator leaves behind, so that the screens open. */
	static void configured(Context context)
	{
		// Both flags are set, so the screens open without the setup steps.
		AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", true);
		AppPreferences.setBooleanPreference(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
	}

	static SyncAccount signedIn(Context context)
	{
		SyncAccount account = SyncAccount.instance(context);
		// Fails the test at once if the server refuses the registered credentials.
		assertTrue(account.doAuthenticate(KEY, USER, PWD, "k"));
		// Creates the container layout, so the cloud drive and device ids exist before a test uses
		// them.
		account.initStorageLayout();
		return account;
	}

	static String read(File file) throws Exception
	{
		// A missing file reads as null, so an await comparing the expected text keeps waiting
		// until the file appears.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	static File write(File file, String text) throws Exception
	{
		// Creates missing parent folders and overwrites any existing file; returning the file
		// allows calls to be chained, as with setLastModified.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		server = startStandIn(context);
	}

	@After
	public void tearDown() throws Exception
	{
		stopStandIn(server);
	}

	@Test
	public void accountChecksThePasswordAndMakesTheDeviceContainer()
	{
		SyncAccount account = SyncAccount.instance(context);
		// A refused password must link no device on the server.
		assertFalse(account.doAuthenticate(KEY, USER, "wrong", "k"));
		assertTrue(server.linkedDevices(USER).isEmpty());

		assertTrue(account.doAuthenticate(KEY, USER, PWD, "k"));
		assertEquals(1, server.linkedDevices(USER).size());
		List<StorageContainer> containers = account.initStorageLayout();
		// Two containers, the cloud drive first and the device's own second, named after the
		// device label.
		assertEquals(2, containers.size());
		assertEquals(StorageContainer.ContainerType.CLOUDBOX, containers.get(0).getType());
		assertEquals(StorageContainer.ContainerType.MYMOBILE, containers.get(1).getType());
		assertEquals(account.getMyDeviceLabel(), containers.get(1).getName());
		// The media folder URL has the form "containerId:folderId" and points into the device's
		// own container.
		assertTrue(account.getMyDeviceMediaFolderUrl().startsWith(containers.get(1).getId() + ":"));
	}

	@Test
	public void aRefusedDeviceSecretIsRenewedAndTheRequestSentAgain() throws Exception
	{
		SyncAccount account = signedIn(context);
		// The service refuses the secret set here; the call must renew the secret, send the
		// request again and return both containers under "d" and "results".
		ReflectionHelpers.setField(account, "m_deviceSecret", "no-longer-accepted"); // the service refuses the secret held
		JSONObject containers = account.createOnlineStore().getStorageContainers().optJSONObject("d");
		assertNotNull(containers);
		assertEquals(2, containers.getJSONArray("results").length());
		assertTrue(account.isAuthenticated());
	}

	@Test
	public void aDownloadThatCannotBeWrittenIsNotReportedDone() throws Exception
	{
		SyncAccount account = signedIn(context);
		String cid = account.getCloudboxContainerId(), root = account.getCloudboxContainerRootId();
		SyncOnlineStore store = account.createOnlineStore();
		String note = store.createFileItem(cid, root, "note.txt");
		assertTrue(store.uploadFileToCloud(cid, note, write(new File(context.getCacheDir(), "note.txt"), "hello").getPath(), null, null));
		File taken = new File(context.getFilesDir(), "down/note.txt");
		// A directory at the target path makes writing the download fail, so downloadFileFromCloud
		// must return false.
		assertTrue(taken.mkdirs()); // a folder already has the file's name
		assertFalse(DeviceDataSource.downloadFileFromCloud(context, cid + ":" + note, taken.getPath(), null, null));
	}

	@Test
	public void twoCloudDrivesSortByName() throws Exception
	{
		StorageContainer anywhere = new StorageContainer(new JSONObject().put("Name", "Anywhere").put("Type", "AnywhereContainer"));
		StorageContainer cloud = new StorageContainer(new JSONObject().put("Name", "Cloud Drive").put("Type", "CloudboxContainer"));
		// "Anywhere" sorts before "Cloud Drive" by name, and the comparison gives the opposite
		// sign when reversed.
		assertTrue(anywhere.compareTo(cloud) < 0);
		assertTrue(cloud.compareTo(anywhere) > 0);
	}

	static List<String> names(ListView list)
	{
		List<String> result = new ArrayList<String>();
		// A list with no adapter yields an empty list. Each row is built through the adapter
		// rather than read from laid-out children, so rows off screen are counted too.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			result.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fileName)).getText().toString());
		}
		return result;
	}

	/** Opens a folder browser on a container ("cid:rootId") or a local folder, as the sync screen does. */
	static BrowseBaseActivity browse(Context context, Class<? extends BrowseBaseActivity> type, String root)
	{
		// For a local root the local path is the root itself, with the device root folder URL as
		// the remote path. For a remote root the local path is filesDir/synced/ and the remote
		// path is the root.
		Intent intent = new Intent(context, type).putExtra("root-name", "root").putExtra("root-url", root).putExtra(BrowseBaseActivity.BROWSE_ROOT_SYNCABLE, true)
				.putExtra("root-lpath", SyncUtils.isLocalFile(root) ? root : new File(context.getFilesDir(), "synced").getPath() + File.separator)
				.putExtra("root-rpath", SyncUtils.isLocalFile(root) ? SyncAccount.instance(context).getMyDeviceRootFolderUrl(false) : root);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The list row showing that name, laid out. */
	static View row(final ListView list, final String name) throws Exception
	{
		// The position is looked up again on each pass, so a list that refreshes while being
		// waited on still yields the right row.
		return row(list, () -> names(list).indexOf(name));
	}

	static View row(final ListView list, final Callable<Integer> position) throws Exception
	{
		await(() -> {
			// A name not yet listed gives -1, so getChildAt gets a negative index and returns
			// null, and the wait goes on.
			if (position.call() >= 0 && list.getChildAt(position.call() - list.getFirstVisiblePosition()) == null)
			{
				// Scrolls the position into view so that its row is laid out as a child.
				list.setSelection(position.call()); // scrolled into view
			}
			return list.getChildAt(position.call() - list.getFirstVisiblePosition()) != null;
		});
		// The position is recomputed after the wait, because the list may have changed.
		return list.getChildAt(position.call() - list.getFirstVisiblePosition());
	}

	/** Long-presses the view and picks the context menu entries with these ids in turn (a submenu, then its entry). */
	static void choose(View view, int... ids)
	{
		// showContextMenu returns true only when a menu was shown; each id is then looked up in
		// the newest dialog.
		assertTrue(view.showContextMenu());
		for (int id : ids)
		{
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			ListAdapter entries = menu.getListView().getAdapter();
			int i = 0;
			// Menu entries are found by item id rather than by their place in the list.
			while (((MenuItem) entries.getItem(i)).getItemId() != id)
			{
				i++;
			}
			shadowOf(menu).clickOnItem(i);
			// Idling lets a submenu dialog open before the next id is looked up in it.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Answers the folder picker the screen started with Paste on its first folder; returns that folder. */
	static String paste(Activity screen)
	{
		// The folder picker is the activity the screen most recently started for a result; it is
		// built with that same intent.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		BrowseFoldersActivity picker = Robolectric.buildActivity(BrowseFoldersActivity.class, pick.intent).setup().get();
		picker.findViewById(R.id.buttonBarButton1).performClick();
		// The picker's result code and intent are handed back to the screen, as the system would,
		// so the screen continues its action into that folder.
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return shadowOf(picker).getResultIntent().getStringExtra("folder-result");
	}

	@Test
	public void browsingARemoteFolderListsItsItems() throws Exception
	{
		SyncAccount account = signedIn(context);
		String cid = account.getCloudboxContainerId(), root = account.getCloudboxContainerRootId();
		SyncOnlineStore store = account.createOnlineStore();
		// A path with a slash creates the nested folders, so Docs exists with Letters inside it.
		assertNotNull(store.createFolderItem(cid, root, "Docs/Letters"));
		String note = store.createFileItem(cid, root, "Docs/note.txt");
		assertTrue(store.uploadFileToCloud(cid, note, write(new File(context.getCacheDir(), "note.txt"), "hello").getPath(), null, null));

		configured(context);
		final ListView list = browse(context, BrowseDeviceActivity.class, cid + ":" + root).findViewById(android.R.id.list);
		// The top level lists only Docs; clicking it must show "..", Letters and note.txt.
		await(() -> names(list).equals(Arrays.asList("Docs")));
		shadowOf(list).performItemClick(0);
		await(() -> names(list).size() == 3);
		assertTrue(names(list).containsAll(Arrays.asList("..", "Letters", "note.txt")));
	}

	@Test
	public void aFolderKeepsItsCachedItemsWhenTheCloudCannotBeReached() throws Exception
	{
		SyncAccount account = signedIn(context);
		String cid = account.getCloudboxContainerId(), root = account.getCloudboxContainerRootId();
		SyncOnlineStore store = account.createOnlineStore();
		String docs = store.createFolderItem(cid, root, "Docs");
		assertNotNull(store.createFolderItem(cid, root, "Docs/Letters"));
		// These first two listings fill the cache for the root folder and for Docs.
		assertEquals(Collections.singleton("Docs"), DeviceDataSource.enumRemoteFolderContents(context, cid + ":" + root, false, null, true).keySet());
		assertEquals(Collections.singleton("Letters"), DeviceDataSource.enumRemoteFolderContents(context, cid + ":" + docs, false, null, true).keySet());

		assertNotNull(store.createFolderItem(cid, root, "Docs/Notes")); // Docs changes in the cloud
		// a minute on, listing the top folder learns the container's new generation, which makes Docs stale
		ReflectionHelpers.setField(ReflectionHelpers.<Map<String, Object>>getStaticField(DeviceDataSource.class, "m_containerGenerations").get(cid), "lastCheckedTime", 0L);
		DeviceDataSource.enumRemoteFolderContents(context, cid + ":" + root, false, null, true);
		// With the server stopped, refreshing Docs fails and the listing must fall back to its
		// cached content: Letters, without Notes.
		server.stop(); // so the refresh of Docs fails
		assertEquals(Collections.singleton("Letters"), DeviceDataSource.enumRemoteFolderContents(context, cid + ":" + docs, false, null, true).keySet());
	}

	@Test
	public void photosShowServerThumbnails() throws Exception
	{
		SyncAccount account = signedIn(context);
		String[] media = account.getMyDeviceMediaFolderUrl().split(":");
		SyncOnlineStore store = account.createOnlineStore();
		File png = new File(context.getCacheDir(), "wide.png");
		// A blank 192 by 96 PNG, twice as wide as it is tall.
		ImageIO.write(new BufferedImage(192, 96, BufferedImage.TYPE_INT_RGB), "png", png);
		assertTrue(store.uploadFileToCloud(media[0], store.createFileItem(media[0], media[1], "wide.png"), png.getPath(), null, null));

		configured(context);
		Intent intent = new Intent(context, BrowsePicturesActivity.class).putExtra("album-url", media[0] + ":" + media[1]).putExtra("album-caption", "Mobile photos");
		BrowsePicturesActivity screen = Robolectric.buildActivity(BrowsePicturesActivity.class, intent).setup().get();
		final ListView list = screen.findViewById(R.id.ListView01);
		// the placeholder shows until the server's thumbnail has arrived
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth() == 96);
		BitmapDrawable thumb = (BitmapDrawable) ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.thumbnail)).getDrawable();
		// The thumbnail keeps the 2:1 shape: 192 by 96 at a width of 96 gives a height of 96 / 2 =
		// 48.
		assertEquals(48, thumb.getBitmap().getHeight());
	}

	@Test
	public void queuedUploadAndDownloadArriveWithTheSameMd5() throws Exception
	{
		SyncAccount account = signedIn(context);
		String[] top = account.getMyDeviceRootFolderUrl(false).split(":");
		final SyncOnlineStore store = account.createOnlineStore();
		final File local = write(new File(context.getCacheDir(), "up/notes.txt"), "queued bytes");
		// The remote path is relative to the device's root folder, so the file appears as
		// Docs/notes.txt there.
		FileTransferQueue.uploadFileToServer(context, local.getPath(), "Docs/notes.txt");
		final String cid = top[0], root = top[1];
		// "queued bytes" is 12 bytes in UTF-8, so a size of "12" means the whole upload arrived.
		await(() -> store.findFile(cid, root, "Docs/notes.txt") != null && store.findFile(cid, root, "Docs/notes.txt").getSize().equals("12"));
		StorageItem item = store.findFile(cid, root, "Docs/notes.txt");
		assertTrue(SyncUtils.computeMD5Hash(local).equalsIgnoreCase(item.getHash()));

		final File back = new File(context.getCacheDir(), "down/notes.txt");
		FileTransferQueue.downloadFileFromServer(context, cid + ":" + item.getId(), back.getParent(), "notes.txt");
		await(() -> "queued bytes".equals(read(back)));
		// The local MD5 is upper-cased to match exactly, so the store's hash must be reported in
		// upper-case hex.
		assertEquals(item.getHash(), SyncUtils.computeMD5Hash(back).toUpperCase());
	}

	@Test
	public void synchronisedFolderReconcilesBothWays() throws Exception
	{
		SyncAccount account = signedIn(context);
		final String cid = account.getCloudboxContainerId(), root = account.getCloudboxContainerRootId();
		final SyncOnlineStore store = account.createOnlineStore();
		String folder = store.createFolderItem(cid, root, "Shared");
		String remoteOnly = store.createFileItem(cid, root, "Shared/remote.txt");
		assertTrue(store.uploadFileToCloud(cid, remoteOnly, write(new File(context.getCacheDir(), "remote.txt"), "from the server").getPath(), null, null));
		File dir = new File(context.getFilesDir(), "Shared");
		write(new File(dir, "local.txt"), "from the device");

		// A local folder path ending in a separator is paired with the remote folder as
		// "cid:folderId"; both sides must end up holding both files.
		BrowseBaseDeviceActivity.addFolderToSynchronizeQueue(context, dir.getPath() + File.separator, cid + ":" + folder);
		// The remote file must come down, and local.txt must go up with size 15, the byte length
		// of "from the device".
		await(() -> "from the server".equals(read(new File(dir, "remote.txt"))) && store.findFile(cid, root, "Shared/local.txt") != null
				&& store.findFile(cid, root, "Shared/local.txt").getSize().equals("15"));
	}

	@Test
	public void failedTransferIsRetriedThenShownFailed() throws Exception
	{
		SyncAccount account = signedIn(context);
		// The worker thread is taken before the failing transfer is queued, so the wait below can
		// interrupt it.
		final Thread worker = worker(context);
		// The item id does not exist on the server, so every download attempt fails.
		FileTransferQueue.downloadFileFromServer(context, account.getCloudboxContainerId() + ":no-such-item", context.getCacheDir().getPath(), "gone.txt");
		configured(context);
		FileTransferStatusActivity screen = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
		final ListView list = screen.findViewById(R.id.transferListView);
		// the worker waits 30 s after each failure; the interrupt ends that wait early
		await(() -> { worker.interrupt(); return list.getAdapter().getCount() == 1 && ((TransferQueueItem) list.getAdapter().getItem(0)).getError(); });
		// The entry ends marked as failed after two retries, and its row shows the file name and
		// the download-failed text.
		assertEquals(2, ((TransferQueueItem) list.getAdapter().getItem(0)).getRetryCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("gone.txt", ((TextView) row.findViewById(R.id.transferTopLabel)).getText().toString());
		assertEquals(screen.getString(R.string.sync_download_failed), ((TextView) row.findViewById(R.id.transferBottomLabel)).getText().toString());
	}

	/** The transfer queue's worker thread. */
	static Thread worker(Context context) throws Exception
	{
		// Reads the worker thread of the queue singleton.
		return ReflectionHelpers.getField(FileTransferQueue.queue(context), "m_queueThread");
	}

	static String status(ListView list, int position, int label)
	{
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(label)).getText().toString();
	}

	static void wifi(Context context, boolean connected)
	{
		// Reports Wi-Fi as available, with a connected or disconnected state and isConnected
		// matching the flag.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	@Test
	public void wifiOnlyQueueWaitsForWifiWhilePendingItemsAreMovedUpAndDeleted() throws Exception
	{
		SyncAccount account = signedIn(context);
		final String[] top = account.getMyDeviceRootFolderUrl(false).split(":");
		final SyncOnlineStore store = account.createOnlineStore();
		AppPreferences.setBooleanPreference(context, "PREF_SYNC_SETTINGS_WIFIONLY", true);
		// With Wi-Fi-only on and Wi-Fi off, queued uploads must wait rather than run.
		wifi(context, false);
		configured(context);
		FileTransferStatusActivity screen = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
		final ListView list = screen.findViewById(R.id.transferListView);
		final Thread worker = worker(context);
		// Waits for the worker's handler so that the uploads queued next reach a running worker.
		await(() -> ReflectionHelpers.getField(worker, "m_handler") != null);
		for (String name : new String[] { "one.txt", "two.txt", "three.txt" })
		{
			FileTransferQueue.uploadFileToServer(context, write(new File(context.getCacheDir(), name), name).getPath(), name);
		}
		await(() -> queueAlarm() != null);
		// The waiting queue sets a retry alarm every 30000 ms, and all three entries show as
		// pending.
		assertEquals(30000, queueAlarm().interval);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.sync_upload_pending), status(list, 0, R.id.transferBottomLabel));

		// Order [one, two, three] becomes [three, one, two] after the move, so three.txt heads the
		// list.
		choose(row(list, () -> 2), 4); // Move up
		assertEquals("three.txt", status(list, 0, R.id.transferTopLabel));
		// Deleting row 1 removes one.txt, leaving [three, two].
		choose(row(list, () -> 1), 2); // Delete
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("two.txt", status(list, 1, R.id.transferTopLabel));
		choose(row(list, () -> 0), 3); // Delete all
		assertEquals(0, list.getAdapter().getCount());
		// With the queue empty, the empty-list text is shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.transferEmptyText).getVisibility());

		// queued while offline it waits too; on Wi-Fi the alarm restarts the queue
		FileTransferQueue.uploadFileToServer(context, write(new File(context.getCacheDir(), "four.txt"), "four").getPath(), "four.txt");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.sync_upload_pending), status(list, 0, R.id.transferBottomLabel));
		wifi(context, true);
		// Once Wi-Fi is on, the fired alarm restarts the queue: four.txt is uploaded and the alarm
		// is cleared.
		await(() -> store.findFile(top[0], top[1], "four.txt") != null && queueAlarm() == null);
		// three.txt was deleted from the queue before it could run, so it never reaches the store.
		assertEquals(null, store.findFile(top[0], top[1], "three.txt"));
	}

	@Test
	public void aRunningTransferIsCanceledAndRetried() throws Exception
	{
		SyncAccount account = signedIn(context);
		final String[] top = account.getMyDeviceRootFolderUrl(false).split(":");
		final SyncOnlineStore store = account.createOnlineStore();
		final Thread worker = worker(context);
		// later.txt is not written yet, so its first upload attempt fails.
		File later = new File(context.getCacheDir(), "later.txt");
		FileTransferQueue.uploadFileToServer(context, later.getPath(), "later.txt");
		configured(context);
		final FileTransferStatusActivity screen = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
		final ListView list = screen.findViewById(R.id.transferListView);
		// the file is missing: the upload fails and the worker waits 30 s before its retry
		await(() -> ((TransferQueueItem) list.getAdapter().getItem(0)).getProcessing());
		choose(row(list, () -> 0), 1); // Cancel
		// The interrupt ends the worker's wait after the failure, so the cancel takes effect
		// without the full delay.
		worker.interrupt();
		await(() -> screen.getString(R.string.sync_upload_canceled).equals(status(list, 0, R.id.transferBottomLabel)));

		// The file now exists, so the retried upload can succeed and the row shows the success
		// text.
		write(later, "now here");
		choose(row(list, () -> 0), 5); // Retry
		await(() -> store.findFile(top[0], top[1], "later.txt") != null
				&& screen.getString(R.string.sync_upload_successful).equals(status(list, 0, R.id.transferBottomLabel)));
	}
}
