/*
 * Task that moves the account held by an IndividualShareClickListener into a shared folder through
 * LP.instance.moveToSharedFolder.
 */
package com.dranenix.lpandroid;

final class ExecuteRunnable implements Runnable {
    private IndividualShareClickListener item;

    ExecuteRunnable(IndividualShareClickListener item) {
        super();
        this.item = item;
    }

    public void run() {
        LP.instance.moveToSharedFolder(this.item.account);
    }
}
