/*
 * Removes another installed package on a background thread and reports whether it is gone. Before
 * asking for removal it calls UpgradeManager.run, which blocks until that package's data has been
 * imported. A legacy package gets the system uninstall screen; any other package is asked by
 * broadcast to remove itself. The task then polls Scanner.packageInstalled, and onPostExecute
 * closes the optional progress dialog and passes the outcome to the delegate.
 */
package com.obdator.security;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.obdator.engine.Scanner;

public class SingleInstallUninstallAsyncTask extends AsyncTask<String, Void, Boolean> {
    private boolean m_showDialog = false;
    private Context m_context = null;
    private ProgressDialog m_dlg = null;
    private SingleInstallUninstallCompleteDelegate m_delegate = null;
    private String  m_packageToRemove = null;
    private boolean  m_legacyPackage = false;
    private final static String TAG = "WebrootSecurity";

    public interface SingleInstallUninstallCompleteDelegate {
        void SingleInstallUninstallComplete(Boolean success);
    }

    /**
     * showDialog and isLegacy are unboxed into primitive fields, so passing null for either throws
     * a NullPointerException.
     */
    public SingleInstallUninstallAsyncTask(Context context, Boolean showDialog, Boolean isLegacy, SingleInstallUninstallCompleteDelegate delegate) {
        m_showDialog = showDialog;
        m_context = context;
        m_delegate = delegate;
        m_legacyPackage = isLegacy;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        if (params.length > 0) {
            m_packageToRemove = params[0];
            if (m_packageToRemove != null) {
                // This call waits until the import thread finishes, so it must run on this worker
                // thread and not on the UI thread.
                UpgradeManager.run(m_context.getApplicationContext());
                if (m_legacyPackage) {
                    uninstallLegacy(m_context, m_packageToRemove);
                } else {
                    requestUninstall(m_context, m_packageToRemove);
                }
            }
        }
        // Polls every 500 ms for at most 50 checks, about 25 seconds. If the package is still
        // installed after the 50th sleep, false is returned; the first check that finds it gone
        // makes the result true.
        int count = 0;
        while (true == Scanner.packageInstalled(m_context, m_packageToRemove)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
            if (count == 50) {
                Log.d(TAG, "Package not uninstalled.");
                return result;
            }
        }
        result = true;
        return result;
    }

    private static void uninstallLegacy(Context context, String packageName) {
        if (Scanner.packageInstalled(context, packageName)) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            Uri data = Uri.fromParts("package", packageName, null);
            intent.setData(data);
            context.startActivity(intent);
        }
    }

    /**
     * Uses a custom broadcast action with the package name as an extra instead of the system
     * uninstall screen, so removal depends on whichever receiver handles that action.
     */
    private static void requestUninstall(Context context, String packageName) {
        if (Scanner.packageInstalled(context, packageName)) {
            Intent intent = new Intent("ACTION_REMOVE_SELF");
            intent.putExtra("package", packageName);
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (m_showDialog) {
            try {
                // Indeterminate and not cancelable, so the user can't dismiss it. If showing it
                // fails, m_dlg stays null, which onPostExecute checks.
                m_dlg = ProgressDialog.show(m_context, null, m_context.getString(R.string.single_install_progress_importing_settings), true, false);
            } catch (Exception e) {
                m_dlg = null;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (m_showDialog) {
            try {
                if (m_dlg != null) {
                    m_dlg.cancel();
                }
            } catch (Exception e) {
            }
        }
        // Runs on the UI thread after the dialog has been closed.
        if (m_delegate != null) {
            m_delegate.SingleInstallUninstallComplete(result);
        }
    }
}
