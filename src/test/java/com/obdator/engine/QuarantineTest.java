/*
 * Robolectric tests that scan a planted file or an installed package into the found lists,
 * quarantine the found item with Quarantine.startQuarantine and, where checked, restore it with
 * Quarantine.startRestore. Both start calls report to a Delegate, and the helpers wait on its
 * latch for the complete callback. After each step the tests check the found lists, the quarantine
 * count and the files on disk. One case has the delegate refuse to uninstall an app.
 */
package com.obdator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Found items quarantined, then restored. */
@RunWith(RobolectricTestRunner.class)
public class QuarantineTest extends EngineTestSupport {

	/**
	 * Serves as both the quarantine and the restore delegate; use a fresh instance per run, since
	 * its latch counts down once, on quarantineComplete or restoreComplete.
	 */
	static class Delegate implements QuarantineDelegate, RestoreDelegate {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * When true, uninstallApp deletes the package from the shadow package manager and returns
		 * true; when false, it leaves the app installed and returns false.
		 */
		boolean uninstall = true;
		String installedFrom;
		boolean installFileExisted;

		public void quarantineStart() { }
		public boolean quarantineFailure(MalwareFoundItem item, Exception exception) { return false; }
		public void quarantineProgressUpdate(MalwareFoundType type, String itemName, int progress) { }

		public void quarantineComplete(int numFailures) {
			done.countDown();
		}

		/**
		 * The delete goes through the shadow package manager, so the app really disappears from
		 * the test's installed packages.
		 */
		public boolean uninstallApp(MalwareFoundItemApp app, QuarantineItem item) {
			if (uninstall) {
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(app.getPackageName());
			}
			return uninstall;
		}

		public void restoreStart() { }
		public void restoreProgressUpdate(MalwareFoundType type, String itemName, int progress) { }
		public boolean restoreFailure(QuarantineItem item, Exception exception) { return false; }

		public void restoreComplete(int numRestored) {
			done.countDown();
		}

		/**
		 * Records the APK path that restore hands over and checks at the moment of the call that
		 * it is a file, because the test asserts only after restore has finished.
		 */
		public void installApp(String filePath, QuarantineItem item) {
			installedFrom = filePath;
			installFileExisted = new File(filePath).isFile();
		}
	}

	@Before
	public void emptyQuarantine() {
		// Points the quarantine at a folder under the test's external storage before each test.
		Quarantine.setQuarantinePath(new File(Environment.getExternalStorageDirectory(), "webroot/quarantine").getPath());
	}

	/**
	 * Wraps the single item in a list, asserts that the quarantine was started, and waits up to 30
	 * s for quarantineComplete.
	 */
	private void quarantine(Delegate delegate, MalwareFoundItem item) throws Exception {
		List<MalwareFoundItem> items = new ArrayList<MalwareFoundItem>();
		items.add(item);
		assertTrue(Quarantine.startQuarantine(m_context, delegate, items));
		assertTrue(delegate.done.await(30, TimeUnit.SECONDS));
	}

	/**
	 * Same pattern for restore, waiting up to 30 s for restoreComplete.
	 */
	private void restore(Delegate delegate, QuarantineItem item) throws Exception {
		List<QuarantineItem> items = new ArrayList<QuarantineItem>();
		items.add(item);
		assertTrue(Quarantine.startRestore(m_context, delegate, items));
		assertTrue(delegate.done.await(30, TimeUnit.SECONDS));
	}

	@Test
	public void fileIsQuarantinedThenRestored() throws Exception {
		File file = plant("Download/payload.bin", PAYLOAD);
		assertTrue(Scanner.scanFile(m_context, file.getPath()));

		// The found item comes from the list that the scan above filled; after quarantining, the
		// original file is gone and no longer listed.
		quarantine(new Delegate(), MalwareFoundFileList.getByFilePath(m_context, file.getPath()));
		assertFalse(file.exists());
		assertNull(MalwareFoundFileList.getByFilePath(m_context, file.getPath()));
		// The quarantine is read back from its folder, as after a restart.
		Quarantine.setQuarantinePath(Quarantine.getQuarantinePath());
		assertEquals(1, Quarantine.size());
		QuarantineItem item = Quarantine.get(0);
		// Quarantined files carry the .wqf suffix and keep their definition, so its name still
		// resolves after the folder is read back.
		assertTrue(item.getQuarantineFilePath().endsWith(".wqf"));
		assertEquals("Android.Test.Payload", item.getDefMetadata(m_context).getName());

		restore(new Delegate(), item);
		// Restore writes the original bytes back to the original path and empties the quarantine.
		assertEquals(PAYLOAD, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(0, Quarantine.size());
		assertFalse(Scanner.scanFile(m_context, file.getPath()));
	}

	@Test
	public void quarantinedAppIsRestoredFromItsApk() throws Exception {
		install("com.example.badapp");
		assertTrue(Scanner.scanPackage(m_context, "com.example.badapp"));

		// Quarantining an app calls uninstallApp on the delegate; restoring it calls installApp
		// with the path of an APK kept for it.
		quarantine(new Delegate(), MalwareFoundAppList.getByPackageName(m_context, "com.example.badapp"));
		assertEquals(1, Quarantine.size());
		Delegate restorer = new Delegate();
		restore(restorer, Quarantine.get(0));
		// The path ends in the package's APK name, and the file existed at the moment installApp
		// ran.
		assertTrue(restorer.installedFrom.endsWith("/com.example.badapp.apk"));
		assertTrue(restorer.installFileExisted);
	}

	@Test
	public void appWithAdaptiveIconIsQuarantined() throws Exception {
		install("com.example.badapp");
		// Replaces the bitmap icon that install() set with an adaptive icon, which is not a
		// BitmapDrawable; quarantine must still succeed with it.
		shadowOf(m_context.getPackageManager()).setApplicationIcon("com.example.badapp",
				new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(Color.BLUE)));
		assertTrue(Scanner.scanPackage(m_context, "com.example.badapp"));

		quarantine(new Delegate(), MalwareFoundAppList.getByPackageName(m_context, "com.example.badapp"));
		assertEquals(1, Quarantine.size());
		assertNull(MalwareFoundAppList.getByPackageName(m_context, "com.example.badapp"));
	}

	@Test
	public void appStillInstalledLeavesNoQuarantineEntry() throws Exception {
		install("com.example.badapp");
		assertTrue(Scanner.scanPackage(m_context, "com.example.badapp"));
		Delegate delegate = new Delegate();
		// With uninstall false the app stays installed, so quarantine records no entry and the
		// found item stays listed.
		delegate.uninstall = false;

		quarantine(delegate, MalwareFoundAppList.getByPackageName(m_context, "com.example.badapp"));
		assertEquals(0, Quarantine.size());
		assertTrue(MalwareFoundAppList.getByPackageName(m_context, "com.example.badapp") != null);
	}
}
