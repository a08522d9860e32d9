/*
 * Checks a new password entered in the change-password dialog and, only if it passes, starts the
 * change and closes the dialog.
 */
package com.obdator.security;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.security.full.R;

final class PasswordChangeListener implements View.OnClickListener {
    final EditText passwordField;
    final Context context;
    final EditText confirmField;
    final BaseActivity accountHelper;
    final PasswordChangeHost accountService;
    final EditText emailField;
    final Dialog dialog;

    PasswordChangeListener(EditText passwordField, Context context, EditText confirmField, BaseActivity accountHelper, PasswordChangeHost accountService, EditText emailField, Dialog dialog) {
        this.passwordField = passwordField;
        this.context = context;
        this.confirmField = confirmField;
        this.accountHelper = accountHelper;
        this.accountService = accountService;
        this.emailField = emailField;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        String passwordValue = this.passwordField.getText().toString();
        // Complexity is checked first, then an exact, case-sensitive match with the confirmation
        // field. Either failure shows a short toast and leaves the dialog open for another try.
        if (!LicenseManager.isPasswordComplex(passwordValue, false)) {
            Toast.makeText(this.context, R.string.account_creation_password_complexity_failure, 0).show();
        } else if (passwordValue.compareTo(this.confirmField.getText().toString()) != 0) {
            Toast.makeText(this.context, R.string.change_password_password_not_match, 0).show();
        } else {
            // The task receives the email and then the new password, with the two helpers passed
            // through unchanged.
            new ChangePasswordTask(this.accountHelper, this.accountService).start(new String[]{this.emailField.getText().toString(), passwordValue});
            this.dialog.dismiss();
        }
    }
}
