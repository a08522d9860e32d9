/*
 * Offers the user another app from the store, at most once. The offer is eligible only after
 * configuration is complete, when it was not dismissed before, and when the package named by a
 * build option is not installed. The dialog is shown only if a process with a different uid is
 * running, but the dismissed flag is set whenever the offer was eligible, so later checks return
 * false. The OK button opens the store page for upsellPackage, which shouldShowUpsell fills in
 * first.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obdator.security.full.R;

import java.util.Iterator;
import java.util.List;

public class UpsellDialog extends Dialog {
    /**
     * Set as a side effect of shouldShowUpsell and read by openMarket; it is shared by all
     * instances.
     */
    private static String upsellPackage = "";

    public static void showIfEligible(Activity containingActivity) {
        if (shouldShowUpsell(containingActivity)) {
            if (isOtherAppRunning(containingActivity)) {
                UpsellDialog dialog = new UpsellDialog(containingActivity, null);
                dialog.show();
            }
            // Set even when no dialog was shown, so an eligible user with no other app running is
            // never offered it again.
            markUpsellDismissed(containingActivity);
        }
    }

    /**
     * Private, so instances come only from showIfEligible; with a null root the layout's own size
     * parameters are not used, and onStart sizes the window instead.
     */
    private UpsellDialog(Activity containingActivity, ViewGroup root) {
        super(containingActivity);
        LayoutInflater inflater = (LayoutInflater) containingActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.upsellpkg_dlg, root, false);
        layout.findViewById(R.id.upsell_dismissed).setVisibility(View.GONE);
        setTitle(R.string.upsell_title);
        setContentView(layout);
        layout.findViewById(R.id.upsellBtnOk).setOnClickListener(new UpsellOkListener(this, containingActivity));
        layout.findViewById(R.id.upsellBtnCancel).setOnClickListener(new UpsellCancelListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Copies the current attributes so only the size changes: full width, height fitting the
        // content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    void openMarket(Activity containingActivity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Tries the store app first; when no activity handles market links, it falls back to the
        // web page, whose launch is not guarded.
        intent.setData(Uri.parse("market://details?id=" + upsellPackage));
        try {
            containingActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + upsellPackage));
            containingActivity.startActivity(intent);            
        }
    }

    private static void markUpsellDismissed(Activity containingActivity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(containingActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("upsell_dismissed", true);
        editor.apply();
    }

    /**
     * Example: not dismissed, configurator complete and a build option naming a package that is
     * not installed give true; a null or empty option gives false without any install check.
     */
    private static boolean shouldShowUpsell(Context context) {
        boolean show = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("upsell_dismissed", false) &&
            prefs.getBoolean("PREF_CONFIGURATOR_COMPLETE", false)) {
            upsellPackage = BuildOptions.getStringBuildOption(context, "upsellPackageName");
            if (upsellPackage != null && upsellPackage.length() > 0) {
                show = !isPackageInstalled(context, upsellPackage);
            }
        }
        return show;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, which leaves
            // installed false.
            installed = (context.getPackageManager().getPackageInfo(packageName, 0) != null);
        } catch (PackageManager.NameNotFoundException e) {
            // Doesn't exist.
        }
        return installed;
    }

    /**
     * Returns true at the first running process whose uid differs from this app's; a null list, or
     * one holding only this app's processes, gives false.
     */
    private static boolean isOtherAppRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        List appList = am.getRunningAppProcesses();
        if (appList != null) {
            Iterator foreignApp = appList.iterator();
            while (foreignApp.hasNext()) {
                ActivityManager.RunningAppProcessInfo aProc = (ActivityManager.RunningAppProcessInfo) foreignApp.next();
                if (context.getApplicationInfo().uid != aProc.uid) {
                    return true;
                }
            }
        }
        return false;
    }
}
