package com.obdator.security;

import android.content.DialogInterface;

/**
 * OK on the password-change result dialog: hands the result on to the task's callback receiver.
 */
final class PasswordStatusClickListener implements DialogInterface.OnClickListener
{
    final ChangePasswordTask task;
    final PasswordCallback status;

    PasswordStatusClickListener( ChangePasswordTask task, PasswordCallback status )
    {
        this.task = task;
        this.status = status;
    }

    public void onClick( DialogInterface dialog, int which )
    {
        ChangePasswordDialog.forwardCallback( task.licenseManager, status );
    }
}
