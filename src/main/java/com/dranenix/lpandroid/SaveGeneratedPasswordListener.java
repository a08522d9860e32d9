package com.dranenix.lpandroid;

import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dranenix.AbstractVault;
import com.dranenix.AccountHandler;
import com.dranenix.LPAccount;

import java.util.Hashtable;
import java.util.Vector;

final class SaveGeneratedPasswordListener implements View.OnClickListener {
	private LastPassManager activity;
	private String url;
	private EditText urlField;
	private ScrollView scrollView;
	private EditText passwordField;
	
	SaveGeneratedPasswordListener(LastPassManager lp, String u, EditText et,
			ScrollView sv, EditText tlb) {
		activity = lp;
		url = u;
		urlField = et;
		scrollView = sv;
		passwordField = tlb;
	}
	
	@Override
	public final void onClick(View view) {
		if(url == null && urlField.getText().toString().length() == 0) {
			LastPassManager.instance.showError(LastPassManager.instance.getMessage("mustenterurl"));
			
			return;
		}
		
		String addUrl = url != null ? url : URLUtil.guessUrl(urlField.getText().toString());
		
		LastPassManager.hideKeyboard(scrollView);
		
		LPAccount acct = new LPAccount();
		
		acct.individualshare = false;
		acct.aid = "0";
		acct.name = LastPassManager.instance.getMessage("generatedpasswordfor") + " " + activity.getBaseDomain(addUrl);
		acct.encname = AbstractVault.current.encryptForFolder(AbstractVault.encodeUtf8(acct.name), true, activity.getFolderKey(acct));
		acct.needsdecname = false;
		acct.group = AbstractVault.current.getMessage("none");
		acct.encgroup = "";
		acct.url = addUrl;
		
		acct.hexurl = AbstractVault.toHex(acct.url);
		acct.username = "";
		
		acct.password = AbstractVault.current.encryptForFolder(AbstractVault.encodeUtf8(passwordField.getText().toString()), true,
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
		data.put("password", AbstractVault.encryptUrl(acct.password));
		data.put("name", AbstractVault.encryptUrl(acct.encname));
		
		AbstractVault.current.sendDataEvent(AbstractVault.current.serverUrl + "save_gen_pw.php", data, new AccountHandler(acct));

	}
}
