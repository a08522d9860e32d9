/*
 * Runnable that dismisses the owning FingerprintTask's progress dialog when run.
 */
package com.dranenix.lpandroid;

final class DismissFirstDialogTask implements Runnable {
   private FingerprintTask owner;

   DismissFirstDialogTask(FingerprintTask owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.progressDialog.dismiss();
   }
}
