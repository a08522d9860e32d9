/*
 * Handler that logs a WindowManager.BadTokenException raised while dispatching a message instead
 * of letting it propagate.
 */
package com.obdator.security;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

class SafeHandler extends Handler {
    @Override
    public void dispatchMessage(Message msg) {
        try { 
            super.dispatchMessage(msg);
        } catch(WindowManager.BadTokenException e) {
            Logger.warn("BadTokenException ", e);
        }
    }
}
