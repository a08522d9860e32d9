/*
 * Dialog OK handler that sets pendingUrl, reached through the owner's lastPass, to the base domain
 * of the owner's URL. It then runs the callback it was given, so the callback sees the new value.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.VaultClient;

final class ConfirmUrlOkListener implements DialogInterface.OnClickListener {
   private NeverAskClickListener owner;
   private Runnable callback;

   ConfirmUrlOkListener(NeverAskClickListener owner, Runnable callback) {
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      owner.lastPass.pendingUrl = VaultClient.current.getBaseDomain(owner.url);
      this.callback.run();
   }
}
