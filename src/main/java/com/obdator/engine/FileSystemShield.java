package com.obdator.engine;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the Download directories of the filesystems under /mnt/
 * and of the external storage for new or replaced files, and scans them shortly after they
 * are written.
 */
class FileSystemShield
{
    private Context m_context;
    private static Hashtable<String, Timer> m_timers = new Hashtable<String, Timer>();
    private static ArrayList<WrFileObserver> m_observers = null;

    /**
     *  Constructor: simply takes Application Context object
     * 
     * @param context  object from Andoid Application context
     */
    public FileSystemShield( Context context ) {
        m_context = context;
    }
    
    /**
     *  Restarts the observers.
     * @return true if started
     */
    public synchronized boolean start() {
        // stop any existing observers
        stopFileObservers();
        // pass back the result
        return startFileObservers();
    }
    
    /**
     * Stop any and all observers
     */
    public synchronized void stop() {
        stopFileObservers();
    }
    
    /**
     * Creates a brand-new set of File Observers, one per existing
     * Download directory. Does nothing if observers already exist.
     * @return true if the observers were created
     */
    private boolean startFileObservers() {
        boolean res = false;
        if (m_observers == null) {
            m_observers = new ArrayList<WrFileObserver>();
            // The Download folders of the filesystems under /mnt/, and of the external storage
            ArrayList<String> dlIntentScanPaths = new ArrayList<String>();
            String[] array = new File("/mnt/").list();
            for (int x=0; array != null && x < array.length; x++) {
                dlIntentScanPaths.add("/mnt/" + array[x] + "/Download/");
            }
            dlIntentScanPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                for (String dlIntentScanPath : dlIntentScanPaths) {
                    File obj = new File(dlIntentScanPath);                
                    if (obj.exists()) {
                        WrFileObserver observer = new WrFileObserver(obj.getAbsolutePath()) {
                            
                            @Override
                            public void onEvent(int event, String path) {
                    
                                if (path != null) {

                                    final String filePath = this.getFilePath() + "/" + path;
                                    
                                    if ((event & FileObserver.MODIFY) != 0) {
                    
                                        synchronized (FileSystemShield.m_timers) {
                                            if (FileSystemShield.m_timers.containsKey(filePath) == true) {
                    
                                                // stop the timer
                                                Timer timer = FileSystemShield.m_timers.get(filePath);
                                                timer.cancel();
                                                FileSystemShield.m_timers.remove(filePath);
                                            }
                                        }
                                    }
                    
                                    if ( ((event & FileObserver.CLOSE_WRITE) != 0) || ((event & FileObserver.MOVED_TO) != 0) ) {
                    
                                        if (MalwareFoundFileList.getByFilePath(m_context.getApplicationContext(), filePath) == null) {
                    
                                            Timer timer = new Timer();
                                            synchronized (FileSystemShield.m_timers) {
                                                FileSystemShield.m_timers.put(filePath, timer);
                                            }
                    
                                            TimerTask task = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    synchronized (FileSystemShield.m_timers) {
                                                        FileSystemShield.m_timers.remove(filePath);
                                                    }
                                                    FileSystemShield.this.scanFromFileSystemShield(filePath);
                                                }
                                            };
                                            timer.schedule(task, 2000L);
                                        }
                                    }
                                }
                            }
                        };
                        
                        observer.startWatching();
                        m_observers.add(observer);
                        Logging.v("Starting FileSystem file observer, watching: " + obj.getAbsolutePath());
                    }
                }
            res = true;
        }
        return res;
    }
    
    /**
     * Frees the set of file observers
     */
    private void stopFileObservers() {
        if (m_observers != null) {
            Logging.d("Freeing FileSystem file observer");
            for (int x=0; x < m_observers.size(); x++) {
                m_observers.get(x).stopWatching();
                m_observers.set(x, null);
            }
            m_observers = null;
        }        
    }
    
    /**
     * Downloaded file given to us from the timer. Runs the scanner on
     * that particular file unless it is in the ignored file list.
     * @param filePath
     */
    private void scanFromFileSystemShield(String filePath) {
        String md5 = HashUtils.hashFile2MD5(filePath);
        int idx = MalwareIgnoreList.indexOfFileByNameOrHash(m_context, filePath, md5);
        if (idx >= 0) {
            Logging.d("Skipping file because it is already in ignored file list: " + filePath);
        } else {
            Logging.d("Scanning file from FileSystem Shield: " + filePath);
            new Thread(new ScanFileRunnable(m_context, filePath)).start();                
        }
    }
}
