/*
 * Hosts a JavaScript-enabled WebView that loads the intent's url extra, or a blank page without
 * one, and keeps the aid extra on the activity. While an HTTP auth request is waiting in
 * authHandler, a long press on the page builds a menu of matching accounts plus a cancel item.
 * Choosing an item posts a runnable that answers or cancels that request, then clears it. The
 * static current field lets other classes, such as AccountDialog.fillForm, reach the live browser.
 */
package com.dranenix.lpandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.dranenix.LPAccount;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The standalone app's browser: opens an account's site (extras url and aid) and fills it once
 * loaded; a basic-auth request opens a menu of the accounts for its host and realm, and the
 * answers given are kept for the visit.
 */
public class BrowserActivity extends Activity {
	/**
	 * Cleared in onDestroy only while it still points at this instance, so a newer browser's
	 * reference survives an older one's teardown.
	 */
	static BrowserActivity current;
	Handler handler;
	WebView webView;
	String pendingAccountId;
	/**
	 * The pending basic-auth request. While it is null no menu is built, and it is cleared after
	 * an item is chosen so each request is answered once.
	 */
	HttpAuthHandler authHandler;
	String host;
	String realm;
	Hashtable usernames = new Hashtable();
	Hashtable passwords = new Hashtable();
	/**
	 * The accounts in the last menu's order, so menu item id i maps to element i.
	 */
	private Vector authAccounts;
	final PageHelper pageHelper = new PageHelper();

	/** Shows the loading page's address and icon in the title bar. */
	final class PageHelper {
		void setPageState(String url, String title) {
			// An empty title falls back to the page's URL.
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
		// Window features have to be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		current = this;
		handler = new Handler();
		LP.createInstance();
		LP.instance.currentActivity = this;
		webView = new WebView(this);
		registerForContextMenu(webView);
		// JavaScript is needed for the javascript: URLs that AccountDialog.fillForm loads into
		// this view.
		webView.getSettings().setJavaScriptEnabled(true);
		LP.instance.attachJavascriptInterface(webView);
		webView.setWebViewClient(new BrowserWebViewClient(this));
		setContentView(webView);
		pendingAccountId = getIntent().getStringExtra("aid");
		String url = getIntent().getStringExtra("url");
		webView.loadUrl(url != null ? url : "about:blank");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (authHandler == null) {
			return;
		}
		// Accounts matching the host's base domain are selected first, then ranked against the
		// full host and the realm.
		authAccounts = LP.instance.rankByUrlMatch(LP.instance.selectMatching(LP.instance.accounts,
				LP.instance.getBaseDomain(host), null, true, true), host, realm);
		menu.setHeaderTitle(host);
		for (int i = 0; i < authAccounts.size(); i++) {
			menu.add(0, i, 0, ((LPAccount) authAccounts.elementAt(i)).name);
		}
		// Cancel takes the id one past the last account; with 3 accounts, ids 0 to 2 pick accounts
		// and 3 cancels.
		menu.add(0, authAccounts.size(), 0, LP.instance.getTranslation("cancel"));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int i = item.getItemId();
		// Any id below the account count answers with that account; any other id cancels the
		// request.
		handler.post(i < authAccounts.size()
				? new ProceedCredentialsRunnable(this, (LPAccount) authAccounts.elementAt(i), authHandler)
				: new CancelAuthRunnable(this, authHandler));
		authHandler = null;
		return true;
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}
}
