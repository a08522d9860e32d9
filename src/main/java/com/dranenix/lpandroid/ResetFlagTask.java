/*
 * Timer task that clears the static LP.copyPending flag when it fires.
 */
package com.dranenix.lpandroid;

import java.util.TimerTask;

final class ResetFlagTask extends TimerTask {
    private LP activity;

    ResetFlagTask(LP lp) {
        activity = lp;
    }

    @Override
    public final void run() {
        LP.copyPending = false;
    }
}
