/*
 * Runnable that performs one device check-in with the mobile portal for the context it was given.
 */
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
     * A failed check-in ends the task with nothing reported.
     */
    public void run() {
        try {
            // Only these two license error types are caught; any other runtime exception from the
            // check-in still escapes run() to the thread executing it.
            MobilePortal.deviceCheckIn(this.context);
        } catch (LicenseManager.WRLicenseManagerNetworkError e) {
        } catch (LicenseManager.WRLicenseManagerUnexpectedError e) {
        }
    }
}
