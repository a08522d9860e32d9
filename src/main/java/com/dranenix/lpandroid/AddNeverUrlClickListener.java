/*
 * Adds a URL to one of two never lists from a dialog. A blank URL, or a spinner position other
 * than 1 or 2, shows an error and keeps the dialog open. Otherwise the URL is appended to the
 * vault's attachments list (type 0) or its history list (type 3), and accountsVersion is bumped. A
 * sync thread is then started and the hex-encoded URL is posted to add_never.php. Last, the
 * owner's data set observer is told so the list redraws.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.dranenix.SyncRunnable;
import com.dranenix.VaultClient;
import com.dranenix.AsyncRequest;

import java.util.Hashtable;

final class AddNeverUrlClickListener implements View.OnClickListener {
   private AccountDialog owner;
   private EditText urlField;
   private Spinner typeSpinner;
   private TableLayout layout;
   private Dialog dialog;

   AddNeverUrlClickListener(AccountDialog owner, EditText url, Spinner type, TableLayout lay, Dialog dialog) {
      this.owner = owner;
      urlField = url;
      typeSpinner = type;
      layout = lay;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View v) {
      String url = this.urlField.getText().toString();
      if(url.length() == 0) {
         LP.instance.setError(LP.instance.getTranslation("theurlcannotbeblank"));
      } else {
         int pos = this.typeSpinner.getSelectedItemPosition();
         // Position 0 is rejected, so only 1 and 2 go on; for example, position 1 adds to
         // attachments with type 0.
         if(pos > 0 && pos <= 2) {
            LP.hideKeyboard(this.layout);
            this.dialog.dismiss();
            Hashtable params = new Hashtable();
            String type;
            if(pos == 1) {
               VaultClient.current.attachments.addElement(url);
               type = "0";
            } else {
               if(pos != 2) {
                  return;
               }

               VaultClient.current.history.addElement(url);
               type = "3";
            }

            ++VaultClient.current.accountsVersion;
            (new Thread(new SyncRunnable())).start();
            // The URL is sent hex-encoded, while the type travels as a plain digit string.
            params.put("url", LP.hexEncode(url));
            params.put("type", type);
            VaultClient.current.post(VaultClient.current.serverUrl + "add_never.php", params, (AsyncRequest)null);
            // This is the observer that NeverListAdapter registered on the owner, so the
            // expandable list rereads its groups.
            owner.dataSetObserver.onChanged();
         } else {
            LP.instance.setError(LP.instance.getTranslation("pleaseselectatype"));
         }

      }
   }
}
