package com.dranenix.lpandroid;

/**
 * Opens a URL in the web browser from the UI thread.
 */
final class OpenUrlTask implements Runnable {
	private LP lastPass;
	private String url;

	OpenUrlTask(LP lp, String url) {
		lastPass = lp;
		this.url = url;
	}

	@Override
	public final void run() {
		lastPass.openUrl(url);
	}
}
