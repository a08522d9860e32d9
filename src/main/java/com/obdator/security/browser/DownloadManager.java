/*
 * Acts as a WebView download listener. onDownloadStart guesses a file name from the url, content
 * disposition and mime type, takes the next notification id and runs download on a new thread.
 * download shows an ongoing notice, copies the response body into the app's downloads folder, then
 * replaces the notice under the same id with a tappable done one, and posts the viewer start to
 * the handler. On an I/O failure it deletes the partial file and shows a failure notice instead.
 */
package com.obdator.security.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.obdator.security.Log;
import com.obdator.security.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file a page offers for download on its own thread, shows its progress as a
 * notification and opens the finished file in a viewer. UI work goes through the handler.
 */
public class DownloadManager implements DownloadListener {
	private static final String TAG = "WebrootSecurity";
	/**
	 * Static, so ids keep counting up across instances. A download keeps its id for all of its
	 * notices, so each later notice replaces the earlier one.
	 */
	private static int m_nextId = 1000;

	private Context m_context;
	private Handler m_handler;

	public DownloadManager(Context context, Handler handler) {
		m_context = context;
		m_handler = handler;
	}

	@Override
	public void onDownloadStart(final String url, final String userAgent, String contentDisposition,
			final String mimetype, long contentLength) {
		final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
		final int id = m_nextId++;
		new Thread(new Runnable() {
			public void run() {
				download(id, url, userAgent, fileName, mimetype);
			}
		}).start();
	}

	/**
	 * Runs synchronously on the caller's thread. It returns the saved file, or null after an I/O
	 * failure.
	 */
	File download(int id, String url, String userAgent, String fileName, String mimetype) {
		notify(id, fileName, R.string.browser_download_body, null);
		// getExternalFilesDir returns null when external storage is not available, and the
		// internal files folder is used then.
		File dir = m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = m_context.getFilesDir();
		}
		File file = new File(dir, fileName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			InputStream in = conn.getInputStream();
			OutputStream out;
			// If the output file cannot be opened, the response stream and connection are closed
			// here before rethrowing, because the finally below has not been entered yet.
			try {
				out = new FileOutputStream(file);
			} catch (IOException e) {
				try {
					in.close();
				} finally {
					conn.disconnect();
				}
				throw e;
			}
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// These closes run both after a complete copy and after a read or write failure.
				out.close();
				in.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "download failed: " + url, e);
			// Removes any partial file. The failure notice has the same id, so it replaces the
			// progress notice.
			file.delete();
			notify(id, fileName, R.string.browser_download_body_failed, null);
			return null;
		}

		final Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(file), mimetype);
		// startActivity from a context that is not an activity needs a new task.
		view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notify(id, fileName, R.string.browser_download_body_complete, view);
		// The viewer start and the fallback toast run on the handler's thread, not on the download
		// thread.
		m_handler.post(new Runnable() {
			public void run() {
				try {
					m_context.startActivity(view);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(m_context, R.string.browser_no_viewer, Toast.LENGTH_LONG).show();
				}
			}
		});
		return file;
	}

	/**
	 * With a view intent, the notice gets the done icon, opens the file on tap and is cleared on
	 * tap. With the in-progress text and no intent, it shows an indeterminate bar and is ongoing.
	 * Any other text, such as the failure text, gives a plain notice.
	 */
	private void notify(int id, String fileName, int textId, Intent view) {
		Notification.Builder builder = new Notification.Builder(m_context)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(fileName)
				.setContentText(m_context.getString(textId));
		if (view != null) {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentIntent(PendingIntent.getActivity(m_context, id, view, 0))
					.setAutoCancel(true);
		} else if (textId == R.string.browser_download_body) {
			builder.setProgress(0, 0, true).setOngoing(true);
		}
		NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.build());
	}
}
