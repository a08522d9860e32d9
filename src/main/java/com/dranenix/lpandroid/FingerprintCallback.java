/*
 * Handles the re-prompt result. A non-null result and the username are each encrypted locally,
 * joined with a | and passed to fingerprintLogin; a null result does nothing.
 */
package com.dranenix.lpandroid;

final class FingerprintCallback extends StringCallbackTask {
    final FingerprintToggleListener outer;

    FingerprintCallback(FingerprintToggleListener outer) {
        super();
        this.outer = outer;
    }

    void onResult(String result) {
        if(result != null) {
            String data = LP.instance.encryptLocal(LP.instance.username) + "|"
                    + LP.instance.encryptLocal(result);
            LP.instance.fingerprintLogin(data, new FingerprintCallback2(this, data));
        }
    }
}
