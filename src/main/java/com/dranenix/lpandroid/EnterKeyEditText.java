/*
 * EditText that treats the Enter key as a submit, by calling the owner's submit listener instead
 * of inserting a line.
 */
package com.dranenix.lpandroid;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

final class EnterKeyEditText extends EditText {
   private LP owner;

   EnterKeyEditText(LP owner, Context context) {
      super(context);
      this.owner = owner;
   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;
      // 66 is KeyEvent.KEYCODE_ENTER. That key runs the submit listener with this field as the
      // view and is consumed; every other key goes to the normal EditText handling.
      if(keyCode == 66) {
         owner.submitClickListener.onClick(this);
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }
}
