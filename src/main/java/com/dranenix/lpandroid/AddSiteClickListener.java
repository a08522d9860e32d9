/*
 * Handles the save button of an add-site dialog. It checks the entered name and folder, then
 * builds a new account record whose name, folder, credentials and realm are encrypted under the
 * folder's key, and posts that record to the server. saveAll decides three things: the URL key,
 * the endpoint and whether credentials are sent. The response goes to an AccountMerger built
 * around the same local record. The dialog is dismissed as soon as the post call returns.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dranenix.VaultClient;
import com.dranenix.AccountMerger;
import com.dranenix.LPAccount;

import java.util.Hashtable;
import java.util.Vector;

final class AddSiteClickListener implements View.OnClickListener
{
	private LP lastPass;
	private ScrollView scrollView;
	private EditText nameField;
	private EditText groupField;
	private String url;
	private boolean saveAll;
	private String username;
	private String password;
	private String realm;
	private String extraData;
	private Dialog dialog;

	AddSiteClickListener(LP lp, ScrollView sv,
			EditText nField, EditText sField, String m, boolean tr, String un, String pw, String rlm, String dat, Dialog dg)
	{
		lastPass = lp;
		scrollView = sv;
		nameField = nField;
		groupField = sField;
		url = m;
		saveAll = tr;
		username = un;
		password = pw;
		realm = rlm;
		extraData = dat;
		dialog = dg;
	}

	@Override
	public final void onClick(View v)
	{
		LP.hideKeyboard(scrollView);
		String name = nameField.getText().toString();
		if(name.equals(""))
		{
			// An empty name sets an error and returns without dismissing, so the user can correct
			// it.
			LP.instance.setError(LP.instance.getTranslation("mustentername"));
		}
		else
		{
			LPAccount thisAccount = new LPAccount();
			thisAccount.individualshare = false;
			thisAccount.group = groupField.getText().toString();
			// Returns early, leaving the dialog open, when the chosen folder is not writable.
			if(!LP.instance.isFolderWritable(thisAccount.group)) return;
			// The shared folder id must be set before any getFolderKey call below, because the key
			// is looked up from this account.
			thisAccount.sharedfolderid = LP.instance.getFolderId(thisAccount.group);
			thisAccount.aid = "0";
			thisAccount.name = name;
			thisAccount.encname = VaultClient.current.encrypt(VaultClient.encodeUtf8(thisAccount.name), true, lastPass.getFolderKey(thisAccount));
			thisAccount.needsdecname = false;
			// The folder is encrypted from its stripped path before an empty group is replaced by
			// the translated "none" label. So an unfiled site sends an encrypted empty string
			// while the local record shows the label.
			thisAccount.encgroup = VaultClient.current.encrypt(VaultClient.encodeUtf8(LP.instance.stripFolderPath(thisAccount.group)), true, lastPass.getFolderKey(thisAccount));
			if(thisAccount.group.equals("")) 
				thisAccount.group = VaultClient.current.getTranslation("none");
			thisAccount.url = url;
			thisAccount.hexurl = VaultClient.hexEncode(thisAccount.url);
			
			// With saveAll the credentials are left empty; otherwise username and password are
			// stored encrypted under the folder key.
			if(saveAll)
			{
				thisAccount.password = "";
				thisAccount.username = "";
			}
			else
			{
				thisAccount.username = VaultClient.current.encrypt(VaultClient.encodeUtf8(username), true, lastPass.getFolderKey(thisAccount));
				thisAccount.password = VaultClient.current.encrypt(VaultClient.encodeUtf8(password), true, lastPass.getFolderKey(thisAccount));
			}
			
			thisAccount.extra = "";
			thisAccount.sharedfromaid = "";
			thisAccount.fav = false;
			thisAccount.sn = false;
			thisAccount.pwprotect = false;
			thisAccount.fields = new Vector();
			thisAccount.save_all = saveAll;
			thisAccount.genpw = false;
			thisAccount.fiid = "0";
			
			// A realm marks the entry as basic-auth and is stored encrypted with the same folder
			// key.
			if (realm != null) {
				thisAccount.basic_auth = true;
				thisAccount.realm = VaultClient.current.encrypt(VaultClient.encodeUtf8(realm), true, lastPass.getFolderKey(thisAccount));
			}
			
			//parse through the form fields for the new fields
			String extrafields = extraData == null ? "" : lastPass.parseFormFields(extraData, thisAccount);
			
			//build and send the submit data
			Hashtable fields = new Hashtable();
			fields.put("name", VaultClient.encryptUrl(thisAccount.encname));
			fields.put("grouping", VaultClient.encryptUrl(thisAccount.encgroup));
			fields.put("data", VaultClient.hexEncode(extrafields));
			fields.put("extra", VaultClient.encryptUrl(thisAccount.extra));
			fields.put("extjs", "1");
			fields.put("localupdate", "1");
			// The hex URL is sent as "url" for a save-all entry and as "ref" otherwise.
			fields.put(saveAll ? "url" : "ref", thisAccount.hexurl);
			fields.put("auto", "1");
			
			// Basic-auth entries send the encrypted realm and credentials. Without a realm and
			// without saveAll, no username or password field is sent at all.
			if (realm != null) {
				fields.put("basic_auth", "1");
				fields.put("realm", VaultClient.encryptUrl(thisAccount.realm));
				fields.put("username", VaultClient.encryptUrl(thisAccount.username));
				fields.put("password", VaultClient.encryptUrl(thisAccount.password));
			}
			// These puts run after the realm block, so a save-all entry sends empty username and
			// password even when a realm is set.
			if(saveAll)
			{
				fields.put("ajax", "1");
				fields.put("aid", "0");
				fields.put("save_all", "1");
				fields.put("openid_url", "");
				fields.put("username", "");
				fields.put("password", "");
			}
			
			// Hashtable rejects null values, so the folder id is added only when present.
			if (thisAccount.sharedfolderid != null) fields.put("sharedfolderid",thisAccount.sharedfolderid);

			//send the event and deal with the response
			String baseTarget = VaultClient.current.serverUrl;
			// Save-all entries go to show.php and others to deliver_and_add.php, both appended to
			// the client's server URL.
			String target = baseTarget + (saveAll ? "show.php" : "deliver_and_add.php");
			VaultClient.current.post(target, fields, new AccountMerger(thisAccount));
			dialog.dismiss();
		}
	}
}
