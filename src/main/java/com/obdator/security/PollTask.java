/*
 * Timer task that asks the manager's billing service to refresh, doing nothing while no service is
 * bound.
 */
package com.obdator.security;

import java.util.TimerTask;

class PollTask extends TimerTask {
    final BillingManager owner;

    PollTask(BillingManager billingManager) {
        super();
        this.owner = billingManager;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        if (this.owner.billingService != null) {
            this.owner.billingService.refresh();
        }
    }
}
