/*
 * Moves one edition's data files and preferences into another edition's data directory through
 * encrypted copies in a temp directory on external storage. The importing side calls run, which
 * sends the EXPORT_UPGRADE_DATA ordered broadcast with its own instance as the final receiver and
 * then blocks on a monitor. A receiver whose process has m_initiated false handles the broadcast
 * by encrypting its files into the temp directory. In the importing process, onReceive starts a
 * thread that decrypts each file into place, clears the temp directory, sets the shared flags and
 * notifies the monitor, which releases run.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obdator.engine.Definitions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;

public class UpgradeManager extends BroadcastReceiver {
    private static final String TAG = "WebrootSecurity";
    
    /**
     * Either the constructor's context or, after doImport, the application context; the import
     * thread reads it for preferences, definitions and configuration.
     */
    private Context m_context = null;
    /**
     * Data directory of the importing app. doImport sets it before starting its thread, and every
     * import helper reads it.
     */
    private static String m_dataDir;
    private static String m_webrootTempPath = Environment.getExternalStorageDirectory().getPath() + "/webroot/temp/"; 
    /**
     * True from run until a completed import in this process; onReceive uses it to choose import
     * (true) or export (false).
     */
    private static boolean m_initiated = false;
    /**
     * Guards m_importDone; run waits on it and the import thread notifies it.
     */
    private static Object m_monitor = new Object();
    public static final String EXPORT_UPGRADE_DATA = "EXPORT_UPGRADE_DATA";
    /**
     * Result receiver for the ordered broadcast. It is created on the first run and reused after
     * that, so its m_context stays the first caller's until doImport replaces it.
     */
    private static UpgradeManager m_upgradeManager = null;
    /**
     * Counts deliveries seen while m_initiated is set; run resets it to 0.
     */
    private static int m_count = 0;
    private static boolean m_imported = false;
    private static boolean m_importDone = false;
    /**
     * Passed to every Crypto instance, so export and import only match when both sides hold the
     * same key.
     */
    private static final String KEY = "YOUR_ENCRYPTION_KEY";

    public UpgradeManager(Context context) {
        m_context = context;
    }

    /** The manifest's instance, which exports this edition's data when another edition asks. */
    public UpgradeManager() {
    }

    public static boolean getImported() {
        return m_imported;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();
        Log.d(TAG, "UpgradeManager::onReceive (Receiver name: " + packageName +")");
        // On the importing side, a delivery with m_count at 0 is only counted, and every later
        // delivery starts an import thread. On the other side, each delivery exports.
        if (m_initiated) {
            // Skip the first broadcast
            if (m_count > 0) {
                Log.d(TAG, "UpgradeManager: Start data import...");
                doImport(context);
            }
            m_count++;
        } else {
            Log.d(TAG, "UpgradeManager: Start data export...");
            doExport(context);
        }
    }

    /**
     * Creates the temp directory first because encryptFile doesn't create parent directories. The
     * eleven exports run independently: a missing source only logs a warning and does not stop the
     * rest.
     */
    private void doExport(Context context) {
        File f = new File(m_webrootTempPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        exportEula(context);
        exportPreferences(context);
        exportBlocklist(context);
        exportUrlIgnoreList(context);
        exportMalwareFoundAppList(context);
        exportMalwareFoundFileList(context);
        exportDefFile(context);
        exportBlockLog(context);
        exportMalwareIgnoreAppList(context);
        exportMalwareIgnoreFileList(context);
        exportLdpLog(context);
    }

    /**
     * The import work runs on its own thread, and doImport returns at once.
     */
    private void doImport(Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // If the data directory is missing, nothing is imported and m_initiated stays
                // true. The license preference is still removed and the flags are still set, so
                // run still returns.
                File f = new File(m_dataDir);
                if (f.exists()) {
                    importEula();
                    importPreferences(m_context);
                    importBlocklist();
                    importUrlIgnoreList();
                    importMalwareFoundAppList();
                    importMalwareFoundFileList();
                    importDefFile(m_context);
                    importBlockLog();
                    importMalwareIgnoreAppList();
                    importMalwareIgnoreFileList();
                    importLdpLog();
                    // Clean up
                    File tempDir = new File(m_webrootTempPath);
                    File[] leftovers = tempDir.listFiles();
                    if (leftovers != null) {
                        for (File leftover : leftovers) {
                            leftover.delete();
                        }
                    }
                    tempDir.delete();
                    // After a completed import, later broadcasts in this process are handled as
                    // export requests.
                    m_initiated = false;
                }
                AppPreferences.removePreference(m_context, "PREF_LICENSE_INFO");
                Configurator.setUpgrade(m_context, true, false);
                m_imported = true;
                // m_importDone is set while holding the monitor, so the loop in run can't check
                // the flag and then miss this notify.
                synchronized(m_monitor) {
                    m_importDone = true;
                    m_monitor.notify();
                }
            }
        };
        // Both fields are assigned before Thread.start, which guarantees the new thread sees them.
        m_dataDir = context.getApplicationInfo().dataDir; 
        m_context = context.getApplicationContext();
        new Thread(r).start();
    }

    /**
     * Blocks until an import thread sets m_importDone. The result receiver is given a null
     * scheduler, so it is delivered on the main thread; calling run from the main thread would
     * block that delivery and never return.
     */
    public static void run(Context context) {
        // Resets the shared state before sending, so an earlier import can't release the wait or
        // skip the first-delivery counting.
        m_count = 0;
        m_initiated = true;
        m_importDone = false;
        Log.d(TAG, "UpgradeManager::run sending EXPORT_UPGRADE_DATA broadcast (Sender name: " + context.getPackageName() +")");
        Intent intent = new Intent(UpgradeManager.EXPORT_UPGRADE_DATA);
        if (null == m_upgradeManager) {
            setUpgradeManager(new UpgradeManager(context));
        }
        // No required permission, null scheduler, initial code -1, no initial data or extras;
        // m_upgradeManager receives the broadcast after every other receiver.
        context.sendOrderedBroadcast(intent, null, m_upgradeManager, null, -1, null, null);
        synchronized(m_monitor) {
            try {
                while (!m_importDone) {
                    // Waits inside a loop to guard against spurious wakeups. An interrupt ends the
                    // wait and returns even if the import hasn't finished.
                    m_monitor.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Done with Settings Import");
    }
    
    /**
     * Decrypts one exported file over the app's own copy. result starts true, so a missing source
     * returns true with only a warning. The encrypted source is deleted only after a successful
     * decrypt; after a failure it stays until doImport clears the temp directory.
     */
    private static boolean decryptFile(String sourceString, String destString) {
        boolean result = true;
        File sourceFile = new File(sourceString);
        File destFile = new File(destString);
        if (!sourceFile.exists()) {
            Log.w(TAG, String.format("Source file, does not exist: %s", sourceFile.getAbsolutePath()));
        } else {
            Log.d(TAG, String.format("Copying %s to %s", sourceFile.getAbsolutePath(), destFile.getAbsolutePath()));
            try {
                // Creates directories such as shared_prefs or files under the data directory when
                // the app has never written them.
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();       
                }
                if (!destFile.exists()) {
                    destFile.createNewFile();
                }
                FileInputStream fis = new FileInputStream(sourceFile);
                try {
                    // The false flag truncates the destination, so the app's existing file is
                    // replaced, not appended to.
                    FileOutputStream fos = new FileOutputStream(destFile, false);
                    try {
                        Crypto crypto = new Crypto(KEY);
                        crypto.decryptStream(fis, fos);
                        result = true;
                    } finally {
                        fos.close();
                    }
                } finally {
                    fis.close();
                }
            } catch (FileNotFoundException e1) {
                Log.e(TAG, "FileNotFoundException copying file", e1);
                result = false;
            } catch (IOException e2) {
                Log.e(TAG, "IOException writing copying file", e2);
                result = false;
            }
            if (result) {
                sourceFile.delete();
            }
        }
        return result;
    }

    /**
     * Imports the exported preferences into the default shared preferences.
     * Falls back to a plain file decryption when the source holds no preference map.
     */
    @SuppressWarnings("unchecked")
    private static void decryptPreferenceFile(Context context, String sourceString, String destPath) {
    	Log.d(TAG, String.format("Transferring preferences from %s to %s", sourceString, context.getPackageName()));
    	FileInputStream fis;
        try {
            fis = new FileInputStream(new File(sourceString));
        } catch (FileNotFoundException e1) {
        	Log.w(TAG, String.format("Source file, does not exist: %s", sourceString));
        	return;
        }
        Crypto crypto = new Crypto(KEY);
        // A null result is taken to mean the source is not a serialized preference map.
        Map<String, ?> prefs = (Map<String, ?>) crypto.decryptStreamToHashMap(fis);
        try {
            fis.close();
        } catch (IOException e) {
            // No point in reporting this; the stream has already been read.
        }
        if (null == prefs) {
            // No valid preference map, so treat it as a plain encrypted file.
            decryptFile(sourceString, destPath);
        } else {
            File sourceFile = new File(sourceString);
            // The source is already fully read into prefs, so it is deleted before the entries are
            // written.
            sourceFile.delete();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            // Each entry is written by its runtime type. A Double is stored as a float and can
            // lose precision (0.1 becomes 0.1f); values of any other type are skipped but still
            // logged.
            for (Map.Entry<String, ?> s : prefs.entrySet()) {
                String msg;
                if (s.getValue() instanceof Boolean) {
                    editor.putBoolean(s.getKey(), (Boolean) s.getValue());
                    msg = "Added BOOLEAN entry";
                } else if (s.getValue() instanceof Float) {
                    editor.putFloat(s.getKey(), (Float) s.getValue());
                    msg = "Added FLOAT entry";
                } else if (s.getValue() instanceof Double) {
                    editor.putFloat(s.getKey(), ((Double) s.getValue()).floatValue());
                    msg = "Added DOUBLE FLOAT entry";
                } else if (s.getValue() instanceof Integer) {
                    editor.putInt(s.getKey(), ((Integer) s.getValue()).intValue());
                    msg = "Added INTEGER entry";
                } else if (s.getValue() instanceof Long) {
                    editor.putLong(s.getKey(), ((Long) s.getValue()).longValue());
                    msg = "Added LONG entry";
                } else if (s.getValue() instanceof String) {
                    editor.putString(s.getKey(), s.getValue().toString());
                    msg = "Added STRING entry";
                } else {
                    msg = "Skipped UNSUPPORTED type";
                }
                Log.v(TAG, msg + ": " + s.getKey() + ":" + s.getValue().toString() + ":" + s.getValue().getClass().getName());
            }
            try {
                // commit writes to disk synchronously, which this blocking import thread allows.
                editor.commit();
            } catch (Exception ex) {
                Log.w(TAG, "commit() caused an exception, which can be safely ignored");
            }
        }    
    }
    
    /**
     * Each import helper reads one name from the temp directory and writes it to the same relative
     * path its matching export helper read from.
     */
    private static boolean importEula() {
        String sourceString = m_webrootTempPath + "eula.xml";
        String destString = m_dataDir + "/shared_prefs/eula.xml";
        return decryptFile(sourceString, destString);
    }
    
    private static void importPreferences(Context context) {
        String sourceString = m_webrootTempPath + "preferences.xml";
        // Used only when the source is not a preference map. The lowercased package name matches
        // getSourcePath on export, so a package named com.Foo.App yields
        // com.foo.app_preferences.xml.
        String destString = m_dataDir + "/shared_prefs/" + context.getPackageName().toLowerCase() + "_preferences.xml";
        decryptPreferenceFile(context, sourceString, destString);
    }
    
    private static boolean importBlocklist() {
        String sourceString = m_webrootTempPath + "BlockList";
        String destString = m_dataDir + "/files/BlockList";
        return decryptFile(sourceString, destString);
    }
    
    private static boolean importUrlIgnoreList() {
        String sourceString = m_webrootTempPath + "UrlIgnoreList";
        String destString = m_dataDir + "/files/UrlIgnoreList";
        return decryptFile(sourceString, destString);
    }
    
    private static boolean importMalwareFoundAppList() {
        String sourceString = m_webrootTempPath + "last_scan_app_matches";
        String destString = m_dataDir + "/files/last_scan_app_matches";
        return decryptFile(sourceString, destString);
    }
    
    private static boolean importMalwareFoundFileList() {
        String sourceString = m_webrootTempPath + "last_scan_file_matches";
        String destString = m_dataDir + "/files/last_scan_file_matches";
        return decryptFile(sourceString, destString);
    }

    private static boolean importDefFile(Context context) {
        String sourceString = m_webrootTempPath + "prefs";
        String destString = m_dataDir + "/files/prefs";
        boolean rv = decryptFile(sourceString, destString);
        // Reload definitions so the current definition file is used
        Definitions.reloadDefinitions(context);
        
        return rv;
    }
    
    private static boolean importBlockLog() {
        String sourceString = m_webrootTempPath + "BlockLog";
        String destString = m_dataDir + "/files/BlockLog";
        return decryptFile(sourceString, destString);
    }
    
    private static boolean importMalwareIgnoreAppList() {
        String sourceString = m_webrootTempPath + "AppIgnoreList";
        String destString = m_dataDir + "/files/AppIgnoreList";
        return decryptFile(sourceString, destString);
    }
    
    private static boolean importMalwareIgnoreFileList() {
        String sourceString = m_webrootTempPath + "FileIgnoreList";
        String destString = m_dataDir + "/files/FileIgnoreList";
        return decryptFile(sourceString, destString);
    }
    
    private static boolean importLdpLog() {
        String sourceString = m_webrootTempPath + "LDPLog";
        String destString = m_dataDir + "/files/LDPLog";
        return decryptFile(sourceString, destString);
    }

    /**
     * Encrypts one file into the temp directory. Unlike decryptFile, it keeps the source, creates
     * no parent directories, and returns true when the source is missing.
     */
    private static boolean encryptFile(String sourceString, String destString) {
        boolean result = true;
        File sourceFile = new File(sourceString);
        File destFile = new File(destString);
        boolean shouldCopy = true;
        if (!sourceFile.exists()) {
            Log.w(TAG, String.format("Source file, does not exist: %s", sourceFile.getAbsolutePath()));
            shouldCopy = false;
        } else {
            Log.d(TAG, String.format("Copying %s to %s", sourceFile.getAbsolutePath(), destFile.getAbsolutePath()));
        }
        if (shouldCopy) {
            try {
                if (!destFile.exists()) {
                    destFile.createNewFile();
                }
                FileInputStream fis = new FileInputStream(sourceFile);
                try {
                    // The false flag truncates any file left by an earlier export.
                    FileOutputStream fos = new FileOutputStream(destFile, false);
                    try {
                        Crypto crypto = new Crypto(KEY);
                        crypto.encryptStream(fis, fos);
                    } finally {
                        fos.close();
                    }
                } finally {
                    fis.close();
                }
                result = true;
            } catch (IOException e2) {
                Log.e(TAG, "IOException copying file", e2);
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Lowercased package name, the same form importPreferences uses to build its destination file
     * name.
     */
    private static String getSourcePath(Context context) {
        return context.getPackageName().toLowerCase();
    }
    
    private static boolean exportEula(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/shared_prefs/eula.xml"; 
        String destString = m_webrootTempPath + "eula.xml";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportPreferences(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/shared_prefs/" + getSourcePath(context) + "_preferences.xml";
        String destString = m_webrootTempPath + "preferences.xml";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportBlocklist(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/BlockList";
        String destString = m_webrootTempPath + "BlockList";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportUrlIgnoreList(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/UrlIgnoreList";
        String destString = m_webrootTempPath + "UrlIgnoreList";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportMalwareFoundAppList(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/last_scan_app_matches";
        String destString = m_webrootTempPath + "last_scan_app_matches";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportMalwareFoundFileList(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/last_scan_file_matches";
        String destString = m_webrootTempPath + "last_scan_file_matches";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportDefFile(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/prefs";
        String destString = m_webrootTempPath + "prefs";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportBlockLog(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/BlockLog";
        String destString = m_webrootTempPath + "BlockLog";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportMalwareIgnoreAppList(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/AppIgnoreList";
        String destString = m_webrootTempPath + "AppIgnoreList";
        return encryptFile(sourceString, destString);
    }
    private static boolean exportMalwareIgnoreFileList(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/FileIgnoreList";
        String destString = m_webrootTempPath + "FileIgnoreList";
        return encryptFile(sourceString, destString);
    }
    
    private static boolean exportLdpLog(Context context) {
        String sourceString = context.getApplicationInfo().dataDir + "/files/LDPLog";
        String destString = m_webrootTempPath + "LDPLog";
        return encryptFile(sourceString, destString);
    }

    /**
     * Recursively logs the path of each file under sBaseDir.
     */
    public static void explorePath(String sBaseDir){
         File dir = new File(sBaseDir);
         try {
             // Skips a path whose canonical form differs, ignoring case, from the given path; a
             // symbolic link resolves to its target and is not followed. If canonicalization
             // throws, the error is logged and listing continues.
             if (dir.getCanonicalPath().compareToIgnoreCase(sBaseDir) != 0){
                 return;
             }
         } catch (IOException e1) {
             Log.e(TAG, "Exception exploring "+sBaseDir, e1);
         } catch(NoSuchElementException e2) {
             Log.e(TAG, "Exception exploring "+sBaseDir, e2);
         }
         final File files[];
         try {
             // listFiles returns null for a non-directory or an I/O error; that case and the two
             // caught throwables all end this level without output.
             files = dir.listFiles();
         } catch(SecurityException e3) {
             return;
         } catch(OutOfMemoryError e4) {
             return;
         }
         if(files != null){
                for(int i=0; i<files.length; i++){
                    if(files[i].isDirectory()){
                         // Passes the child's path, so each level repeats the canonical-path
                         // check.
                         explorePath(files[i].getPath());
                    }else{
                        Log.d(TAG, "File: " + files[i].getAbsolutePath());
                    }
                }
         }
    }

    /**
     * Replaces the result receiver that run uses. Once set, run does not create a new instance.
     */
    public static void setUpgradeManager(UpgradeManager upgradeManager) {
        m_upgradeManager = upgradeManager;
    }

}
