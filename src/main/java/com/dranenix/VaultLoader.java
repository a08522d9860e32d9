/*
 * Loads a vault response into the shared client state and handles its failures. load clears the
 * vault fields, parses into a LoadResult and copies its flags. It then decrypts account names,
 * groups and form-fill profile names, sorts them and refreshes the list. A failed network load
 * falls back to the cached file stored under the username. A failed cached load ends in an error
 * message, a password-reset page or, when the trial has expired, a logout.
 */
package com.dranenix;

import java.util.Date;
import java.util.Vector;

public final class VaultLoader extends AsyncRequest
{
	/**
	 * When set, no progress, trial notice or error message is shown, and a failure skips the
	 * logout.
	 */
	public boolean silent = false;
	/**
	 * Offline loads neither read the cache nor log out on failure, and they refresh the list only
	 * if it is shown.
	 */
	private boolean offline;

	public VaultLoader()
	{
		this(false);
	}

	public VaultLoader(boolean offline)
	{
		this.offline = offline;
	}

	/**
	 * Loaders reached through handleFailure and sendRequest pass fromCache false, so they try the
	 * cached copy first. The loader built here for that copy is neither silent nor offline, and
	 * its own failure passes (true, false), which reaches the error branch.
	 */
	private void recordFailure(boolean fromCache, boolean allowRetry, String errorMessage) {
		queueRetryable();
		if (fromCache && allowRetry) {
			VaultClient.current.post(VaultClient.current.getAccountsUrl(), null, new VaultLoader());
		} else {
			if (!fromCache && !offline) { // attempt to load from cache
				String name = VaultClient.current.username;
				String cached = VaultClient.current.readFile(name);
				if (cached != null) {
					new VaultLoader().load(cached, true, false);
					return;
				}
			}
			if (!silent) {
				VaultClient.current.dismissProgress();
				String savedUsername = VaultClient.current.username;
				boolean confirmed = VaultClient.current.isConfirmed;
				if (!offline)
					VaultClient.current.logout();
				// A confirmed account is sent to the password-reset page with the username passed
				// through urlEncode. Both values are read before logout runs.
				if (confirmed) {
					VaultClient.current.openUrl(VaultClient.current.serverUrl + "passwordreset.php?u=" + VaultClient.current.urlEncode(savedUsername));
				} else {
					VaultClient.current.setError(errorMessage != null ? errorMessage : VaultClient.current.getTranslation("siteretrievalfailed"));
				}
			}
		}
	}

	@Override
	public final void handleFailure() 
	{
		recordFailure(false, true, null);
	}

	@Override
	public final void sendRequest(String vault)
	{
		load(vault, false, true);
	}

	public final void load(String vault, boolean fromLocal, boolean write)
	{
		// Nothing happens unless loggedIn is set. All vault state is cleared before
		// parsing, so a failed parse leaves an empty vault and count -1.
		if (VaultClient.current.loggedIn) {
			VaultClient.current.accounts = new Vector();
			VaultClient.current.folderList = new Vector();
			VaultClient.current.accountsVersion = -1;
			VaultClient.current.dirty2 = false;
			VaultClient.current.deleted = false;
			VaultClient.current.authenticated = false;
			VaultClient.current.isShared = false;
			VaultClient.current.isExpired = false;
			VaultClient.current.isPrivate = false;
			VaultClient.current.isReadOnly = false;
			VaultClient.current.isHidden = false;
			
			LoadResult result = new LoadResult();
			result.accounts = new Vector();
			result.formFills = new Vector();
			result.extraList = new Vector();
			result.sharedFolders = new Vector();

			boolean ok = VaultClient.current.parseVault(vault, result);
			if (ok) {
				VaultClient.current.accountsVersion = result.count;
				VaultClient.current.trialExpiry = result.notes;
				int trialDaysLeft = result.trialDays;
				VaultClient.current.dirty2 = result.dirty2;
				VaultClient.current.deleted = result.deleted;
				VaultClient.current.authenticated = result.authenticated;
				VaultClient.current.isShared = result.isShared;
				VaultClient.current.isExpired = result.isExpired;
				VaultClient.current.isPrivate = result.isPrivate;
				VaultClient.current.isReadOnly = result.isReadOnly;
				VaultClient.current.isHidden = result.isHidden;
				VaultClient.current.sharedFolders = result.sharedFolders;

				if (!silent) {
					VaultClient.current.showProgress(VaultClient.current.getTranslation("decryptingsites"));
				}
				
				int size = result.accounts.size();
				int i = 0;
				while (i < size) {
					LPAccount data = (LPAccount)result.accounts.elementAt(i);
					// Names and groups are decrypted with the account's folder key. A
					// shared-folder account with group "Mail" in folder "Team" becomes
					// "Team\Mail", and one with an empty group becomes just "Team".
					data.name = VaultClient.decodeUtf8(VaultClient.current.decrypt(data.encname, true, VaultClient.current.getFolderKey(data)));
					data.group = VaultClient.decodeUtf8(VaultClient.current.decrypt(data.encgroup, true, VaultClient.current.getFolderKey(data)));
					if (data.sharedfolderid != null) {
						if (data.group.length() > 0) {
							data.group = "\\" + data.group;
						}
						SharedFolder folder = VaultClient.current.findSharedFolder(data);
						if (folder != null) {
							data.group = folder.name + data.group;
						}
					}
					// Groups that are still empty get the translated "none" label.
					if (data.group.equals("")) {
						data.group = VaultClient.current.getTranslation("none");
					}
					i++;
				}

				size = result.formFills.size();
				i = 0;
				while (i < size) {
					LPFormFill data = (LPFormFill)result.formFills.elementAt(i);
					// Profile names use the two-argument decrypt, with no folder key.
					data.profilename = VaultClient.decodeUtf8(VaultClient.current.decrypt(data.encprofilename, true));
					i++;
				}

				VaultClient.current.accounts = VaultClient.current.sortAccounts(result.accounts, false);
				VaultClient.current.folderList = VaultClient.current.sortByProfileName(result.formFills);
				VaultClient.current.extraAccounts = result.extraList;

				VaultClient.current.init();
				if (offline) {
					VaultClient.current.refreshListIfShown(false);
				} else {
					VaultClient.current.refreshList(false);
				}
				// A trialDays of -1 means no notice is shown; a value of 1 picks the singular
				// "day" translation.
				if (!silent && trialDaysLeft != -1) {
					String entry = VaultClient.current.getTranslation("trialnag1") + " " + trialDaysLeft + " ";
					entry = entry + VaultClient.current.getTranslation((trialDaysLeft == 1) ? "day" : "days") + " " + VaultClient.current.getTranslation("trialnag2");
					VaultClient.current.setError(entry);
				}
				// Only data fetched from the server, not data read from the cache, is handed to
				// RunnableAction.
				if (!fromLocal) {
					new Thread(new RunnableAction(this, vault)).start();
				}
				VaultClient.current.startSyncThread();
			} else {
				VaultClient.current.trialExpiry = result.notes;
				// trialExpiry holds seconds, scaled by 1000 to compare with the millisecond clock.
				// A past expiry logs out with "trialexpired" instead of taking the retry path.
				if (!silent && VaultClient.current.trialExpiry != null && new Date().getTime() > Long.parseLong(VaultClient.current.trialExpiry) * 1000L) {
					VaultClient.current.dismissProgress();
					VaultClient.current.logout();
					VaultClient.current.setError(VaultClient.current.getTranslation("trialexpired"));
				} else {
					recordFailure(fromLocal, write, result.errorMessage);
				}
			}
		}

	}

}
