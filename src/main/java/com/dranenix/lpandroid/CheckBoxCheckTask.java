package com.dranenix.lpandroid;

final class CheckBoxCheckTask implements Runnable {
   private FingerprintCallback2 owner;

   CheckBoxCheckTask(FingerprintCallback2 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Follows three owner links to the view that receives setChecked(true).
      owner.owner.owner.owner.setChecked(true);
   }
}
