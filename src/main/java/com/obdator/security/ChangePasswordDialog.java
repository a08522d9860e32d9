/*
 * Builds and shows a dimmed change-password dialog, sized to the screen, that takes an optional
 * message and a prefilled current password from a PasswordChangeHost and wires its OK and Cancel
 * buttons to listeners. Every lookup on the host goes through a null check, so a null host gives a
 * plain dialog with no message, no prefill and no callback.
 */
package com.obdator.security;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.full.R;

/**
 * Helper class used to display the Change Password dialog.
 *
 */
public class ChangePasswordDialog
{
	/**
	 * Variant without a host: no message, no prefill, no callback, and the dialog can be
	 * cancelled.
	 */
	public static void show(BaseActivity activity)
	{
		ChangePasswordDialog.showWithCallback(activity, null, true);
	}
	  
	/**
	 * The isCancelable argument is applied only after the layout, message and prefill are set up;
	 * until then the dialog stays non-cancelable.
	 */
	public static void showWithCallback(final BaseActivity activity, final PasswordChangeHost mgr, final boolean isCancelable)
	{
		final Dialog config = new Dialog(activity);
		config.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
		                       	    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		config.setTitle(R.string.account_settings_change_password);
		config.setCancelable(false);
		config.setContentView(R.layout.change_password);
		
		WindowManager.LayoutParams params = config.getWindow().getAttributes();
	    // Extra-large displays get the fixed width from BaseActivity.getXLargeWidth; every other
	    // display makes the dialog as wide as its parent.
	    if (BaseActivity.IsXLargeDisplay(activity)) {
	        params.width = BaseActivity.getXLargeWidth(activity);
	    }
	    else {
	    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    }
	    config.getWindow().setAttributes(params);
		
		final EditText oldPassword = (EditText) config.findViewById(R.id.currentPassword);
		final EditText newPassword = (EditText) config.findViewById(R.id.newPassword);
		final EditText confirmNewPassword = (EditText) config.findViewById(R.id.confirmNewPassword);
		TextView textView = (TextView) config.findViewById(R.id.customMessage);
		String customMessage = getMessage(mgr);
		
		// A null or empty message hides the view with GONE, so it takes no space in the layout.
		if (TextUtils.isEmpty(customMessage)) {
			textView.setVisibility(View.GONE);
		}
		else {
			textView.setText(customMessage);
			textView.setVisibility(View.VISIBLE);
		}
		
		String preFill = getCurrentPassword(mgr);
		// The old-password field is filled only with a non-empty value; otherwise it keeps
		// whatever the layout gave it.
		if (!TextUtils.isEmpty(preFill)) {
			oldPassword.setText(preFill);
		}
		
		final Context context = activity.getApplicationContext();
		
		config.setCancelable(isCancelable);
		((Button) config.findViewById(R.id.okPassword)).setOnClickListener(new PasswordChangeListener(newPassword, context, 
				confirmNewPassword, activity, mgr, oldPassword, config));
		((Button) config.findViewById(R.id.cancelPassword)).setOnClickListener(new DismissDialogListener(config, mgr));
		config.show();
	}
	
	private static String getMessage(PasswordChangeHost mgr)
	{
		// The message is the host's getLicenseStatus value; a null host yields null, which hides
		// the message view.
		return null != mgr ? mgr.getLicenseStatus() : null;
	}
	
	private static String getCurrentPassword(PasswordChangeHost mgr)
	{
		// The prefill is the host's getLicenseMessage value; a null host yields null, which leaves
		// the field untouched.
		return null != mgr ? mgr.getLicenseMessage() : null;
	}
	
	/**
	 * Installs the callback on the host; with a null host the callback is dropped without error.
	 */
	static void forwardCallback(PasswordChangeHost mgr, PasswordCallback cb)
	{
		if (null != mgr) {
			mgr.setCallback(cb);
		}
	}
}
