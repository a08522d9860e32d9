/*
 * Gives static access to one shared SyncFileTransferQueue for the whole process. Every method goes
 * through initialize, which creates the queue on its first call using that call's context,
 * FileTransferStatusActivity and a fixed alarm name. Later calls reuse the same queue and ignore
 * their context for construction, passing it only where the queue's method takes one. The upload
 * overload without a shared subfolder forwards an empty string.
 */
package com.obdator.security.sync;

import android.content.Context;

/*
 * Static access to a single shared transfer queue
 */
public class FileTransferQueue {
	/**
	 * Created lazily by initialize and kept for the life of the process.
	 */
	private static SyncFileTransferQueue m_transferQueue = null;
	 
	private static SyncFileTransferQueue initialize(Context context) {
		if (m_transferQueue == null) {
			m_transferQueue = new SyncFileTransferQueue(context, FileTransferStatusActivity.class, "PROCESS_QUEUE_ALARM_SYNC");
		}
		return m_transferQueue;
	} 
	
	public static SyncFileTransferQueue queue(Context context) {
		return initialize(context);
	}
	
	public static void start(Context context) {
		initialize(context).startProcessing();
	}
	
	public static void setProgressDelegate(Context context, SyncFileTransferQueue.ViewUpdater updater) {
		initialize(context).setProgressDelegate(updater);
	}
	
    public static void uploadFileToServer(Context context, String filepath, String rPathOrExternalCloudId) {
    	// Forwards an empty sharedSubfolder.
    	initialize(context).uploadFileToServer(context, filepath, rPathOrExternalCloudId, "");
    }

	public static void uploadFileToServer(Context context, String filepath, String rPathOrExternalCloudId, String sharedSubfolder) {
		initialize(context).uploadFileToServer(context, filepath, rPathOrExternalCloudId, sharedSubfolder);
	}

	public static void downloadFileFromServer(Context context, String uri, String dstFolder, String fileName) {
		initialize(context).downloadFileFromServer(context, uri, dstFolder, fileName);		
	}
	
	public static void registerStoppable(Context context, SyncFileTransferQueue.Stoppable task) {
		initialize(context).registerStoppable(task);	
	}
	
	public static void unregisterStoppable(Context context, SyncFileTransferQueue.Stoppable task) {
		initialize(context).unregisterStoppable(task);	
	}	
}
