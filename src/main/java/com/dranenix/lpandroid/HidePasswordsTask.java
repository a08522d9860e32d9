/*
 * Shows the text of every EditText in the owner's editFields in plain form by removing its
 * transformation method. It then relabels the password toggle with the translated word hide.
 */
package com.dranenix.lpandroid;

import android.widget.EditText;

final class HidePasswordsTask implements Runnable {
   private AccountDialog owner;

   HidePasswordsTask(AccountDialog owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      for(int i = 0; i < owner.editFields.size(); ++i) {
         ((EditText)owner.editFields.elementAt(i)).setTransformationMethod(null);
      }

      owner.passwordToggle.setText(LP.instance.getTranslation("hide"));
   }
}
