/*
 * Runnable whose only action is dismissing the owner FingerprintTask's progressDialog.
 */
package com.dranenix.lpandroid;

final class DismissSecondDialogTask implements Runnable {
   private FingerprintTask owner;

   DismissSecondDialogTask(FingerprintTask owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.progressDialog.dismiss();
   }
}
