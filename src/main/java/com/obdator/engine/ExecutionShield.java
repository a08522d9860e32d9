package com.obdator.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obdator.security.AppPreferences;

import java.util.List;

/**
 * This class implements the Execution Shield, which checks the application
 * brought to the foreground on the device. If that app is known malware,
 * listeners are told about the detection, but the app is NOT stopped.
 */
class ExecutionShield  {
    private volatile boolean m_isMonitorActive = false;
    private Context m_context = null;
    private volatile Thread m_task = null;
    private static String m_currentPackage = null;
    
    ExecutionShield(Context context) {
        m_context = context;
    }
    
    public synchronized void start() {
        if (m_task == null) {
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    while (isMonitorActive() && m_task == Thread.currentThread()) {
                        int sleepTime = 2000;
                        String packageName = null; 
                        boolean bDataLeakActive = AppPreferences.getBooleanPreference(m_context, "ild");
                        if (bDataLeakActive){
                            packageName = getActivePackage(m_context);
                            sleepTime = 100;
    
                            if(packageName != null && !packageName.equalsIgnoreCase("com.android.phone"))
                            {
                                LockdownWatcher.tellListenersAboutLockdownReinstate(m_context);
                            }
                        }
                        else if (AppPreferences.getBooleanPreference(m_context, "PREF_SHIELDS_EXECUTION")){
                            if (true) {
                                packageName = getActivePackage(m_context);
                            }
                            checkPackage(packageName, m_context);
                        }
                        
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
            };
            m_isMonitorActive = true;
            m_task = new Thread(wrapper);
            m_task.start();
        }
    }
    
    public boolean isMonitorActive() {
        return m_isMonitorActive;
    }
    
    public synchronized void stop() {
        if (m_task != null) {
            m_isMonitorActive = false;
            m_task = null;
        }
    }
    
    /**
     * Synchronized method for setting the current top-most activity.
     * @param value - package name.
     */
    private static synchronized void setCurrentPackage(String value) {
        m_currentPackage = value;
    }
    
    /**
     * Synchronized method for retrieving the current top-most activity.
     * @return - the package name.
     */
    private static synchronized String getCurrentPackage() {
        return m_currentPackage;
    }
    
    /**
     * This method will attempt to load the application's package name and scan it.
     * 
     * IF the package name is already the current one (means user has not changed apps)
     * we do nothing
     * 
     * Otherwise we must have a new app on deck, so do a check maybe
     * @param packageName
     * @param context
     * @return
     */
    private boolean checkPackage (String packageName, Context context){
        boolean found = false;

       if(packageName != null){
           if(packageName.equalsIgnoreCase(getCurrentPackage())){
               found = false;
           }
           else{
              found = doMalwareCheck(m_context, packageName);
           }
       }

       setCurrentPackage(packageName);

       return found;
    }

    /**
     * Retrieves the package name of the currently active Android application
     * by querying the 'ActivityManager' for the top-most running task.
     * Returns null if there is none or if it is this application.
     * 
     * @return
     */    
    public static String getActivePackage(Context context) {
        String packageName = null;
        ActivityManager am = (ActivityManager)context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            ActivityManager.RunningTaskInfo task = taskInfo.get(0);
            packageName = task.topActivity.getPackageName();
            
            // skip checking if package name is ours
            if (packageName.equals(context.getPackageName())) {
                packageName = null;
            }
        }
        return packageName;
    }
    
    /**
     * Scans an application's installation package against the Definitions
     * database.
     * 
     * When malware is actually found, there is no attempt made to remove it. Only
     * listeners are told about the detection.
     */
    public static boolean doMalwareCheck(Context context, String packageName) {
        boolean isInfected = false;
        if (packageName != null && !Definitions.defSetEmpty(context) &&
        // don't check ourself
        !packageName.equals(context.getApplicationInfo().packageName)) {
            
            // temp ignore this package if it has already been found
            // to avoid lots of ui load
            if (!TemporaryMalwareIgnoreList.isIgnored(context, packageName)) { 
                Logging.d("Execution shield scanning: " + packageName);
                if (Scanner.scanPackage(context, packageName)) {
                    String applicationName = packageName;
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(packageName, 0);
                        applicationName = (String)pm.getApplicationLabel(pi.applicationInfo);
                    }
                    catch (PackageManager.NameNotFoundException ex) {} catch (ClassCastException ccex) {}
                    
                    MalwareFoundItemApp item = MalwareFoundAppList.getByPackageName(context, packageName);
                    if(item != null){
                        // Tell listeners about positive detection.
                        ActiveProtection.tellListenersAboutExecutionShieldDetection(context, packageName,
                                applicationName, item.getDefinitionID());
                    }
                    
                    isInfected = true;
                }
            }
            else {
                Logging.d("Execution shield ignored: " + packageName);
            }
        }
        
        return isInfected;
    }
}
