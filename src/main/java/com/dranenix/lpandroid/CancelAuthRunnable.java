/*
 * Task that cancels one HTTP auth handler captured at construction, so the WebView stops waiting
 * for credentials for that request.
 */
package com.dranenix.lpandroid;

import android.webkit.HttpAuthHandler;

final class CancelAuthRunnable implements Runnable {
    private BrowserActivity owner;
    private HttpAuthHandler authHandler;

    CancelAuthRunnable(BrowserActivity owner, HttpAuthHandler authHandler) {
        super();
        this.owner = owner;
        this.authHandler = authHandler;
    }

    public void run() {
        this.authHandler.cancel();
    }
}
