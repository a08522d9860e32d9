/*
 * Turns a cancel of the confirm dialog into a click on the owner's cancelListener with which set
 * to -2, Android's BUTTON_NEGATIVE. That way cancel and the negative button share one handler.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
   private ConfirmDialogTask owner;

   DialogCancelListener(ConfirmDialogTask owner) {
      this.owner = owner;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      owner.cancelListener.onClick(dialog, -2);
   }
}
