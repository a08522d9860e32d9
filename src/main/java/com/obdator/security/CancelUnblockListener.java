/*
 * Cancel handler for the unblock confirmation dialog; it takes no action, so the number stays
 * blocked.
 */
package com.obdator.security;

import android.content.DialogInterface;

class CancelUnblockListener implements DialogInterface.OnClickListener
{
    final BlockLogDetailUnblockListener detailListener;

    CancelUnblockListener( BlockLogDetailUnblockListener detailListener )
    {
        this.detailListener = detailListener;
    }

    public void onClick( DialogInterface dialog, int which )
    {
    }
}
