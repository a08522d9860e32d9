/*
 * Task that runs a script in the owner's WebView by loading javascript: followed by the script as
 * a URL.
 */
package com.dranenix.lpandroid;

final class WebViewScriptRunnable implements Runnable {
    private BrowserActivity owner;
    private String script;

    WebViewScriptRunnable(BrowserActivity owner, String script) {
        super();
        this.owner = owner;
        this.script = script;
    }

    public void run() {
        this.owner.webView.loadUrl("javascript:" + this.script);
    }
}
