/*
 * Removes a form fill from the local list by id, then treats the server's XML reply as failed
 * unless parsing succeeds and the handler sets succeeded. A failure queues a retry and shows a
 * translated toast.
 */
package com.dranenix;

public final class FormFillDeleter extends AsyncRequest {
  boolean succeeded = false;

  public FormFillDeleter(String ffid) {
    int i = 0;

    int size;
    // Only the first matching id is removed and synced. The list is still refreshed when nothing
    // matches.
    for(size = VaultClient.current.folderList.size(); i < size; ++i) {
      if (((LPFormFill)VaultClient.current.folderList.elementAt(i)).ffid.equals(ffid)) {
        VaultClient.current.accountsVersion++;
        VaultClient.current.folderList.removeElementAt(i);
        (new Thread(new SyncRunnable())).start();
        break;
      }
    }

    VaultClient.current.refreshList(true);
  }

  @Override
  public final void sendRequest(String response) {
    if (!VaultClient.current.parseXml(response, new FormFillDeleteHandler(this)) || !this.succeeded) {
      this.handleFailure();
    }

  }

  @Override
  public final void handleFailure() {
    this.queueRetryable();
    VaultClient.current.showToast(VaultClient.current.getTranslation("requestfailed"));
  }
}
