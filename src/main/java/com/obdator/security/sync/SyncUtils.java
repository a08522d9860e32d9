/*
 * Static helpers for the sync feature: slash handling on path strings, finding writable secondary
 * storage roots, creating and pruning cache folders marked with a .nomedia file, and converting
 * dates between ISO 8601, JSON /Date(ms)/ and 14-digit yyyyMMddHHmmss strings. It also covers file
 * copy and recursive delete, MIME and size helpers, timestamp comparison and MD5 hashing. The only
 * shared state is the two storage-root constants and a concurrent map that caches MD5 results for
 * files over 512 MB. The folder getters call mkdirs on every call, so even the upload filter
 * touches the file system. Many methods swallow exceptions and return null, false, an empty string
 * or a default instead.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.obdator.security.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SyncUtils {
    private static final String TAG = "WebrootSecurity";

    /**
     * Computed once at class load with a trailing separator, so callers can append relative paths
     * such as "Android/data/" directly.
     */
    private static final String m_localExternalStorageRoot = addTrailingSlash(Environment.getExternalStorageDirectory().getPath());
    private static final String m_localEmmcRoot = addTrailingSlash("/mnt/emmc");
    /**
     * Maps a key built from path, modification time, length and the first kilobyte to the
     * full-file MD5; only files over 512 MB are cached, and the map is cleared once it holds more
     * than 200 entries.
     */
    private static final ConcurrentHashMap<String,String> md5hash = new ConcurrentHashMap<String,String>();

    private static final String UNITS_1B = "1 Byte";
    private static final String UNITS_BS = "Bytes";
    private static final String UNITS_KB = "KB";
    private static final String UNITS_MB = "MB";
    private static final String UNITS_GB = "GB";
    private static final int BYTES_1B = 1;
    private static final int BYTES_KB = 1024;
    private static final int BYTES_MB = (1024*1024);
    /**
     * 1024^3 = 1073741824 still fits in an int; formatSize compares a long length against these
     * values.
     */
    private static final int BYTES_GB = (1024*1024*1024);

    public static final String MIME_TYPE_IMAGE_PREFIX = "image/";
    public static final String MIME_TYPE_VIDEO_PREFIX = "video/";

    private SyncUtils() {}

    public static void LogException(Exception e, String classORunitName, String method) {
        Log.e(TAG, classORunitName + ":" + method + ": Exception: " + e.getClass().getName() + 
                "\n\tMessage: " + e.getMessage() + 
                "\n\tLocalized Message: " + e.getLocalizedMessage() + 
                "\n\tCause: " + e.getCause() + 
                "\n\tString: " + e.toString());
    }

    /**
     * Returns null unchanged; otherwise appends File.separator only when it is absent, so applying
     * it twice changes nothing.
     */
    public static String addTrailingSlash(String path) {
        if (path != null) {
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
        }

        return path;
    }

    /**
     * Strips only one separator, so "/a//" becomes "/a/"; null is returned unchanged.
     */
    public static String removeTrailingSlash(String path) {
        if (path != null) {
            if (path.endsWith(File.separator)) {
                int len = path.length() - 1;
                path = path.substring(0, len);
            }
        }

        return path;
    }

    public static String removeLeadingSlash(String path) {
        if (path != null) {
            if (path.startsWith(File.separator)) {
                path = path.substring(1);
            }
        }

        return path;
    }

    public static String getExternalStorageRoot() {
        return m_localExternalStorageRoot;
    }

    public static String getEmmcRoot() {
        return m_localEmmcRoot;
    }
    
    /**
     * Returns the entries of a fixed candidate list that exist, are writable and do not resolve to
     * the primary external storage or a folder inside it.
     */
    public static final List<String> getMountedStorageList() {
    	final  String[] hardcodedList = { "/emmc/",
    			"/mnt/external_sd/",
    			"/mnt/external1/",
    			"/mnt/extSdCard/",
    			"/mnt/sdcard/",
    			"/mnt/sdcard-ext/",
    			"/mnt/sdcard/bpemmctest/",
    			"/mnt/sdcard/external_sd/",
    			"/mnt/sdcard/_ExternalSD/",
    			"/mnt/Removable/MicroSD/",
    			"/Removable/MicroSD/",
    			tackSdPrefix("card/external_sd/"),
    			tackSdPrefix("card/_ExternalSD/"),
				tackSdPrefix("card/sd/"),
    	};
    	
    	List<String> result = new ArrayList<String>();
    	
    	String mainStorage = getExternalStorageRoot() ;
    	// If the primary root cannot be canonicalised, a placeholder that no real canonical path
    	// equals is used, so no candidate is mistaken for primary on that basis.
    	String mainCPath = getCanonicalPath(new File(mainStorage), "///non-existing-path") ;
    	
    	
    	for (String s : hardcodedList) {
    		// This is a plain string comparison; a candidate spelled differently from the primary
    		// root still reaches the canonical check below.
    		if (s.equals(mainStorage))  // skip primary storage
    			continue ;
    			
    		File f = new File(s) ;
    		
    		if (!f.exists() || !f.canWrite() )
    			continue ;
    		
    		// check if it's the same as primary storage by inspecting path. for ex. /mnt/sdcard/external-sd may be a symlink to /mnt/sdcard
    		String sCPath = getCanonicalPath(f, mainCPath) ;
    		// Testing the prefix with a trailing slash rejects folders inside primary storage
    		// without rejecting siblings, e.g. /mnt/sdcard-ext is kept when primary is
    		// /mnt/sdcard.
    		if (sCPath.equals(mainCPath) || sCPath.startsWith(addTrailingSlash(mainCPath)))
    			continue ;
    		
    		result.add(s) ;
    	}
    	return result ;
    }

    /**
     * Returns defaultPath when resolution throws, after logging the failure.
     */
    private static String getCanonicalPath(File f, String defaultPath) {
		try {
			defaultPath = f.getCanonicalPath() ;
		}
		catch (Exception e) {
			Log.e("Failed to get canonical path for storage root of " +  f.getPath(), e );
		}
		return defaultPath ;
    }
    
    private static String tackSdPrefix(String s) {
		return "/sd"+s ;
	}

	public static String getLocalPrivateRoot(Context context) {
        String result = getExternalStorageRoot() + "Android/data/" + context.getPackageName() + "/files/";

        // mkdirs returns true only when it created the folder now, so the .nomedia marker is
        // written once, on first creation.
        boolean fCreated = new File(result).mkdirs();
        if (fCreated) {
            createNomedia(result,false);
        }

        return result;
    }

    public static String getServerFileCacheFolder() {
        String folder = getExternalStorageRoot() + "webroot/servercache/";

        boolean fCreated = new File(folder).mkdirs();
        if (fCreated) {
            createNomedia(folder,false);
        }

        return folder;
    }

    public static String getThumbnailCacheFolder() {
        String folder = getExternalStorageRoot() + "webroot/thumbcache/";

        boolean fCreated = new File(folder).mkdirs();
        if (fCreated) {
            createNomedia(folder,false);
        }

        return folder;
    }

    /**
     * Deletes every direct child, including the .nomedia marker, then writes the marker again;
     * subdirectories that have content stay, because File.delete fails on them.
     */
    private static void clearThumbnailCache() {
        String folder = getThumbnailCacheFolder();

        try {
            File[] fs = new File(folder).listFiles();
            if (fs != null) {
                for (File f : fs) {
                    f.delete();
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to clear thumbnail cache", e);
        }

        createNomedia(folder,false);
    }

    /**
     * Empties the thumbnail cache, then deletes server-cache files that are empty or were last
     * modified more than olderThanMs ago; for example, 3600000 removes files untouched for over an
     * hour. Subdirectories are never removed.
     */
    public static void clearRemoteFileCacheFolder(long olderThanMs) {
        SyncUtils.clearThumbnailCache();

        String folder = getServerFileCacheFolder();

        try {
            Date nowDate = new Date();
            long nowTime = nowDate.getTime();

            File[] fs = new File(folder).listFiles();
            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    if (fs[i].isFile()) {
                        // The zero-length test also removes the empty .nomedia marker, which is
                        // why createNomedia runs after the loop.
                        if ((fs[i].length() == 0) || (fs[i].lastModified() < (nowTime - olderThanMs))) {
                            Log.v(TAG, "Deleting file from sync cache: " + fs[i].getName());
                            fs[i].delete();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to clear sync cache", e);
        }

        createNomedia(folder,false);
    }

    public static boolean excludeFromUpload(Context context, String filePath, String mustHaveMimeTypePrefix) {
        // filter out temp files from local codes
        return (filePath.startsWith(getLocalPrivateRoot(context)) ||
                filePath.startsWith(getServerFileCacheFolder()) ||
                // Don't upload anything under the app folder or the audio folders
                filePath.startsWith("/mnt/sdcard/webroot/") ||
                filePath.startsWith("/mnt/sdcard/MP3/") ||
                filePath.startsWith("/mnt/emmc/MP3/") ||
                // filter out any hidden files/folders (i.e., contains "/.")
                filePath.contains("/.") ||
                !getMimeTypeFromExtension(filePath).startsWith(mustHaveMimeTypePrefix));
    }

    /**
     * With forceDir false, a missing folder makes createNewFile throw, and the exception is
     * ignored. createNewFile leaves an existing marker untouched.
     */
    public static void createNomedia(String folder, boolean forceDir) {
        try {
            folder = SyncUtils.addTrailingSlash(folder);

            if (forceDir) {
                new File(folder).mkdirs();
            }

            new File(folder + ".nomedia").createNewFile();
        }
        catch (Exception e) {
        }
    }

    /**
     * Accepts strings of at least 20 characters ending in Z or a six-character offset such as
     * +hh:mm. It rewrites the zone as GMT plus the offset so the z pattern can parse it. Example:
     * a 20-character UTC string loses Z (19 left) and gains GMT-00:00 (9), giving 28; with .SSS
     * milliseconds, 24 characters become 32. Any parse failure returns null.
     */
    public static Date parseISO8601Date(String stringDateTime) {
        Date result = null;

        if ((stringDateTime != null) && (stringDateTime.length() >= 20)) {
            String localOffsetFormat = stringDateTime;
            if (stringDateTime.endsWith("Z")) {
                // provided date string is UTC, so replace the "Z" UTC timezone indicator by "GMT-00:00"
                localOffsetFormat = stringDateTime.substring(0, stringDateTime.length() - 1) + "GMT-00:00";
            } else {
                // add a GMT to the offset value portion of the string
                int len = (localOffsetFormat.length() - 6);
                String dateNtime = localOffsetFormat.substring(0, len);
                String gmtOffset = "GMT" + localOffsetFormat.substring(len);
                localOffsetFormat = dateNtime + gmtOffset;
            }

            try {
                // Both the Z and the offset forms reach 28 characters without milliseconds and 32
                // with them, so length 32 selects the .SSS pattern.
                if (localOffsetFormat.length() == 32) {
                    // milliseconds included
                    result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz").parse(localOffsetFormat);
                }
                else {
                    result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz").parse(localOffsetFormat);
                }
            }
            catch (Exception e) {
            }
        }

        return result;
    }

    public static String convertDateToYYYYMMDDhhmmss(Date d) {
        String result = null;

        if (d != null) {
            // Produces 14 digits in yyyyMMddHHmmss order in the default time zone; a null date
            // gives null.
            result = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", d);
        }

        return result;
    }

    public static Date convertYYYYMMDDhhmmssToDate(String yyyyMMddHHmmss) {
        Date result = null;

        try {
            if (yyyyMMddHHmmss != null) {
                // Parses in the default time zone, reversing convertDateToYYYYMMDDhhmmss; an
                // unparsable string yields null.
                result = new SimpleDateFormat("yyyyMMddHHmmss").parse(yyyyMMddHHmmss);
            }
        }
        catch (Exception e) {
        }

        return result;
    }

    public static String millisecondsToYYYYMMDDhhmmss(long milliseconds) {
        String result = null;

        Date d = new Date(milliseconds);
        result = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", d);

        return result;
    }
    
    /**
     * Converts the json date format ('/Date(...)/')
     * to a date object.
     * @param jsonDate date in json date format
     * 
     * @return date parsed from json datetime format.
     */
    public static Date jsonUtcDateToLocalDate(String jsonDate) {
        // Only the exact form /Date(n)/ with an optional minus sign is accepted; a form with a
        // zone offset after the number returns null. Example: /Date(1500)/ gives 1500 ms after the
        // epoch.
        Date result = null;

        if (jsonDate != null) {
            try {
                if (jsonDate.matches("\\/Date\\((-?\\d+)\\)\\/")) {
                    String tmp = jsonDate.replaceAll("^/Date\\(", "");
                    // After the prefix is stripped, tmp starts with the digits, so everything
                    // before the first ')' is the millisecond count; a value too large for a long
                    // throws and yields null.
                    long milliseconds = Long.parseLong(tmp.substring(0, tmp.indexOf(')')));
                    result = new Date(milliseconds);
                }
            }
            catch (Exception e) {
            }
        }

        return result;
    }

    public static String jsonUtcDateToLocalTimestamp(String jsonDate) {
        // A null or unrecognised input becomes a null date and so a null timestamp.
        String result = convertDateToYYYYMMDDhhmmss(jsonUtcDateToLocalDate(jsonDate));
        return result;
    }

    /**
     * Copies in 4 KB chunks and returns true only when the copy and both closes complete without
     * an exception. The finally blocks close the output stream first, then the input.
     */
    public static boolean copyFile(File srcFile, File dstFile) {
        boolean result = false;

        try {
            FileInputStream in = new FileInputStream(srcFile);
            try {
                FileOutputStream out = new FileOutputStream(dstFile);
                try {
                    int read = 0;
                    byte[] buf = new byte[(1024*4)];
                    while ((read = in.read(buf)) > 0) {
                        out.write(buf, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            result = true;
        }
        catch (Exception e) {

        }

        return result;
    }

    /**
     * Children go before their directory because File.delete fails on a non-empty directory. A
     * failed deletion does not stop the walk; it only makes the result false.
     */
    public static boolean deleteFileOrDirectoryRecursively(File f) {
        boolean result = true;

        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File childFile : files) {
                    if (childFile.isDirectory()) {
                        boolean w = deleteFileOrDirectoryRecursively(childFile);
                        if (!w) {
                            result = false;
                        }
                    } else {
                        boolean w = childFile.delete();
                        if (!w) {
                            result = false;
                        }
                    }
                }
            }
        }

        boolean x = f.delete();
        if (!x) {
            result = false;
        }

        return result;
    }

    /**
     * Examples: /a/b/ gives /a; /a gives / (the root separator is kept); abc, with no separator,
     * gives null.
     */
    public static String extractParentPathFromPath(String path) {
        String s = null;

        if (path != null) {
            path = removeTrailingSlash(path);

            int iSepIndex = path.lastIndexOf(File.separator);
            if (iSepIndex >= 0) {
                // Leave the "/" at the root directory
                if (iSepIndex == 0) {
                    iSepIndex += 1;
                }

                s = path.substring(0, iSepIndex);
            }
        }

        return s;
    }

    public static String getMimeTypeFromExtension(String filePath) {
        String result = null;
        int dotIndex = (filePath == null ? -1 : filePath.lastIndexOf('.'));
        if (dotIndex > 0) {
            String ext = filePath.substring(dotIndex+1).toLowerCase();
            if ("jpeg".equals(ext)) {
                result = "image/*";
            }
            else {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                result = mime.getMimeTypeFromExtension(ext);
            }
        }

        if (result == null) {
            result = "application/*";
        }

        return result;
    }

    public static String extractFileExtension(String filePath) {
        int dotIndex = (filePath == null ? -1 : filePath.lastIndexOf('.'));
        // Returns the text after the last dot with its case kept, or an empty string when there is
        // no dot or only a leading one.
        return (dotIndex > 0 ? filePath.substring(dotIndex+1) : "");
    }

    public static String extractFileName(String filePathOrName) {
        // Example: a/b.txt gives b.txt; null gives an empty string.
        String result = (filePathOrName != null ? filePathOrName : "");
        if (result.indexOf(File.separator) >= 0) {
            result = result.substring(result.lastIndexOf(File.separator) + 1);
        }
        return result;
    }

    public static String extractFilePath(String filePath) {
        // Same as extractParentPathFromPath, but an empty string replaces null.
        String result = extractParentPathFromPath(filePath);
        if (result == null) {
            result = "";
        }
        return result;
    }

    public static boolean isLocalFile(String linkORpath) {
    	if (linkORpath == null) {
    		return false;
    	}
    	// Only strings starting with a slash count as local paths; a URL or a relative path does
    	// not.
    	return linkORpath.startsWith("/");
    }

    /**
     * The thresholds are 50 GB, 20 MB and 1 KB, so 30 MB reports MB but 10 MB reports KB.
     */
    public static String getBestUnitForBytes(long size) {
    	String result = UNITS_BS;
    	if (size >= ((1024L*1024L)*50L*1024L)){
    		result = UNITS_GB;
    	} else if (size >= ((1024*1024)*20)) {
    		result = UNITS_MB;
    	} else if (size >= 1024) {
    		result = UNITS_KB;
    	}
    	return result;
    }

    public static Integer getSizeOfUnit(String unit) {
    	// Unknown unit names fall back to 1 byte.
    	Integer result = BYTES_1B;
    	if (unit.compareTo(UNITS_GB) == 0) {
    		result = BYTES_GB;
    	} else if (unit.compareTo(UNITS_MB) == 0) {
    		result = BYTES_MB;
    	} else if (unit.compareTo(UNITS_KB) == 0) {
    		result = BYTES_KB;
    	} else if (unit.compareTo(UNITS_BS) == 0) {
    		result = BYTES_1B;
    	}
    	return result;
    }

    public static String formatLastModified(String yyyyMMddhhmmss) {
        String result = "";

        try {
            Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(yyyyMMddhhmmss);
            // %tD %tr gives MM/dd/yy followed by a 12-hour time with AM/PM; an unparsable input
            // leaves the empty string.
            result = String.format("%1$tD %1$tr", d);
        }
        catch (Exception e) {
        }

        return result;
    }

    /**
     * Examples: "1536" gives 1.50 KB, "1" gives 1 Byte, "0" gives 0 Bytes; non-numeric input
     * yields an empty string. The decimal separator follows the default locale.
     */
    public static String formatSize(String lengthStr) {
        String result = "";

        final String pattern = "%.2f %s";

        try {
            long length = Long.parseLong(lengthStr);

            if (length >= BYTES_GB) {
                result = String.format(pattern, (float)length/BYTES_GB, UNITS_GB);
            }
            else if (length >= BYTES_MB) {
                result = String.format(pattern, (float)length/BYTES_MB, UNITS_MB);
            }
            else if (length >= BYTES_KB) {
                result = String.format(pattern, (float)length/BYTES_KB, UNITS_KB);
            }
            else if (length == 1) {
                result = UNITS_1B;
            }
            else {
                result = String.format("%d %s", length, UNITS_BS);
            }
        }
        catch (Exception e) {
        }

        return result;
    }

    public static int compareTimestamps(String serverTimestamp, File localFile) {
        Date serverDate = SyncUtils.convertYYYYMMDDhhmmssToDate(serverTimestamp);
        // An unparsable server timestamp is treated as the current time.
        if (serverDate == null) {
            serverDate = new Date();
        }
        return SyncUtils.compareTimestamps(serverDate.getTime(), localFile);
    }

    /**
     * Compares whole seconds and returns -1 when the server time is older than the local file, 1
     * when it is newer, 0 when equal. When the server second is odd, a gap of up to one second
     * counts as equal: server 101 s against local 100 s gives 0, while server 100 against local
     * 101 gives -1.
     */
    public static int compareTimestamps(long servertimeSinceEpocMS, File localFile) {
        int result = 0;

        long serverTime = (servertimeSinceEpocMS / 1000L);
        long localTime = (localFile.lastModified() / 1000L);
        boolean equal = false;

        // Allow a file with an odd number timestamp to have an error of +/- 1 seconds
        if ((serverTime % 2) > 0) {
            long diff = (serverTime - localTime);
            if ((-1 <= diff) && (diff <= 1)) {
                equal = true;
            }
        }

        if (!equal) {
            if (serverTime < localTime) {
                result = -1;
            } else if (serverTime > localTime) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Files over 512 MB are looked up in the cache by a cheap key so unchanged large files are not
     * read in full again; smaller files are always hashed in full. Returns the uppercase hex
     * digest, or an empty string when hashing fails.
     */
    public static String computeMD5Hash(File f) {
        String md5Hash = "";

        try {
            if (f.length() > (1024*1024)*512) {
                String md5key = computeMD5key(f);
                md5Hash = md5hash.get(md5key);

                if (md5Hash == null) {
                    // Try to prevent the cache from growing too big
                    if (md5hash.size() > 100) {
                        Log.e("md5hash size is getting too big: " + md5hash.size());
                        if (md5hash.size() > 200) {
                            md5hash.clear();
                        }
                    }

                    md5Hash = computeMD5value(f);
                    // An empty result means hashing failed, so it is not cached.
                    if (md5Hash.length() > 0) {
                        md5hash.put(md5key, md5Hash);
                    }
                }
            } else {
                md5Hash = computeMD5value(f);
            }
        }
        catch (Exception e) {
            // If the key cannot be computed, the full hash is still computed and returned.
            md5Hash = computeMD5value(f);
        }

        return md5Hash;
    }

    /**
     * The key digests the canonical path, modification time and length, plus whatever the first
     * read returns, at most 1 KB.
     */
    private static String computeMD5key(File f) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");

        byte[] id = (f.getCanonicalPath() + f.lastModified() + f.length()).getBytes();
        md.update(id);

        InputStream fis = new FileInputStream(f);
        try {
            byte[] buffer = new byte[1024];

            int numRead = fis.read(buffer);
            if (numRead > 0) {
                md.update(buffer, 0, numRead);
            }
        } finally {
            fis.close();
        }

        String hash = "";
        byte[] b = md.digest();
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps two with any leading
            // zero: 0x0a becomes 10a, then 0a.
            hash += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }

        return hash.toUpperCase();
    }

    private static String computeMD5value(File f) {
        String hash = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            InputStream fis = new FileInputStream(f);
            try {
                byte[] buffer = new byte[1024];
                int numRead;

                // Reads until end of stream (-1); a zero-length read adds nothing to the digest.
                do {
                    numRead = fis.read(buffer);
                    if (numRead > 0) {
                        md.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
            } finally {
                fis.close();
            }

            byte[] b = md.digest();

            for (int i = 0; i < b.length; i++) {
                hash += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
            }

            hash = hash.toUpperCase();
        }
        catch (Exception e) {
        }

        return hash;
    }

    /**
     * Passed through transfer to DeviceDataSource to report progress and poll for cancellation.
     */
    public interface FileProgressCallBack {
        public boolean reportProgress(long totalBytesTransfered, long totalFileSize);
        public boolean getCanceled();
    }

}
