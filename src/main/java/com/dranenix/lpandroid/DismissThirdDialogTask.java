/*
 * Closes the owning FingerprintTask's progress dialog when run; it does nothing else.
 */
package com.dranenix.lpandroid;

final class DismissThirdDialogTask implements Runnable {
   private FingerprintTask owner;

   DismissThirdDialogTask(FingerprintTask owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.progressDialog.dismiss();
   }
}
