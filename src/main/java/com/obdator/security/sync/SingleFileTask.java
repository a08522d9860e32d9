/*
 * Runs one download, upload or synchronization of a single file on an AsyncTask while a horizontal
 * progress dialog shows its state. The static starters pick the FileTask kind and pass file name,
 * file id and an optional local name as execute arguments. doInBackground hands the work to
 * DeviceDataSource with this object as progress callback; reportProgress scales byte counts into a
 * display unit and publishes them for onProgressUpdate. onPostExecute shows a result toast or
 * opens the downloaded file, then dismisses the dialog.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;

public class SingleFileTask extends AsyncTask<String, Integer, Boolean> implements
		SyncUtils.FileProgressCallBack {

	private enum FileTask {
		SYNC, DOWNLOAD, UPLOAD
	};

	private FileTask m_task;
	private SyncProgressDialog m_progDialog;
	/**
	 * Divisor from bytes to the dialog's unit; it starts at 1 so progress reported while the total
	 * is still 0 is published unscaled.
	 */
	private Integer m_sizeOfUnit = 1;
	/**
	 * Created with the task, so it posts to the constructing thread's looper; reportProgress uses
	 * it to change the dialog's range and number format.
	 */
	private Handler m_handler = new Handler();
	private long m_TotalBytes;

	private int m_successMsgId;
	private int m_failureMsgId;
	private int m_progressMsgId;

	private Activity m_context;
	private String m_localFolder; // local folder of the file
	private String m_remoteFolder; // where to "put" the file in the cloud
	private String m_rootUri;
	private String m_fileName;
	private boolean m_bFileNameIsInStatus;
	private String m_dstPath;
	private boolean m_autoOpen;

	/** Download a file from the cloud and open it on the device */
	static void openRemoteFile(Activity a, String fileId, String fileName) {
		// A null destination folder leaves doInBackground with a null local path; autoOpen makes
		// onPostExecute open the path the download reports.
		startDownloadOneFileTask(a, null, true, fileName, fileId);
	}

	/** Download a file from the cloud to the specified folder */
	static void startDownloadOneFileTask(Activity a, String dstFolder,
			boolean autoOpen, String fileName, String fileId) {

		SingleFileTask task = new SingleFileTask(a, FileTask.DOWNLOAD, null,
				null, dstFolder, autoOpen);
		task.execute(fileName, fileId);
	}

	/** Synchronize the specified file with the cloud */
	static void startSyncronizeOneFileTask(Activity a, String rootUri,
			String remoteFolder, String localFolder, String containerRelativePath, String fileId) {

		SingleFileTask task = new SingleFileTask(a, FileTask.SYNC, rootUri, remoteFolder,
				localFolder, false);

		task.execute(containerRelativePath, fileId);
	}

	/** Synchronize the specified file with the cloud, using a different local file name */
	static void startSyncronizeOneFileTask(Activity a, String rootUri,
			String remoteFolder, String localFolder, String containerRelativePath, String localName, String fileId) {

		SingleFileTask task = new SingleFileTask(a, FileTask.SYNC, rootUri, remoteFolder,
				localFolder, false);

		// The third argument becomes the local file name, while the remote path is still built
		// from the container-relative path.
		task.execute(containerRelativePath, fileId, localName);
	}

	/** Upload a file to the cloud */
	static void startUploadOneFileTask(Activity a, String srcFilepath, String rootUri, String remoteFolder) {
		String fileName = null;
		String localFolder = null;

		localFolder = SyncUtils.extractFilePath(srcFilepath);
		// The trailing slash is needed because doInBackground joins folder and file name by plain
		// concatenation.
		localFolder = SyncUtils.addTrailingSlash(localFolder);

		fileName = SyncUtils.extractFileName(srcFilepath);

		SingleFileTask task = new SingleFileTask(a, FileTask.UPLOAD, rootUri,
				remoteFolder, localFolder, false);

		task.execute(fileName);
	}

	public SingleFileTask(Activity activity, FileTask task, String rootUri,
			String remoteFolder, String localFolder, boolean autoOpen) {
		m_context = activity;
		m_localFolder = localFolder;
		m_task = task;
		m_autoOpen = autoOpen;
		m_rootUri = rootUri;
		m_remoteFolder = remoteFolder;
	}

	@Override
	protected void onPreExecute() {
		m_bFileNameIsInStatus = false;
		m_TotalBytes = 0;

		m_progDialog = new SyncProgressDialog(m_context);
		m_progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progDialog
				.setMessage(m_context.getString(R.string.sync_progress_accessing_file));

		switch (m_task) {
		case SYNC:
			m_progressMsgId = R.string.sync_progress_file_synchronizing;
			m_successMsgId = R.string.sync_progress_file_synchronization_success;
			m_failureMsgId = R.string.sync_progress_file_synchronization_failure;
			break;
		case DOWNLOAD:
			m_progressMsgId = R.string.sync_progress_file_downloading;
			m_successMsgId = R.string.sync_progress_file_download_success;
			m_failureMsgId = R.string.sync_progress_file_download_failure;
			break;
		case UPLOAD:
			m_progressMsgId = R.string.sync_progress_file_uploading;
			m_successMsgId = R.string.sync_progress_file_upload_success;
			m_failureMsgId = R.string.sync_progress_file_upload_failure;
			break;
		}

		m_progDialog.setCancelable(true);
		m_progDialog.show();
		m_progDialog
				.setNumberVisibility(View.GONE);
	}

	private void viewFile(String localDir) {
		// The MIME type comes from the file extension; when no activity can open it, a long toast
		// is shown instead of the exception escaping.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Log.v("file uri " + Uri.fromFile(new File(localDir)));
		intent.setDataAndType(Uri.fromFile(new File(localDir)),
				SyncUtils.getMimeTypeFromExtension(localDir));
		try {
			m_context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.i("SingleFileTask:viewFile: no application available to open file");

			WebrootToast
					.showLongToast(
							m_context,
							R.string.sync_toast_no_application_to_open_file,
							2);
		}
	}

	@Override
	protected Boolean doInBackground(String... args) {

		boolean status = true;
		// args[0] is the file name or container-relative path, args[1] the cloud file id, args[2]
		// an optional local name; uploads pass only args[0], so fileId stays null.
		m_fileName = args[0];

		String fileId = null;
		if (args.length > 1) {
			fileId = args[1];
		}

		String localPath = null;
		if (m_localFolder != null) {
			if (args.length > 2) {
				localPath = m_localFolder + args[2];
			} else {
				localPath = m_localFolder + m_fileName;
			}
		}

		switch (m_task) {
		case SYNC:
			// Remote path is the remote folder passed through the SyncUtils slash helpers plus the
			// file name; UPLOAD builds it the same way.
			String remotePath = SyncUtils.addTrailingSlash(m_remoteFolder);
			remotePath = SyncUtils.removeLeadingSlash(remotePath);
			remotePath = remotePath + m_fileName;

			status = DeviceDataSource.synchronizeFileToCloud(m_context,
					localPath, fileId, m_rootUri, remotePath, this);
			break;

		case DOWNLOAD:
			
			StringBuilder outPath = new StringBuilder();
			status = DeviceDataSource.downloadFileFromCloud(m_context, fileId,
					localPath, outPath, this);
			// outPath is handed to the download call; its text becomes m_dstPath, which viewFile
			// opens when autoOpen is set.
			m_dstPath = outPath.toString();
			break;

		case UPLOAD:

			remotePath = SyncUtils.addTrailingSlash(m_remoteFolder);
			remotePath = SyncUtils.removeLeadingSlash(remotePath);
			remotePath = remotePath + m_fileName;

			status = DeviceDataSource.uploadFileToCloud(m_context, localPath,
					m_rootUri, remotePath, this);
			break;
		}

		return status;
	}

	@Override
	protected void onProgressUpdate(Integer... args) {
		// On the first update the accessing-file message is replaced by the progress message and
		// file name; the flag stops it being rebuilt each time.
		if (m_bFileNameIsInStatus == false) {
			m_progDialog.setMessage(m_context.getString(m_progressMsgId) + " "
					+ m_fileName);
			m_bFileNameIsInStatus = true;
		}
		m_progDialog.setProgress(args[0]);
	}

	@Override
	protected void onPostExecute(Boolean status) {
		if (status.booleanValue() == true) {
			// The bar is filled to its maximum to show completion, and a BrowseBaseActivity host
			// refreshes its view.
			m_progDialog.setProgress(m_progDialog.getMax());
			if (m_autoOpen) {
				viewFile(m_dstPath);
			} else {
				WebrootToast.showLongToast(m_context, m_successMsgId,
						2);
			}
			if (m_context instanceof BrowseBaseActivity) {
				((BrowseBaseActivity) m_context).refreshView();
			}
		} else {
			WebrootToast.showLongToast(m_context, m_failureMsgId,
					2);
		}
		m_progDialog.dismiss();
	}

	@Override
	public boolean reportProgress(long progress, long totalFileSize) {
		// Rescales only when the total changes. For example, with a unit size of 1024 and a total
		// of 5,120,000 bytes the maximum becomes 5000, and 2,048,000 bytes are published as 2000.
		if (m_TotalBytes != totalFileSize) {
			m_TotalBytes = totalFileSize;
			String unit = SyncUtils.getBestUnitForBytes(m_TotalBytes);
			m_sizeOfUnit = SyncUtils.getSizeOfUnit(unit);
			final String unitFinal = unit;

			m_handler.post(new Runnable() {
				public void run() {
					m_progDialog.setMax((int) (m_TotalBytes / m_sizeOfUnit));
					m_progDialog.setNumberFormat("%d/%d " + unitFinal);
					m_progDialog
							.setNumberVisibility(View.VISIBLE);
				}
			});
		}
		publishProgress((int) (progress / m_sizeOfUnit));
		return true;
	}

	@Override
	public boolean getCanceled() {

		// Always returns false, so this object never tells the transfer to stop.
		return false;
	}
}
