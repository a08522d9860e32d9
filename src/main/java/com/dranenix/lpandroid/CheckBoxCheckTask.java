package com.dranenix.lpandroid;

final class CheckBoxCheckTask implements Runnable {
   private FingerprintCallback2 owner;

   CheckBoxCheckTask(FingerprintCallback2 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Follows the owner links to the fingerprint checkbox, which receives setChecked(true).
      owner.owner.outer.checkBox.setChecked(true);
   }
}
