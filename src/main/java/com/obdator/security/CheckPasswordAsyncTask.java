package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;

/**
 * Checks the account user's password off the UI thread. params[0] is the plaintext password.
 * params[1], a salted hash, is used only when params[0] is null or empty. The result goes to the
 * delegate on the UI thread.
 */
public class CheckPasswordAsyncTask extends AsyncTask<String, Void, Boolean> {

	private final static String TAG = "WebrootSecurity";

	private Context m_context = null;
	private boolean m_showDialog = false;
	private CheckPasswordResultDelegate m_delegate = null;
	private ProgressDialog m_dlg = null;
	
	public static interface CheckPasswordResultDelegate {
		void checkPasswordResult(boolean bPass);
	}
	
	
	public CheckPasswordAsyncTask(Context context, Boolean showProgressDialog,
			CheckPasswordResultDelegate delegate) {
		m_showDialog = showProgressDialog;
		m_context = context;
		m_delegate = delegate;
	}

	/**
	 * Time of the last successful check, shared by all tasks. It stays 0 until the first success.
	 */
	private static long m_lastCheck = 0;

	public static boolean hasBeenCheckedRecently(int nMinutesOld) {

		boolean bCheckedRecently = false;

		long today = (new Date()).getTime();
		long diff = today - m_lastCheck; // in milliseconds

		// For example, nMinutesOld = 5 allows a gap of up to 300000 ms.
		if (diff <= nMinutesOld * 60 * 1000) {
			bCheckedRecently = true;
		}

		return bCheckedRecently;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		Boolean b = false;

		// get the username of the current user
		String username = LicenseManager.getAccountUserName(m_context);

		if (null == username || username.length() < 1) {
			b = false;

			Log.d(TAG, "Login failed because username is null or empty.");

		} else { // valid username

			// verify with the server, return true if login succeeds and
			// false if login fails and an exception can't be thrown

			// First param is the plain text password
			String password = params[0];
			if (null == password)
				password = "";
			
			// If no plaintext password was given,
			// then we assume a salted hash was passed.
			String shash = "";
			if ((password.length() == 0) && (params.length > 1))
				shash = params[1];
		
			try {
				
				if (shash.length() > 0) {
					// A successful hash check returns true but does not refresh the stored hash or
					// the credentials flag. A failed one falls through to return false.
					if (LicenseManager.verifyAccountWithSaltedHash(m_context, username, shash)) {
						return true;
					}
				}
				else if (LicenseManager.verifyAccount(m_context, username, password)) 
				{
					// update the password hash saved on disk
					LicenseManager.setPasswordHash(
							m_context,
							LicenseManager.hash(username, password));

					// set the flag for valid credentials
					MobilePortal.setValidCredentials(m_context, true);
					return true;
				}
			} catch (LicenseManager.WRLicenseManagerLoginFailed e) {

				// User typed in a bad password.
				Log.d(TAG, "Login failed");
				b = false;

			} catch (LicenseManager.WRLicenseManagerException e) {
				// Couldn't talk to server for some reason. try using the hash
				// we have sitting on disk.
				Log.d(TAG,
						"Failure trying to verify password against server.  Using cached version.");
				// When the server cannot be reached, the hash stored on disk decides the result. A
				// salted hash is a 64-digit salt, then the hash of salt and stored hash, as
				// BaseActivity builds it, so it is built again from its salt and compared.
				if (shash.length() > 0) {
					String stored = LicenseManager.getPasswordHash(m_context);
					String salt = shash.substring(0, Math.min(64, shash.length()));
					return stored.length() > 0 && shash.equals(salt + LicenseManager.hash(salt, stored));
				}
				return LicenseManager.checkPasswordAgainstHashedVersion(
						m_context, password);
			}
		}

		return b;
	}

	// runs on the ui thread
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// pop up progress dialog
		if (m_showDialog) {
			try {
				// The dialog is indeterminate and cannot be cancelled by the user.
				m_dlg = android.app.ProgressDialog
						.show(m_context,
								null,
								m_context
										.getResources()
										.getString(R.string.verifying_password),
								true, false);
			} catch (Exception ex) {
				// prevent exception when app has gone bye
				m_dlg = null;
			}
		}
	}

	// runs on ui thread
	@Override
	protected void onPostExecute(Boolean isVerified) {
		super.onPostExecute(isVerified);

		// kill progress dialog
		if (m_showDialog) {
			try {
				if (m_dlg != null)
					m_dlg.cancel();
			} catch (Exception ex) {
				// prevent exception when app has gone bye.
			}
		}

		// Only a successful check refreshes m_lastCheck.
		if (isVerified)
			m_lastCheck = (new Date()).getTime();

		// The delegate must not be null, because it is called without a check.
		m_delegate.checkPasswordResult(isVerified);
	}

	public static void promptForPassword(final BaseActivity activity,
			final boolean showForgotPasswordInBrowser,
			final boolean finishActivityOnCancel) {
		promptForPassword(activity, showForgotPasswordInBrowser,
				finishActivityOnCancel, 0);
	}

	public static void promptForPassword(final BaseActivity activity,
			final boolean showForgotPasswordInBrowser,
			final boolean finishActivityOnCancel, final int passThruToken) {

		// Wraps the activity so that its checkPasswordResult receives passThruToken back.
		CheckPasswordResultDelegate delegter = new DelegateConverterAndTokenHolder(
				activity, passThruToken);
		// The activity serves both as the dialog context and as the parent finished on cancel.
		promptForPassword(activity, delegter, activity,
				showForgotPasswordInBrowser, finishActivityOnCancel);
	}

	public static void promptForPassword(final Context context,
			CheckPasswordResultDelegate delegate,
			final Activity parentActivity,
			final boolean showForgotPasswordInBrowser,
			final boolean finishActivityOnCancel) {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		final CheckPasswordResultDelegate delegter = delegate;

		input.setWidth(300);
		input.setHint(R.string.enter_your_password);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);
		alert.setTitle(R.string.enter_password_to_continue);

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (parentActivity != null && finishActivityOnCancel) {
					parentActivity.finish();
				}
			}
		});

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String pass = input.getText().toString();
						// Every OK press starts a new task that always shows the progress dialog.
						new CheckPasswordAsyncTask(context, true, delegter)
								.execute(pass);
					}
				});

		alert.setNeutralButton(context.getResources().getString(
				R.string.forgot_password),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (showForgotPasswordInBrowser) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							Uri u = Uri.parse(context
									.getString(R.string.forgot_password_url));
							i.setData(u);
							try {
								context.startActivity(i);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(context,
										R.string.error_browser_not_found,
										Toast.LENGTH_SHORT).show();
							}

							// The parent is finished once the browser has been launched or has
							// failed to launch.
							if (parentActivity != null) {
								parentActivity.finish();
							}
						} else {
							AlertDialog alertDialog = new AlertDialog.Builder(
									context).create();
							alertDialog.setTitle(context.getResources()
									.getString(
											R.string.lockdown_forgot_password_title));
							alertDialog
									.setMessage(context
											.getResources()
											.getString(
													R.string.lockdown_forgot_password_body));
							alertDialog.setButton(context.getResources()
									.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// do nothing, return asap
										}
									});
							// The help dialog becomes the tracked dialog, replacing the reference
							// to the password dialog.
							hookupDismissListener(alertDialog);

							try {
								alertDialog.show();
							} catch (Exception ex) {
								Log.e(TAG,
										"Exception in show alert dialog ", ex);
							}
						}
					}
				});

		try {
			AlertDialog dlg = alert.show();
			hookupDismissListener(dlg);
		} catch (Exception ex) {
		}

	}

	private static void hookupDismissListener(AlertDialog dlg) {

		// Only one dialog is tracked at a time, and a later call replaces the reference.
		m_current = dlg;

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				m_current = null;
			}
		});
	}

	private static AlertDialog m_current = null;

	/**
	 * Errors from dismiss() are ignored, and the reference is always cleared.
	 */
	public static void dismissPasswordDialog() {
		try {
			if (m_current != null)
				m_current.dismiss();
		} catch (Exception ex) {
		} finally {
			m_current = null;
		}
	}

	/**
	 * Adapts the one-argument delegate to BaseActivity's two-argument callback and carries the
	 * caller's token.
	 */
	private static class DelegateConverterAndTokenHolder implements
			CheckPasswordResultDelegate {

		private BaseActivity m_activity = null;
		private int m_token = 0;

		private DelegateConverterAndTokenHolder(BaseActivity activity, int token) {
			m_activity = activity;
			m_token = token;
		}

		public void checkPasswordResult(boolean bPass) {
			if (m_activity != null)
				m_activity.checkPasswordResult(bPass, m_token);
		}

	}

}
