package com.dranenix.lpandroid;

import java.util.TimerTask;

final class ResetFlagTask extends TimerTask {
    private LastPassManager activity;

    ResetFlagTask(LastPassManager lp) {
        activity = lp;
    }

    @Override
    public final void run() {
        LastPassManager.copyPending = false;
    }
}
