/*
 * Copies the text of the owner's first edit field to the clipboard through LP.instance. When
 * editFields is empty, nothing happens.
 */
package com.dranenix.lpandroid;

import android.widget.EditText;

final class SubmitFirstFieldTask implements Runnable {
   private AccountDialog owner;

   SubmitFirstFieldTask(AccountDialog owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      if(owner.editFields.size() > 0) {
         LP.instance.copyToClipboard(((EditText)owner.editFields.elementAt(0)).getText().toString());
      }

   }
}
