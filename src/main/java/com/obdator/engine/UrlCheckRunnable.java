package com.obdator.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;

/**
 * Classifies one URL off the UI thread, then tells the SecureWebBrowsing listeners on the
 * handler's thread and blocks the page when it is bad (known bad page or domain, suspicious,
 * phishing).
 */
class UrlCheckRunnable implements Runnable {
	private static final int CHECK_TIMEOUT = 30000;
	private static final String HISTORY_URI = "content://browser/bookmarks";

	private String m_url;
	private Context m_context;
	private Handler m_handler;
	private boolean m_fromSecureWeb;

	UrlCheckRunnable(String url, Context context, Handler handler, boolean fromSecureWeb) {
		m_url = url;
		m_context = context;
		m_handler = handler;
		m_fromSecureWeb = fromSecureWeb;
	}

	@Override
	public void run() {
		final UrlChecker.UrlCheckerResult result = new UrlChecker().checkUrl(m_context, m_url, CHECK_TIMEOUT);
		final UrlClassificationEnum classification = SecureWebBrowsing.toClassification(result.ptcResult);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				UrlCategory[] categories = result.categories.toArray(new UrlCategory[result.categories.size()]);
				boolean allowed = SecureWebBrowsing.tellListenersAboutUrlClassification(m_url, classification,
						categories, result.reputationIndex);
				boolean bad = classification == UrlClassificationEnum.KnownBadPage
						|| classification == UrlClassificationEnum.KnownBadDomain
						|| classification == UrlClassificationEnum.Suspicious
						|| classification == UrlClassificationEnum.Phishing;
				if ((bad || !allowed) && SecureWebBrowsing.tellListenersAboutUrlWillBlock(m_url, classification)) {
					// The secure browser shows its own alert; another browser is sent to the
					// redirection page and the url leaves its history.
					SecureWebBrowsing.setWasLastBlockFromSecureWeb(m_fromSecureWeb);
					if (!m_fromSecureWeb) {
						redirectBrowser(m_context, SecureWebBrowsing.getRedirectPageUrl(m_context), false);
						deleteFromHistory(m_context, null, m_url);
					}
					SecureWebBrowsing.tellListenersAboutUrlBlock(m_url, classification);
				}
			}
		});
	}

	/**
	 * Opens url in a browser; fromSecureWeb keeps it in this app's secure browser, otherwise the
	 * browser reuses its current window.
	 */
	static void redirectBrowser(Context context, String url, boolean fromSecureWeb) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (fromSecureWeb) {
			intent.setPackage(context.getPackageName());
		} else {
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Logging.e("Unable to redirect the browser to " + url, e);
		}
	}

	/**
	 * Deletes the url's entries from a browser history provider (historyUri, or the stock
	 * browser's when null). Android 6 and later have no such provider, and nothing is deleted.
	 */
	static void deleteFromHistory(Context context, String historyUri, String url) {
		try {
			context.getContentResolver().delete(Uri.parse(historyUri != null ? historyUri : HISTORY_URI),
					"url LIKE ?", new String[] { "%" + SecureWebBrowsing.normalizeUrl(url) + "%" });
		} catch (Exception e) {
			Logging.d("No browser history to delete " + url + " from");
		}
	}
}
