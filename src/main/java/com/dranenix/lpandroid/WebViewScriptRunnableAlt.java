/*
 * Task that runs the given script in the owner's WebView, prefixing it with javascript: and
 * passing it to loadUrl.
 */
package com.dranenix.lpandroid;

final class WebViewScriptRunnableAlt implements Runnable {
    private BrowserActivity owner;
    private String script;

    WebViewScriptRunnableAlt(BrowserActivity owner, String script) {
        super();
        this.owner = owner;
        this.script = script;
    }

    public void run() {
        this.owner.webView.loadUrl("javascript:" + this.script);
    }
}
