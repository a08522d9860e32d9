/*
 * Runnable that, when run, passes its stored flag to setBusy on the current AccountDialog.
 */
package com.dranenix.lpandroid;

final class BooleanActionTask implements Runnable {
   private boolean enabled;

   BooleanActionTask(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public final void run() {
      AccountDialog.current.setBusy(enabled);
   }
}
