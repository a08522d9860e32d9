/*
 * Handles the unblock button on the block log detail screen by showing a confirmation dialog whose
 * message is formatted with the activity's blockedNumber. OK runs ConfirmUnblockListener, which
 * unblocks the number and hides the button. Cancel runs CancelUnblockListener, which does nothing.
 * The message text depends on whether the device supports SMS.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.view.View;

import com.obdator.security.full.R;

class BlockLogDetailUnblockListener implements View.OnClickListener
{
    final BlockLogDetailActivity activity;

    BlockLogDetailUnblockListener( BlockLogDetailActivity activity )
    {
        this.activity = activity;
    }

    public void onClick( View v )
    {
        try
        {
            AlertDialog ad = new AlertDialog.Builder( activity ).create();
            ad.setTitle( R.string.confirm );

            int resourceId = R.string.block_log_detail_unblock_confirm;
            // Devices without SMS support get the caller-only wording; both strings take the
            // number as a format argument.
            if ( !DeviceUtils.hasSmsSupport() )
            {
                resourceId = R.string.block_log_detail_unblock_caller_confirm;
            }

            String message = activity.getString( resourceId );
            ad.setMessage( String.format( message, activity.blockedNumber ) );
            ad.setButton( activity.getResources().getString( R.string.ok ), new ConfirmUnblockListener( this ) );
            ad.setButton2( activity.getResources().getString( R.string.cancel ), new CancelUnblockListener( this ) );

            ad.show();

        }
        catch (Exception e)
        {
            // Errors while showing the dialog are ignored.
        }
    }
}
