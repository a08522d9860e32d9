package com.dranenix;

import java.util.Date;
import java.util.Vector;

public final class VaultLoader extends RetryQueue
{
	public boolean silent = false;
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
	 * After a failed cache load, a fresh network fetch is requested when allowRetry is set. After
	 * a network failure while online, a cached copy is tried once. That cached load runs with
	 * write=false, so its own failure cannot reach the network retry or the cache again.
	 */
	private void recordFailure(boolean fromCache, boolean allowRetry, String errorMessage) {
		queueRetryable();
		if (fromCache && allowRetry) {
			AppState.current.sendDataEvent(AppState.current.getAccountsUrl(), null, new VaultLoader());
		} else {
			// The new VaultLoader is neither offline nor silent, whatever this instance's settings
			// are.
			if (!fromCache && !offline) { // attempt to load from cache
				String name = AppState.current.encryptedKey;
				String cached = AppState.current.getLocalized(name);
				if (cached != null) {
					new VaultLoader().load(cached, true, false);
					return;
				}
			}
			// A silent loader leaves the session open and shows nothing.
			if (!silent) {
				AppState.current.closeSession();
				String savedUsername = AppState.current.encryptedKey;
				boolean confirmed = AppState.current.isConfirmed;
				if (!offline)
					AppState.current.refreshVault();
				// A confirmed account is sent to the password-reset page with the username passed
				// through getTranslation. Both values are read before refreshVault runs.
				if (confirmed) {
					AppState.current.setProfile(AppState.current.serverUrl + "passwordreset.php?u=" + AppState.current.getTranslation(savedUsername));
				} else {
					AppState.current.setError(errorMessage != null ? errorMessage : AppState.current.getMessage("siteretrievalfailed"));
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
		// Nothing happens unless hasLocalChanges is set. All vault state is cleared before
		// parsing, so a failed parse leaves an empty vault and count -1.
		if (AppState.current.hasLocalChanges) {
			AppState.current.accounts = new Vector();
			AppState.current.folderList = new Vector();
			AppState.current.count = -1;
			AppState.current.dirty2 = false;
			AppState.current.deleted = false;
			AppState.current.authenticated = false;
			AppState.current.isShared = false;
			AppState.current.isExpired = false;
			AppState.current.isPrivate = false;
			AppState.current.isReadOnly = false;
			AppState.current.isHidden = false;
			
			LoadResult result = new LoadResult();
			result.accounts = new Vector();
			result.formFills = new Vector();
			result.extraList = new Vector();
			result.sharedFolders = new Vector();

			boolean ok = AppState.current.parseVault(vault, result);
			if (ok) {
				AppState.current.count = result.count;
				AppState.current.notes = result.notes;
				int trialDaysLeft = result.trialDays;
				AppState.current.dirty2 = result.dirty2;
				AppState.current.deleted = result.deleted;
				AppState.current.authenticated = result.authenticated;
				AppState.current.isShared = result.isShared;
				AppState.current.isExpired = result.isExpired;
				AppState.current.isPrivate = result.isPrivate;
				AppState.current.isReadOnly = result.isReadOnly;
				AppState.current.isHidden = result.isHidden;
				AppState.current.sharedFolders = result.sharedFolders;

				if (!silent) {
					AppState.current.setSessionKey(AppState.current.getMessage("decryptingsites"));
				}
				
				int size = result.accounts.size();
				int i = 0;
				while (i < size) {
					LPAccount data = (LPAccount)result.accounts.elementAt(i);
					// Names and groups are decrypted with the key for each item's folder. For a
					// shared item the group gets the folder name as a prefix, joined by one
					// backslash. Folder "Team" with group "Web" gives "Team\Web"; with an empty
					// group it gives "Team". A group that is still empty is shown as the "none"
					// message.
					data.name = AppState.decodeUtf8(AppState.current.decryptFor(data.encname, true, AppState.current.getFolderKey(data)));
					data.group = AppState.decodeUtf8(AppState.current.decryptFor(data.encgroup, true, AppState.current.getFolderKey(data)));
					if (data.sharedfolderid != null) {
						if (data.group.length() > 0) {
							data.group = "\\" + data.group;
						}
						SharedFolder folder = AppState.current.findSharedFolder(data);
						if (folder != null) {
							data.group = folder.name + data.group;
						}
					}
					if (data.group.equals("")) {
						data.group = AppState.current.getMessage("none");
					}
					i++;
				}

				size = result.formFills.size();
				i = 0;
				while (i < size) {
					LPFormFill data = (LPFormFill)result.formFills.elementAt(i);
					data.profilename = AppState.decodeUtf8(AppState.current.decrypt(data.encprofilename, true));
					i++;
				}

				AppState.current.accounts = AppState.current.sortAccounts(result.accounts, false);
				AppState.current.folderList = AppState.current.sortByProfileName(result.formFills);
				AppState.current.extraAccounts = result.extraList;

				AppState.current.init();
				if (offline) {
					AppState.current.setBusy2(false);
				} else {
					AppState.current.setBusy(false);
				}
				// -1 means no trial. With 1 day left the message uses "day", otherwise "days".
				if (!silent && trialDaysLeft != -1) {
					String entry = AppState.current.getMessage("trialnag1") + " " + trialDaysLeft + " ";
					entry = entry + AppState.current.getMessage((trialDaysLeft == 1) ? "day" : "days") + " " + AppState.current.getMessage("trialnag2");
					AppState.current.showError(entry);
				}
				// Only a vault fetched from the network is handed to RunnableAction. One read from
				// local storage is not passed on again.
				if (!fromLocal) {
					new Thread(new RunnableAction(this, vault)).start();
				}
				AppState.current.startSyncThread();
			} else {
				AppState.current.notes = result.notes;
				// notes holds epoch seconds and is multiplied by 1000 to compare with
				// milliseconds: "1000" becomes 1,000,000 ms. A non-numeric value makes
				// Long.parseLong throw NumberFormatException.
				if (!silent && AppState.current.notes != null && new Date().getTime() > Long.parseLong(AppState.current.notes) * 1000L) {
					AppState.current.closeSession();
					AppState.current.refreshVault();
					AppState.current.setError(AppState.current.getMessage("trialexpired"));
				} else {
					recordFailure(fromLocal, write, result.errorMessage);
				}
			}
		}

	}

}
