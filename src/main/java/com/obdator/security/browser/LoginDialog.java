/*
 * Shows a modal login dialog with username and password fields and reports the result through the
 * caller's runnables. A static flag records whether a login dialog is on screen; it is set on show
 * and cleared on OK or cancel. After OK, getUsername and getPassword return the entered text,
 * while any cancel clears the stored password.
 */
package com.obdator.security.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obdator.security.R;

public class LoginDialog implements DialogInterface {
	/**
	 * Shared by all instances and reached only through the synchronized static accessors, so
	 * threads read it under the class lock.
	 */
	private static boolean m_isDisplayed = false;
	private String m_username = null;
	private String m_password = null;
	private Context m_context = null;
	private AlertDialog m_alert = null;
	
	public LoginDialog(Context context) {
		m_context = context;
	}

	public static synchronized boolean getIsDisplayed() {
		return m_isDisplayed;
	}
	
	public static synchronized void setIsDisplayed(boolean value) {
		m_isDisplayed = value;
	}
	
	public String getPassword() {
		return m_password;
	}

	public String getUsername() {
		return m_username;
	}


    public void show(Context context, final Runnable successRunnable, final Runnable failureRunnable) {
    	LoginDialog.setIsDisplayed(true);
    	
    	final View v = LayoutInflater.from(context).inflate(R.layout.login_dialog, null);
		
        // Values kept from an earlier OK on the same instance pre-fill the fields when it is shown
        // again.
        if (m_username != null) {
        	((EditText) v.findViewById(R.id.username_edit)).setText(m_username);
        }
        
		if (m_password != null) {
			((EditText) v.findViewById(R.id.password_edit)).setText(m_password);
		}
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.browser_login_to_continue));		
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setView(v);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// The fields are read before successRunnable runs, so the callback can call
            	// getUsername and getPassword; successRunnable must not be null.
            	LoginDialog.setIsDisplayed(false);
            	m_username = ((EditText) v.findViewById(R.id.username_edit)).getText().toString();
            	m_password = ((EditText) v.findViewById(R.id.password_edit)).getText().toString();
            	LoginDialog.hideKeyboard(v.findViewById(R.id.password_edit));
            	successRunnable.run();
        	}
        });

        // Cancelling drops the password so getPassword returns null afterwards; the failure
        // runnable is optional.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	LoginDialog.setIsDisplayed(false);
            	m_password = null;
				if (failureRunnable != null)
				{
					failureRunnable.run();
				}
        	}
        });
        
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
            	LoginDialog.setIsDisplayed(false);
            	m_password = null;
				if (failureRunnable != null) {
					failureRunnable.run();
				}
			}
		});

        m_alert = builder.create();
        // Asks for the soft keyboard to open when the dialog window appears.
        m_alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        m_alert.show();
        
        // Focus goes to the username field only after show, once the view is attached.
        v.findViewById(R.id.username_edit).requestFocus();
	}
    
    public static void hideKeyboard(View v)
    {
      InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    }

	@Override
	public void cancel() {
		m_password = null;
	}

	@Override
	public void dismiss() {
		m_password = null;
	}

}
