/*
 * Robolectric tests that turn on the master switch and one shield, register a listener, start
 * ActiveProtectionService, trigger the event that shield watches, then wait on the listener's
 * latch for a detection. The file-system test creates an empty file in the public Download folder
 * and hands CLOSE_WRITE by hand to the shield's observer for that folder. The install test
 * installs a package and broadcasts PACKAGE_ADDED. Both tests remove the listener and destroy the
 * service in a finally block, so the next test does not inherit them.
 */
package com.obdator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The shields ActiveProtectionService runs report their detections to the listeners. */
@RunWith(RobolectricTestRunner.class)
public class ActiveProtectionTest extends EngineTestSupport {

	/**
	 * Records the first detection from either shield and releases the latch; the other callbacks
	 * do nothing because neither test checks them.
	 */
	static class Listener implements ActiveProtectionListener {
		/**
		 * A count of one, so the first detection callback of either kind frees the waiting test; a
		 * later callback changes the stored fields but not the latch.
		 */
		final CountDownLatch detected = new CountDownLatch(1);
		MalwareFoundItemFile[] files;
		String threatName;

		public void executionShieldDetection(String packageName, String threatType, String file) { }
		public void fileSystemShieldScanningMemoryCard(String file) { }
		public void fileSystemShieldScanningMemoryCardComplete(String file) { }
		public void installShieldDetection(String packageName, String threatType, String threatName) {
			this.threatName = threatName;
			detected.countDown();
		}
		public void installShieldScanComplete(String packageName, String file) { }
		public void installShieldScanningPackage(String packageName, String file) { }
		public void unknownSourcesShieldSettingChanged(boolean isDisabled) { }
		public void usbDebugShieldSettingChanged(boolean isDisabled) { }

		public void fileSystemShieldDetection(MalwareFoundItemFile[] files) {
			this.files = files;
			detected.countDown();
		}
	}

	@Test
	public void fileSystemShieldReportsFileWrittenIntoDownload() throws Exception {
		File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		download.mkdirs();
		ActiveProtection.setMasterSwitchEnabled(m_context, true);
		ActiveProtection.setFileSystemShieldEnabled(m_context, true);
		Listener listener = new Listener();
		ActiveProtection.addListener(m_context, listener);
		// startCommand(0, 1) runs onStartCommand with no flags and start id 1 after create(),
		// which is where the service brings up the enabled shields.
		ServiceController<ActiveProtectionService> service =
				Robolectric.buildService(ActiveProtectionService.class).create().startCommand(0, 1);
		try {
			File file = new File(download, "bad-dialer.apk");
			new FileOutputStream(file).close();
			// The host's file observer reports no CLOSE_WRITE, so the kernel's event is delivered
			// to the shield's observer of the folder.
			ArrayList<WrFileObserver> observers = ReflectionHelpers.getStaticField(FileSystemShield.class, "m_observers");
			for (WrFileObserver observer : observers) {
				if (new File(observer.getFilePath()).equals(download)) {
					observer.onEvent(FileObserver.CLOSE_WRITE, file.getName());
				}
			}

			// The latch lets the test wait up to 20 s for a detection, whichever thread the shield
			// reports from.
			assertTrue(listener.detected.await(20, TimeUnit.SECONDS));
			assertEquals(file.getPath(), listener.files[0].getFilePath());
			assertEquals("Android.Test.Dialer", listener.files[0].getDefMetadata(m_context).getName());
		} finally {
			ActiveProtection.removeListener(listener);
			service.destroy();
		}
	}

	@Test
	public void installShieldReportsNewlyInstalledThreat() throws Exception {
		ActiveProtection.setMasterSwitchEnabled(m_context, true);
		ActiveProtection.setInstallShieldEnabled(m_context, true);
		Listener listener = new Listener();
		ActiveProtection.addListener(m_context, listener);
		ServiceController<ActiveProtectionService> service =
				Robolectric.buildService(ActiveProtectionService.class).create().startCommand(0, 1);
		try {
			install("com.example.badapp");
			// The broadcast is sent by hand after installing, with the package name carried in a
			// package: URI.
			m_context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.badapp")));
			// Under Robolectric's paused looper the broadcast sits queued until the main looper is
			// idled, which delivers it to registered receivers.
			shadowOf(Looper.getMainLooper()).idle();

			assertTrue(listener.detected.await(20, TimeUnit.SECONDS));
			assertEquals("1_1", listener.threatName);
		} finally {
			ActiveProtection.removeListener(listener);
			service.destroy();
		}
	}
}
