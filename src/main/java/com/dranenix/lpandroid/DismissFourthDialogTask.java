/*
 * When run, dismisses the progressDialog held by the owning FingerprintTask.
 */
package com.dranenix.lpandroid;

final class DismissFourthDialogTask implements Runnable {
   private FingerprintTask owner;

   DismissFourthDialogTask(FingerprintTask owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.progressDialog.dismiss();
   }
}
