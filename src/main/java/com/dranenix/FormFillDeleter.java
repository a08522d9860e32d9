package com.dranenix;

public final class FormFillDeleter extends AsyncRequest {
  boolean succeeded = false;

  public FormFillDeleter(String ffid) {
    int i = 0;

    int size;
    // The size is read once. This holds because the loop breaks right after removing, so the stale
    // size is never used.
    for(size = AppState.current.folderList.size(); i < size; ++i) {
      if (((LPFormFill)AppState.current.folderList.elementAt(i)).ffid.equals(ffid)) {
        AppState.current.count++;
        // Only the first entry with a matching ffid is removed, and it is removed locally before
        // the request thread starts.
        AppState.current.folderList.removeElementAt(i);
        (new Thread(new ThreadTask(this))).start();
        break;
      }
    }

    AppState.current.setBusy(true);
  }

  @Override
  public final void sendRequest(String response) {
    // A successful parse still fails unless succeeded was set during it.
    if (!AppState.current.parseResponse(response, new FormFillDeleteHandler(this)) || !this.succeeded) {
      this.handleFailure();
    }

  }

  @Override
  public final void handleFailure() {
    this.queueRetryable();
    AppState.current.logEvent(AppState.current.getMessage("requestfailed"));
  }
}
