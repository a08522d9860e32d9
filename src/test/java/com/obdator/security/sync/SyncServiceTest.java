package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** File sync against the loopback online-storage stand-in (JDK TLS, which trusts its certificate). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncServiceTest
{
	static final String USER = "user@example.com", KEY = "KEY-1234", PWD = "pwdhash";
	OnlineStorageServer server;
	Context context;

	/** Starts the stand-in, trusts it and points the two sync settings at it; new singletons. */
	static OnlineStorageServer startStandIn(Context context) throws Exception
	{
		for (String[] f : new String[][] { { "com.obdator.security.sync.SyncAccount", "m_singleton" },
				{ "com.obdator.security.sync.DeviceDataSource", "m_singleton" },
				{ "com.obdator.security.sync.FileTransferQueue", "m_transferQueue" },
				{ "com.obdator.security.sync.SyncActivity", "m_enumDevices" },
				{ "com.obdator.security.AppPreferences", "m_shared" } })
		{
			try
			{
				Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		OnlineStorageServer server = new OnlineStorageServer();
		server.addAccount(USER, KEY, PWD);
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
		AppPreferences.setStringPreference(context, "PREF_SYNC_AUTH_URL", server.getAuthUrl());
		AppPreferences.setStringPreference(context, "PREF_SYNC_SERVICE_HOST", server.getServiceHost());
		return server;
	}

	static void stopStandIn(OnlineStorageServer server)
	{
		server.stop();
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
		long end = System.currentTimeMillis() + 20000;
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		while (!done.call())
		{
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			{
				if (alarm.operation != null && "PROCESS_QUEUE_ALARM_SYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				{
					shadowOf(alarms).fireAlarm(alarm);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The state the configurator leaves behind, so that the screens open. */
	static void configured(Context context)
	{
		AppPreferences.setBooleanPreference(context, "PREF_CONFIGURATOR_COMPLETE", true);
		AppPreferences.setBooleanPreference(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
	}

	static SyncAccount signedIn(Context context)
	{
		SyncAccount account = SyncAccount.instance(context);
		assertTrue(account.doAuthenticate(KEY, USER, PWD, "k"));
		account.initStorageLayout();
		return account;
	}

	static String read(File file) throws Exception
	{
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	static File write(File file, String text) throws Exception
	{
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
	public void tearDown()
	{
		stopStandIn(server);
	}

	@Test
	public void accountChecksThePasswordAndMakesTheDeviceContainer()
	{
		SyncAccount account = SyncAccount.instance(context);
		assertFalse(account.doAuthenticate(KEY, USER, "wrong", "k"));
		assertTrue(server.linkedDevices(USER).isEmpty());

		assertTrue(account.doAuthenticate(KEY, USER, PWD, "k"));
		assertEquals(1, server.linkedDevices(USER).size());
		List<StorageContainer> containers = account.initStorageLayout();
		assertEquals(2, containers.size());
		assertEquals(StorageContainer.ContainerType.CLOUDBOX, containers.get(0).getType());
		assertEquals(StorageContainer.ContainerType.MYMOBILE, containers.get(1).getType());
		assertEquals(account.getMyDeviceLabel(), containers.get(1).getName());
		assertTrue(account.getMyDeviceMediaFolderUrl().startsWith(containers.get(1).getId() + ":"));
	}

	static List<String> names(ListView list)
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			result.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fileName)).getText().toString());
		}
		return result;
	}

	@Test
	public void browsingARemoteFolderListsItsItems() throws Exception
	{
		SyncAccount account = signedIn(context);
		String cid = account.getCloudboxContainerId(), root = account.getCloudboxContainerRootId();
		SyncOnlineStore store = account.createOnlineStore();
		assertNotNull(store.createFolderItem(cid, root, "Docs/Letters"));
		String note = store.createFileItem(cid, root, "Docs/note.txt");
		assertTrue(store.uploadFileToCloud(cid, note, write(new File(context.getCacheDir(), "note.txt"), "hello").getPath(), null, null));

		configured(context);
		Intent intent = new Intent(context, BrowseDeviceActivity.class).putExtra("root-name", "Cloud Drive")
				.putExtra("root-url", cid + ":" + root).putExtra("root-rpath", cid + ":" + root)
				.putExtra("root-lpath", new File(context.getFilesDir(), "synced").getPath());
		BrowseDeviceActivity screen = Robolectric.buildActivity(BrowseDeviceActivity.class, intent).setup().get();
		final ListView list = screen.findViewById(android.R.id.list);
		await(() -> names(list).equals(Arrays.asList("Docs")));
		shadowOf(list).performItemClick(0);
		await(() -> names(list).size() == 3);
		assertTrue(names(list).containsAll(Arrays.asList("..", "Letters", "note.txt")));
	}

	@Test
	public void photosShowServerThumbnails() throws Exception
	{
		SyncAccount account = signedIn(context);
		String[] media = account.getMyDeviceMediaFolderUrl().split(":");
		SyncOnlineStore store = account.createOnlineStore();
		File png = new File(context.getCacheDir(), "wide.png");
		ImageIO.write(new BufferedImage(192, 96, BufferedImage.TYPE_INT_RGB), "png", png);
		assertTrue(store.uploadFileToCloud(media[0], store.createFileItem(media[0], media[1], "wide.png"), png.getPath(), null, null));

		configured(context);
		Intent intent = new Intent(context, BrowsePicturesActivity.class).putExtra("album-url", media[0] + ":" + media[1]).putExtra("album-caption", "Mobile photos");
		BrowsePicturesActivity screen = Robolectric.buildActivity(BrowsePicturesActivity.class, intent).setup().get();
		final ListView list = screen.findViewById(R.id.ListView01);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable
				// the loading image carries the extension over it; the server's thumbnail does not
				&& ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.thumbnail_ext)).getText().length() == 0);
		BitmapDrawable thumb = (BitmapDrawable) ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.thumbnail)).getDrawable();
		assertEquals(96, thumb.getBitmap().getWidth());
		assertEquals(48, thumb.getBitmap().getHeight());
	}

	@Test
	public void queuedUploadAndDownloadArriveWithTheSameMd5() throws Exception
	{
		SyncAccount account = signedIn(context);
		String[] top = account.getMyDeviceRootFolderUrl(false).split(":");
		final SyncOnlineStore store = account.createOnlineStore();
		final File local = write(new File(context.getCacheDir(), "up/notes.txt"), "queued bytes");
		FileTransferQueue.uploadFileToServer(context, local.getPath(), "Docs/notes.txt");
		final String cid = top[0], root = top[1];
		await(() -> store.findFile(cid, root, "Docs/notes.txt") != null && store.findFile(cid, root, "Docs/notes.txt").getSize().equals("12"));
		StorageItem item = store.findFile(cid, root, "Docs/notes.txt");
		assertTrue(SyncUtils.computeMD5Hash(local).equalsIgnoreCase(item.getHash()));

		final File back = new File(context.getCacheDir(), "down/notes.txt");
		FileTransferQueue.downloadFileFromServer(context, cid + ":" + item.getId(), back.getParent(), "notes.txt");
		await(() -> "queued bytes".equals(read(back)));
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

		BrowseBaseDeviceActivity.addFolderToSynchronizeQueue(context, dir.getPath() + File.separator, cid + ":" + folder);
		await(() -> "from the server".equals(read(new File(dir, "remote.txt"))) && store.findFile(cid, root, "Shared/local.txt") != null
				&& store.findFile(cid, root, "Shared/local.txt").getSize().equals("15"));
	}

	@Test
	public void failedTransferIsRetriedThenShownFailed() throws Exception
	{
		SyncAccount account = signedIn(context);
		final SyncFileTransferQueue queue = FileTransferQueue.queue(context);
		Field threadField = SyncFileTransferQueue.class.getDeclaredField("m_queueThread");
		threadField.setAccessible(true);
		final Thread worker = (Thread) threadField.get(queue);
		FileTransferQueue.downloadFileFromServer(context, account.getCloudboxContainerId() + ":no-such-item", context.getCacheDir().getPath(), "gone.txt");
		configured(context);
		FileTransferStatusActivity screen = Robolectric.buildActivity(FileTransferStatusActivity.class).setup().get();
		final ListView list = screen.findViewById(R.id.transferListView);
		// the worker waits 30 s after each failure; the interrupt ends that wait early
		await(() -> { worker.interrupt(); return list.getAdapter().getCount() == 1 && ((TransferQueueItem) list.getAdapter().getItem(0)).getError(); });
		assertEquals(2, ((TransferQueueItem) list.getAdapter().getItem(0)).getRetryCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("gone.txt", ((TextView) row.findViewById(R.id.transferTopLabel)).getText().toString());
		assertEquals(screen.getString(R.string.sync_download_failed), ((TextView) row.findViewById(R.id.transferBottomLabel)).getText().toString());
	}
}
