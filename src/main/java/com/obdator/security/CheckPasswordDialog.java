/*
 * Shows a password prompt and hands the typed text to the caller through getPassword, reporting
 * the outcome through two Runnables; it checks nothing itself. OK stores the text, hides the soft
 * keyboard and runs successRunnable. Cancelling clears the stored text and runs failureRunnable if
 * one was given. The neutral button either opens the forgot-password URL in a browser or shows an
 * information dialog. The DialogInterface cancel and dismiss overrides only clear the stored
 * password and don't close any shown dialog.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class CheckPasswordDialog implements DialogInterface {

	/**
	 * Holds the typed text after OK; it is null before that and after any cancel.
	 */
	private String m_password = null;
	/**
	 * Context from the constructor, used by the forgot-password actions, while the prompt itself
	 * is built from the Context passed to show, which can be a different one.
	 */
	private Context m_context = null;
	/**
	 * A new builder is created on every show call.
	 */
	private AlertDialog.Builder m_alert = null;

	public CheckPasswordDialog(Context context) {
		m_context = context;
	}

	public String getPassword() {
		return m_password;
	}

	/**
	 * successRunnable is run with no null check, so it must be non-null; failureRunnable may be
	 * null.
	 */
	public void show(final Context context,
			final boolean showForgotPasswordInBrowser,
			final Runnable successRunnable, final Runnable failureRunnable) {
		m_alert = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);

		input.setWidth(300);
		input.setHint(R.string.enter_your_password);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		m_alert.setView(input);
		m_alert.setTitle(R.string.enter_password_to_continue);

		m_alert.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				// A null password means failure
				m_password = null;

				if (failureRunnable != null)
					failureRunnable.run();
			}
		});

		m_alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty field gives "" rather than null, so callers can tell an empty
						// entry from a cancel.
						m_password = input.getText().toString();
						// The keyboard is hidden before the callback runs, so any screen the
						// callback opens doesn't appear under the keyboard.
						hideKeyboard(input);
						successRunnable.run();
					}
				});

		m_alert.setNeutralButton(context.getResources().getString(
				R.string.forgot_password),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// In the browser case the prompt isn't reopened, and neither Runnable
						// runs.
						if (showForgotPasswordInBrowser) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							Uri u = Uri.parse(context
									.getString(R.string.forgot_password_url));
							i.setData(u);
							try {
								// If no activity can handle the URL, a short toast is shown
								// instead.
								m_context.startActivity(i);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(m_context,
										R.string.error_browser_not_found,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// This dialog's only button does nothing, so closing it just returns
							// the user to where they were.
							AlertDialog alertDialog = new AlertDialog.Builder(
									m_context).create();
							alertDialog.setTitle(m_context
									.getResources()
									.getString(
											R.string.lockdown_forgot_password_title));
							alertDialog
									.setMessage(m_context
											.getResources()
											.getString(
													R.string.lockdown_forgot_password_body));
							alertDialog.setButton(m_context.getResources()
									.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// do nothing, return asap
										}
									});

							alertDialog.show();
						}
					}
				});

		try {
			// If showing fails, the exception is logged and neither Runnable is ever run.
			m_alert.show();
		} catch (Exception ex) {
			Log.e("WebrootSecurity", "Exception in show password dialog ", ex);
		}
	}

	/**
	 * Static, so any view will do; the keyboard is hidden using that view's window token, and
	 * nothing happens if the input method service isn't available.
	 */
	public static void hideKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager) view
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			((InputMethodManager)mgr).hideSoftInputFromWindow(
					view.getWindowToken(), 0);
		}
	}

	/**
	 * Calling this after OK makes getPassword return null again.
	 */
	@Override
	public void cancel() {
		m_password = null;
	}

	@Override
	public void dismiss() {
		m_password = null;
	}
}
