/*
 * Asks the user to confirm deleting an account. The account's sn flag picks the secure-note prompt
 * or the site prompt, and a DeleteSiteListener built from this task receives the answer.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;
import com.dranenix.LPAccount;

final class ConfirmDeleteAccountTask implements Runnable {
   final LPAccount account;
   private AccountDialog owner;

   ConfirmDeleteAccountTask(AccountDialog owner, LPAccount account) {
      this.owner = owner;
      this.account = account;
   }

   @Override
   public final void run() {
      DeleteSiteListener listener = new DeleteSiteListener(this);
      LP.showConfirmDialog(VaultClient.current.getTranslation(account.sn?"deletesecurenoteconfirm":"deletesiteconfirm"), listener, null);
   }
}
