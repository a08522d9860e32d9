package com.obdator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.PowerManager.WakeLock;

import com.obdator.security.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Definitions update from the stand-in, then a full scan finds what they name. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends EngineTestSupport {

	static class Listener implements ScannerListener {
		final CountDownLatch done = new CountDownLatch(1);
		int completions;
		int threats;
		int apps;
		int filesScanned;
		boolean started;
		boolean canceled;
		boolean cancelAtFirstFile;

		public boolean defUpdateFailed(Exception e) { return true; }
		public synchronized void fileScanned(String filePath, boolean isKnownMalware, String definitionName) {
			filesScanned++;
			if (cancelAtFirstFile) {
				Scanner.cancelScan();
			}
		}
		public void packageScanned(String packageName, boolean isKnownMalware, String definitionName) { }
		public void scanStarting() {
			started = true;
		}

		public void scanProgressUpdate(ScanProgressEventType eventType, int progress, String progressMessage) {
			if (eventType == ScanProgressEventType.ScanCanceled) {
				canceled = true;
			}
		}

		public synchronized void scanComplete(int threatsFound, int appsScanned, int filesScanned) {
			completions++;
			threats = threatsFound;
			apps = appsScanned;
			done.countDown();
		}
	}

	@Test
	public void fullScanFindsPlantedFileAndInstalledApp() throws Exception {
		assertEquals("3", Definitions.getDefsVersion(m_context));
		File planted = plant("Download/payload.bin", PAYLOAD);
		install("com.example.badapp");

		Listener listener = new Listener();
		assertTrue(Scanner.startScan(m_context, listener));
		assertTrue(listener.done.await(60, TimeUnit.SECONDS));

		assertNotNull(MalwareFoundFileList.getByFilePath(m_context, planted.getPath()));
		MalwareFoundItemApp app = MalwareFoundAppList.getByPackageName(m_context, "com.example.badapp");
		assertEquals("Android.Test.BadApp", app.getDefMetadata(m_context).getName());
		assertEquals(2, listener.threats);
		assertEquals(2, AppPreferences.getIntPreference(m_context, "quarantine_items_detected_last_scan"));
		assertFalse(Scanner.scanInProgress());
	}

	@Test
	public void withoutBundledDefinitionsTheSetIsEmptyUntilUpdated() throws Exception {
		Definitions.resetDefs(m_context);
		assertTrue(Definitions.defSetEmpty(m_context));

		Definitions.setDefinitionsURL(s_definitionsServer.getDefinitionsURL());
		Definitions.updateDefinitions(m_context);
		assertFalse(Definitions.defSetEmpty(m_context));
		assertEquals("3", Definitions.getDefsVersion(m_context));
		assertTrue(Definitions.getLastUpdate(m_context).getTime() > 0);
	}

	@Test
	public void canceledScanStopsAndCompletesOnce() throws Exception {
		plant("a/one.txt", "1");
		plant("b/two.txt", "2");
		plant("c/three.txt", "3");
		// A listener that throws is dropped without the next one missing the event.
		Scanner.addScannerListener(new Listener() {
			@Override
			public void scanStarting() {
				throw new IllegalStateException("bad listener");
			}
		});
		Listener listener = new Listener();
		listener.cancelAtFirstFile = true;
		Scanner.addScannerListener(listener);
		try {
			assertTrue(Scanner.startScan(m_context));
			Thread scanThread = ReflectionHelpers.getStaticField(Scanner.class, "m_scanThread");
			assertTrue(listener.done.await(60, TimeUnit.SECONDS));
			if (scanThread != null) {
				scanThread.join(10000);
			}
		} finally {
			Scanner.removeScannerListener(listener);
		}

		assertTrue(listener.started);
		assertTrue(listener.canceled);
		assertEquals(1, listener.filesScanned);
		assertEquals(1, listener.completions);
	}

	@Test
	public void fullScanFindsFileInEmulatedStorageRoot() throws Exception {
		File emulated = new File(Environment.getExternalStorageDirectory().getParentFile(), "storage/emulated/0");
		emulated.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(emulated.toPath());
		File planted = plant("payload.bin", PAYLOAD);

		Listener listener = new Listener();
		assertTrue(Scanner.startScan(m_context, listener));
		assertTrue(listener.done.await(60, TimeUnit.SECONDS));

		assertNotNull(MalwareFoundFileList.getByFilePath(m_context, planted.getPath()));
	}

	@Test
	public void scanStartedFromScanCompleteLeavesNoWakeLockHeld() throws Exception {
		final List<WakeLock> wakeLocks = new ArrayList<WakeLock>();
		final List<Thread> scanThreads = new ArrayList<Thread>();
		final CountDownLatch bothDone = new CountDownLatch(2);
		Listener listener = new Listener() {
			@Override
			public synchronized void scanStarting() {
				wakeLocks.add(ReflectionHelpers.<WakeLock>getStaticField(Scanner.class, "m_wakeLock"));
				scanThreads.add(Thread.currentThread());
			}

			@Override
			public synchronized void scanComplete(int threatsFound, int appsScanned, int filesScanned) {
				super.scanComplete(threatsFound, appsScanned, filesScanned);
				bothDone.countDown();
				if (completions == 1) {
					Scanner.startScan(m_context);
				}
			}
		};
		Scanner.addScannerListener(listener);
		try {
			assertTrue(Scanner.startScan(m_context));
			assertTrue(bothDone.await(60, TimeUnit.SECONDS));
		} finally {
			Scanner.removeScannerListener(listener);
		}
		for (Thread scanThread : scanThreads) {
			scanThread.join(10000);
		}
		assertEquals(2, wakeLocks.size());
		assertFalse(wakeLocks.get(0).isHeld());
		assertFalse(wakeLocks.get(1).isHeld());
	}

	@Test
	public void certificateDefinitionIsNotAFileChecksum() throws Exception {
		// The stand-in's cert_checksum definition holds the MD5 of this content.
		File file = plant("Download/cert.bin", "cert collision content\n");
		assertFalse(Scanner.scanFile(m_context, file.getPath()));
	}
}
