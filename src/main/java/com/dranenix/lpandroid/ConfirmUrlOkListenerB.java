/*
 * Follows the same flow as ConfirmUrlOkListener, but pendingUrl becomes VaultClient.getSiteKey of
 * the owner's URL instead of its base domain. The callback runs after that assignment.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.VaultClient;

final class ConfirmUrlOkListenerB implements DialogInterface.OnClickListener {
   private NeverAskClickListener owner;
   private Runnable callback;

   ConfirmUrlOkListenerB(NeverAskClickListener owner, Runnable callback) {
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      owner.lastPass.pendingUrl = VaultClient.getSiteKey(owner.url);
      this.callback.run();
   }
}
