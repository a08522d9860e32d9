/*
 * Task that uploads the current vault's encrypted key, accounts, folder list and shared folders
 * through AbstractVault.current.uploadVault, reading each one at run time.
 */
package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;

final class ReportRunnable implements Runnable {
    private AddNeverUrlClickListener task;

    ReportRunnable(AddNeverUrlClickListener task) {
        super();
        this.task = task;
    }

    public void run() {
        AbstractVault.current.uploadVault(AbstractVault.current.encryptedKey, AbstractVault.current.accounts,
                AbstractVault.current.folderList, AbstractVault.current.sharedFolders);
    }
}
