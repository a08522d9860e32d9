package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;
import com.dranenix.AsyncRequest;

import java.util.Hashtable;

final class AddNeverUrlTask implements Runnable {
   private NeverAskClickListener owner;

   AddNeverUrlTask(NeverAskClickListener owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // pendingUrl must already be set, for example by ConfirmUrlOkListener. Unlike the dialog
      // path, no type is sent.
      AbstractVault.current.attachments.addElement(owner.lastPass.pendingUrl);
      ++AbstractVault.current.count;
      (new Thread(new SyncRunnable(this))).start();
      Hashtable params = new Hashtable();
      params.put("url", LP.toHex(owner.lastPass.pendingUrl));
      AbstractVault.current.sendDataEvent(AbstractVault.current.serverUrl + "add_never.php", params, (AsyncRequest)null);
      // The keyboard and dialog close only after the request is queued.
      LP.hideKeyboard(owner.scrollView);
      owner.dialog.dismiss();
   }
}
