/*
 * Task that answers a pending HTTP auth request with the account's login. It caches the login
 * under host|realm so BrowserWebViewClient can reuse it for later requests.
 */
package com.dranenix.lpandroid;

import android.webkit.HttpAuthHandler;

import com.dranenix.LPAccount;

final class ProceedCredentialsRunnable implements Runnable {
    private BrowserActivity owner;
    private LPAccount account;
    private HttpAuthHandler authHandler;

    ProceedCredentialsRunnable(BrowserActivity owner, LPAccount account, HttpAuthHandler authHandler) {
        super();
        this.owner = owner;
        this.account = account;
        this.authHandler = authHandler;
    }

    public void run() {
        String username = LP.instance.getUsername(this.account);
        String password = LP.instance.getPassword(this.account);
        // The key uses the host and realm stored on the owner when the request arrived, not values
        // captured here.
        this.owner.usernames.put(this.owner.host + "|" + this.owner.realm, username);
        this.owner.passwords.put(this.owner.host + "|" + this.owner.realm, password);
        this.authHandler.proceed(username, password);
    }
}
