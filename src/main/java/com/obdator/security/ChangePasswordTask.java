/*
 * Changes the account password in the background while a progress dialog is shown, then reports
 * the outcome in an alert. onPreExecute opens the dialog, doInBackground hands the old and new
 * password to LicenseManager.changePassword, and onPostExecute reads the error flags set on the
 * way to pick the message. The alert's OK button carries a success or failure PasswordCallback to
 * a PasswordStatusClickListener.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.obdator.security.LicenseManager.WRLicenseManagerNetworkError;
import com.obdator.security.LicenseManager.WRLicenseManagerUnexpectedError;
import com.obdator.security.full.R;

class ChangePasswordTask extends BaseAsyncTask {
    
    /**
     * Set on the worker thread in checkPassword and read only in onPostExecute; a single run sets
     * at most one of the two.
     */
    private boolean networkError = false;
    private boolean unexpectedError = false;
    private Activity activity;
    private ProgressDialog progressDialog = null;
    PasswordChangeHost licenseManager;
    
    public ChangePasswordTask(Activity activity, PasswordChangeHost mgr) {
        super();
        this.activity = activity;
        this.licenseManager = mgr;
    }

    private String getStringRes(int res) {
        return activity.getString(res);
    }
    
    /**
     * args[0] is the current password and args[1] the new one; fewer than two elements throws
     * ArrayIndexOutOfBoundsException. Either caught error leaves the result false.
     */
    protected Boolean checkPassword(String... args) {

        String oldPassword = args[0];
        String newPassword = args[1];

        boolean ret = false;
        try {
            ret = LicenseManager.changePassword(activity, oldPassword, newPassword);
        } catch (WRLicenseManagerNetworkError e) {
            networkError = true;
        } catch (WRLicenseManagerUnexpectedError e) {
            unexpectedError = true;
            
        }
        
        return ret;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Indeterminate and not cancelable, so it stays until onPostExecute closes it.
        progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.changing_password), true, false);
        
        
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        try {
            // Cancelling throws IllegalArgumentException if the dialog's window is already
            // detached; the alert is still built afterwards.
            progressDialog.cancel();
        } catch (IllegalArgumentException e) {
            // Fail gracefully
        }
        
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        PasswordCallback callback = null;
        if (result) {
            alert.setTitle(R.string.account_settings_password_change_successful_title);
            alert.setMessage(getStringRes(R.string.account_settings_password_change_successful_body));
            callback = PasswordCallback.statusSuccess;
        } else {
            alert.setTitle(R.string.error);
            // Network and unexpected errors show the same network-failure text; only a plain false
            // result reports a wrong current password.
            if (networkError)
                    alert.setMessage(getStringRes(R.string.change_password_network_failure));
            else if (unexpectedError)
                alert.setMessage(getStringRes(R.string.change_password_network_failure));
            else
                alert.setMessage(getStringRes(R.string.change_password_current_password_incorrect));
            callback = PasswordCallback.statusFailure;
        }
                
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getStringRes(R.string.ok), new PasswordStatusClickListener(this, callback));
        
        alert.show();
    }
    
    @Override
    protected Object doInBackground(Object[] args) {
    	// The task must be executed with a String array, or this cast throws ClassCastException.
    	return checkPassword((String[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
    	onPostExecute((Boolean)result);
    }

}
