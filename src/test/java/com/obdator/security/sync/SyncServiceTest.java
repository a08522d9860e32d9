package com.obdator.security.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obdator.security.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** File sync against the loopback online-storage stand-in (JDK TLS, which trusts its certificate). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncServiceTest
{
	static final String USER = "user@example.com", KEY = "KEY-1234", PWD = "pwdhash";
	OnlineStorageServer server;
	Context context;

	@Before
	public void setUp() throws Exception
	{
		server = new OnlineStorageServer();
		server.addAccount(USER, KEY, PWD);
		System.setProperty("javax.net.ssl.trustStore", server.getKeyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		context = RuntimeEnvironment.getApplication();
		AppPreferences.setStringPreference(context, "PREF_SYNC_AUTH_URL", server.getAuthUrl());
		AppPreferences.setStringPreference(context, "PREF_SYNC_SERVICE_HOST", server.getServiceHost());
	}

	@After
	public void tearDown()
	{
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	@Test
	public void signInChecksThePassword()
	{
		SyncComm.AuthResult result = SyncComm.authenticateViaSkyDb(context, KEY + " ", USER, PWD);
		assertNotNull(result);
		assertEquals("1", result.regionId);
		assertNull(SyncComm.authenticateViaSkyDb(context, KEY, USER, "wrong"));
	}
}
