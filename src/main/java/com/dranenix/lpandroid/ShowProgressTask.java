/*
 * Shows a message on LP.instance's single shared progress dialog. An existing dialog only gets the
 * new text; otherwise one is created for the current activity, made non-cancelable and shown.
 */
package com.dranenix.lpandroid;

final class ShowProgressTask implements Runnable {
   private String message;

   ShowProgressTask(String message) {
      this.message = message;
   }

   @Override
   public final void run() {
      if(LP.instance.progressDialog != null) {
         LP.instance.progressDialog.setMessage(this.message);
      } else {
         LP.instance.progressDialog = new DismissOnBackProgressDialog(this, LP.instance.getCurrentActivity());
         LP.instance.progressDialog.setMessage(this.message);
         LP.instance.progressDialog.setCancelable(false);

         // show can throw when the activity window is gone. The failure is ignored, and the dialog
         // stays stored in progressDialog without being visible.
         try {
            LP.instance.progressDialog.show();
         } catch (RuntimeException ignored) {
         }
      }

   }
}
