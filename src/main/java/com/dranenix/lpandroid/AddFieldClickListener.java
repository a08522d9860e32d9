package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.dranenix.AbstractVault;
import com.dranenix.AsyncRequest;
import com.dranenix.LPField;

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
      // The field's length is checked; name holds the same text.
      if(this.nameField.length() == 0) {
         LP.instance.setError(LP.instance.getMessage("mustentername"));
      } else {
         LP.hideKeyboard(this.layout);
         this.dialog.dismiss();
         String type;
         // Positions 0 to 3 map to input types. Any other position adds nothing, but the dialog is
         // already closed.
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
            return;
         }

         String formName = "";
         // The form name is read and sent only when save_all is set. Otherwise it stays empty.
         if(owner.formFill.save_all) {
            formName = this.formField.getText().toString();
         }

         // A new field starts unchecked with an empty value. otherfield mirrors save_all.
         LPField field = new LPField();
         field.checked = false;
         field.formname = formName;
         field.name = name;
         field.otherfield = owner.formFill.save_all;
         field.type = type;
         field.value = "";
         owner.formFill.fields.add(field);
         // The field is added locally and the count raised before the upload thread and request
         // start.
         ++AbstractVault.current.count;
         (new Thread(new ReloadVaultTask(this))).start();
         // Each query value passes through getTranslation before it is appended.
         String params = AbstractVault.current.serverUrl + "fields.php?add=1&aid=" + LP.instance.getTranslation(owner.formFill.aid) + "&urid=" + LP.instance.getTranslation(owner.formFill.urid) + "&name=" + LP.instance.getTranslation(name) + "&type=" + LP.instance.getTranslation(type);
         if(owner.formFill.save_all) {
            params = params + "&formname=" + LP.instance.getTranslation(formName);
         }
         Hashtable h = new Hashtable();
         // sharedfolderid goes into the table only when set.
         if(this.owner.formFill.sharedfolderid != null) {
            h.put("sharedfolderid", this.owner.formFill.sharedfolderid);
         }

         AbstractVault.current.sendDataEvent(params, h, (AsyncRequest)null);
         // The new field was appended, so its index is size minus one.
         owner.refreshField(owner.formFill.fields.size() - 1, true);
      }
   }
}
