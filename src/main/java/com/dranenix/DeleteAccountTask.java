package com.dranenix;

public final class DeleteAccountTask extends RetryQueue {

    boolean succeeded;

    /**
     * Removes only the first account whose aid matches; the break keeps the loop from using
     * indices shifted by removeElementAt. With no match nothing is removed or started, yet the
     * vault is still marked busy.
     */
    public DeleteAccountTask(String accountId) {
        succeeded = false;
        int accountCount = AbstractVault.current.accounts.size();
        for (int i = 0; i < accountCount; ++i) {
            LPAccount current = (LPAccount) AbstractVault.current.accounts.elementAt(i);
            if (current.aid.equals(accountId)) {
                // remove locally
                AbstractVault.current.count += 1;
                AbstractVault.current.accounts.removeElementAt(i);
                // run the follow-up work in the background
                Thread getBlobs = new Thread(new SyncRefreshTask(this));
                getBlobs.start();
                break;
            }
        }
        AbstractVault.current.setBusy(true);
    }

    @Override
    public final void handleFailure() {
        queueRetryable();
        AbstractVault.current.logEvent(AbstractVault.current
                .getMessage("requestfailed"));
    }

    @Override
    public final void sendRequest(String url) {
        ResultHandler request = new ResultHandler(this);
        if (!AbstractVault.current.sendDeleteRequest(url, request)
                || !succeeded)
            handleFailure();
    }
}
