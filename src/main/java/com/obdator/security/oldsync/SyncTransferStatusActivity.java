/*
 * Shows the transfer list for this queue, picking a text and icon for each item from its state and
 * whether it is a download, an upload or something else. While in the foreground the activity
 * registers itself with SyncCommunications as the progress delegate, and it clears that
 * registration when it leaves.
 */
package com.obdator.security.oldsync;

import android.content.Context;

import com.obdator.security.R;
import com.obdator.security.SyncFileTransferQueue;
import com.obdator.security.SyncTransferBaseActivity;

import java.util.List;

//
// SyncTransferStatusActivity
//
public class SyncTransferStatusActivity extends SyncTransferBaseActivity
{
    //
    // Functions
    //
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The delegate is registered before the list is refreshed, so progress from a transfer
        // that is already running reaches the list that was just built.
        SyncCommunications.setProgressDelegate( this, this );
        
        refreshTransferList();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Both onPause and onStop clear the delegate, so no progress reaches this activity between
        // leaving the foreground and the next onResume.
        SyncCommunications.setProgressDelegate( this, null );
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        SyncCommunications.setProgressDelegate( this, null );
    }
    
    @Override
    protected List<SyncFileTransferQueue.TransferQueueItem> getTransferList(final Context context)
    {
    	// The items come from SyncCommunications rather than from a queue instance held by this
    	// activity.
    	return SyncCommunications.getTransferList(context);
    }

    @Override
    protected ItemAttributes getAttributesSuccessful(SyncFileTransferQueue.TransferQueueItem item)
    {
        // An item that is neither a download nor an upload gets the generic synchronize text and
        // icon; each attributes method repeats this three-way check.
        if (item instanceof SyncTransferQueue.DownloadQueueItem) {
            return new ItemAttributes(R.string.sync_download_successful, R.drawable.sync_file_ok);
        } else if (item instanceof SyncTransferQueue.UploadQueueItem) {
            return new ItemAttributes(R.string.sync_upload_successful, R.drawable.sync_file_ok);
        } else {
            return new ItemAttributes(R.string.sync_synchronize_successful, R.drawable.sync_file_ok);
        }
    }

    @Override
    protected ItemAttributes getAttributesCanceled(SyncFileTransferQueue.TransferQueueItem item)
    {
        // Canceled and failed items use the same red icons and differ only in their text.
        if (item instanceof SyncTransferQueue.DownloadQueueItem) {
            return new ItemAttributes(R.string.sync_download_canceled, R.drawable.sync_file_down_red);
        } else if (item instanceof SyncTransferQueue.UploadQueueItem) {
            return new ItemAttributes(R.string.sync_upload_canceled, R.drawable.sync_file_up_red);
        } else {
            return new ItemAttributes(R.string.sync_synchronize_canceled, R.drawable.sync_file_sync_red);
        }
    }

    @Override
    protected ItemAttributes getAttributesFailed(SyncFileTransferQueue.TransferQueueItem item)
    {
        if (item instanceof SyncTransferQueue.DownloadQueueItem) {
            return new ItemAttributes(R.string.sync_download_failed, R.drawable.sync_file_down_red);
        } else if (item instanceof SyncTransferQueue.UploadQueueItem) {
            return new ItemAttributes(R.string.sync_upload_failed, R.drawable.sync_file_up_red);
        } else {
            return new ItemAttributes(R.string.sync_synchronize_failed, R.drawable.sync_file_sync_red);
        }
    }

    @Override
    protected ItemAttributes getAttributesPending(SyncFileTransferQueue.TransferQueueItem item)
    {
        if (item instanceof SyncTransferQueue.DownloadQueueItem) {
            return new ItemAttributes(R.string.sync_download_pending, R.drawable.sync_file_download);
        } else if (item instanceof SyncTransferQueue.UploadQueueItem) {
            return new ItemAttributes(R.string.sync_upload_pending, R.drawable.sync_file_upload);
        } else {
            return new ItemAttributes(R.string.sync_synchronize_pending, R.drawable.sync_file_sync);
        }
    }
    
    /**
     * An item in progress shows the same text and icon as a pending one.
     */
    @Override
    protected ItemAttributes getAttributesProgress( final SyncFileTransferQueue.TransferQueueItem item )
    {
        return getAttributesPending( item );
    }
}
