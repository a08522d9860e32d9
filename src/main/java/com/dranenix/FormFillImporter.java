/*
 * Scans submitted form data and, when a logged-in user submits a non-empty password on a site with
 * no matching saved account, offers to save it. importFormData splits the data into field lines
 * and picks a username and password. It then filters the saved accounts by the URL's base domain
 * and shows the save notification only if none of them matches.
 */
package com.dranenix;

import java.util.Vector;

public final class FormFillImporter
{
	private static FormFillImporter instance = null;
	
	protected FormFillImporter()
	{
	}

	public static FormFillImporter getInstance()
	{
		if (instance == null)
			instance = new FormFillImporter();
		return instance;
	}
	
	public static void importFormData(String url, String data)
	{
		if (VaultClient.current.isServerUrl(url))
			return;
		
		// Lines without exactly four tab-separated parts are skipped; part three is the
		// URL-encoded value, part four the field type.
		String[] entries = VaultClient.split2(data, "\n");
		Vector passwords = new Vector();
		String firstNonEmptyPassword = "";
		boolean foundNonEmptyPassword = false;
		String firstUsername = "";
		boolean foundUsername = false;
		int i = 0;
		while (i < entries.length) {
			String[] keys = VaultClient.split2(entries[i], "\t");
			if (keys.length != 4) {
				i++;
				continue;
			}
			String value = VaultClient.current.urlDecode(keys[2]);
			String type = keys[3];
			// The username keeps being overwritten until both it and a non-empty password are
			// found, so text "a", text "b", password "p" yields username "b".
			if ((!foundUsername || !foundNonEmptyPassword) && ("text".equals(type) || "email".equals(type)) && value.length() > 0) {
				foundUsername = true;
				firstUsername = value;
			}
			if (type.equals("password")) {
				passwords.addElement(value);
				if (!foundNonEmptyPassword && value.length() > 0) {
					foundNonEmptyPassword = true;
					firstNonEmptyPassword = value;
				}
			}
			i++;
		}
		if (foundNonEmptyPassword && VaultClient.current.loggedIn) {
			String username;
			String password;
			// With no text or email value but two or more password fields, the first password
			// stands in as the username and the second as the password.
			if (!foundUsername && passwords.size() > 1) {
				username = (String)passwords.elementAt(0);
				password = (String)passwords.elementAt(1);
			} else {
				username = firstUsername;
				password = firstNonEmptyPassword;
			}
			String match = VaultClient.current.getBaseDomain(url);
			if (!VaultClient.isBlockedSite(url)) {
				Vector accounts = VaultClient.current.filterMatching(VaultClient.current.getAccounts(), match, null, true);
				int j = 0;
				while (j < accounts.size()) {
					LPAccount account = (LPAccount)accounts.elementAt(j);
					if (VaultClient.current.isFolderAllowed(account.aid) && (((!foundUsername || firstUsername.equals(VaultClient.current.getUsername(account)) || firstUsername.indexOf("****") == 0) && password.equals(VaultClient.current.decrypt(account.password, true, VaultClient.current.getFolderKey(account)))) || (account.save_all && VaultClient.current.isFormFillable(account, foundUsername, firstUsername, password)) || (firstUsername.equals(VaultClient.current.decrypt(account.username, true, VaultClient.current.getFolderKey(account))) && password.equals("")))) {
						break;
					}

					j++;
				}
				// j reaching the end means no account matched on username and password, on the
				// save_all fill rules, or on username with an empty password.
				if (j >= accounts.size()) {
					VaultClient.current.showSaveSiteNotification(url, data, username, password);
				}
			}
		}
		
	}

}
