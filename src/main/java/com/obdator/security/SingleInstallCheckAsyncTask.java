/*
 * Detects another installed copy of the app and makes the user remove one. The background step
 * asks SingleInstallCheckReceiver for a conflicting package; if it finds none, onPostExecute
 * probes a fixed list of legacy package names on the UI thread. A conflict opens one of two
 * dialogs. The selector dialog lets the user uninstall this app or start
 * SingleInstallUninstallAsyncTask for the other one; for most legacy packages, a dialog with
 * manual uninstall instructions opens instead. m_packageToRemove is shared state: while it is
 * non-null, dismissing either dialog reopens it, so every handler that resolves a dialog clears it
 * before dismissing.
 */
package com.obdator.security;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.engine.Scanner;

/**********************************************************************************************************************
 * 
 * Checks for other installed versions of the app and asks the user to uninstall one of them.
 * 
 *********************************************************************************************************************/
public class SingleInstallCheckAsyncTask extends AsyncTask<Void,Void,String> {
    private static final String TAG = "WebrootSecurity";
    public static final String ACTION_MULTIPLE_INSTALLS = "ACTION_MULTIPLE_INSTALLS";

    /**
     * Callback run on the UI thread at the end of onPostExecute, with the package found in the
     * background or null.
     */
    public interface SingleInstallCheckCompleteDelegate
    {
        public abstract void SingleInstallCheckComplete(String packageToRemove);
    }
    
    // Dialog setting
    private boolean m_showDialog = false;
    /**
     * The activity that hosts the dialogs; it also starts the uninstall activity and is handed to
     * SingleInstallUninstallAsyncTask.
     */
    private ConfiguratorWelcomeScreen m_context = null;
    /**
     * Progress dialog shown while checking; null when showDialog is false or when showing it
     * failed.
     */
    private ProgressDialog m_dlg = null;
    /**
     * Holds only the manual-instructions dialog, so that dismissDialog can close it; the selector
     * dialog is local to its method.
     */
    private Dialog m_dialog = null;
    private SingleInstallCheckCompleteDelegate m_delegate = null;
    /**
     * Package the user must remove; a non-null value also means a conflict dialog is still
     * unresolved and must reopen when dismissed.
     */
    private String m_packageToRemove = null;
    /**
     * True when m_packageToRemove came from the legacy name list rather than from the background
     * check.
     */
    private boolean m_legacyPackage = false;
    private SingleInstallUninstallAsyncTask m_singleInstallUninstallAsyncTask = null;

    //**********************************************************************************************
    //                                     Public Methods
    //**********************************************************************************************
    
    public SingleInstallCheckAsyncTask(ConfiguratorWelcomeScreen context, Boolean showDialog, SingleInstallCheckCompleteDelegate delegate)
    {
        // Unboxing the Boolean means a null showDialog throws NullPointerException here.
        m_showDialog = showDialog;
        m_context = context;
        m_delegate = delegate;
        m_singleInstallUninstallAsyncTask = null;
    }
    
    @Override
    protected String doInBackground(Void... params) 
    {
        // Runs on a worker thread; the returned package name, or null when no conflict is found,
        // is passed to onPostExecute.
        String packageName = SingleInstallCheckReceiver.run(m_context);
        return packageName;
    }

    // -----------------------------------------
    // Initialize dialog 
    // -----------------------------------------
    @Override   
    protected void onPreExecute() 
    {
        super.onPreExecute();
        if (m_showDialog)
        {
            try 
            {
                // Indeterminate and not cancelable, so the user cannot close it before the check
                // finishes; if showing it fails, m_dlg is left null and onPostExecute skips it.
                m_dlg = ProgressDialog.show(this.m_context, null, m_context.getString(R.string.single_install_progress_checking_incompatibilities), true, false);
            } 
            catch(Exception e) 
            {
                m_dlg = null;
            }
        }
    }

    // -----------------------------------------
    // Perform result 
    // -----------------------------------------
    @Override
    protected void onPostExecute(String packageName)
    {
        super.onPostExecute(packageName);

        // Stored first, because checkForLegacyApps and both dialogs read and change this field.
        m_packageToRemove = packageName;

        if (m_showDialog)
        {
            // We need to dismiss progress dialog
            try
            {
                if(m_dlg != null)
                {
                    m_dlg.cancel();
                }
            }
            catch(Exception e)
            {
            }
        }
        
        if (m_packageToRemove == null)
        {
            // Check for legacy versions of the app.
            checkForLegacyApps();
        }

        // A separate test rather than an else, because the legacy scan above may have just set the
        // field.
        if (m_packageToRemove != null)
        {
            // Display the uninstall dialog
            if (m_legacyPackage && !m_packageToRemove.equalsIgnoreCase("com.obdator.security"))
            {
                // Legacy packages other than the base package get instructions only, since that
                // dialog hides the in-app uninstall row; the base package and any background
                // result go to the selector.
                displayManualUninstallInstructions();
            }
            else
            {
                displayUninstallSelectorDialog();
            }
        }
        
        if (m_delegate != null)
        {
            // Receives the background result, not m_packageToRemove, so a package found only by
            // the legacy scan is reported as null.
            m_delegate.SingleInstallCheckComplete(packageName);
        }
        
    }  

    //**********************************************************************************************
    //                                     Private Methods
    //**********************************************************************************************
    private boolean checkForApp(String app)
    {
        // Records app as the package to remove and marks it legacy only when it is installed and
        // is not this app's own package. Returning false for the own package lets the scan go on
        // to the next name.
        boolean retval = false;
        if (Scanner.packageInstalled(m_context, app))
        {
            if (!app.equalsIgnoreCase(m_context.getPackageName()))
            {
                m_packageToRemove = app;
                m_legacyPackage = true;
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Probes the names in this fixed order and stops at the first hit, so at most one legacy
     * package is recorded; if none is installed, m_packageToRemove stays null.
     */
    private void checkForLegacyApps()
    {
        String app = "com.obdator.security";
        if (!checkForApp(app))
        {
            app = "com.obdator.security.full";
            if (!checkForApp(app))
            {
                app = "com.obdator.security.full.thirdparty";
                if (!checkForApp(app))
                {
                    app = "com.obdator.security.complete";
                    if (!checkForApp(app))
                    {
                        app = "com.obdator.security.free";
                        if (!checkForApp(app))
                        {
                            app = "com.obdator.security.trial30";
                            if (!checkForApp(app))
                            {
                                app = "com.nec.android.necmobilesecurity.co";
                                if (!checkForApp(app))
                                {
                                    app = "com.nec.android.necmobilesecurity.en";
                                    if (!checkForApp(app))
                                    {
                                        app = "com.nec.android.necmobilesecurity.co.trial30";
                                        if (!checkForApp(app))
                                        {
                                            app = "com.obdator.security.amazon";
                                            if (!checkForApp(app))
                                            {
                                                app = "com.obdator.security.pit";
                                                if (checkForApp(app))
                                                {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears m_packageToRemove before dismissing, so the dismiss listener does not rebuild the
     * manual-instructions dialog. It has no effect on the selector dialog, which is not kept in
     * m_dialog.
     */
    public void dismissDialog() {
        if (m_dialog != null) {
            m_packageToRemove = null;
            m_dialog.dismiss();
            m_dialog = null;
        }
    }
    
    // -----------------------------------------
    // Show and handle dialog to user
    // -----------------------------------------    
    public boolean displayUninstallSelectorDialog()
    {
        // A new Dialog is built on every call, so a reopen from the dismiss listener shows a fresh
        // copy; the method always returns true.
        final Dialog dialog = new Dialog(m_context);
        dialog.setTitle(R.string.warning);
        dialog.setContentView(R.layout.uninstall_selector_dialog);
       
        // The listener fires on every dismissal, including those caused by the row clicks, which
        // is why both clicks clear m_packageToRemove first.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog)
            {
                // If we get here without a click on one of the uninstall options,
                //  then the user pressed the back key.  So; let's just go back to
                //  the dialog.
                if (m_packageToRemove != null)
                {
                    displayUninstallSelectorDialog();
                }
            }
        });

        // Get dialog views, setup on click listeners etc.
        PackageManager pm = m_context.getPackageManager();
        
        ApplicationInfo appInfo1 = m_context.getApplicationInfo();
        ApplicationInfo appInfo2 = null;
        String appName1 = "";
        String appName2 = "";
        String version1 = "";
        String version2 = "";
        
        // Figure out version names
        try
        {
            PackageInfo pi = pm.getPackageInfo(m_context.getPackageName(), 0);
            // If the own package lookup fails, version1 stays empty.
            version1 = "v" + pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}
        
        // Set up icon for this app
        ImageView appIcon = (ImageView)dialog.findViewById(R.id.app_icon1);
        appIcon.setImageDrawable(pm.getApplicationIcon(appInfo1));

        // Set up title for this app
        appName1 = (String)pm.getApplicationLabel(appInfo1);
        TextView title = (TextView)dialog.findViewById(R.id.app_name1);
        title.setText(appName1);
        
        // Set up package name for this app
        TextView pkgName = (TextView)dialog.findViewById(R.id.app_package1);
        pkgName.setText(appInfo1.packageName);

        // Set up version appenditure for this app
        TextView version = (TextView)dialog.findViewById(R.id.app_version1);
        version.setText(version1);        

        // Set up listener to open uninstall dialog for this app
        LinearLayout thisButton = (LinearLayout)dialog.findViewById(R.id.rowThis);
        thisButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // Cleared before the dismiss so the listener does not reopen the dialog over the
                // uninstall screen.
                m_packageToRemove = null;
                uninstall();
                dialog.dismiss();
            }
        });        
        

        // The version text stays unchanged if the other package can't be found.
        version2 = version1;

        // Set up icon for the other app that we are uninstalling
        try
        {
            // If the other package is not found, appInfo2 stays null and version2 keeps this app's
            // version. Any exception in the icon and label steps below is only logged, and those
            // views keep their layout content.
            appInfo2 = pm.getApplicationInfo(m_packageToRemove, PackageManager.GET_META_DATA);
            PackageInfo pi = pm.getPackageInfo(m_packageToRemove, 0);
            version2 = "v" + pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}
        
        // If this is a system app, we can't get the icon/title.  But the uninstall will still work.
        try
        {
            appIcon = (ImageView)dialog.findViewById(R.id.app_icon2);
            appIcon.setImageDrawable(pm.getApplicationIcon(appInfo2));            
        }
        catch(Exception e)
        {
            Log.w(TAG, "Unable to retrieve icon2");
        }
        
        try
        {
            appName2 = (String)pm.getApplicationLabel(appInfo2);
            title = (TextView)dialog.findViewById(R.id.app_name2);
            title.setText(appName2);             
        }
        catch(Exception e)
        {
            Log.w(TAG, "Unable to retrieve title2");
        }        
        
        // Set up package name for this app
        pkgName = (TextView)dialog.findViewById(R.id.app_package2);
        // The package name is shown even when the lookups failed, so the row always identifies
        // what will be removed.
        pkgName.setText(m_packageToRemove);
        
        // Set up version appenditure for this app
        version = (TextView)dialog.findViewById(R.id.app_version2);
        version.setText(version2);    

        // Set up listener to open uninstall dialog for this app
        LinearLayout thatButton = (LinearLayout)dialog.findViewById(R.id.rowThat);
        thatButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // The null check means repeated taps start at most one uninstall task.
                if (m_singleInstallUninstallAsyncTask == null)
                {
                    m_singleInstallUninstallAsyncTask = new SingleInstallUninstallAsyncTask(m_context, true, m_legacyPackage, m_context);
                    // Reads m_packageToRemove before the next line clears it, so this order must
                    // stay.
                    m_singleInstallUninstallAsyncTask.execute(m_packageToRemove); 
                }
                m_packageToRemove = null;
                dialog.dismiss();
            }
        }); 

        dialog.show();
        
        return true;
    }   

    /**
     * Shows the whole messageId string underlined in the view's link color and opens the URL from
     * linkUrlId when the view is tapped.
     */
    private void linkify(TextView tv, int messageId, int linkUrlId)
    {
        SpannableString content = new SpannableString(m_context.getString(messageId));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        tv.setTextColor(tv.getLinkTextColors());
        tv.setOnClickListener(createBrowserListener(m_context.getString(linkUrlId)));
    }
    
    /**
     * linkify gets its click handler here: a BrowserListener for the given url.
     */
    protected View.OnClickListener createBrowserListener(String url)
    {
        return new BrowserListener(m_context, url);
    }
    
    /**
     * Reuses the selector layout but hides this app's row and offers only a help link, so the app
     * cannot remove the other package itself. The dialog closes for good only once
     * m_packageToRemove is cleared, as dismissDialog does.
     */
    public boolean displayManualUninstallInstructions()
    {// Used for displaying a dialog telling the user to manually uninstall.
        m_dialog = new Dialog(m_context);
        m_dialog.setTitle(R.string.warning);
        m_dialog.setContentView(R.layout.uninstall_selector_dialog);
       
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog)
            {
                // If we get here without a click on one of the uninstall options,
                //  then the user pressed the back key.  Let's just go back to the
                //  dialog.
                if (m_packageToRemove != null)
                {
                    displayManualUninstallInstructions();
                }
            }
        });

        TextView instruction = (TextView)m_dialog.findViewById(R.id.instructionText);
        instruction.setText(R.string.single_install_manual_uninstall);

        TextView incompatibleApp = (TextView)m_dialog.findViewById(R.id.incompatAppText);
        incompatibleApp.setText(R.string.single_install_incompatible_app);        

        TextView footerInstruction = (TextView)m_dialog.findViewById(R.id.footerInstructionText);
        footerInstruction.setText(R.string.single_install_disable_dev_admin);

        TextView footerInstructionLink = (TextView)m_dialog.findViewById(R.id.footerInstructionLink);
        footerInstructionLink.setVisibility(View.VISIBLE);
        linkify(footerInstructionLink, R.string.single_install_disable_dev_admin_link_text, R.string.single_install_disable_dev_admin_link);
        
        LinearLayout thisRow = (LinearLayout)m_dialog.findViewById(R.id.rowThis);
        thisRow.setVisibility(View.GONE);

        // Get package information for the dialog views.
        PackageManager pm = m_context.getPackageManager();
        
        ApplicationInfo appInfo1 = m_context.getApplicationInfo();
        ApplicationInfo appInfo2 = null;
        String appName2 = "";
        String version2 = "";
        
        // Look up the other app that has to be uninstalled
        try
        {
            appInfo2 = pm.getApplicationInfo(m_packageToRemove, PackageManager.GET_META_DATA);
            PackageInfo pi = pm.getPackageInfo(m_packageToRemove, 0);
            version2 = "v" + pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}
        
        Drawable iconDrawable = pm.getApplicationIcon(appInfo1);

        // Fall back to this app's icon if the other app's icon can't be loaded.
        try
        {
            iconDrawable = pm.getApplicationIcon(appInfo2);            
        }
        catch(Exception e)
        {
            Log.w(TAG, "Unable to retrieve icon2");
        }
        ImageView appIcon = (ImageView)m_dialog.findViewById(R.id.app_icon2);
        appIcon.setImageDrawable(iconDrawable);            

        try
        {
            appName2 = (String)pm.getApplicationLabel(appInfo2);
        }
        catch(Exception e)
        {
            Log.w(TAG, "Unable to retrieve title2");
        }        
        TextView title = (TextView)m_dialog.findViewById(R.id.app_name2);
        // appName2 stays empty when the label lookup fails, so the title shows blank.
        title.setText(appName2);             
        
        // Set up package name for this app
        TextView pkgName = (TextView)m_dialog.findViewById(R.id.app_package2);
        pkgName.setText(m_packageToRemove);
        
        // Set up version appenditure for this app
        TextView version = (TextView)m_dialog.findViewById(R.id.app_version2);
        version.setText(version2);

        m_dialog.show();
        return true;
    }
    
    /**
     * Android does not allow uninstalling an app while it is an active device administrator. Admin
     * rights are therefore removed before the system uninstall screen is opened for this app's own
     * package.
     */
    private void uninstall(){
        if(DeviceAdminHelper.isDeviceAdminEnabled(m_context)){
            ComponentName deviceReceiver = new ComponentName(m_context, WrDeviceAdminReceiver.class);
            DevicePolicyManager devicePolicyManager =  
                (DevicePolicyManager) m_context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.removeActiveAdmin(deviceReceiver);
        }

        Intent intent = new Intent(Intent.ACTION_DELETE);
        Uri packageURI = Uri.fromParts("package", m_context.getPackageName(), null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(packageURI);
        // Request code 1 identifies this request in the activity's result callback.
        m_context.startActivityForResult(intent, 1);        
    }
    
}
