/*
 * Checks SecureWebBrowsing against a UrlLookupServer that is started once for the class and
 * stopped after all its tests. Each test first points the lookup URL at that server. One test
 * starts an asynchronous classification and polls a registered listener until a block is reported.
 * The other calls the synchronous classifier and checks the class it returns.
 */
package com.obdator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** URLs classified by the URL-lookup stand-in; bad ones are blocked. */
@RunWith(RobolectricTestRunner.class)
public class SecureWebBrowsingTest {
	/**
	 * Shared by both tests; startServer creates it and stopServer stops it, so a test must not
	 * stop it itself.
	 */
	static UrlLookupServer s_server;

	/**
	 * Keeps the last classification and the last block it is told of, for the asserts; blocked
	 * stays null until urlBlocked runs, which ends the test's wait loop.
	 */
	static class Listener implements SecureWebBrowsingListener {
		UrlClassificationEnum classified;
		UrlClassificationEnum blocked;

		public boolean urlClassified(String rawUrl, UrlClassificationEnum classification, UrlCategory[] categories, int rate) {
			classified = classification;
			return true;
		}

		public boolean urlWillBlock(String rawUrl, UrlClassificationEnum classification) {
			return true;
		}

		public void urlBlocked(String rawUrl, UrlClassificationEnum classification) {
			blocked = classification;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		s_server = new UrlLookupServer();
	}

	@AfterClass
	public static void stopServer() {
		s_server.stop();
	}

	@Test
	public void badUrlIsClassifiedAndBlocked() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SecureWebBrowsing.setLookupURL(s_server.getLookupURL());
		Listener listener = new Listener();
		SecureWebBrowsing.addListener(listener);
		try {
			SecureWebBrowsing.classifyUrl(context, "http://bad.example/page?id=1");
			// Polls up to 200 times at 50 ms, about 10 seconds, idling the paused main looper each
			// round so callbacks posted to it are delivered; the loop ends early once blocked is
			// set.
			for (int i = 0; i < 200 && listener.blocked == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(UrlClassificationEnum.KnownBadPage, listener.classified);
			assertEquals(UrlClassificationEnum.KnownBadPage, listener.blocked);
			assertTrue(SecureWebBrowsing.getWasLastBlockFromSecureWeb());
		} finally {
			// Removed in finally so this listener does not receive later classifications, even
			// when an assertion above fails.
			SecureWebBrowsing.removeListener(listener);
		}
	}

	@Test
	public void smsLinksAreClassifiedSynchronously() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SecureWebBrowsing.setLookupURL(s_server.getLookupURL());
		// The third argument bounds how long the call waits for the lookup's answer.
		assertEquals(UrlClassificationEnum.Phishing, SecureWebBrowsing.classifyUrlSync(context, "http://phish.example/login", 10000));
		assertEquals(UrlClassificationEnum.Clean, SecureWebBrowsing.classifyUrlSync(context, "http://fine.example/", 10000));
		// A quote in the url still makes a valid request.
		assertEquals(UrlClassificationEnum.Clean, SecureWebBrowsing.classifyUrlSync(context, "http://fine.example/a\"b", 10000));
	}
}
