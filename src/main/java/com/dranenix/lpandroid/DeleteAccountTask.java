package com.dranenix.lpandroid;

import com.dranenix.VaultClient;
import com.dranenix.LPAccount;

final class DeleteAccountTask implements Runnable {
   private LPAccount account;
   private AccountDialog owner;

   DeleteAccountTask(AccountDialog owner, LPAccount account) {
      this.owner = owner;
      this.account = account;
   }

   @Override
   public final void run() {
      // Passes the held account to the current vault's launchAccount. Nothing else happens here.
      VaultClient.current.launchAccount(this.account);
   }
}
