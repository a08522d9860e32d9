/*
 * Keeps a queue of pending sync transfers as one JSON object in app-private storage, and defines
 * the upload and download items that carry out each transfer. saveListToFile splits the shared
 * item list by type into "downloads" and "uploads" arrays while holding a partial wake lock.
 * loadListFromFile reads the same file back and appends the rebuilt items in that order, so
 * downloads come before uploads. Each item's transfer() works through SyncCommunications and
 * returns 1 when nothing needed moving, 0 when a transfer completed and -1 otherwise, checking
 * getCanceled() between network steps.
 */
package com.obdator.security.oldsync;

import android.content.Context;
import android.os.PowerManager;

import com.obdator.security.Log;
import com.obdator.security.SyncFileTransferQueue;
import com.obdator.security.SyncUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// SyncTransferQueue
//
public class SyncTransferQueue extends SyncFileTransferQueue
{
    private static final String TAG                             = "WebrootSecurity";
    private static final int SYNC_PROGRESS_NOTIFICATION_ID      = 1000;

    //
    // Functions
    //
    SyncTransferQueue( final Context appContext )
    {
        // Hands the shared base queue the status screen class for this queue and the alarm name it
        // is registered under.
        super( appContext, SyncTransferStatusActivity.class, "PROCESS_QUEUE_ALARM_OLDSYNC" );
    }
    
    protected int getNotificationId() { return SYNC_PROGRESS_NOTIFICATION_ID; }
    
    @Override
    protected void saveListToFile( final Context m_context, final LinkedList<TransferQueueItem> m_transferItems )
    {
        final PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running until the serialize-and-write step finishes;
        // the outer finally releases it on every path, including I/O errors.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncTransferQueue::Save");
        wakeLock.acquire();
        
        try
        {
            JSONArray downloads = new JSONArray();
            JSONArray uploads = new JSONArray();
            
            for (int x=0; x < m_transferItems.size(); x++)
            {
                final TransferQueueItem item = m_transferItems.get(x);
                // Items that are neither download nor upload items are left out of the saved file,
                // so they do not survive a reload.
                if (item instanceof DownloadQueueItem) {
                    downloads.put(item.toJSON());
                } else if (item instanceof UploadQueueItem) {
                    uploads.put(item.toJSON());
                }
            }
            
            JSONObject object = new JSONObject();
            // A failed put is ignored, which leaves that key out of the saved object; loading then
            // rejects the whole file because both keys are required.
            try
            {
                object.put("downloads", downloads);
                object.put("uploads", uploads);
            }
            catch (final JSONException e) { }
            
            // Write the transfer queue file
            FileOutputStream fos;
            try
            {
                // MODE_PRIVATE truncates any earlier file, so each save replaces the whole stored
                // queue instead of appending to it.
                fos = m_context.openFileOutput( "SyncTransferQueue", Context.MODE_PRIVATE );
                try
                {
                    // getBytes() and the matching new String(bytes) in loadListFromFile both use
                    // the platform default charset.
                    fos.write(  object.toString().getBytes() );
                }
                finally
                {
                    fos.close();
                }
            }
            catch ( final FileNotFoundException e ) { Log.e( TAG, "FileNotFoundException writing Transfer Queue", e ); }
            catch ( final IOException e ) { Log.e( TAG, "IOException writing Transfer Queue", e ); }
        }
        finally // Always release the wake lock
        {
            wakeLock.release();
        }
    }
    
    @Override
    protected void loadListFromFile( final Context m_context, final LinkedList<TransferQueueItem> m_transferItems )
    {
        FileInputStream fis;
        byte[] jsonArray;
        // The do/while(false) lets read failures break straight out and leave the list untouched;
        // a missing file is treated as an empty queue and is not logged.
        do
        {
            String fileStr;
            try {
                fis = m_context.openFileInput( "SyncTransferQueue" );
                try
                {
                    // The buffer is sized from available() and filled with a single read.
                    jsonArray = new byte[fis.available()];
                    fis.read( jsonArray );
                }
                finally
                {
                    fis.close();
                }
                fileStr = new String(jsonArray);
            }
            catch ( final FileNotFoundException e ) { break; }
            catch ( final IOException e )
            {
                Log.e( TAG, "IOException loading transfer queue", e );
                break;
            }
            
            try
            {
                // If either key is missing, getJSONArray throws before either loop runs, so
                // nothing at all is loaded, not even the downloads.
                JSONObject object = new JSONObject(fileStr);
                JSONArray downloads = object.getJSONArray("downloads");
                JSONArray uploads = object.getJSONArray("uploads");

                for (int i=0; i < downloads.length(); i++)
                {
                    // Errors are caught per entry, so one corrupt entry is logged and skipped
                    // while the rest of the array still loads.
                    try
                    {
                        JSONObject obj = downloads.getJSONObject(i);
                        TransferQueueItem item = new DownloadQueueItem(this, obj);
                        m_transferItems.add(item);
                    }
                    catch ( final JSONException e )
                    {
                        Log.e( TAG, "Corrupt item found in downloads array", e );
                    }
                }
                // The logged count is the array length and includes any corrupt entries that were
                // skipped.
                Log.d( TAG, "Loaded (" + downloads.length() + " downloads)" );
                
                for (int i=0; i < uploads.length(); i++)
                {
                    try
                    {
                        JSONObject obj = uploads.getJSONObject(i);
                        TransferQueueItem item = new UploadQueueItem(this, obj);
                        m_transferItems.add(item);
                    }
                    catch ( final JSONException e )
                    {
                        Log.e( TAG, "Corrupt item found in uploads array", e );
                    }
                }
            }
            catch ( final JSONException e )
            {
                Log.e( TAG, "Corrupt item found", e );
            }
        } while ( false );
    }
    
    // UploadQueueItem class for uploads
    public class UploadQueueItem extends TransferQueueItem
    {
        public UploadQueueItem( final SyncTransferQueue parent, final String uri, final String targetFilePath, final String fileName )
        {
            super( parent, uri, targetFilePath, fileName );
        }
        
        public UploadQueueItem( final SyncTransferQueue parent, final JSONObject obj)
        {
            super( parent, obj );
        }
        
        @Override
        protected int transfer()
        {
            // -1 is the failure value returned by every early exit below.
            int result = -1;
            final String srcFilepath = getFileName();
            final String filename = SyncUtils.extractFileName(srcFilepath);
            
            // If no remote folder is set, use the default upload folder for this file
            Log.v( TAG, "Uploading " + srcFilepath + "..." );
            
            // The looked-up default is stored in m_uri, so a second attempt on this item reuses it
            // instead of looking it up again.
            if( m_uri.length() < 1 )
                m_uri = SyncCommunications.getDefaultUploadUriForFile( srcFilepath );
            
            if( m_uri.length() < 1 )
            {
                Log.v( TAG, "Failed to upload file " + srcFilepath + " [remote folder does not exist]" );
                return result;
            }
            
            if( getCanceled() )
                return result;
            
            // Check if the file already exists on the server
            final StringBuffer fileUriResult = new StringBuffer();
            // The lookup writes the remote uri into fileUriResult; the target counts as existing
            // only if the call succeeded and the buffer is non-empty.
            boolean bSuccess = SyncCommunications.getResourceUri( getUri(), false, getTargetFilePath(), fileUriResult );
            boolean bExists = bSuccess && fileUriResult.length() > 0;
            
            if( getCanceled() )
                return result;
            
            if( bExists )
            {
                // Check to see if the file is the same
                final String cachedPath = SyncCommunications.readRemoteFileCache( fileUriResult.toString(), filename );
                final File localFile = new File( srcFilepath );
                // Size is compared first, and the timestamp is only checked when the sizes match.
                // A compareTimestamps result of zero or more counts as the server copy being at
                // least as new as the local file.
                final boolean bSameSize = SyncCommunications.extractSizeFromCachePrefix( cachedPath ) == localFile.length();
                final boolean bSameTime = bSameSize && SyncUtils.compareTimestamps( SyncCommunications.extractTimestampFromCachePrefix( cachedPath ), localFile ) >= 0;
                
                // If it is, there is nothing to upload
                final boolean bSame = bSameSize && bSameTime;
                if( bSame )
                {
                    Log.v( TAG, "Identical and newer file already exists on the server " + filename );
                    // 1 means the item is done without transferring anything.
                    return 1;
                }
                
                // An existing remote file is replaced by deleting its descriptor and creating a
                // fresh one; if the delete fails, the upload stops here.
                if( !SyncCommunications.deleteFile( fileUriResult.toString() ) )
                {
                    Log.v( TAG, "Failed to overwrite the remote file (failed to delete the old descriptor)" );
                    return result;
                }
                
                Log.v( TAG, "Deleted an old remote descriptor" );
            }
            
            // Create the resource
            Log.v( TAG, "Creating a remote descriptor..." );
            // Clears the lookup result so that createFile can write the new descriptor's uri into
            // the same buffer.
            fileUriResult.setLength(0);
            if( !SyncCommunications.createFile( getUri(), getTargetFilePath(), SyncCommunications.getMimeTypeFromExtension( srcFilepath ), fileUriResult ) )
            {
                Log.v( TAG, "Failed to upload file " + srcFilepath + " [failed to create remote descriptor]" );
                fileUriResult.setLength(0);
                return result;
            }
            
            if( getCanceled() )
            {
                // If canceled after the create, the descriptor that was just made is deleted
                // before any content is written.
                SyncCommunications.deleteFile( fileUriResult.toString() );
                return result;
            }
            
            final File srcFile = new File(srcFilepath);
            if( SyncCommunications.writeFile( fileUriResult.toString(), srcFile, this ) )
            {
                Log.v( TAG, "Done uploading " + srcFilepath );
                // After a successful write, the local file is copied to the remote-file cache
                // path. If that copy fails, the partial cache file is deleted, but the upload
                // still returns 0.
                final String cachedName = SyncCommunications.readRemoteFileCache(fileUriResult.toString(), srcFile.getName());
                final File dstFile = new File( cachedName );
                if( !SyncUtils.copyFile( srcFile, dstFile ) )
                    dstFile.delete();
                result = 0;
            }
            else
            {
                Log.v( TAG, "Failed to upload file " + srcFilepath );
                // On a failed write, the new descriptor is deleted so the remote side is not left
                // holding it.
                if( SyncCommunications.deleteFile( fileUriResult.toString() ) )
                    Log.v( TAG, "Deleted remote descriptor" );
                else
                    Log.v( TAG, "Failed to delete remote descriptor" );
                fileUriResult.setLength(0);
            }
            
            return result;
        }
    }
    
    // DownloadQueueItem class for downloads
    public class DownloadQueueItem extends TransferQueueItem
    {
        public DownloadQueueItem( final SyncTransferQueue parent, final String uri, final String targetFilePath, final String fileName )
        {
            super( parent, uri, targetFilePath, fileName );
        }
        
        public DownloadQueueItem( final SyncTransferQueue parent, final JSONObject obj)
        {
            super( parent, obj );
        }
        
        @Override
        protected int transfer()
        {
            int result = -1;
        	
            // Any exception below is swallowed, and the method returns whatever result held at
            // that point: -1 unless the final copy had already succeeded.
            try
            {
	            Log.v( TAG, "Downloading " + getFileName() + "..." );
	            // The remote size and date are read from the prefix of the cached path below, and
	            // the local signature is matched against it.
	            final String cachedPath = SyncCommunications.readRemoteFileCache( getUri(), getFileName() );
	            final long remoteFileSize = SyncCommunications.extractSizeFromCachePrefix( cachedPath );
	            // The file name is appended to the target path with no separator, so
	            // getTargetFilePath() must already end with one.
	            final String dstFilepath = getTargetFilePath() + getFileName();
	            
	            final File f = new File( dstFilepath );
	            if( f.exists() )
	            {
	                final String fileSignature = SyncCommunications.createFileSignature( f );
	                if( fileSignature.length() > 0 )
	                {
	                    // A local file counts as identical when its signature appears anywhere in
	                    // the cached path. An empty signature skips this check, so the file is
	                    // downloaded again.
	                    if( cachedPath.contains( fileSignature ) )
	                    {
	                        // File is already downloaded
		                    Log.v( TAG, "Identical file already exists locally " + getFileName() );
	                        return 1;
	                    }
	                }
	            }
	            else
	            {
	                // Check if in cache
	                new File( getTargetFilePath() ).mkdirs();
	                final File cached = new File(cachedPath);
	                // The cached copy is reused only when its length equals the remote size. For
	                // example, remote 2048 bytes and cache 2048 bytes means it is copied and 1 is
	                // returned with no network read; a cache of 1024 bytes falls through to a
	                // download.
	                if( cached.exists() && cached.length() == remoteFileSize )
	                {
	                	// Copy from cache to target
	                	if( SyncUtils.copyFile(cached, f) )
	                	{
	                		// Set timestamp
	                        f.setLastModified( SyncCommunications.extractDateFromCachePrefix( cachedPath ).getTime() );
	                		Log.v( TAG, "Identical file already exists in file cache " + getFileName() );
	                		return 1;
	                	}
	                }
	
	            }
	            
	            // On cancel, result stays -1 and no local file is created or removed.
	            if( getCanceled() )
	            {
	                Log.w( TAG, "Canceled file download: " + getFileName() );
	            }
	            else
	            {
	                final File cached = new File(cachedPath);
		            // Downloads into the cache path, then copies to the target and sets the
		            // target's modification time from the date in the cache prefix.
		            if( SyncCommunications.readFile( getUri(), cachedPath, remoteFileSize, this ) )
		            {
		                Log.v( TAG, "Successfully downloaded file from server " + getFileName() );
		                if( SyncUtils.copyFile(cached, f) )
		                {
			                f.setLastModified( SyncCommunications.extractDateFromCachePrefix( cachedPath ).getTime() );
			                result = 0;
		                }
		                else
		                {
		                	Log.e( TAG, "Copy failed for: " + getFileName() );
		                }
		            }
		            // The cache file is deleted after every download attempt. On failure the
		            // target is deleted as well, including a local copy that existed beforehand.
		            cached.delete();
		            if( result < 0 )
		            {
		                f.delete();
		                Log.e( TAG, "Failed to download file " + getFileName() );
		            }
	            }
            }
            catch( final Exception e )
            {
            }
            
            return result;
        }
    }
}
