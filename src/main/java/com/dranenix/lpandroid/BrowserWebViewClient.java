/*
 * WebView callbacks for the in-app browser: they hand special URLs to other apps, track whether a
 * page loaded only over HTTPS, fill logins and answer HTTP auth. A page load runs onPageStarted,
 * then onLoadResource for each resource, then onPageFinished, and the secure flag carries state
 * through that sequence. The BrowserActivity owner shares pendingAccountId, which one fill or one
 * auth request consumes, and the usernames and passwords tables keyed by host|realm. Prompts for
 * form resubmission and certificate errors go through ConfirmDialogTask, with listeners that wrap
 * the WebView's own callbacks.
 */
package com.dranenix.lpandroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranenix.VaultClient;
import com.dranenix.LPAccount;

import java.util.Vector;

final class BrowserWebViewClient extends WebViewClient {
    /**
     * True while the page URL and every resource loaded since onPageStarted used https. One plain
     * resource clears it until the next page start.
     */
    private boolean secure;
    private BrowserActivity owner;

    BrowserWebViewClient(BrowserActivity owner) {
        super();
        this.owner = owner;
    }

    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Compares the first six characters ignoring case, so ABOUT:blank also skips icon
        // retention.
        if(!url.regionMatches(true, 0, "about:", 0, 6)) {
            WebIconDatabase.getInstance().retainIconForPageUrl(url);
        }
    }

    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        SendMessageClickListener resendListener = new SendMessageClickListener(this, resend);
        SendMessageClickListener dontResendListener = new SendMessageClickListener(this, dontResend);
        // Either answer goes back as its matching Message, so the WebView either resends or drops
        // the POST data.
        this.owner.handler.post(new ConfirmDialogTask(VaultClient.current.getTranslation("postdataconfirm"), resendListener, dontResendListener));
    }

    public void onLoadResource(WebView view, String url) {
        String resourceUrl;
        boolean isHttps;
        if(url == null) {
            resourceUrl = "";
        }
        else {
            resourceUrl = url;
        }

        if((resourceUrl.startsWith("http://m.youtube.com/watch")) || (resourceUrl.startsWith("http://m.youtube.com/v/")) || (resourceUrl
                .startsWith("http://m.youtube.com/e/"))) {
            resourceUrl = resourceUrl.replace("http://m.youtube.com/", "http://www.youtube.com/");
        }

        // Video links and .apk URLs are not loaded in the WebView; they go to an app chooser
        // instead.
        if(!resourceUrl.startsWith("http://www.youtube.com/watch") && !resourceUrl.startsWith("http://www.youtube.com/v/") && !resourceUrl
                .startsWith("http://www.youtube.com/e/") && !resourceUrl.endsWith(".apk")) {
            super.onLoadResource(view, resourceUrl);
            if(this.secure) {
                isHttps = URLUtil.isHttpsUrl(resourceUrl);
                if(!isHttps) {
                    this.secure = false;
                }
            }
        }
        else {
            this.owner.startActivity(Intent.createChooser(new Intent("android.intent.action.VIEW", Uri.parse(resourceUrl)), null));
        }
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Non-https pages keep the icon cleared by onPageStarted. An https page shows the full
        // lock only when it has a certificate and no plain resource was seen.
        if(URLUtil.isHttpsUrl(url)) {
            int icon = android.R.drawable.ic_partial_secure;
            if((view.getCertificate() != null) && (this.secure)) {
                icon = android.R.drawable.ic_secure;
            }

            this.owner.setFeatureDrawableResource(4, icon);
        }

        // pendingAccountId is cleared after fillPage, so a chosen account fills only the next
        // finished page.
        LP.instance.fillPage(view, url, this.owner.pendingAccountId);
        this.owner.pendingAccountId = null;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.owner.pageHelper.setPageState(url, "");
        this.owner.setFeatureDrawable(4, null);
        this.secure = URLUtil.isHttpsUrl(url);
        this.owner.pageHelper.setPageIcon(favicon);
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // An older unanswered auth prompt is cancelled, so only one handler waits on the owner.
        if(this.owner.authHandler != null) {
            this.owner.authHandler.cancel();
            this.owner.authHandler = null;
        }

        // With an account picked in advance, only the match whose aid equals pendingAccountId is
        // used. Its credentials are cached under host|realm, for example example.com|Admin, and
        // then sent.
        if(this.owner.pendingAccountId != null) {
            String domain = LP.instance.getBaseDomain(host);
            Vector matches = LP.instance.selectMatching(LP.instance.accounts, domain, this.owner.pendingAccountId, false, true);
            int size = matches.size();
            int i;
            for(i = 0; i < size; ++i) {
                LPAccount account = (LPAccount) matches.elementAt(i);
                if(account.aid.equals(this.owner.pendingAccountId)) {
                    String username = LP.instance.getUsername(account);
                    String password = LP.instance.getPassword(account);
                    this.owner.usernames.put(host + "|" + realm, username);
                    this.owner.passwords.put(host + "|" + realm, password);
                    handler.proceed(username, password);
                    this.owner.pendingAccountId = null;
                    return;
                }
            }
        }

        // Cached credentials are reused only when the handler allows it; otherwise both entries
        // are dropped and the user is asked.
        String username = (String) this.owner.usernames.get(host + "|" + realm);
        if(username != null) {
            String password = (String) this.owner.passwords.get(host + "|" + realm);
            if(password != null) {
                if(handler.useHttpAuthUsernamePassword()) {
                    handler.proceed(username, password);
                    return;
                }

                this.owner.usernames.remove(host + "|" + realm);
                this.owner.passwords.remove(host + "|" + realm);
            }
        }

        // Handler, host and realm wait on the owner for the context menu, and
        // ProceedCredentialsRunnable reads host and realm from there.
        this.owner.authHandler = handler;
        this.owner.host = host;
        this.owner.realm = realm;
        try {
            // A BadTokenException here is ignored, and the handler stays stored on the owner.
            this.owner.openContextMenu(view);
        }
        catch(WindowManager.BadTokenException e) {
        }
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        SslProceedListener proceedListener = new SslProceedListener(this, handler);
        SslCancelListener cancelListener = new SslCancelListener(this, handler);
        // SslErrorHandler is an Android Handler, so the dialog task runs on that handler's thread,
        // and the two listeners decide whether to proceed or cancel.
        handler.post(new ConfirmDialogTask(VaultClient.current.getTranslation("sslerrorconfirm"), proceedListener, cancelListener));
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url != null) {
            // The scheme is the text before the first colon. For example, tel:123 gives tel, which
            // matches no kept scheme, so a VIEW intent opens it.
            int index = url.indexOf(':');
            if(index != -1) {
                String scheme = url.substring(0, index);
                if((!scheme.equals("http")) && (!scheme.equals("https")) && (!scheme.equals("about")) && (!scheme.equals("inline")) && (!scheme
                        .equals("javascript")) && (!scheme.equals(""))) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        // If no app handles the intent, the URL falls through to the default
                        // WebView handling.
                        LP.instance.getCurrentActivity().startActivity(intent);
                        return true;
                    }
                    catch(ActivityNotFoundException ex) {
                    }
                }
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
