/*
 * Dialog button listener that runs the given task directly inside onClick, whichever button is
 * pressed; the button id is ignored.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

final class RunDialogListener implements DialogInterface.OnClickListener {
    private IndividualShareClickListener owner;
    private Runnable runnable;

    RunDialogListener(IndividualShareClickListener owner, Runnable runnable) {
        super();
        this.owner = owner;
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.runnable.run();
    }
}
