package com.dranenix.lpandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import java.util.Hashtable;

/**
 * The standalone app's browser: opens an account's site (extras url and aid) and fills it once
 * loaded; basic-auth answers given on a host and realm are kept for the visit.
 */
public class BrowserActivity extends Activity {
	static BrowserActivity current;
	Handler handler;
	String pendingAccountId;
	HttpAuthHandler authHandler;
	String host;
	String realm;
	Hashtable usernames = new Hashtable();
	Hashtable passwords = new Hashtable();
	final PageHelper pageHelper = new PageHelper();

	/** Shows the loading page's address and icon in the title bar. */
	final class PageHelper {
		void setPageState(String url, String title) {
			setTitle(title.length() > 0 ? title : url);
		}

		void setPageIcon(Bitmap icon) {
			if (icon != null) {
				setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(getResources(), icon));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		current = this;
		handler = new Handler();
		LP.createInstance();
		LP.instance.currentActivity = this;
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		LP.instance.attachJavascriptInterface(webView);
		webView.setWebViewClient(new BrowserWebViewClient(this));
		setContentView(webView);
		pendingAccountId = getIntent().getStringExtra("aid");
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
