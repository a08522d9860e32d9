package com.obdator.engine;

/**
 * Listener for Secure Web Browsing events.
 *
 * @see SecureWebBrowsing
 */
public interface SecureWebBrowsingListener {
	/**
	 * Called when a user action caused a page to get blocked.
	 *
	 * @param rawUrl The url that got blocked.
	 * @param classification The url's classification.
	 */
	public void urlBlocked(String rawUrl, UrlClassificationEnum classification);

	/**
	 * Called after a url has been classified, regardless of whether the page will be blocked.
	 * If any listener returns false, the action will be blocked.
	 *
	 * @param rawUrl The url that was classified.
	 * @param classification enum code for the classification.
	 * @param categories list of categories.
	 * @param rate The url's rate.
	 */
	public boolean urlClassified(String rawUrl, UrlClassificationEnum classification, UrlCategory[] categories, int rate);

	/**
	 * Called before a user action causes a page to possibly be blocked.
	 * If any listener returns false, the action will be blocked.
	 *
	 * @param rawUrl The url that will possibly get blocked.
	 * @param classification The url's classification.
	 */	
	public boolean urlWillBlock(String rawUrl, UrlClassificationEnum classification);
}
