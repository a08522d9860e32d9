package com.obdator.engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.obdator.security.AppPreferences;

import com.obdator.engine.ScannerListener.ScanProgressEventType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner is the API that allows you to scan files, directories, installed
 * applications, and storage locations on an Android device.
 */
public class Scanner {
    /**
     * All members are static, so no instance is ever made.
     */
    private Scanner() {
    }

    private static final String TAG = "WebrootSecurity";

    //Start Object that all threads lock on to prevent multiple threads from updating the scan results cache at the same time. DO NOT REMOVE
    private static Object m_cacheSync = new Object();

    /**
     * Compared with the current definitions version on every lookup. Once they differ, the whole
     * cache is emptied.
     */
    private static String m_cacheDefFileVersion = "";/*Stores the version of the definition file being used by the scan results cache. If
    a new definition file is loaded the cache must be purged */
    private static HashMap<String, JSONObject> m_scanResultsCache = new HashMap<String, JSONObject>();// Cached scan results keyed by file path
    //End Object that all threads lock on to prevent multiple threads from updating the scan results cache at the same time. DO NOT REMOVE

    private static Integer m_threatsFound = 0;// The number of potential threats found during a scan
    private static Integer m_appsScanned = 0;// The number of apps scanned
    private static Integer m_filesScanned = 0;// The number of files scanned

    // The extensions of files the scanner should perform a hash scan on.
    private static String[] m_fileExtensionsToHash = { ".arsc", ".bin", ".jar", ".dex" };

    /**
     * Every read and change of this list is done while holding the list itself.
     */
    private static ArrayList<ScannerListener> m_listeners = new ArrayList<ScannerListener>();
    private static ScannerInternalDelegate m_internalDelegate = null;

    // the number of times we are willing to recreate the scan results cache if an exception occurs during processing
    // it means something might be wrong with one of the cached objects or with the cache as a whole
    // we would like to be able to recreate it if something goes wrong to avoid the engine going into an infinite loop
    // when something goes wrong, however, we don't want to recreate the cache an unlimited number of times
    private static int recreateScanResultsCacheMaxCount = 5;

    private static String m_myVersion = null;

    private static Context m_context;

    private static Thread m_scanThread;

    private static Object m_scanSync = new Object();
    private static boolean m_scanInProgress;
    private static WakeLock m_wakeLock;
    /**
     * Set by cancelScan; cleared when a scan starts and by finalizeScan when the scan thread ends.
     */
    private static boolean m_cancelScanRequest = false;

    /**
     * Counts files already scanned on external storage, for the progress percentage.
     */
    private static long m_currentFileOnSDCard = 0;// A way to keep track of the number of files examined during a scan
    /**
     * Filled by the counting pass before the storage scan and used as the progress denominator.
     */
    private static long m_filesOnSDCard = 0;// The number of files discovered on the SDCard if one exists

    public static final String ACTION_SCAN_STATE_CHANGED = "com.obdator.security.action.SCAN_STATE_CHANGED";
    private static ScannerListener m_oneOffListener = null;

    private static synchronized void incrementAppsScanned() {
        m_appsScanned++;
    }

    private static synchronized void incrementFilesScanned() {
        m_filesScanned++;
    }

    /**
     * Adds one to the number of possible malicious packages found during a
     * scan.
     */
    private static synchronized void incrementThreatsFound() {
        incrementThreatsFound(1);
    }

    /**
     * Adds count, which may be 0 when no cloud threats were found.
     */
    private static synchronized void incrementThreatsFound(int count) {
        m_threatsFound += count;

        Logging.d("incrementThreatsFound: " + m_threatsFound);
    }

    // Resets several of the Scanner counters to zero.
    private static synchronized void resetCounters() {
        m_threatsFound = 0;
        m_appsScanned = 0;
        m_filesScanned = 0;
    }

    /**
     * Checks to see if a package is installed or not.
     * 
     * @param context
     *            The context to perform the lookup under
     * @param packageName
     *            The package name to use for the lookup
     * 
     * @return True if package is installed, otherwise false.
     */
    public static boolean packageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Recreates the scan results cache if and only if it has not been recreated more than
     * <code>recreateScanResultsCacheMaxCount</code> times.
     */
    private static void recreateScanResultsCache() {
        // The counter is static and never restored, so at most 5 fresh maps are made for the life
        // of the process. After that, a failing lookup leaves the map as it is and only reports a
        // miss.
        if (recreateScanResultsCacheMaxCount > 0) {
            // we are allowing it to recreate the cache so decrement the number of times we can recreate it
            recreateScanResultsCacheMaxCount -= 1;

            // recreate the scan results cache
            m_scanResultsCache = new HashMap<String, JSONObject>();
        }
    }

    /**
     * <p>
     * Checks if the application exists in the scan results cache. Also checks if the definitions
     * used for the cache match the current definitions.
     * </P>
     * 
     * <p>
     * If the application cannot be found in the cache, or the version of the definitions
     * do not match current definitions then it is to be treated as if this application has never been seen
     * before.
     * </p>
     * 
     * @param context
     *            Interface to global Android information.
     * @param filePath
     *            Full path to apk.
     * @param shortCrc
     *            short CRC of the apk.
     * @return JSONObject containing the cached information, otherwise null.
     */
    private static JSONObject checkCache(Context context, String filePath, long shortCrc) {
        String currentDefVersion = Definitions.getDefsVersion(context);
        synchronized (m_cacheSync) {
            try {
                // Any change of definitions version clears every entry and returns null. Results
                // computed under older definitions are therefore never reused.
                if (m_cacheDefFileVersion.equals(currentDefVersion) == false) {
                    /*We have loaded a new defs file and the cache needs to be purged, most likely
                    due to a new definitions file being downloaded. */

                    m_scanResultsCache.clear();
                    m_cacheDefFileVersion = currentDefVersion;
                    return null;
                } else if (m_scanResultsCache.containsKey(filePath) == true) {
                    JSONObject metadata = m_scanResultsCache.get(filePath);

                    /*Short crc comparison against existing value in hashmap. 
                    If crc is different then the content of the file has been changed and needs to be rescanned. */
                    if (shortCrc == metadata.getLong("shortCrc") && shortCrc != 0) {
                        Logging.v(filePath + " in cache.  Skipping.");
                        return metadata;
                    }
                }
            } catch (Exception e) {
                Logging.e("Exception accessing scanResultsCache");
                // This runs while m_cacheSync is held, so the map is swapped under the same lock
                // that guards every read and write.
                recreateScanResultsCache();
            }

            return null;
        }
    }

    /**
     * <p>
     * Adds an application or file to the scan results cache.
     * </p>
     * 
     * <p>
     * This allows later scans to reuse the calculated information as long as the file and the definitions are
     * unchanged.
     * </p>
     * 
     * @param context
     *            Interface to global Android information.
     * @param filePath
     *            Full path to apk.
     * @param shortCrc
     *            the calculated short CRC value.
     * @param installedApp
     *            true if the entry belongs to an installed application
     * @param packageName
     *            May be null or empty if this is a file scan with a corresponding md5, otherwise must be set
     * @param md5
     *            the md5 of the file, may be null
     * @param certCheckSumList
     *            checksums of the certificates, may be empty
     */
    protected static void addToCache(Context context, String filePath, long shortCrc, boolean installedApp,
            String packageName, String md5, JSONArray certCheckSumList) {
        Logging.d("Adding " + filePath + " to cache");
        try {
            JSONObject metadata = new JSONObject();
            // org.json drops a key whose value is null, so an entry stored with a null md5 or
            // packageName has no such key. A later getString on it throws JSONException instead of
            // returning null.
            metadata.put("shortCrc", shortCrc);
            metadata.put("installedApp", installedApp);
            metadata.put("packageName", packageName);
            metadata.put("md5", md5);
            metadata.put("filePath", filePath);
            metadata.put("certChecksums", certCheckSumList);
            // The metadata is built outside the lock, and only the map update is held under it. A
            // second entry for the same path replaces the first.
            synchronized (m_cacheSync) {
                m_scanResultsCache.put(filePath, metadata);
            }
        } catch (JSONException e) {
            // Should never get here, caught explicitly if it happens
            Logging.d("addToCache failed with JSONException");
        }
    }

    protected static void addToCache(Context context, String filePath, long shortCrc, boolean installedApp,
            String packageName, String md5, ArrayList<Cert> certList) {
        // certList must not be null, since its size is read directly.
        JSONArray certCheckSumList = new JSONArray();
        for (int i = 0; i < certList.size(); i++) {
            certCheckSumList.put(certList.get(i).getCertChecksum());
        }
        addToCache(context, filePath, shortCrc, installedApp, packageName, md5, certCheckSumList);
    }

    /**
     * Scans an installed application for malicious activity.
     * <p>
     * You should only call scanPackage from within a service or async task.
     * </p>
     * 
     * @param context
     *            The context to perform the lookup under
     * @param packageName
     *            The installed package to scan.
     * @return True if malicious package found, otherwise returns false.
     */
    public static boolean scanPackage(Context context, String packageName) {
        EngineLicenseManager.checkLicenseValid(context);
        // Returns true only when a definition matched. The cloud check runs synchronously, so its
        // result is counted too.
        return scanPackage(context, packageName, false, null, null, null, null, true) != null;
    }

    /**
     * <p>
     * Scans an individual application for malicious activity.
     * </p>
     * <p>
     * You should only call scanPackage from within a service or async task.
     * </p>
     * 
     * @param context
     *            The context to perform the lookup under
     * @param packageName
     *            The installed package to scan, may also be null to specify a file scan.
     * @param calledFromFileScanner
     *            Is called for a file scan, so some calculations do not need to be performed
     * @param fileHash
     *            the MD5 of a file if available
     * @param manifest
     *            the manifest if parsed already, null otherwise
     * @param certList
     *            the cert list if parsed already
     * @param filePath
     *            Optional, used if the app is not from a package on the phone, the filePath can be set
     * @param synchronousCloudScan
     *            When true the cloud scan is performed immediately, otherwise the app is added to the cloud scan
     *            queue.
     * @return DefinitionMatch object if malicious package found, otherwise returns null.
     */
    private static DefinitionMatch scanPackage(Context context,
                                               String packageName,
                                               boolean calledFromFileScanner,
                                               String fileHash,
                                               String manifest,
                                               ArrayList<Cert> certList,
                                               String filePath,
                                               boolean synchronousCloudScan) {
        MemoryManager.checkMemory(context);
        
        boolean detected = false;
        //List of matches that we will process individually to remove items not necessary to report
        ArrayList<DefinitionMatch> definitions = new ArrayList<DefinitionMatch>();
        DefinitionMatch definition = null;

        boolean updatePerScanThreatLists = true;
        boolean hashScan = true;

        String md5 = null;
        long shortCrc = 0;

        String packageFilePath = "";
        ApplicationInfo appInfo = null;

        try {
            JSONObject fileMetadata = null;

            try {
                if (packageName == null) {
                    Logging.e("Scanning app: " + (m_appsScanned + 1) + " -- packageName is null");
                }
                /*The packagemanager returns a packageInfo instance.  We need to get the application info
                in order to proceed. */
                appInfo = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
                Logging.v("Scanning app: " + (m_appsScanned + 1) + " [" + myVersion(context) + ":"
                        + Definitions.getDefsVersion(context) + "] " + packageName);

                if (appInfo == null) {
                    Logging.w("ApplicationInfo is null for " + packageName + " in scanPackage");

                } else {
                    packageFilePath = appInfo.sourceDir;

                    //Begin: Short crc calculation and comparison
                    shortCrc = HashUtils.shortCRCFile(packageFilePath);
                    // A CRC of -1 means the file could not be read. Returning null skips every
                    // check, but the finally block below still logs the entry and notifies
                    // listeners.
                    if (shortCrc == -1) {
                        return null;
                    }

                    fileMetadata = checkCache(context, packageFilePath, shortCrc);
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (filePath != null) {
                    packageFilePath = filePath;
                     
                }
                Logging.w("NameNotFoundException trying to get package path for " + packageName + " in scanPackage");
                shortCrc = 0;
            }
 
            // On a cache hit, local matching is skipped entirely. Only the cloud check is
            // repeated, using the md5, package name and certificate checksums stored with the
            // entry.
            if (fileMetadata != null) {
                if (MalwareIgnoreList.indexOfApp(context, packageName) < 0) {
                    /*The application has already been scanned with the current definitions, only the cloud scan
                    remains to be done. */
                    try {
                        if (synchronousCloudScan) {
                            definition =
                                    CloudScanner.synchronousCloudScan(context,
                                            fileMetadata.getString("md5"),
                                            fileMetadata.getString("packageName"),
                                            fileMetadata.getJSONArray("certChecksums"));

                            if (definition != null) {
                                definitions.add(definition);
                                detected = true;
                                if (!calledFromFileScanner) {
                                    MalwareFoundAppList.addPackage(context, packageName, definition);
                                    incrementThreatsFound();
                                }
                            }
                        } else {
                            CloudScanner.addToCloudScanQueue(context,
                                    fileMetadata.getString("packageName"),
                                    fileMetadata.getString("filePath"),
                                    fileMetadata.getString("md5"), !calledFromFileScanner,
                                    fileMetadata.getJSONArray("certChecksums"), shortCrc);
                        }
                    } catch (JSONException e) {
                        // Should only happen if the JSON was improperly created or modified
                        Logging.d("Exception trying to perform synchronous cloud scan on cache item");
                    }
                }
            } else {
                /*The application has not been previously scanned and our only additional known information may be file related. */
                if (calledFromFileScanner) {
                    // The caller already hashed the file and records file detections in its own
                    // list. So the hash scan and the per-scan app list are both turned off here.
                    hashScan = false;
                    updatePerScanThreatLists = false;
                } else {
                    manifest = ManifestExtractor.getManifest(context, packageName);
                    certList = CertExtractor.getCerts(context, packageName);
                }

                // The manifest is normalised to an empty string, so the length check below skips
                // manifest matching for it.
                if (manifest == null || manifest.equals("")) {
                    Logging.w("Unable to acquire Manifest for: " + packageName);
                    manifest = "";
                }

              //Begin: Scan plugin processing
                    if (m_internalDelegate != null) {
                        HashMap<String, String> certs = new HashMap<String, String>();
                        if (certList != null) {
                            for (int i = 0; i < certList.size(); i++) {
                                certs.put(certList.get(i).getCertName(), certList.get(i).getCertAsBase64());
                            }
                        }
                        // Whatever the delegate returns becomes md5. The hash and cloud steps
                        // below reuse it and only hash the file themselves when it is null.
                        md5 =
                                m_internalDelegate.processWarnData(packageName, appInfo, fileHash, manifest,
                                        certs);

                    }

                    //Begin: Primary heuristics
                    /*If the application is in the ignore list then we are done scanning. */
                    if (MalwareIgnoreList.indexOfApp(context, packageName) < 0) {
                        //Begin Local scanner processing
                        definition = Definitions.packageNameDefMatch(context, packageName);

                        if (definition != null) {
                            definitions.add(definition);
                        }

                        definition = Definitions.regExDefMatch(context, packageName);

                        if (definition != null) {
                            definitions.add(definition);
                        }

                        if (manifest != null && manifest.length() > 0) {
                        	definition = Definitions.manifestMatch(context, manifest);

	                        if (definition != null) {
	                            definitions.add(definition);
	                        }
	                    }

                        if (certList != null) {
                            definition = Definitions.certMatch(context, certList);

                            if (definition != null) {
                                definitions.add(definition);
                            }

                        }

                        //Begin: Hash calculation and matching. 
                        if (hashScan && !packageFilePath.equals("")) {
                            if (md5 == null) {
                                md5 = HashUtils.hashFile2MD5(packageFilePath);
                            }

                            definition = Definitions.hashMatch(context, md5);

                            if (definition != null) {
                                definitions.add(definition);
                            }
                        }

                        //Begin: Cloud scanner processing 
                        /*No local definition matched, so the app is handed to the cloud scanner. */
                        if (definitions.size() == 0 && !packageFilePath.equals("")) {
                            if (md5 == null) {
                                md5 = HashUtils.hashFile2MD5(packageFilePath);
                            }

                            if (certList == null || certList.size() == 0) {
                                certList = CertExtractor.getCerts(context, packageName);
                            }

                            // Queued requests are sent and counted by processCloudScanResults, not
                            // here.
                            if (synchronousCloudScan) {
                                definition = CloudScanner.synchronousCloudScan(context, md5, packageName, certList);

                                if (definition != null) {
                                    definitions.add(definition);
                                }
                            } else {
                                CloudScanner.addToCloudScanQueue(context, packageName, packageFilePath, md5,
                                    !calledFromFileScanner, certList, shortCrc);
                            }    		
                        }

                        // Only local matches and a synchronous cloud result count here. Queued
                        // cloud scans are counted later by processCloudScanResults.
                        detected = definitions.size() > 0;

                        if (detected) {
                            // definitions is non-empty here, as filterMultipleDefinitionMatches
                            // requires.
                            definition = filterMultipleDefinitionMatches(context, definitions);
                            if (updatePerScanThreatLists) {
                                MalwareFoundAppList.addPackage(context, packageName, definition);
                            }
                            // File-scanner callers count the threat themselves in scanFile, so
                            // counting here as well would count it twice.
                            if (!calledFromFileScanner) {
                                incrementThreatsFound();
                            }
                            Logging.i(String.format("Malware application found [%s]: %s", definition.getDefinitionID(),
                                    packageName));
                        } else if (updatePerScanThreatLists && !packageFilePath.equals("") && shortCrc != 0) {
                            addToCache(context, packageFilePath, shortCrc, !calledFromFileScanner, packageName, md5,
                                    certList);
                        }
                    }
                    //End: Primary heuristics
            }

            return definition;

        } finally {
            // The log call is wrapped so that a logging failure cannot replace the result or an
            // exception already in flight. The inner finally notifies listeners on every exit
            // path, including early returns.
            try {
                ScanLog.addEntry(filePath, packageName, definition);
            } catch (Exception e) {
                // A failure to log must not affect the scan result
            } finally {
                // File scans are reported through tellListenersFileScanned in scanFile instead.
                if (!calledFromFileScanner) {
                    tellListenersPackageScanned(packageName, detected,
                            definition != null ? definition.getDefinitionID() : null);
                }
            }
        }
    }

    /**
     * Sends the currently queued up packages to the cloud for scanning and counts the threats found
     */
    private static void processCloudScanResults(Context context) {
        // Processes any cloud scan queuing that may still need to happen
        try {
            CloudScanner.processCloudScanQueue(m_context);
            // Wait for the cloud scans to finish
            while (CloudScanner.cloudScansInProgress()) {
                // Polls every 500 ms with no timeout, until the cloud scanner reports that nothing
                // is in flight. An interrupt ends the wait and skips the counting below.
                Thread.sleep(500);
            }
            // Threats found by queued cloud scans are added to the scan totals only here.
            int threatsDetected = CloudScanner.processCloudScanResults(context, true);
            incrementThreatsFound(threatsDetected);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns the first match that is not a PUA, or the first match if all of them are PUAs
     * 
     * @param context
     *            Android context
     * @param resultList
     *            The definitions that matched
     */
    private static DefinitionMatch filterMultipleDefinitionMatches(Context context, List<DefinitionMatch> resultList) {
        // Example: for matches [PUA, malware, PUA] this returns the malware match at index 1. If
        // all three are PUA it returns index 0. An empty list throws IndexOutOfBoundsException
        // from get(0).
        if (resultList.size() > 1) {
            for (int i = 0; i < resultList.size(); i++) {// We are checking each definition's category, if one is not PUA we return
                if (!resultList.get(i).getDefinitionMetadata().getCategory().isPUA()) {
                    return resultList.get(i);
                }
            }
        }
        return resultList.get(0);
    }

    /**
     * Returns the current version name for the currently installed application. Used mostly for logging at this point.
     * 
     * @param context
     *            Used for getting access to a <code>PackageManager</code> instance
     * 
     * @return String representation of the currently installed application's version number.
     */
    private static String myVersion(Context context) {
        // The version is read once and kept. A failed lookup is stored as "X" and never retried.
        if (m_myVersion == null) {
            try {
                m_myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                m_myVersion = "X";// Set to 'X' so that we know it was an exception rather than a null app name
            }
        }

        return m_myVersion;
    }

    /**
     * Returns the filename for the provided full-path
     * 
     * @param fullPath
     *            Full path to a file, the needed information to extract the file name
     * 
     * @return The file-name from the full-path
     */
    private static String extractFileName(String fullPath) {
        // Example: "/sdcard/a/b.apk" gives "b.apk". A path without "/" is returned unchanged.
        if (fullPath.indexOf("/") >= 0) {
            return fullPath.substring(fullPath.lastIndexOf("/") + 1);
        }

        return fullPath;
    }

    /**
     * Checks the build tags and an arbitrary collection of locations which are commonly root locations. If we find the
     * su file in place it's a great warning that this phone is in fact rooted.
     * 
     * @return True if this device has a *su* file or test-keys, otherwise false.
     */
    public static boolean isRootAvailable() {
        boolean retValue = false;
        // The test-keys build tag alone is enough, and the su locations are then not checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            retValue = true;
        } else {
            String[] locations =
                    { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
                            "/system/sd/xbin/" };

            for (String location : locations) {

                // Example: the first location checked is "/sbin/su".
                File file = new File(location + "su");
                if (file.exists()) {
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * <p>
     * Scans a file and returns true if malicious, otherwise false.
     * </p>
     * <p>
     * You should only call scanFile from within a service or async task.
     * </p>
     * 
     * @param filePath
     *            The full path and filename for the file to scan.
     * @return True if malicious file found, otherwise returns false.
     */
    public static boolean scanFile(Context context, String filePath) {
        return scanFile(context, filePath, true, true);
    }

    protected static boolean scanFileDontUseCache(Context context, String filePath) {
        // Always does the full scan and leaves no cache entry behind.
        return scanFile(context, filePath, true, false);
    }

    private static boolean scanFile(Context context, String filePath, boolean synchronousCloudScan, boolean useCache) {
        boolean detected = false;
        DefinitionMatch definition = null;

        Logging.v("Scanning file: " + (m_filesScanned + 1) + " [" + myVersion(context) + ":"
                + Definitions.getDefsVersion(context) + "] " + filePath);
        
        EngineLicenseManager.checkLicenseValid(context);

        MemoryManager.checkMemory(context);

        try {
            long shortCrc = HashUtils.shortCRCFile(filePath);
            if (shortCrc == -1) {
                return false;
            }
            JSONObject fileMetadata = null;
            if (useCache) {
                fileMetadata = checkCache(context, filePath, shortCrc);
            } else {
                // A CRC of 0 is never looked up or cached, so this scan always runs in full and
                // leaves no cache entry.
                shortCrc = 0;
            }
            String fileMd5 = null;
            // APKs and files with selected extensions are hashed
            if (shouldHashFile(filePath)) {
                if (fileMetadata != null) {
                    try {
                        // Entries cached by the plain-file path hold no md5, because a null md5 is
                        // not stored. getString then throws and the file is hashed again.
                        fileMd5 = fileMetadata.getString("md5");
                    } catch (JSONException e) {
                        fileMd5 = HashUtils.hashFile2MD5(filePath);
                    }
                } else {
                    fileMd5 = HashUtils.hashFile2MD5(filePath);
                }

                // Ignored files return before any matching. The finally block still reports them
                // to listeners as not detected.
                if (MalwareIgnoreList.indexOfFileByNameOrHash(context, filePath, fileMd5) >= 0) {
                    return detected;
                }

                PackageManager packageManager = context.getPackageManager();

                PackageInfo packageInfo = null;
                try {
                    // A file that is not a readable package, or that throws or runs out of memory
                    // while being parsed, leaves packageInfo null. It is then handled as a plain
                    // hashed file.
                    packageInfo = packageManager.getPackageArchiveInfo(filePath, 0);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    System.gc();
                }

                if (packageInfo != null) {
                	if (MalwareIgnoreList.indexOfApp(context, packageInfo.packageName) >= 0) {
                		return detected;
                	}
                        
                    // On a cache miss the archive's manifest and certificates are extracted and
                    // passed on. On a hit, nulls are passed and the archive is not parsed again.
                    if (fileMetadata == null) {
                        String manifest = ManifestExtractor.getManifest(filePath);
                        ArrayList<Cert> certList = CertExtractor.getCerts(filePath);
    
                        definition =
                                scanPackage(context, packageInfo == null ? null : packageInfo.packageName, true, fileMd5,
                                        manifest, certList, filePath, synchronousCloudScan);
                    } else{
                        definition =
                                scanPackage(context, packageInfo == null ? null : packageInfo.packageName, true, fileMd5, null,
                                        null, filePath, synchronousCloudScan);
                    }

                    if (definition != null) {
                        MalwareFoundFileList.addFile(context, filePath, definition);
                        incrementThreatsFound();
                        detected = true;// The app was flagged as either a warning or real malware
                    }
                }

                // scanPackage is told it runs for the file scanner, which turns its own hash step
                // off. The hash match for a hashed file, APK or not, is done here instead, and
                // only on a cache miss.
                if (!detected && fileMetadata == null) {
                    DefinitionMatch hashDefinition = Definitions.hashMatch(context, fileMd5);

                    if (hashDefinition != null) {
                        Logging.i("Malware file found [A]: " + filePath);
                        MalwareFoundFileList.addFile(context, filePath, hashDefinition);
                        incrementThreatsFound();
                        ScanLog.addEntry(filePath, packageInfo == null ? null : packageInfo.packageName, hashDefinition);
                        detected = true;
                    } else {
                        ScanLog.addEntry(filePath, null, null);
                    }
                }
            } else {
                // Files that are not hashed are checked against the ignore list by path only.
                if (MalwareIgnoreList.indexOfFile(context, filePath) >= 0) {
                    return false;
                }
            }

            // The file-name match runs for every uncached file not yet detected, hashed or not.
            if (!detected && fileMetadata == null) {
                definition = Definitions.fileNameMatch(context, extractFileName(filePath));
                if (definition != null) {
                    MalwareFoundFileList.addFile(context, filePath, definition);
                    incrementThreatsFound();
                    Logging.i("Malware file found [B]: " + filePath);
                    detected = true;
                } else if (shortCrc != 0) {
                    Logging.d("Matched def: " + definition);
                    // Plain-file entries are cached without md5 or package name and with an empty
                    // certificate array.
                    addToCache(context, filePath, shortCrc, false, null, null, new JSONArray());
                }
                ScanLog.addEntry(filePath, null, definition);
            }
        } finally {
            // Listeners are told about every call, including ignored files and files whose CRC
            // could not be read.
            tellListenersFileScanned(filePath, detected, definition != null ? definition.getDefinitionID() : null);
        }

        return detected;
    }

    /**
     * Performs a detection function of the file type we are working with. There is a little bit of tricky business to
     * this function as some applications do not end in a proper extension name with the actual binary name meaning the
     * best way to go about the check is to check the data contents rather than the extension.
     * 
     * @param filePath
     *            The full path to the file.
     * @return True if the file starts with the ZIP signature, otherwise returns false.
     */
    protected static boolean isAPK(String filePath) {
        InputStream inputStream = null;
        boolean returnValue = false;

        try {
            try {
                inputStream = new FileInputStream(filePath);

                // APKs are ZIP archives, which start with "PK"
                byte[] headerData = new byte[2];

                int bytesRead = inputStream.read(headerData, 0, headerData.length);
                // ZIP archives, and therefore APKs, begin with the bytes "PK". A file shorter than
                // 2 bytes is not an APK.
                returnValue = bytesRead == headerData.length && headerData[0] == 0x50 && headerData[1] == 0x4B;
            } catch (FileNotFoundException e) {
                returnValue = false;
            } catch (IOException e) {
                Logging.e("Problem reading from file in isAPK", e);
                returnValue = false;
            } finally {
                try {
                    // If the stream was never opened, inputStream is null. The resulting
                    // NullPointerException is caught by the outer handler and returnValue stays
                    // false.
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        } catch (NullPointerException e) {
            if (filePath != null) {
                Logging.w(String.format("Unable to determine isApk for %s:", filePath));
            } else {
                Logging.w("Unable to determine isApk for unknown filename");
            }
        }

        return returnValue;
    }

    /**
     * Checks to see if the file should be hashed or not.
     * 
     * @param filePath
     *            The full path to the file.
     * @return True if the file qualifies to be hashed, otherwise returns false.
     */
    private static boolean shouldHashFile(String filePath) {
        // APKs are always hashed. Other files are hashed only when their name ends in one of
        // m_fileExtensionsToHash, so "classes.dex" is hashed and "photo.jpg" is not.
        boolean returnValue = true;

        if (isAPK(filePath) == false) {
            for (int i = 0; i < m_fileExtensionsToHash.length; i++) {
                if (filePath.endsWith(m_fileExtensionsToHash[i])) {
                    returnValue = true;
                    break;
                }
                returnValue = false;
            }
        }

        return returnValue;
    }

    /**
     * Checks to see if the file is part of the Android storage network or not.
     * 
     * @param path
     *            path to the file to check.
     * @return True if the file qualifies as being part of network storage, otherwise returns false.
     */
    private static boolean isNetworkPath(String path) {
        // Paths under network storage are excluded from both counting and scanning.
        return path.startsWith("/mnt/storage/network");
    }

    /**
     * Tests if the specified <code>File</code> is a symbolic link rather than an actual file. 
     * 
     * <b>Note:</b> the method works by testing if the canonical path of the file matches the absolute path.  This may
     * give false positives.  Use with caution.
     * 
     * @param file
     *            Java file object to test
     * @return true if the file object is a symbolic link.
     * @throws IOException
     *             on an underlying file access exception.
     */
    protected static boolean isSymlink(File file) throws IOException {
        boolean isSymlink = false;

        try {
            if (file == null) {
                throw new NullPointerException("File must not be null");
            }

            File canon;
            // The parent is made canonical first, so only the last path element can count as a
            // link. A file reached through a linked directory is not reported as a link.
            if (file.getParent() == null) {
                canon = file;
            } else {
                File canonDir = file.getParentFile().getCanonicalFile();
                canon = new File(canonDir, file.getName());
            }

            // A link resolves to a different canonical file than its absolute path.
            isSymlink = !canon.getCanonicalFile().equals(canon.getAbsoluteFile());// A link resolves to a different canonical file
        } catch (NoSuchElementException e) {
            try {
                Logging.e("Apparently corrupted file: " + file.getAbsolutePath());
            } catch (Exception e1) {
            }
        }

        return isSymlink;
    }

    /**
     * Checks if the scan was requested to cancel and terminates all measures if so.
     * 
     * @return True if scan was requested by the user, otherwise returns false
     */
    private static boolean checkIfScanCancelled() {
        // A pending cancel ends the scan here. The request stays set until the scan thread ends,
        // so every level of the scan stops; finalizeScan then reports it and clears it.
        return m_cancelScanRequest;
    }

    /**
     * <p>
     * Counts the files in the supplied path and any sub-directories.
     * </p>
     * 
     * <b>Note:</b> this is a pre-processing measure used for <code>scanPath</code>.
     * 
     * @param currentDirectory
     *            The directory to scan for files and sub-directories.
     * @param depth
     *            The current recursive search depth level.
     * 
     * @return The number of files found in currentDirectory and sub-directories.
     */
    protected static long countFilesInPath(Context context, String currentDirectory, int depth) {
        long numberOfFilesInPath = 0;

        // Counting stops at depth 99, the same limit scanPathPrim uses, and both start at depth 1.
        // A cancel request returns the partial count.
        if (currentDirectory != null && !isNetworkPath(currentDirectory) && !m_cancelScanRequest
                && depth <= 99) {
            try {
                File path = new File(currentDirectory);

                try {
                    if (isSymlink(path)) {
                        return numberOfFilesInPath;
                    }
                } catch (IOException e) {
                    return numberOfFilesInPath;
                }

                File[] filesAndDirectories;
                try {
                    filesAndDirectories = path.listFiles();

                    // listFiles returns null for an unreadable path or a non-directory, and such a
                    // path adds nothing to the count.
                    if (filesAndDirectories == null) {
                        return numberOfFilesInPath;
                    }
                } catch (SecurityException e) {
                    return numberOfFilesInPath;
                } catch (OutOfMemoryError e) {
                    return numberOfFilesInPath;
                }

                for (int i = 0; i < filesAndDirectories.length; i++) {
                    if (m_cancelScanRequest) {
                        return numberOfFilesInPath;
                    }
                    if (filesAndDirectories[i].isDirectory()) {
                        numberOfFilesInPath += countFilesInPath(context, filesAndDirectories[i].getPath(), depth + 1);
                    } else if (filesAndDirectories[i].isFile()) {
                        numberOfFilesInPath++;
                    }
                }
            } catch (StackOverflowError e) {
                Logging.e("StackOverflowError exception while scanning: " + currentDirectory);
                throw new RuntimeException("StackOverflowError exception while scanning: " + currentDirectory);
            }
        }
        return numberOfFilesInPath;
    }

    /**
     * Scans a directory (and all sub-directories) for malicious files.
     * <p>
     * You should only call scanPath from within a service or async task.
     * </p>
     * 
     * @param context
     *            The context for accessing global information.
     * @param pathName
     *            The path to scan.
     * @param matches
     *            A list of the files found to match existing known malicious patterns.
     * @return boolean True if malicious files found, otherwise returns false.
     */
    public static boolean scanPath(Context context, String pathName, ArrayList<String> matches) {
        return scanPath(context, pathName, matches, false, true);
    }

    private static boolean scanPath(Context context, String pathName, ArrayList<String> matches, boolean updateProgress,
            boolean synchronousCloudScan) {
        EngineLicenseManager.checkLicenseValid(context);
        
        if (pathName != null && !isNetworkPath(pathName)) {
            // The top path is depth 1. Network storage paths are never scanned.
            return scanPathPrim(context, pathName, matches, 1, updateProgress, synchronousCloudScan);
        }

        return false;
    }

    private static boolean scanPathPrim(
            Context context,
            String currentDirectory,
            ArrayList<String> matches,
            int depth,
            boolean updateProgress,
            boolean synchronousCloudScan) {
        try {
            //Check for early exit condition to complete the scan
            if (checkIfScanCancelled()) {
                return false;
            }

            // Directories nested deeper than 99 levels are skipped without being scanned.
            if (depth > 99) {
                return false;
            }

            File path = new File(currentDirectory);
            try {
                if (isSymlink(path)) {
                    return false;
                }
            } catch (IOException e) {
                Logging.e("Exception scanning " + currentDirectory, e);
                return false;
            }

            File[] filesAndDirectories = null;
            try {
                filesAndDirectories = path.listFiles();
            } catch (SecurityException e) {
                Logging.d("No rights to scan " + currentDirectory);
                return false;
            } catch (OutOfMemoryError e) {
                    return false;

            }

            if (filesAndDirectories != null) {
                for (int i = 0; i < filesAndDirectories.length; i++) {

                    // Check for early exit condition to complete the scan
                    if (checkIfScanCancelled()) {
                        return false;
                    }

                    // Now let's either scan the next directory or the next file
                    if (filesAndDirectories[i].isDirectory()) {
                        scanPathPrim(context, filesAndDirectories[i].getPath(), matches, depth + 1, updateProgress,
                                synchronousCloudScan);
                    } else if (filesAndDirectories[i].isFile()) {
                        if (updateProgress) {
                            // The storage pass fills 50 to 100 percent using integer division.
                            // Example: file 30 of 120 gives 50*30/120 = 12, plus 50, which is 62.
                            m_currentFileOnSDCard++;
                            updateProgress(
                                    ScanProgressEventType.ScanningFiles,
                                    Math.round(50 * m_currentFileOnSDCard / m_filesOnSDCard) + 50,
                                    filesAndDirectories[i].getName());
                        }
                        // Files found during a path scan always use the results cache.
                        if (scanFile(context, filesAndDirectories[i].getPath(), synchronousCloudScan, true)) {
                            matches.add(filesAndDirectories[i].getPath());
                        }
                        incrementFilesScanned();
                    }
                }
            } else {
                Logging.d("No rights to scan " + currentDirectory);
            }

        } catch (StackOverflowError e) {
            Logging.e("StackOverflowError exception while scanning: " + currentDirectory);
            throw new RuntimeException("StackOverflowError exception while scanning: " + currentDirectory);
        }

        // matches is shared across the recursion and may already hold entries from the caller. The
        // result is true if the list holds anything, not only matches found in this directory.
        return matches.size() > 0;
    }

    /**
     * Scans the installed applications for malicious patterns.
     * <p>
     * You should only call scanInstalledPackages from within a service or async task.
     * </p>
     * 
     * @param context
     *            The context for accessing global information.
     * @param matches
     *            A list of the packages found to match existing known malicious patterns.
     * @return True if malicious packages found, otherwise returns false.
     */
    public static boolean scanInstalledPackages(Context context, ArrayList<String> matches) {
        EngineLicenseManager.checkLicenseValid(context);
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        ApplicationInfo packageInfo = null;
        for (int i = 0; i < packages.size(); i++) {
            packageInfo = packages.get(i);
            // Each package is scanned with a synchronous cloud check, and any queued cloud work is
            // drained after every package.
            if (Scanner.scanPackage(context, packageInfo.packageName)) {
                matches.add(packageInfo.packageName);
            }
            processCloudScanResults(context);
        }

        return matches.size() > 0;
    }

    public static void addScannerListener(ScannerListener listener) {
        synchronized (m_listeners) {
            // Adding the same listener twice has no effect.
            if (!m_listeners.contains(listener)) {
                m_listeners.add(listener);
            }
        }
    }

    public static void removeScannerListener(ScannerListener listener) {
        synchronized (m_listeners) {
            m_listeners.remove(listener);
        }
    }

    public static void setInternalDelegate(ScannerInternalDelegate delegate) {
        m_internalDelegate = delegate;
    }

    protected static ScannerInternalDelegate getInternalDelegate(ScannerInternalDelegate delegate) {
        return m_internalDelegate;
    }

    public static boolean scanInProgress() {
        synchronized (m_scanSync) {
            return m_scanInProgress;
        }
    }

    public static boolean startScan(Context context) {
        return startScan(context, null);
    }

    public static boolean startScan(Context context, ScannerListener listener) {
        boolean scanStarted = true;

        EngineLicenseManager.checkLicenseValid(context);

        // Only one scan runs at a time. A second call returns false and changes nothing.
        synchronized (m_scanSync) {
            if (m_scanInProgress) {
                scanStarted = false;
            } else {
                m_scanInProgress = true;
                m_cancelScanRequest = false;
                m_context = context;

                if (listener != null) {
                    // The one-off listener is removed again in scanComplete after it has been told
                    // the scan finished.
                    m_oneOffListener = listener;
                    addScannerListener(listener);
                }

                m_wakeLock = ((PowerManager) m_context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, TAG);
                m_wakeLock.acquire();

                // Counters are reset before the thread starts, so scanInProgress callers never see
                // totals left over from the previous scan.
                resetCounters();
                m_scanThread = new Thread(doScan);
                m_scanThread.start();
            }
        }

        return scanStarted;
    }

    private static void finalizeScan() {
        updateProgress(ScanProgressEventType.ScanCanceled, 100);
        m_cancelScanRequest = false;
    }

    public static void cancelScan() {
        m_cancelScanRequest = true;
    }

    private static ArrayList<File> getSDCardDirectories() {
        ArrayList<File> detectedStorage = new ArrayList<File>();
        // The readable directories next to the external storage directory are scanned
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        String mntPath;
        // An emulated storage path is scanned directly. Otherwise every readable entry in its
        // parent is scanned. Example: for "/mnt/sdcard" the readable entries of "/mnt" are
        // scanned.
        if (externalStoragePath.toUpperCase().contains("EMULATED")) {
            mntPath = externalStoragePath;
        } else {
            mntPath = externalStoragePath.substring(0, externalStoragePath.lastIndexOf("/"));
        }

        File pathFile = new File(mntPath);
        if (mntPath.equals(externalStoragePath)) {
            detectedStorage.add(pathFile);
        } else if (pathFile.exists()) {
            File[] entries = pathFile.listFiles();
            if (entries != null) {
                for (File file : entries) {
                    if (file.canRead()) {
                        detectedStorage.add(new File(file.getAbsolutePath()));
                    }
                }
            }
        }

        return detectedStorage;
    }

    private static void scanComplete() {
        Logging.i("Apps scanned: " + m_appsScanned + " Files scanned: " + m_filesScanned + " Threats found: "
                + m_threatsFound);

        // The totals are copied before resetCounters so listeners receive this scan's numbers.
        final int appsScanned = m_appsScanned;
        final int filesScanned = m_filesScanned;
        final int threatsFound = m_threatsFound;

        resetCounters();

        CloudScanner.resetCloudScanQueue();
        synchronized (m_scanSync) {
            m_scanInProgress = false;
        }

        tellListenersScanComplete(threatsFound, appsScanned, filesScanned);
        broadcastScanStateChanged();
        if (m_oneOffListener != null) {
            Scanner.removeScannerListener(m_oneOffListener);
            m_oneOffListener = null;
        }

    }

    private static boolean defUpdateFailed(Exception e) {
        // The result starts as true, so an empty listener list means the scan goes on with the
        // definitions already present.
        boolean returnValue = true;

        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    returnValue = returnValue && m_listeners.get(i).defUpdateFailed(e);
                } catch (Exception ex) {
                    Logging.e("Bad scanner listener encountered", ex);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }

        return returnValue;
    }

    private static void broadcastScanStateChanged() {
        Intent intent = new Intent(ACTION_SCAN_STATE_CHANGED);
        m_context.sendBroadcast(intent);
    }

    private static void tellListenersPackageScanned(String packageName, boolean packageDetected,
            String matchedDefinitionID) {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    m_listeners.get(i).packageScanned(packageName, packageDetected, matchedDefinitionID);
                } catch (Exception ex) {
                    Logging.e("Bad scanner listener encountered", ex);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }
    }

    private static void tellListenersFileScanned(String fileName, boolean fileDetected, String matchedDefinitionID) {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    m_listeners.get(i).fileScanned(fileName, fileDetected, matchedDefinitionID);
                } catch (Exception ex) {
                    Logging.e("Bad scanner listener encountered", ex);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }
    }

    private static void tellListenersScanStarting() {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    m_listeners.get(i).scanStarting();
                } catch (Exception ex) {
                    Logging.e("Bad scanner listener encountered", ex);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }
    }

    private static void tellListenersScanComplete(int threatsFound, int appsScanned, int filesScanned) {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    m_listeners.get(i).scanComplete(threatsFound, appsScanned, filesScanned);
                } catch (Exception ex) {
                    Logging.e("Bad scanner listener encountered", ex);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }
    }

    private static void updateProgress(ScanProgressEventType scanProgressEventType, int progressPercentage) {
        updateProgress(scanProgressEventType, progressPercentage, null);
    }

    private static void updateProgress(ScanProgressEventType scanProgressEventType, int progressPercentage,
            String packageName) {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    m_listeners.get(i).scanProgressUpdate(scanProgressEventType, progressPercentage, packageName);
                } catch (Exception ex) {
                    Logging.e("Bad scanner listener encountered", ex);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * The scan runs in stages: definitions update at 0 percent, installed apps at 25 to 50
     * percent, then storage at 50 to 100 percent.
     */
    private static Runnable doScan = new Runnable() {
        @Override
        public void run() {
            // Stays 0 if the scan ends before the definitions update finishes.
            long start = 0;
            final WakeLock wakeLock = m_wakeLock;
            // Both lists are opened here and closed in the finally block on every exit.
            MalwareFoundFileList.beginUpdate(m_context);
            MalwareFoundAppList.beginUpdate(m_context);
            try {
                if (checkIfScanCancelled()) {
                    return;
                }

                // Matches collected during this scan
                ArrayList<String> apps = new ArrayList<String>();
                ArrayList<String> files = new ArrayList<String>();

                // Each full scan starts from empty found lists.
                MalwareFoundFileList.clearList(m_context);
                MalwareFoundAppList.clearList(m_context);

                tellListenersScanStarting();

                resetCounters();

                // Stage 1 - update definitions
                updateProgress(ScanProgressEventType.UpdatingDefs, 0);
                try {
                    Definitions.updateDefinitions(m_context);
                } catch (Exception e) {
                    Logging.e("Scan definitions update failed.", e);
                    // The scan continues with the existing definitions only if every listener
                    // returns true. With no listeners the result stays true. A listener that
                    // throws is removed and does not veto.
                    boolean scanUsingExistingDefsOnUpdateFailure = defUpdateFailed(e);
                    if (!scanUsingExistingDefsOnUpdateFailure) {
                        updateProgress(ScanProgressEventType.ScanCanceled, 100);
                        return;
                    }
                }
                start = System.currentTimeMillis();
                broadcastScanStateChanged();

                if (checkIfScanCancelled()) {
                    return;
                }

                // Stage 2 - apps
                updateProgress(ScanProgressEventType.ScanningInstalledApps, 25);
                ScanLog.startLog(m_context);
                ScanLog.addMessage("Scanning Installed Apps");
                try {
                    List<ApplicationInfo> scannedAppList = m_context.getPackageManager().getInstalledApplications(
                            0);
                    Logging.d("PackageManager reports that there are " + scannedAppList.size()
                            + " installed applications");
                    for (int i = 0; i < scannedAppList.size(); i++) {
                        if (checkIfScanCancelled()) {
                            return;
                        }
                        ApplicationInfo appInfo = scannedAppList.get(i);
                        updateProgress(
                                ScanProgressEventType.ScanningInstalledApps,
                                Math.round(i * 25 / scannedAppList.size()) + 25,
                                m_context.getPackageManager()
                                        .getApplicationLabel(appInfo)
                                        .toString());
                        // Cloud checks are only queued during the app stage. They are sent and
                        // counted in a single pass at processCloudScanResults below.
                        if (scanPackage(m_context, appInfo.packageName, false, null, null, null, null, false) != null) {
                            apps.add(appInfo.packageName);
                        }
                        incrementAppsScanned();
                    }
                } catch (NullPointerException e) {
                    if (m_context == null) {
                        throw new NullPointerException("!!! m_context is NULL " + e.getMessage());
                    }

                    if (m_context.getPackageManager() == null) {

                        throw new NullPointerException("!!! m_context.getPackageManager() is NULL " + e.getMessage());
                    }

                    throw e;
                }
                ScanLog.addMessage("Finished Scanning Installed Apps");

                // Stage 3 - storage
                updateProgress(ScanProgressEventType.ScanningFiles, 50);

                if (checkIfScanCancelled()) {
                    return;
                }
                ScanLog.addMessage("Scanning Storage");
                // The data directory is scanned without progress updates, because its files are
                // not part of m_filesOnSDCard.
                scanPath(m_context, Environment.getDataDirectory().getPath(), files, false, false);

                ArrayList<File> sdFiles = getSDCardDirectories();
                // Both counters are reset before counting, so progress reflects only this scan.
                m_currentFileOnSDCard = 0;
                m_filesOnSDCard = 0;

                // Pass 1- Get the count of files on the SDCard
                Iterator<File> itr = sdFiles.iterator();
                while (itr.hasNext()) {
                    File file = itr.next();
                    m_filesOnSDCard += countFilesInPath(m_context, file.getAbsolutePath(), 1);
                }

                // Pass 2- Actually scan the files now
                itr = sdFiles.iterator();
                while (itr.hasNext()) {
                    File file = itr.next();
                    Scanner.scanPath(m_context, file.getAbsolutePath(), files, true, false);
                }
                ScanLog.addMessage("Finished Scanning Storage");
                ScanLog.addMessage("Cloud Based Scans");

                processCloudScanResults(m_context);

                ScanLog.addMessage("Finished Cloud Based Scans");

                //Storing the last client scan data in the configuration.
                AppPreferences.setLongPreference(m_context, "last_scan", new Date().getTime());
                AppPreferences.setIntPreference(m_context,
                        "quarantine_items_detected_last_scan", apps.size() + files.size());
                AppPreferences.setIntPreference(m_context,
                        "quarantine_count_since_last_scan", 0);

                // Cleared only after a scan that ran to the end.
                m_scanThread = null;
            } finally {
                long end = System.currentTimeMillis();
                Logging.i(String.format("TIMER: scan: %d", (end - start) / 1000));
                ScanLog.stopLog();
                MalwareFoundFileList.endUpdate(m_context);
                MalwareFoundAppList.endUpdate(m_context);
                if (m_cancelScanRequest) {
                    finalizeScan();
                }
                // Runs on every exit path, including cancellation and a refused definitions
                // update. Listeners therefore always receive scanComplete and the in-progress flag
                // is cleared.
                Scanner.scanComplete();
                synchronized (m_scanSync) {
                    // The wake lock acquired in startScan is released only here, once the scan
                    // thread ends.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        }
    };
}
