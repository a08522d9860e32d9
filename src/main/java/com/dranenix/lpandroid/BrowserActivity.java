package com.dranenix.lpandroid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The standalone app's browser: opens an account's site and fills it once loaded.
 */
public class BrowserActivity extends Activity {
	static BrowserActivity current;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		handler = new Handler();
		LP.createInstance();
		LP.instance.currentActivity = this;
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		LP.instance.attachJavascriptInterface(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				LP.instance.fillPage(view, url, null);
			}
		});
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		webView.loadUrl(url != null ? url : "about:blank");
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}
}
