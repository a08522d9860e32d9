package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.obdator.engine.common.LicenseState;
import com.obdator.security.full.R;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Installs the extras launcher applications.
 */
public class LauncherActivity extends BaseActivity
{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launchers);

        findViewById(R.id.installButton).setOnClickListener(new InstallButtonListener(this));
        findViewById(R.id.cancelButton).setOnClickListener(new CancelButtonListener(this));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, including the return from the package installer.
        refreshInstallState();
    }

    private void refreshInstallState()
    {
    }

    /**
     * Both lines always run, so the web launcher is still attempted after a sync failure. Returns
     * true once both are installed or handed to the installer.
     */
    final boolean isLauncherInstalled()
    {
        boolean syncInstalled = isSyncInstalled(this) || installFromAssets("WebrootSecurityLauncherSync");
        boolean webInstalled = isWebInstalled(this) || installFromAssets("WebrootSecurityLauncherWeb");
        return syncInstalled && webInstalled;
    }

    /**
     * For example, "WebrootSecurityLauncherSync" copies the asset
     * "WebrootSecurityLauncherSync.apk" to the download path. Any exception shows an error dialog
     * and returns false.
     */
    private boolean installFromAssets(String apkName)
    {
        String assetName = apkName + ".apk";
        String destPath = LicenseUtils.getDownloadPath() + apkName + ".apk";

        try (InputStream is = getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(destPath))
        {

            byte[] buffer = new byte[4096];
            int read;
            while (true)
            {
                read = is.read(buffer);
                // read returns -1 at end of stream; a zero read also ends the copy.
                if (read > 0)
                {
                    out.write(buffer, 0, read);
                }
                else
                {
                    break;
                }
            }

            is.close();
            out.close();
            launchInstaller(destPath);
            return true;
        }
        catch (Exception e)
        {
            showError(getString(R.string.webroot_extras_launcher_error, apkName, e.getLocalizedMessage()));
            return false;
        }
    }

    private void launchInstaller(String filePath)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the APK MIME type opens the system package installer.
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void showError(String msg)
    {
        Logger.error("AppLog", msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * NameNotFoundException means the package is not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName)
    {
        try
        {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return pkgInfo != null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return false;
    }

    /**
     * Detects whether the sync launcher package is installed.
     * @param context   Application context
     * @return Whether the launcher is installed
     */
    private static boolean isSyncInstalled(Context context)
    {
        return isPackageInstalled(context, "com.obdator.security.launchers.sync");
    }

    /**
     * Detects whether the web launcher package is installed.
     * @param context   Application context
     * @return Whether the launcher is installed
     */
    private static boolean isWebInstalled(Context context)
    {
        return isPackageInstalled(context, "com.obdator.security.launchers.web");
    }

    /**
     * Starts the activity that install the extra launcher applications. Suppresses all
     * exceptions.
     * @param context   The Context
     */
    static void startLauncher(Context context)
    {
        // A failure to start the activity is only logged.
        try
        {
            Intent intent = new Intent(context, LauncherActivity.class);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Logger.error("AppLog", "Could not start activity as instructed", e);
        }
    }

    /**
     * Starts the launcher once if the license is valid and it should be shown.
     * @param context   Context
     */
    static void autoStartLauncher(Context context)
    {
        // The run-once flag is set only when the launcher actually starts, so an early call can
        // still show it later.
        if (!PrefsStore.getBoolean(context, "PREF_LAUNCHER_RUN_ONCE") && LicenseUtils.isLicenseValid(context))
        {
            if (shouldShowLauncher(context))
            {
                PrefsStore.putBoolean(context, "PREF_LAUNCHER_RUN_ONCE", true);
                startLauncher(context);
            }
        }
    }

    /**
     * Checks whether the launcher should be shown: the license state is Complete, the APIs
     * are installed and not all launchers are installed.
     * @param context   Application context
     * @return Whether the launcher should be shown
     */
    static boolean shouldShowLauncher(Context context)
    {
        // True only with a Complete license, APIs installed and at least one launcher missing.
        if (LicenseUtils.getLicenseState(context) == LicenseState.Complete)
        {
            if (DeviceUtils.areApisInstalled())
            {
                // APIs are installed, check for launcher apps
                if (isSyncInstalled(context) && isWebInstalled(context))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
}
