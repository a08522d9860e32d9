/*
 * Submits the create-account form. It hides the keyboard and dismisses the confirm dialog first,
 * then compares the re-entered password with the owner's password field. If they match, it builds
 * request parameters from the owner's fields and the device time zone and locale, shows a progress
 * message, and posts to create_account.php with a LoginRequestHandler. A mismatch only sets an
 * error, and the dialog is already gone by then.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dranenix.LoginRequestHandler;

import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

final class CreateAccountClickListener implements View.OnClickListener {
   private CreateAccountListener owner;
   private Dialog dialog;
   private LinearLayout layout;
   private EditText confirmField;

   CreateAccountClickListener(CreateAccountListener owner, LinearLayout layout, Dialog dialog, EditText confirm) {
      this.owner = owner;
      this.layout = layout;
      this.dialog = dialog;
      confirmField = confirm;
   }

   @Override
   public final void onClick(View v) {
      LP.hideKeyboard(this.layout);
      this.dialog.dismiss();
      String confirm = this.confirmField.getText().toString();
      // This is an exact, case-sensitive string comparison.
      if(!confirm.equals(owner.passwordField.getText().toString())) {
         LP.instance.setError(LP.instance.getTranslation("reenteredpassworddoesnotmatch"));
      } else {
         Hashtable params = new Hashtable();
         // The normalized username is sent as both username and email and is fed to makeHash, so
         // the hash is built from the same value that is sent.
         String username = LP.instance.normalizeUsername(owner.usernameField.getText().toString());
         params.put("username", username);
         params.put("email", username);
         params.put("hash", LP.instance.makeHash(username, confirm));
         String language;
         params.put("password_hint", this.owner.hintField.getText().toString());
         // loglogins is added only when the box is checked; otherwise the key is left out.
         if(this.owner.logLoginsBox.isChecked()) {
            params.put("loglogins", "1");
         }

         params.put("timezone2", LP.formatTimeZone(TimeZone.getDefault()));
         params.put("xml", "1");
         // Builds a tag such as en-US from the default locale; with an empty country it stays as
         // just the language, for example en.
         Locale locale = Locale.getDefault();
         language = locale.getLanguage();
         String country = locale.getCountry();
         if(!country.equals("")) {
            language = language + "-" + country;
         }

         params.put("language2", language);
         params.put("method", LP.instance.getPlatform());
         LP.instance.showProgress(LP.instance.getTranslation("creatingaccount"));
         // The LoginRequestHandler carries the same username and password that went into the hash.
         LP.instance.post(LP.instance.serverUrl + "create_account.php", params, new LoginRequestHandler(username, confirm));
      }
   }
}
