/*
 * Click handler with the same behaviour as DismissLayoutClickListener: it hides the keyboard
 * through the TableLayout passed in, then dismisses the dialog without reading any of its input.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.TableLayout;

final class DismissLayoutClickListenerB implements View.OnClickListener {
   private AccountDialog owner;
   private Dialog dialog;
   private TableLayout layout;

   DismissLayoutClickListenerB(AccountDialog owner, TableLayout layout, Dialog dialog) {
      this.owner = owner;
      this.layout = layout;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View v) {
      LP.hideKeyboard(this.layout);
      this.dialog.dismiss();
   }
}
