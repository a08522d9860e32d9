/*
 * OK handler for the unblock dialog: it removes the detail activity's blocked number through
 * BlockListStore, then hides the unblock button so it cannot be pressed again.
 */
package com.obdator.security;

import android.content.DialogInterface;
import android.view.View;

class ConfirmUnblockListener implements DialogInterface.OnClickListener
{
    final BlockLogDetailUnblockListener detailListener;

    ConfirmUnblockListener( BlockLogDetailUnblockListener detailListener )
    {
        this.detailListener = detailListener;
    }

    public void onClick( DialogInterface dialog, int which )
    {
        BlockListStore.unblock( detailListener.activity, detailListener.activity.blockedNumber );
        detailListener.activity.unblockButton.setVisibility( View.GONE );
    }
}
