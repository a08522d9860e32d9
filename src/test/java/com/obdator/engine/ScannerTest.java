package com.obdator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.PowerManager.WakeLock;

import com.obdator.security.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Definitions update from the stand-in, then a full scan finds what they name. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends EngineTestSupport {

	/**
	 * completions counts every scanComplete while the latch opens on the first one only, so a
	 * second completion still shows up in the count.
	 */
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
			// Cancelling inside the first fileScanned call lets the test check that no further
			// file is reported after cancel.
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
		// Two threats: the planted payload file and the installed app.
		assertEquals(2, listener.threats);
		// The scan also stores its threat count in the app preferences.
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
		// The last-update time must be set, not left at the zero epoch.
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
			// The thread is read right after startScan so that it can be joined below; joining
			// lets every callback after scanComplete finish before the counts are checked.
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
		// Only one file is reported: cancel was called during the first, and the three planted
		// files alone would give more.
		assertEquals(1, listener.filesScanned);
		assertEquals(1, listener.completions);
	}

	@Test
	public void fullScanFindsFileInEmulatedStorageRoot() throws Exception {
		// Builds storage/emulated/0 next to the default external storage folder and makes it the
		// storage root, so the scan must find files under that path layout.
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
		// Each scanStarting captures the Scanner's current wake lock and thread by reflection, so
		// each lock can be checked after both runs.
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
				// Only the first completion starts a second scan; the second completion sees
				// completions == 2 and ends the chain, so exactly two scans run.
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
		// Joining both scan threads gives each one time to release its wake lock before isHeld is
		// checked.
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

	@Test
	public void aCompressedManifestIsReadWhole() throws Exception {
		// a large app's binary manifest, 138 KB: one read of it compressed stops short
		byte[] xml = binaryManifest(1000);
		// The stored entry is read without decompression and gives the reference text, ending with
		// the last activity and the closing manifest tag.
		String stored = ManifestExtractor.getManifest(apk("big-stored.apk", xml, ZipEntry.STORED));
		assertTrue(stored, stored.endsWith("<activity name=\"com.example.big.Screen999\">  </activity></manifest>"));
		// The deflated entry must yield exactly the same full text.
		assertEquals(stored, ManifestExtractor.getManifest(apk("big-deflated.apk", xml, ZipEntry.DEFLATED)));
	}

	/** A binary AndroidManifest.xml: a manifest with this many activities. */
	private static byte[] binaryManifest(int activities) {
		// String pool order: indices 0 to 4 are the fixed names the tags use, then one class name
		// per activity at index 5 + i.
		String[] strings = new String[5 + activities];
		System.arraycopy(new String[] {"manifest", "package", "com.example.big", "activity", "name"}, 0, strings, 0, 5);
		for (int i = 0; i < activities; i++) {
			strings[5 + i] = "com.example.big.Screen" + i;
		}
		// Each activity adds about 138 bytes: a string of up to 25 chars stored in 4 + 2 × 25 = 54
		// bytes, a 4-byte offset, a 56-byte start tag and a 24-byte end tag; 160 bytes per
		// activity plus 1024 leaves room.
		ByteBuffer b = ByteBuffer.allocate(1024 + 160 * activities).order(ByteOrder.LITTLE_ENDIAN);
		// the file header, then the string pool: offsets, then UTF-16 strings each with its length
		b.putInt(0x00080003).putInt(0).putInt(0x001C0001).putInt(0).putInt(strings.length).putInt(0).putInt(0)
				.putInt(28 + 4 * strings.length).putInt(0);
		// The seven pool header ints take 28 bytes, so string data starts at 28 + 4n from the pool
		// start. Offsets count from there, and each string takes 4 + 2 × length bytes, so
		// "manifest" at 0 puts the next string at 20.
		for (int i = 0, at = 0; i < strings.length; at += 4 + 2 * strings[i].length(), i++) {
			b.putInt(at);
		}
		for (String s : strings) {
			b.putShort((short) s.length());
			for (char c : s.toCharArray()) {
				b.putChar(c);
			}
			b.putShort((short) 0);
		}
		// Pads the pool to a 4-byte boundary before its size is written.
		while (b.position() % 4 != 0) {
			b.put((byte) 0);
		}
		// Byte 12 is the pool's size field; the pool begins at byte 8, after the 8-byte file
		// header, so its size is position − 8.
		b.putInt(12, b.position() - 8);
		// <manifest package=...>, then <activity name=...></activity> each, then </manifest>
		b.putInt(0x00100102).putInt(56).putInt(1).putInt(-1).putInt(-1).putInt(0).putInt(0x00140014).putInt(1).putInt(0)
				.putInt(-1).putInt(1).putInt(2).putInt(0x03000008).putInt(2);
		// Each activity is a 56-byte start tag naming strings[3] with one attribute, strings[4] =
		// strings[5 + i], followed by a 24-byte end tag; the manifest tag above uses indices 0, 1
		// and 2 the same way.
		for (int i = 0; i < activities; i++) {
			b.putInt(0x00100102).putInt(56).putInt(2).putInt(-1).putInt(-1).putInt(3).putInt(0x00140014).putInt(1).putInt(0)
					.putInt(-1).putInt(4).putInt(5 + i).putInt(0x03000008).putInt(5 + i);
			b.putInt(0x00100103).putInt(24).putInt(2).putInt(-1).putInt(-1).putInt(3);
		}
		b.putInt(0x00100103).putInt(24).putInt(3).putInt(-1).putInt(-1).putInt(0);
		// Byte 4 is the file size field, written last once the whole length is known.
		b.putInt(4, b.position());
		// Returns only the written bytes, not the spare capacity.
		return Arrays.copyOf(b.array(), b.position());
	}

	/** Plants an APK holding only the manifest, its entry stored or compressed. */
	private static String apk(String name, byte[] manifest, int method) throws IOException {
		// plant creates the apps folder and an empty file, which the zip stream then overwrites.
		File file = plant("apps/" + name, "");
		ZipEntry entry = new ZipEntry("AndroidManifest.xml");
		// ZipOutputStream requires the size and CRC of a STORED entry before any data is written;
		// for DEFLATED it checks them against what it computes when the entry closes.
		entry.setMethod(method);
		entry.setSize(manifest.length);
		CRC32 crc = new CRC32();
		crc.update(manifest);
		entry.setCrc(crc.getValue());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(entry);
		zip.write(manifest);
		zip.close();
		return file.getPath();
	}
}
