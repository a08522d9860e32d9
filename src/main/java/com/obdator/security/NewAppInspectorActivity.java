package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;

/**
 * Front screen of the app inspector. It starts an on-demand permission scan, swaps the main
 * buttons for a progress panel while the scan runs, and links to the battery and network monitors.
 */
public class NewAppInspectorActivity extends BaseActivity {

    // collections of package names that probably need to be reviewed for various reasons

    private static HashSet<String> appsCanAccessMessages = new HashSet<String>();
    /**
     * All four sets are static, so every scan task, whether on-demand or automatic, fills the same
     * ones, and each scan clears them before it starts. Because they are sets, an app that asks
     * for several permissions of one kind is listed only once in that kind.
     */
    private static HashSet<String> appsCanCostYouMoney = new HashSet<String>();
    private static HashSet<String> appsCanReadIdentityInfo = new HashSet<String>();
    private static HashSet<String> appsCanTrackYourLocation = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_app_inspector_main);

        setupBreadCrumbs();
        setupButtonBar();
        setupArrowBoxes();

        // make sure the monitor's static data is setup...

        BatteryStats.initialize(getApplicationContext());

        // save references to UI elements that change with the various phases of what the activity does 

        m_privacyAuditMainPanel = (RelativeLayout) findViewById(R.id.ainMainButtons);
        m_privacyAuditScanning = (LinearLayout) findViewById(R.id.ainMainScanningBox);

        m_privacyAuditStatusText = (TextView) findViewById(R.id.privacyAuditStatusText);
        m_privacyAuditProgressBar = (ProgressBar) findViewById(R.id.privacyAuditProgressBar);
        m_privacyAuditScanProgressText = (TextView) findViewById(R.id.privacyAuditScanProgressText);       
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every return to this screen. A scan that finds something opens the review screen
        // and leaves the scanning panel showing, so this call is what brings the main panel back.
        refreshUI();
    }

    private void refreshUI() {

        // while the scan is running, the in-progress panel is left alone

        if (!privacyAuditInProgress) {

            // if the scan isn't running right now, always turn off the in-progress panel and turn on the main button panel

            m_privacyAuditScanning.setVisibility(View.GONE);
            m_privacyAuditMainPanel.setVisibility(View.VISIBLE);

            CustomLayouts.StatusBand sb = (CustomLayouts.StatusBand) findViewById(R.id.ainStatusBand);
            sb.setParameters(R.drawable.statusinfo, R.string.appinspector_title, null);
        }
    }

    // setup callback functions used by the CustomLayouts that populate the top level UI

    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs bc = (CustomLayouts.BreadCrumbs) findViewById(R.id.ainTopBand);
        bc.setParameters(R.string.appinspector_bread_crumb, R.string.back, R.drawable.ic_menu_back,
                         createActivityFinishListener());
    }
    
    private void setupButtonBar() {
        CustomLayouts.ButtonBar bb = (CustomLayouts.ButtonBar) findViewById(R.id.ainMainButtonBar);
        bb.setParameters(1, 0, null);
        bb.setParameters(2, 0, null);
        bb.setParameters(3, 0, null);

        Activity context = this;
        bb.setParameters(4, R.string.help,
                         createHowDoesThisWorkAgainListener(context,
                                                            R.string.privacy_audit_how_does_this_work_again_title,
                                                            R.string.privacy_audit_how_does_this_work_again));
    }

    @SuppressWarnings("deprecation")
	private void setupArrowBoxes() {


        CustomLayouts.ArrowBox ab = (CustomLayouts.ArrowBox) findViewById(R.id.ainReviewAppsBox);
        ab.setParameters(R.string.appinspector_review_apps_box_title, R.string.appinspector_review_apps_box_details,
                         new View.OnClickListener() {
                             // A new task is built on each click because an AsyncTask instance can
                             // only be executed once.
                             public void onClick(View v) {
                                 (new PrivacyAuditScanTask(getApplicationContext())).execute();
                             }
                         });

        ab = (CustomLayouts.ArrowBox) findViewById(R.id.ainBatteryMonitorBox);
        ab.setParameters(R.string.appinspector_battery_monitor_box_title, R.string.appinspector_battery_monitor_box_details,
                         createActivityStartListener(PrivacyAuditBatteryActivity.class));

        ab = (CustomLayouts.ArrowBox) findViewById(R.id.ainNetworkMonitorBox);
        ab.setParameters(R.string.appinspector_network_monitor_box_title, R.string.appinspector_network_monitor_box_details,
                         createActivityStartListener(PrivacyAuditNetworkActivity.class));
    }

    // member references to the UI elements that change as the privacy audit is started and finished 

    private RelativeLayout m_privacyAuditMainPanel;
    private LinearLayout m_privacyAuditScanning;
    private TextView m_privacyAuditStatusText;
    private ProgressBar m_privacyAuditProgressBar;
    private TextView m_privacyAuditScanProgressText;

    // additional objects used in the scan process

    private boolean privacyAuditInProgress = false;

    // async task used to scan for potentially interesting apps details for adhoc user requests

    private class PrivacyAuditScanTask extends PrivacyAuditScanTaskPrim {

        /**
         * Counts published packages only. It is reset in onPreExecute so a second scan starts the
         * bar from zero.
         */
        private int appProgress = 0;
        
        PrivacyAuditScanTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {

            // make sure the base class does what it needs to do

            super.onPreExecute();

            // set scanning flag so the UI can change on return to focus if the user navigates away from here...

            privacyAuditInProgress = true;

            // reset the progress for the bar
            
            appProgress = 0;

            // setup the UI message for the user and swap the main panel for the scanning panel
            
            m_privacyAuditStatusText.setText(R.string.privacy_audit_scanning);
            m_privacyAuditMainPanel.setVisibility(View.GONE);
            m_privacyAuditScanning.setVisibility(View.VISIBLE);
            
            // reset the progress to zero and set the max to number of packages we're going to scan
            
            m_privacyAuditProgressBar.setProgress(appProgress);
            m_privacyAuditScanProgressText.setText("");
            // The max comes from a separate package query. Progress advances only when a package
            // is published, and our own package and any package that throws publish nothing, so
            // the bar can end below max.
            m_privacyAuditProgressBar.setMax(getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS).size());
            
            Log.d("WebrootSecurity", "Privacy audit scan starting...");            
        }

        @Override
        protected void onProgressUpdate(String... values) {

            // make sure the base class does what it needs to do

            super.onProgressUpdate(values);   

            // update the scan progress panel
            
            m_privacyAuditScanProgressText.setText(values[0]);
            // Runs on the UI thread, once per published package name.
            m_privacyAuditProgressBar.setProgress(++appProgress);
        }

        @Override
        protected void onPostExecute(Void v) {

            // make sure the base class does what it needs to do

            super.onPostExecute(v);

            // clear scanning flag so the UI can change on return to focus if the user navigates away from here...

            privacyAuditInProgress = false;
            
            Log.d("WebrootSecurity", "Privacy audit scan is done");            

            // open the review screen if we found anything...
            
            if (totalFound() > 0) {
                Log.d("WebrootSecurity", "Privacy audit scan starting details activity...");            
                                
                Intent intent = new Intent(getApplicationContext(), NewAppInspectorReviewActivity.class);
                startActivity(intent);

            } else {
                Log.d("WebrootSecurity", "Privacy audit scan did not find any problems - refreshing UI...");            

                WebrootToast.showLongToast(getApplicationContext(), R.string.generic_no_problems_detected, Toast.LENGTH_LONG);

                // The screen stays in front here, so the main panel has to be restored directly.
                refreshUI();
            }
        }
    }

    // static methods for use from other classes

    static interface VoidCallbackInterface {

        /**
         * A simple interface for getting a call back when an operation finishes...
         */

        void callBackOnFinish();
    }

    public static void PrivacyAuditRescan(Context context, VoidCallbackInterface callback) {

        /**
         * Rescans the installed apps if the number of installed apps has changed since the last scan,
         * and notifies the callback when the rescan finishes.
         */

        int oldValue = AppPreferences.paGetCountScannedPackages(context);
        // This uses the same query flags as the scan, so it matches the count stored after a scan.
        // That count covers our own and system packages too.
        int newValue = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS).size();

        // Only the count is compared. Removing one app and installing another leaves it unchanged,
        // so no rescan runs. The callback is called only when a rescan actually runs; with equal
        // counts it is never called.
        if (newValue != oldValue) {
            (new PrivacyAuditRescanTask(context, callback)).execute();
        }        
    }

    // specialized task for doing an automatic scan for apps
    
    private static class PrivacyAuditRescanTask extends PrivacyAuditScanTaskPrim {

        /**
         * The callback is cleared after it fires, so it runs at most once and the task keeps no
         * reference to it afterwards.
         */
        VoidCallbackInterface cb = null;
        
        PrivacyAuditRescanTask(Context context, VoidCallbackInterface callback) {
            super(context);

            cb = callback;
        }

        @Override
        protected void onPostExecute(Void v) {
            // super runs first so the results are stored in preferences before the callback runs.
            super.onPostExecute(v);

            if (cb != null) {
                cb.callBackOnFinish();
            }
            cb = null;
        }
    }

    // base-class async task for primitive common services
    
    private static class PrivacyAuditScanTaskPrim extends AsyncTask<Void, String, Void> {

        /**
         * The package list is taken when the task is built, on the calling thread. Both the
         * background pass and the stored count use this same list. With a null context it stays
         * null and the scan does nothing.
         */
        private List<PackageInfo> packageList = null;
        /**
         * Holds the placeholder only until doInBackground reads our own package name.
         */
        private String myself = "undefined";
        private Context context = null;

        PrivacyAuditScanTaskPrim(Context context) {
            this.context = context;

            // query the list of packages on the phone...
            
            if (context != null) {
                packageList = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The sets are cleared even when the context is null, so such a task leaves all four
            // empty and stores nothing.
            appsCanAccessMessages.clear();
            appsCanCostYouMoney.clear();
            appsCanReadIdentityInfo.clear();
            appsCanTrackYourLocation.clear();

            if (context != null) {
                myself = context.getPackageName();

                // loop through each app and test for permissions that signify interesting thing we want to report on...
                
                for (int i = 0; i < packageList.size(); ++i) {
                    // A failure in one package skips the rest of that package, including its
                    // progress update, and the loop goes on with the next one.
                    try {
                        PackageInfo packageInfo = packageList.get(i);

                        // skip in analyzing ourself...

                        if (!myself.equals(packageInfo.packageName)) {
                            // Progress is published for every package except our own, whitelisted
                            // or not. The bar therefore tracks packages looked at, not packages
                            // examined.
                            ApplicationInfo appInfo = packageInfo.applicationInfo;

                            // we skip reporting on things we trust or are considered "system software" already,
                            // and on apps that don't request any permissions

                            if (!whiteListed(appInfo) && packageInfo.requestedPermissions != null) {

                                // package up what we found out for the statistics...

                                for (int j = 0; j < packageInfo.requestedPermissions.length; ++j) {
                                    if (canAccessMessages(packageInfo.requestedPermissions[j])) {
                                        // Entries are keyed on appInfo.packageName, not
                                        // packageInfo.packageName.
                                        appsCanAccessMessages.add(appInfo.packageName);
                                    }
                                    if (canCostYouMoney(packageInfo.requestedPermissions[j])) {
                                        appsCanCostYouMoney.add(appInfo.packageName);
                                    }
                                    if (canReadIdentityInfo(packageInfo.requestedPermissions[j])) {
                                        appsCanReadIdentityInfo.add(appInfo.packageName);
                                    }
                                    if (canTrackYourLocation(packageInfo.requestedPermissions[j])) {
                                        appsCanTrackYourLocation.add(appInfo.packageName);
                                    }
                                }
                            }

                            // publish the progress for the UI to update more accurately...

                            publishProgress(appInfo.packageName);
                        }

                    } catch (Exception e) {
                        // nothing more we can do...
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if (context != null) {
                // The stored count is the size of the whole package list, with our own and
                // whitelisted packages included. PrivacyAuditRescan compares it against the live
                // count.
                AppPreferences.paFlushScanResults(context,
                                                  packageList.size(),
                                                  appsCanAccessMessages,
                                                  appsCanCostYouMoney,
                                                  appsCanReadIdentityInfo,
                                                  appsCanTrackYourLocation);
            }
        }

        /**
         * Returns true for packages the scan skips: a null ApplicationInfo, anything whose
         * sourceDir is under /system/, the Play Store, and names
         * LicenseManager.isWebrootPackageName accepts. A non-system app with a null package name
         * is not skipped. The initial true is always replaced by one of the branches.
         */
        private static boolean whiteListed(ApplicationInfo appInfo) {
            boolean whiteListed = true;

            if (appInfo == null) {

                // we have an empty check just in case, but should never assume this to be the case... 

                whiteListed = true;

            } else if (appInfo.sourceDir.startsWith("/system/")) {

                // we will unilaterally ignore anything that comes with the phone as part of the system image...

                whiteListed = true;

            } else {
                String packageName = appInfo.packageName;

                if (packageName == null) {

                    // we have an empty check just in case, but should never assume this to be the case...

                    whiteListed = false;

                } else {

                    // we also ignore the Play Store and packages in our own namespace

                    whiteListed = (packageName.equals("com.android.vending") || LicenseManager.isWebrootPackageName(packageName));                    
                }
            }

            return whiteListed;
        }

        protected int totalFound() {

            /**
             * Returns total number of findings for all categories
             */

            int totalFound = appsCanAccessMessages.size() + appsCanCostYouMoney.size() + appsCanReadIdentityInfo.size() + appsCanTrackYourLocation.size();
            // An app in two categories counts twice. For example, one app asking for READ_SMS and
            // ACCESS_FINE_LOCATION gives 2.
            return totalFound;
        }

        //
        // methods to break out interesting permissions and keep the scanning loop more readable
        //

        private boolean canAccessMessages(String permission) {
            // Permission names are compared case-insensitively.
            boolean access = permission.equalsIgnoreCase("android.permission.READ_SMS") ||
                    permission.equalsIgnoreCase("android.permission.RECEIVE_MMS") ||
                    permission.equalsIgnoreCase("android.permission.RECEIVE_SMS");

            return access;
        }

        private boolean canCostYouMoney(String permission) {
            boolean cost = permission.equalsIgnoreCase("android.permission.SEND_SMS") ||
                    permission.equalsIgnoreCase("android.permission.CALL_PHONE");

            return cost;
        }

        private boolean canReadIdentityInfo(String permission) {
            boolean identity = permission.equalsIgnoreCase("android.permission.GET_ACCOUNTS") ||
                    permission.equalsIgnoreCase("android.permission.READ_OWNER_DATA") ||
                    permission.equalsIgnoreCase("android.permission.READ_PHONE_STATE") ||
                    permission.equalsIgnoreCase("android.permission.USE_CREDENTIALS");

            return identity;
        }

        private boolean canTrackYourLocation(String permission) {
            boolean location = permission.equalsIgnoreCase("android.permission.ACCESS_COARSE_LOCATION") ||
                    permission.equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION") ||
                    permission.equalsIgnoreCase("android.permission.ACCESS_MOCK_LOCATION") ||
                    permission.equalsIgnoreCase("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS");

            return location;
        }
    } 
}
