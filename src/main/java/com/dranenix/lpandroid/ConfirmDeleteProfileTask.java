/*
 * Shows the translated delete-profile confirmation with a DeleteFormFillListener built from this
 * task. The profile field stays package-visible, so that listener can reach the profile it belongs
 * to.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;
import com.dranenix.LPFormFill;

final class ConfirmDeleteProfileTask implements Runnable {
   final LPFormFill profile;
   private AccountDialog owner;

   ConfirmDeleteProfileTask(AccountDialog owner, LPFormFill profile) {
      this.owner = owner;
      this.profile = profile;
   }

   @Override
   public final void run() {
      DeleteFormFillListener listener = new DeleteFormFillListener(this);
      LP.showConfirmDialog(VaultClient.current.getTranslation("deleteprofileconfirm"), listener, null);
   }
}
