/*
 * Handles the confirm button of the add-field dialog. It checks that a name was entered, maps the
 * type spinner position to a field type string, and appends a new empty LPField to the owner's
 * account. It then bumps the vault's accountsVersion, starts a SyncRunnable thread and posts the
 * addition to fields.php. Finally it asks the owner to draw the new last field. A blank name sets
 * an error and leaves the dialog open; otherwise the keyboard is hidden and the dialog dismissed
 * first.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.dranenix.VaultClient;
import com.dranenix.AsyncRequest;
import com.dranenix.LPField;
import com.dranenix.SyncRunnable;

import java.util.Hashtable;

final class AddFieldClickListener implements View.OnClickListener {
   private AccountDialog owner;
   private EditText nameField;
   private TableLayout layout;
   private Dialog dialog;
   private Spinner typeSpinner;
   private EditText formField;

   AddFieldClickListener(AccountDialog owner, EditText name, TableLayout lay, Dialog d, Spinner type, EditText form) {
      this.owner = owner;
      nameField = name;
      layout = lay;
      dialog = d;
      typeSpinner = type;
      formField = form;
   }

   @Override
   public final void onClick(View v) {
      String name = this.nameField.getText().toString();
      // The EditText length reflects the same text as the name string. An empty name shows the
      // translated error and keeps the dialog up.
      if(this.nameField.length() == 0) {
         LP.instance.setError(LP.instance.getTranslation("mustentername"));
      } else {
         LP.hideKeyboard(this.layout);
         this.dialog.dismiss();
         String type;
         // Spinner positions map in order to text, password, select-one and checkbox; for example,
         // position 2 gives select-one.
         switch(this.typeSpinner.getSelectedItemPosition()) {
         case 0:
            type = "text";
            break;
         case 1:
            type = "password";
            break;
         case 2:
            type = "select-one";
            break;
         case 3:
            type = "checkbox";
            break;
         default:
            // Any other position leaves without adding a field, although the dialog has already
            // been dismissed by this point.
            return;
         }

         // The form name is read only when the account's save_all is set; otherwise it stays empty
         // and is not appended to the request.
         String formName = "";
         if(owner.account.save_all) {
            formName = this.formField.getText().toString();
         }

         LPField field = new LPField();
         field.checked = false;
         field.formname = formName;
         field.name = name;
         // otherfield copies save_all, and the new field starts unchecked with an empty value.
         field.otherfield = owner.account.save_all;
         field.type = type;
         field.value = "";
         owner.account.fields.add(field);
         ++VaultClient.current.accountsVersion;
         (new Thread(new SyncRunnable())).start();
         // Each query value passes through urlEncode before it is appended.
         String params = VaultClient.current.serverUrl + "fields.php?add=1&aid=" + LP.instance.urlEncode(owner.account.aid) + "&urid=" + LP.instance.urlEncode(owner.account.urid) + "&name=" + LP.instance.urlEncode(name) + "&type=" + LP.instance.urlEncode(type);
         if(owner.account.save_all) {
            params = params + "&formname=" + LP.instance.urlEncode(formName);
         }
         Hashtable h = new Hashtable();
         // sharedfolderid goes into the post body only when the account has one.
         if(this.owner.account.sharedfolderid != null) {
            h.put("sharedfolderid", this.owner.account.sharedfolderid);
         }

         // With a null AsyncRequest, no reply is handled here.
         VaultClient.current.post(params, h, (AsyncRequest)null);
         // The new field is the last element, so its index is size minus one; for example, with
         // three fields before the add, index 3 is refreshed.
         owner.refreshField(owner.account.fields.size() - 1, true);
      }
   }
}
