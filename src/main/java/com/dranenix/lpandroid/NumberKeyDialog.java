/*
 * Dialog that, when built with numbersOnly, turns typed digit keys into presses of the owner's PIN
 * buttons. Back or Search dismisses it, after first hiding the keyboard and running the dismiss
 * action. A BooleanCallbackRunnable dismiss action gets onConfirm(false) instead of run, so its
 * caller is told the dialog was declined.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ScrollView;

final class NumberKeyDialog extends Dialog {
   private LP owner;
   private ScrollView scrollView;
   private boolean numericKeys;
   private Runnable dismissAction;

   NumberKeyDialog(LP lp, Context context1, int layoutID, ScrollView sv, Runnable dismissAction, boolean numbersOnly) {
      super(context1, layoutID);
      owner = lp;
      scrollView = sv;
      this.dismissAction = dismissAction;
      numericKeys = numbersOnly;
   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // 4 and 84 are KeyEvent.KEYCODE_BACK and KEYCODE_SEARCH; every other key code goes into this
      // branch.
      if(keyCode != 4 && keyCode != 84) {
         if(numericKeys) {
            try {
               // The character comes from the device's key map with the current meta state; for
               // example, character 55 ('7') clicks pinButtonListeners[7], so that array needs ten
               // entries.
               KeyCharacterMap keyMap = KeyCharacterMap.load(event.getDeviceId());
               int character = keyMap.get(keyCode, event.getMetaState());
               // digit keys '0'..'9' trigger the matching PIN button
               if(character >= 48 && character <= 57) {
                  owner.pinButtonListeners[character - 48].onClick(this.scrollView);
                  return true;
               }
            } catch (Throwable ignored) {
            }
         }

         return super.onKeyDown(keyCode, event);
      } else {
         LP.hideKeyboard(scrollView);
         if(dismissAction != null) {
               if(dismissAction instanceof BooleanCallbackRunnable) {
                  ((BooleanCallbackRunnable)dismissAction).onConfirm(false);
               } else {
                  dismissAction.run();
               }
         }

         // The dialog closes after the action has run, and the key is reported as handled.
         this.dismiss();
         return true;
      }
   }
}
