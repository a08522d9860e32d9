/*
 * Shows a plain alert with the stored message and a translated OK button that only closes it.
 */
package com.dranenix.lpandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

final class MessageDialogTask implements Runnable {
   private String message;
   private Context context;

   MessageDialogTask(String message, Context context) {
      this.message = message;
      this.context = context;
   }

   @Override
   public final void run() {
      AlertDialog.Builder ad = new AlertDialog.Builder(this.context);
      ad.setMessage(this.message);
      ad.setPositiveButton(LP.instance.getTranslation("ok"), null);

      // show throws BadTokenException when the context's window is no longer valid, for example a
      // finished activity; the message is then dropped silently.
      try {
         ad.show();
      } catch (WindowManager.BadTokenException ignored) {
      }

   }
}
