package com.obdator.security;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.FactoryResetShield;
import com.obdator.engine.LockdownWatcher;
import com.obdator.engine.Scanner;

/**
 * The app's background service. Started by class to keep the app running, and with one of the
 * actions below to start a scan, a definitions update, a licence check or the browser redirect
 * chosen on the safe-browsing alert. It reports every finished scan to the portal and opens the
 * shield alerts.
 */
public class ScanService extends Service {

    public static final String ACTION_COMMAND_START_SCAN = "ACTION_COMMAND_START_SCAN";
    public static final String ACTION_DEF_UPDATE = "ACTION_DEF_UPDATE";
    public static final String ACTION_LICENSE_CHECK = "ACTION_LICENSE_CHECK";
    public static final String ACTION_REDIRECT_BROWSER = "ACTION_REDIRECT_BROWSER";

    private static final String TAG = "WebrootSecurity";
    private static final String SECURE_WEB_ACTIVITY = "com.obdator.security.browser.SecureWebActivity";

    private static boolean m_active = false;
    private MobilePortalScanListener m_portalScanListener;
    private ShieldAlertListener m_shieldAlertListener;
    private LockdownEnforcer m_lockdownEnforcer;

    /**
     * True while the service is created.
     */
    public static boolean isActive() {
        return m_active;
    }

    public static boolean isScanning() {
        return Scanner.scanInProgress();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return Scanner.packageInstalled(context, packageName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_active = true;
        m_portalScanListener = new MobilePortalScanListener(getApplicationContext());
        Scanner.addScannerListener(m_portalScanListener);
        m_shieldAlertListener = new ShieldAlertListener(getApplicationContext());
        ActiveProtection.addListener(getApplicationContext(), m_shieldAlertListener);
        m_lockdownEnforcer = new LockdownEnforcer(getApplicationContext());
        LockdownWatcher.addListener(m_lockdownEnforcer);
        FactoryResetShield.addListener(m_lockdownEnforcer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Log.d(TAG, "ScanService command: " + action);
        if (ACTION_COMMAND_START_SCAN.equals(action)) {
            if (!Scanner.scanInProgress()) {
                Scanner.startScan(getApplicationContext());
            }
        } else if (ACTION_DEF_UPDATE.equals(action)) {
            new Thread(new DefUpdateRunnable(getApplicationContext())).start();
        } else if (ACTION_LICENSE_CHECK.equals(action)) {
            new Thread(new LicenseCheckRunnable(getApplicationContext())).start();
        } else if (ACTION_REDIRECT_BROWSER.equals(action)) {
            redirectBrowser(intent.getStringExtra("url"), intent.getBooleanExtra("isFromSecureWeb", false));
        }
        return START_STICKY;
    }

    /**
     * Opens the url (the block page or the page the user chose to visit) in the browser the alert
     * came from: the app's own browser, or the device's.
     */
    private void redirectBrowser(String url, boolean fromSecureWeb) {
        if (url == null) {
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (fromSecureWeb) {
            view.setClassName(this, SECURE_WEB_ACTIVITY);
            view.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        try {
            startActivity(view);
        } catch (android.content.ActivityNotFoundException e) {
            Log.e(TAG, "No browser for " + url, e);
        }
    }

    @Override
    public void onDestroy() {
        Scanner.removeScannerListener(m_portalScanListener);
        ActiveProtection.removeListener(m_shieldAlertListener);
        LockdownWatcher.removeListener(m_lockdownEnforcer);
        FactoryResetShield.removeListener(m_lockdownEnforcer);
        m_active = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
