/*
 * Behaves like SendMessageClickListener: a click sends the stored Message to its target Handler,
 * whatever dialog or button index the click reports.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;
import android.os.Message;

final class SendMessageClickListenerB implements DialogInterface.OnClickListener {
   private BrowserWebViewClient owner;
   private Message message;

   SendMessageClickListenerB(BrowserWebViewClient owner, Message message) {
      this.owner = owner;
      this.message = message;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.message.sendToTarget();
   }
}
