/*
 * Removes an account from the shared in-memory list as soon as the task is built, then treats the
 * later XML request as failed if it does not parse or the success flag is never set.
 */
package com.dranenix;

public final class DeleteAccountTask extends AsyncRequest {

    boolean succeeded;

    public DeleteAccountTask(String accountId) {
        succeeded = false;
        int accountCount = VaultClient.current.accounts.size();
        for (int i = 0; i < accountCount; ++i) {
            LPAccount current = (LPAccount) VaultClient.current.accounts.elementAt(i);
            if (current.aid.equals(accountId)) {
                // remove locally
                VaultClient.current.accountsVersion += 1;
                VaultClient.current.accounts.removeElementAt(i);
                // run the follow-up work in the background
                Thread getBlobs = new Thread(new SyncRunnable());
                getBlobs.start();
                // Only the first matching aid is removed; breaking here also stops the loop from
                // reading indexes that shifted after the removal.
                break;
            }
        }
        VaultClient.current.refreshList(true);
    }

    @Override
    public final void handleFailure() {
        queueRetryable();
        VaultClient.current.showToast(VaultClient.current
                .getTranslation("requestfailed"));
    }

    @Override
    public final void sendRequest(String url) {
        ResultHandler request = new ResultHandler(this);
        // A false parse result and a succeeded flag still false both lead to the same retry path.
        if (!VaultClient.current.parseXml(url, request)
                || !succeeded)
            handleFailure();
    }
}
