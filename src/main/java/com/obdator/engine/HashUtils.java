/*
 * Computes uppercase hex MD5 digests of files, quarantine files with their header skipped, byte
 * arrays and strings, plus a CRC32 of a file's first 100 bytes. Most MD5 paths feed a stream into
 * digestFile, which returns an empty string on read failure. The CRC path opens its file on a
 * worker thread with a one-second limit so a blocking open cannot hang the caller.
 */
package com.obdator.engine;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * public class HashUtils
 * 
 * Utility functions providing MD5 and CRC functionality.
 * 
 */
public class HashUtils {

	// non-constructable class
	private HashUtils() {
		// nop
	}

    /**
     * invokeAll waits up to 1000 ms and cancels the task if it has not finished; get then throws
     * CancellationException, which is logged and rethrown. Any other failure yields null.
     */
    private static InputStream createFileInputStream(final String path) {
        String operationName = "new FileInputStream(" + path + ")";
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            List<Future<InputStream>> futures;
            futures = executor.invokeAll(Arrays
                                             .asList(new Callable<InputStream>() {

                            @Override
                            public InputStream call() throws Exception {
                                FileInputStream stream = null;
                                try {
                                    // Open failures are swallowed here, so the future simply holds
                                    // null.
                                    stream = new FileInputStream(path);
                                } catch (Exception e) {
                                }
                                return stream;
                            }
                        }), 1000L, TimeUnit.MILLISECONDS);
            // Shuts down the executor so its single worker thread does not linger after each call.
            executor.shutdownNow();

            if (futures != null && futures.size() > 0) {
				return futures.get(0).get();
			}
        } catch (CancellationException e) {
            Logging.e("Unfroze a blocking call to " + operationName);
            throw e;
        } catch (Exception e) {
            // never mind.
        }
        return null;
    }

	/**
	 * traverse a passed file and return its hash using the passed digest (as a
	 * String in hex representation)
	 * 
	 * @param stream
	 *            - File stream
	 * @param digest
	 *            - MessageDigest
	 * @return hash string
	 */
	private static String digestFile(InputStream stream, MessageDigest digest) {
		return digestFile(stream, digest, 0);
	}

	private static String digestFile(InputStream stream, MessageDigest digest,
			int length) {
		String digestStr = new String();
		byte[] data;
		// A positive length sets both the buffer size and a cap on bytes read; zero means read to
		// end of stream in 32 KiB chunks.
		if (length > 0) {
			data = new byte[length];
		} else {
			data = new byte[32 * 1024]; // size of 32k
		}
		int pos = 0;

		try {
			for (;;) {
				int read = stream.read(data);

				if (read > 0) {
					digest.update(data, 0, read);
					pos += read;
				}

				// With a cap of 100, reading stops once pos reaches 100 or the stream ends.
				if (read == -1 || (length != 0 && pos >= length)) {
					break;
				}
			}

			stream.close();
		} catch (IOException e) {
			// A read error returns the empty string rather than a digest of the bytes read so far.
			try { stream.close(); } catch (IOException e2) { }
			return digestStr;
		}

		byte[] bytes = digest.digest();
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, giving a
			// zero-padded pair per byte: 0x0A becomes 0x10A, then "10a", then "0a"; an MD5 digest
			// therefore yields 32 characters.
			digestStr += Integer.toString((bytes[i] & 0xff) + 0x100, 16)
					.substring(1);
		}
		digestStr = digestStr.toUpperCase();
		return digestStr;
	}

	public static String hashFile2MD5(String fileName) {
		return hashFile2MD5_Prim(fileName, false);
	}

	private static String hashFile2MD5_Prim(String fileName, boolean skipQuarantineHeader) {
		String digestStr = new String();

		InputStream stream;
		try {
			stream = new FileInputStream(fileName);

			//  Return the file bytes without the quarantine header
			if (skipQuarantineHeader) {
				try {
					// The first two bytes hold the header length big-endian: bytes 0x01 and 0x2C
					// give 256 + 44 = 300 bytes to skip.
					int header_length = (stream.read()<<8) + stream.read();
					stream.skip(header_length);
				} catch (Exception e) {
					try {
						// Close stream before giving up
						stream.close();
					} catch (IOException e2) {
					}
					return digestStr;
				}
			}

		} catch (FileNotFoundException e) {
			// A missing file yields the empty string, the same result as a read failure.
			return digestStr;
		}

		MessageDigest digest;
		try {
			// Every Java platform must provide MD5, so the RuntimeException below is not expected
			// in practice.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("this should never happen");
		}

		// digestFile closes the stream on both success and failure.
		digestStr = digestFile(stream, digest);

		return digestStr;
	}

	public static String hashQuarantineFile2MD5(String fileName) {
		return hashFile2MD5_Prim(fileName, true);
	}

	public static String hashBytes2MD5(byte[] data) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("this should never happen");
		}

		return digestFile(new ByteArrayInputStream(data), digest);
	}

	public static String hashString2MD5(String message) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("this should never happen");
		}

		// An empty message skips the update, giving the digest of zero bytes; getBytes uses the
		// platform default charset, so the result depends on it.
		if (message.length() > 0) {
			byte[] data = message.getBytes();
			digest.update(data, 0, data.length);
		}

		String digestStr = new String();

		byte[] bytes = digest.digest();
		for (int i = 0; i < bytes.length; i++) {
			digestStr += Integer.toString((bytes[i] & 0xff) + 0x100, 16)
					.substring(1);
		}
		digestStr = digestStr.toUpperCase();
		return digestStr;
	}

	/**
	 * get the CRC value for the first 100 bytes of the passed file.
	 * 
	 * @param path
	 *            - File path
	 * @return crc value
	 */
	public static long shortCRCFile(String path) {
	    long result = 0;
		InputStream stream;
        try {
            // A timed-out open returns -1; the method returns 0 when the file cannot be opened or
            // a read fails.
            stream = createFileInputStream(path);
        } catch (CancellationException e) {
            return -1;
        }

		if (stream != null) {
			CRC32 crc = new CRC32();
			byte[] data = new byte[100];
			int pos = 0;

			try {
				int read;
				// Keeps reading until pos reaches 100 or end of file, so a file shorter than 100
				// bytes is checksummed whole.
				do {
					read = stream.read(data);
					if (read > 0) {
						crc.update(data, 0, read);
						pos += read;
					}
				} while (read != -1 && pos < 100);

				stream.close();
				result = crc.getValue();
			} catch (IOException e) {
				// nothing we can do
				try { stream.close(); } catch (IOException e2) { }
			}
		}
		return result;
	}

}
