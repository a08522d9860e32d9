package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obdator.security.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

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
		AppPreferences.setStringPreference(context, "PREF_SYNC_AUTH_URL", server.getAuthUrl());
		AppPreferences.setStringPreference(context, "PREF_SYNC_SERVICE_HOST", server.getServiceHost());
		return server;
	}

	static void stopStandIn(OnlineStorageServer server)
	{
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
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
	public void signInLinksTheDeviceAndListsContainers()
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

	@Test
	public void browsingARemoteFolderListsItsItems() throws Exception
	{
		SyncAccount account = SyncAccount.instance(context);
		assertTrue(account.doAuthenticate(KEY, USER, PWD, "k"));
		account.initStorageLayout();
		String cid = account.getCloudboxContainerId(), root = account.getCloudboxContainerRootId();
		SyncOnlineStore store = account.createOnlineStore();
		String docs = store.createFolderItem(cid, root, "Docs");
		assertNotNull(store.createFolderItem(cid, root, "Docs/Letters"));
		String note = store.createFileItem(cid, root, "Docs/note.txt");
		File local = write(new File(context.getCacheDir(), "note.txt"), "hello");
		assertTrue(store.uploadFileToCloud(cid, note, local.getPath(), null, null));

		HashMap<String, HashMap<String, String>> items = DeviceDataSource.enumRemoteFolderContents(context, cid + ":" + docs, true, cid + ":" + root, true);
		assertEquals(3, items.size());
		assertEquals("1", items.get("Letters").get("isfolder"));
		assertEquals(cid + ":" + note, items.get("note.txt").get("url"));
		assertEquals("Docs", store.getHierarchyString(cid, docs).replace("__root/", ""));
	}

	@Test
	public void uploadAndDownloadKeepTheContent() throws Exception
	{
		SyncAccount account = SyncAccount.instance(context);
		assertTrue(account.doAuthenticate(KEY, USER, PWD, "k"));
		account.initStorageLayout();
		String top = account.getMyDeviceRootFolderUrl(false);
		File local = write(new File(context.getCacheDir(), "up/photo.jpg"), "picture bytes");
		assertTrue(DeviceDataSource.uploadFileToCloud(context, local.getPath(), top, "Pictures/photo.jpg", null));

		StorageItem item = account.createOnlineStore().findFile(top.split(":")[0], top.split(":")[1], "Pictures/photo.jpg");
		assertTrue(SyncUtils.computeMD5Hash(local).equalsIgnoreCase(item.getHash()));
		File back = new File(context.getCacheDir(), "down/photo.jpg");
		back.getParentFile().mkdirs();
		assertTrue(DeviceDataSource.downloadFileFromCloud(context, top.split(":")[0] + ":" + item.getId(), back.getPath(), null, null));
		assertEquals("picture bytes", new String(Files.readAllBytes(back.toPath()), "UTF-8"));
	}
}
