/*
 * Dialog button handler that sends the Message it was built with to that Message's target Handler.
 * The dialog and the button index are not used.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;
import android.os.Message;

final class SendMessageClickListener implements DialogInterface.OnClickListener {
   private BrowserWebViewClient owner;
   private Message message;

   SendMessageClickListener(BrowserWebViewClient owner, Message message) {
      this.owner = owner;
      this.message = message;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.message.sendToTarget();
   }
}
