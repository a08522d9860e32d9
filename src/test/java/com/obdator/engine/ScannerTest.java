package com.obdator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Definitions update from the stand-in, then a full scan finds what they name. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends EngineTestSupport {

	static class Listener implements ScannerListener {
		final CountDownLatch done = new CountDownLatch(1);
		int completions;
		int threats;
		int apps;
		boolean canceled;

		public boolean defUpdateFailed(Exception e) { return true; }
		public void fileScanned(String filePath, boolean isKnownMalware, String definitionName) { }
		public void packageScanned(String packageName, boolean isKnownMalware, String definitionName) { }
		public void scanStarting() { }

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
		assertFalse(Scanner.scanInProgress());
	}
}
