/*
 * Click listener that dismisses its dialog, then reports PasswordCallback.statusCanceled to the
 * PasswordChangeHost through ChangePasswordDialog.forwardCallback.
 */
package com.obdator.security;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener
{
    final Dialog dialog;
    final PasswordChangeHost listener;

    DismissDialogListener( Dialog dialog, PasswordChangeHost callbackReceiver )
    {
        this.dialog = dialog;
        this.listener = callbackReceiver;
    }

    public void onClick( View view )
    {
        dialog.dismiss();
        ChangePasswordDialog.forwardCallback( listener, PasswordCallback.statusCanceled );
    }
}
