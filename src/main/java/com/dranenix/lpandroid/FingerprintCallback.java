package com.dranenix.lpandroid;

final class FingerprintCallback extends StringCallbackTask {
    final FingerprintToggleListener outer;

    FingerprintCallback(FingerprintToggleListener outer) {
        super();
        this.outer = outer;
    }

    void onResult(String result) {
        if(result != null) {
            String data = LP.instance.encryptWithPin(LP.instance.encryptedKey) + "|"
                    + LP.instance.encryptWithPin(result);
            LP.instance.sendWithCallback(data, new FingerprintCallback2(this, data));
        }
    }
}
