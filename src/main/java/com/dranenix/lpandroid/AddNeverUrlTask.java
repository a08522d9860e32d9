/*
 * Adds the owner's pending URL to the vault's attachments list, bumps accountsVersion, starts a
 * SyncRunnable thread and posts the hex-encoded URL to add_never.php with no type. It then hides
 * the keyboard and dismisses the owner's dialog. pendingUrl is read as it stands, so it has to be
 * set before this runs.
 */
package com.dranenix.lpandroid;

import com.dranenix.SyncRunnable;
import com.dranenix.VaultClient;
import com.dranenix.AsyncRequest;

import java.util.Hashtable;

final class AddNeverUrlTask implements Runnable {
   private NeverAskClickListener owner;

   AddNeverUrlTask(NeverAskClickListener owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      VaultClient.current.attachments.addElement(owner.lastPass.pendingUrl);
      ++VaultClient.current.accountsVersion;
      (new Thread(new SyncRunnable())).start();
      Hashtable params = new Hashtable();
      params.put("url", LP.hexEncode(owner.lastPass.pendingUrl));
      VaultClient.current.post(VaultClient.current.serverUrl + "add_never.php", params, (AsyncRequest)null);
      LP.hideKeyboard(owner.scrollView);
      owner.dialog.dismiss();
   }
}
