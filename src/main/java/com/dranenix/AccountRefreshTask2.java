/*
 * Runnable that, when run, passes the current vault client's username, accounts, folder list and
 * shared folders to uploadVault in one call.
 */
package com.dranenix;

final class AccountRefreshTask2 implements Runnable {

    private AccountMerger session;

    AccountRefreshTask2(AccountMerger session) {
        this.session = session;
    }

    @Override
    public final void run() {
        VaultClient.current.uploadVault(VaultClient.current.username, VaultClient.current.accounts, VaultClient.current.folderList, VaultClient.current.sharedFolders);
    }

}
