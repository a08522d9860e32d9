/*
 * Dialog button listener that unchecks the owning RememberPasswordListener's checkbox, whichever
 * button it is attached to.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

final class UncheckListener implements DialogInterface.OnClickListener {
    private RememberPasswordListener owner;

    UncheckListener(RememberPasswordListener listener) {
        owner = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.checkBox.setChecked(false);
    }
}
