/*
 * Timer task that clears the clipboard through the current AccountDialog's clipboard service. It
 * clears only if the clipboard still holds the exact text copied earlier, so anything copied since
 * is left alone.
 */
package com.dranenix.lpandroid;

import android.content.Context;
import android.text.ClipboardManager;

import java.util.TimerTask;

final class ClipboardClearTask extends TimerTask {
   private LP owner;
   private String copiedText;

   ClipboardClearTask(LP owner, String item) {
      this.owner = owner;
      copiedText = item;
   }

   @Override
   public final void run() {
      CharSequence clip = ((ClipboardManager)AccountDialog.current.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
      // A null clip yields null text, which skips the clear.
      String text = clip != null ? clip.toString() : null;
      if(text != null && text.equals(copiedText)) {
         ((ClipboardManager)AccountDialog.current.getSystemService(Context.CLIPBOARD_SERVICE)).setText("");
      }

   }
}
