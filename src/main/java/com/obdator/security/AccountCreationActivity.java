/*
 * Runs the account step. onCreate shows the sign-in or the create page according to the "existing"
 * extra and wires the buttons. Creating checks, in order, a valid email, a matching confirmation
 * email, a complex enough password and a matching confirmation password, and shows only the first
 * failure; signing in checks just the email. Both paths end in submit, which stores the request in
 * the fields and starts AccountCreationTask with this activity. The progress dialog is static, so
 * only one is tracked across instances.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import com.obdator.security.full.R;

/**
 * Account step of the configurator: creates the portal account for this device, or signs in to
 * an existing one (extra "existing"). AccountCreationTask does the work; on success the
 * configurator goes on to its next screen.
 */
public class AccountCreationActivity extends BaseActivity {

	/**
	 * Set by submit just before the task starts, and null until the first submission.
	 */
	String accountEmail = null;
	String accountPassword = null;
	final Map<String, String> eventParams = new HashMap<String, String>();
	boolean loginMode = false;

	/** The sign-in page and the create-account page; the name typed on the first carries over. */
	View firstPage;
	View secondPage;
	EditText entryField;
	EditText primaryField;
	EditText confirmField;

	/**
	 * Static, so showProgress replaces any dialog left by an earlier screen.
	 */
	private static ProgressDialog m_progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_creation);

		firstPage = findViewById(R.id.accountCreationLoginPanel);
		secondPage = findViewById(R.id.accountCreationPanel);
		entryField = (EditText) findViewById(R.id.accountCreationExistingEmail);
		primaryField = (EditText) findViewById(R.id.accountCreationEmail);
		confirmField = (EditText) findViewById(R.id.accountCreationEmailConfirm);

		// Without the extra, the create page shows first.
		boolean existing = getIntent().getBooleanExtra("existing", false);
		firstPage.setVisibility(existing ? View.VISIBLE : View.GONE);
		secondPage.setVisibility(existing ? View.GONE : View.VISIBLE);

		findViewById(R.id.accountCreationNewAccount).setOnClickListener(new AccountNameListener(this));
		findViewById(R.id.accountCreationAlreadyHaveAnAccount).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				secondPage.setVisibility(View.GONE);
				firstPage.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.accountCreationSubmit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitNewAccount();
			}
		});
		findViewById(R.id.accountCreationExistingSubmit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The email is trimmed, but the password is taken exactly as typed.
				submit(entryField.getText().toString().trim(),
						((EditText) findViewById(R.id.accountCreationExistingPassword)).getText().toString(), true);
			}
		});
	}

	/**
	 * Validation stops at the first failing check, and nothing is submitted until all four pass.
	 */
	private void submitNewAccount() {
		String email = primaryField.getText().toString().trim();
		String password = ((EditText) findViewById(R.id.accountCreationPassword)).getText().toString();
		if (!PhoneUtils.isValidEmail(email)) {
			showError(getString(R.string.account_creation_invalid_email));
		} else if (!email.equalsIgnoreCase(confirmField.getText().toString().trim())) {
			showError(getString(R.string.account_creation_email_accounts_must_match));
		} else if (!LicenseManager.isPasswordComplex(password, false)) {
			showError(getString(R.string.account_creation_password_complexity_failure));
		} else if (!password.equals(((EditText) findViewById(R.id.accountCreationPasswordConfirm)).getText().toString())) {
			showError(getString(R.string.account_creation_passwords_must_match));
		} else {
			submit(email, password, false);
		}
	}

	private void submit(String email, String password, boolean login) {
		// The sign-in path reaches here without any earlier check, so the email is validated
		// again.
		if (!PhoneUtils.isValidEmail(email)) {
			showError(getString(R.string.account_creation_invalid_email));
			return;
		}
		accountEmail = email;
		accountPassword = password;
		loginMode = login;
		// Cleared so that a previous submission's parameters don't carry over.
		eventParams.clear();
		eventParams.put("Mode", login ? "Login" : "Create");
		new AccountCreationTask(this).startTask(new Void[0]);
	}

	static void showProgress(Activity activity, int messageId) {
		hideProgress();
		// Not cancelable, so only hideProgress removes it.
		m_progress = ProgressDialog.show(activity, null, activity.getString(messageId), true, false);
	}

	static void hideProgress() {
		try {
			if (m_progress != null) {
				m_progress.dismiss();
			}
		} catch (Exception e) {
			// the window is already gone
		}
		// Reset even when dismiss failed, so a stale dialog is never dismissed twice.
		m_progress = null;
	}

	/** The account is set up: the configurator decides the next screen. */
	void onAccountCreated() {
		Configurator.checkConfiguration(this);
	}

	void showError(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}
}
