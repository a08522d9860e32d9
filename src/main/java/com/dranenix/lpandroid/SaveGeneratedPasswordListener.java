/*
 * Saves a freshly generated password as a new account. It builds an LPAccount named after the
 * site's base domain and encrypts its name and password with the folder key. It then posts the hex
 * URL and encrypted fields to save_gen_pw.php, with an AccountRequestHandler for the new account
 * receiving the reply.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dranenix.VaultClient;
import com.dranenix.AccountRequestHandler;
import com.dranenix.LPAccount;

import java.util.Hashtable;
import java.util.Vector;

final class SaveGeneratedPasswordListener implements View.OnClickListener {
	private LP activity;
	private String url;
	private EditText urlField;
	private ScrollView scrollView;
	private EditText passwordField;
	
	SaveGeneratedPasswordListener(LP lp, String u, EditText et,
			ScrollView sv, EditText tlb) {
		activity = lp;
		url = u;
		urlField = et;
		scrollView = sv;
		passwordField = tlb;
	}
	
	@Override
	public final void onClick(View view) {
		// A URL given at construction takes precedence; only without one must the user type a URL,
		// which URLUtil.guessUrl completes, for example by adding a scheme when it is missing.
		if(url == null && urlField.getText().toString().length() == 0) {
			LP.instance.setError(LP.instance.getTranslation("mustenterurl"));
			
			return;
		}
		
		String addUrl = url != null ? url : URLUtil.guessUrl(urlField.getText().toString());
		
		LP.hideKeyboard(scrollView);
		
		LPAccount acct = new LPAccount();
		
		acct.individualshare = false;
		acct.aid = "0";
		acct.name = LP.instance.getTranslation("generatedpasswordfor") + " " + activity.getBaseDomain(addUrl);
		acct.encname = VaultClient.current.encrypt(VaultClient.encodeUtf8(acct.name), true, activity.getFolderKey(acct));
		acct.needsdecname = false;
		acct.group = VaultClient.current.getTranslation("none");
		acct.encgroup = "";
		acct.url = addUrl;
		
		acct.hexurl = VaultClient.hexEncode(acct.url);
		acct.username = "";
		
		// The password is kept encrypted in acct.password, and the request sends it, like encname,
		// through VaultClient.encryptUrl.
		acct.password = VaultClient.current.encrypt(VaultClient.encodeUtf8(passwordField.getText().toString()), true,
				activity.getFolderKey(acct));
		acct.extra = "";
		acct.sharedfromaid = "";
		acct.fav = false;
		acct.sn = false;
		acct.pwprotect = false;
		
		acct.fields = new Vector<>();
		acct.save_all = false;
		acct.genpw = true;
		acct.fiid = "0";
				
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("url", acct.hexurl);
		data.put("password", VaultClient.encryptUrl(acct.password));
		data.put("name", VaultClient.encryptUrl(acct.encname));
		
		VaultClient.current.post(VaultClient.current.serverUrl + "save_gen_pw.php", data, new AccountRequestHandler(acct));

	}
}
