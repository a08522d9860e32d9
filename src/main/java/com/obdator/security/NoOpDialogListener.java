/*
 * Dialog button handler that does nothing; the AlertDialog still closes on its own after the
 * press.
 */
package com.obdator.security;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {

    final EulaClickListener listener;

    NoOpDialogListener(EulaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialg, int which) {

    }
}
