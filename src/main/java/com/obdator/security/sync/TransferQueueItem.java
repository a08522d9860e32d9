/*
 * A queue entry for one file transfer that holds the remote URI, target path, file name, retry
 * count and status flags, and can be saved to and restored from JSON. The status flags are read
 * and set under the instance lock, and canDelete, canCancel, canRetry and canStore combine them
 * into the actions allowed. Subclasses implement transfer, which returns 0 on success and -1
 * otherwise, for uploads, downloads and a synchronize entry. The processing flag is not saved, so
 * a restored item never starts as in progress.
 */
package com.obdator.security.sync;

import android.content.Context;

import com.obdator.security.Log;

import org.json.JSONException;
import org.json.JSONObject;

abstract class TransferQueueItem {
    protected String m_uri;
    private String m_targetFilePath;
    private String m_fileName;
    /**
     * Not written by toJSON, so it is false after a restore.
     */
    private boolean m_processing;
    private boolean m_processed;
    private boolean m_error;
    private boolean m_canceled;
    private int m_retryCount;
    SyncFileTransferQueue m_parent;

    protected Context m_context;

    public TransferQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName) {
        m_uri = "";
        m_targetFilePath = "";
        m_fileName = "";

        m_processing = false;
        m_processed = false;
        m_error = false;
        m_canceled = false;
        m_retryCount = 0;

        m_uri = uri;
        m_targetFilePath = targetFilePath;
        m_fileName = fileName;
        m_parent = parent;

        m_context = context;
    }

    /**
     * Fields start at their defaults and are then overwritten from obj by fromJSON.
     */
    protected TransferQueueItem(Context context, SyncFileTransferQueue parent, JSONObject obj) {
        m_uri = "";
        m_targetFilePath = "";
        m_fileName = "";

        m_processing = false;
        m_processed = false;
        m_error = false;
        m_canceled = false;
        m_retryCount = 0;

        m_context = context;
        m_parent = parent;

        fromJSON(obj);
    }

    /**
     * Keys are read in this order, and a missing or mistyped key ends reading, so later fields
     * keep their defaults; m_uri is read last and stays empty if any earlier key fails. A null obj
     * is ignored.
     */
    private void fromJSON(JSONObject obj) {
        if (obj != null) {
            try {
                m_targetFilePath = obj.getString("targetFilePath");
                m_fileName = obj.getString("fileName");
                m_error = obj.getBoolean("error");
                m_retryCount = obj.getInt("retryCount");
                m_processed = obj.getBoolean("processed");
                m_canceled = obj.getBoolean("canceled");
                m_uri = obj.getString("uri");
            } catch (JSONException e) {
                Log.e("fromJSON - JSONException: ", e);
            }
        }
    }

    /**
     * Returns null if any put fails; m_processing is left out.
     */
    public JSONObject toJSON() {
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("targetFilePath", m_targetFilePath);
            result.put("fileName", m_fileName);
            result.put("error", m_error);
            result.put("processed", m_processed);
            result.put("retryCount", m_retryCount);
            result.put("canceled", m_canceled);
            result.put("uri", m_uri);
        } catch (JSONException e) {
            result = null;
            Log.e("toJSON - JSONException: ", e);
        }

        return result;
    }

    public String getUri() { return m_uri; }

    public String getTargetFilePath() { return m_targetFilePath; }

    public String getFileName() { return m_fileName; }

    public synchronized void setProcessing(boolean value) { m_processing = value; }
    public synchronized boolean getProcessing() { return m_processing; }

    public synchronized void setProcessed(boolean value) {
        m_processed = value;
        // Marking an item processed also ends processing.
        if (m_processed) { m_processing = false; }
    }
    public synchronized boolean getProcessed() { return m_processed; }

    /**
     * A processed item cannot be canceled; the request clears the flag instead.
     */
    public synchronized void setCanceled(boolean value) { m_canceled = (m_processed ? false : value); }
    public synchronized boolean getCanceled() { return m_canceled; }

    public synchronized void setError(boolean value) { m_error = value; }
    public synchronized boolean getError() { return m_error; }

    /**
     * False while processing or after a successful transfer; true for pending, failed or canceled
     * items.
     */
    public boolean canDelete() { return ((getProcessed() && !getError()) || getProcessing() ? false : true); }
    public boolean canCancel() { return getProcessing(); }
    public boolean canRetry() { return (getError() || getCanceled()); }
    /**
     * Only items that are neither canceled nor processed qualify.
     */
    public boolean canStore() { return (!getCanceled() && !getProcessed()); }

    /**
     * Returns the item to a fresh pending state with zero retries.
     */
    public void resetFlags() {
        m_processing = m_processed = m_error = m_canceled = false;
        setRetryCount(0);
    }

    public int getRetryCount() { return m_retryCount; }
    public void setRetryCount(int value) { m_retryCount = value; }

    protected abstract int transfer(SyncUtils.FileProgressCallBack fileProgressCB);

    public static class UploadQueueItem extends TransferQueueItem {
        public UploadQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName) {
            super(context, parent, uri, targetFilePath, fileName);
        }

        public UploadQueueItem(Context context, SyncFileTransferQueue parent, JSONObject obj) {
            super(context, parent, obj);
        }

        @Override
        protected int transfer(SyncUtils.FileProgressCallBack cb) {
            int result = -1;
            // For uploads the file name holds the full local source path.
            String srcFilepath = getFileName();

            Log.v("Uploading " + srcFilepath + "...");

            // An empty URI is resolved once from the account: image and video files go to the
            // device media folder, all others to the device root folder. The value is kept in
            // m_uri, so toJSON saves it.
            if (m_uri.length() < 1) {
                String mimeType = SyncUtils.getMimeTypeFromExtension(srcFilepath);
                if (mimeType.startsWith(SyncUtils.MIME_TYPE_IMAGE_PREFIX) || mimeType.startsWith(SyncUtils.MIME_TYPE_VIDEO_PREFIX)) {
                    m_uri = SyncAccount.instance(m_context).getMyDeviceMediaFolderUrl(true);
                }
                else {
                    m_uri = SyncAccount.instance(m_context).getMyDeviceRootFolderUrl(true);
                }
            }

            // A canceled item returns -1 without uploading.
            if (!getCanceled()) {
                // An empty URI at this point means the account gave no folder.
                if (m_uri.length() > 0) {
                    boolean ret = DeviceDataSource.uploadFileToCloud(m_context, srcFilepath, m_uri, getTargetFilePath(), cb);
                    if (ret) {
                        result = 0;
                    }
                }
                else {
                    Log.v("Failed to upload file " + srcFilepath + " [remote folder does not exist]");
                }
            }

            return result;
        }
    }

    public static class DownloadQueueItem extends TransferQueueItem {
        public DownloadQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName) {
            super(context, parent, uri, targetFilePath, fileName);
        }

        public DownloadQueueItem(Context context, SyncFileTransferQueue parent, JSONObject obj) {
            super(context, parent, obj);
        }

        @Override
        protected int transfer(SyncUtils.FileProgressCallBack cb) {
            int result = -1;

            try {
                Log.v("Downloading " + getFileName() + "...");

                // targetFilePath is joined directly to the name, so it must end with a separator.
                String dstFilepath = getTargetFilePath() + getFileName();

                boolean ret = DeviceDataSource.downloadFileFromCloud(m_context, getUri(), dstFilepath, null, cb);

                if (ret) {
                    result = 0;
                }
            }
            catch (Exception e) {
                Log.e("transfer - download failed: ", e);
            }

            return result;
        }
    }

    public static class SynchronizeQueueItem extends TransferQueueItem {
        public SynchronizeQueueItem(Context context, SyncFileTransferQueue parent, String uri, String targetFilePath, String fileName) {
            super(context, parent, uri, targetFilePath, fileName);
        }

        public SynchronizeQueueItem(Context context, SyncFileTransferQueue parent, JSONObject obj) {
            super(context, parent, obj);
        }

        @Override
        protected int transfer(SyncUtils.FileProgressCallBack cb) {
            // Only logs and always reports failure with -1.
            int result = -1;

            try {
                Log.v("Synchronizing " + getFileName() + "...");
            }
            catch (Exception e) {
            }

            return result;
        }
    }
}
