package com.obdator.security;

import android.content.Context;

class CredentialsRunnable implements Runnable {
    final WebrootSecurityUpgradedReceiver receiver;
    final Context context;

    CredentialsRunnable(WebrootSecurityUpgradedReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    /**
     * A CredentialsException ends the task with nothing reported.
     */
    public void run() {
        try {
            Credentials.check(this.context);
        } catch (CredentialsException e) {
        }
    }
}
