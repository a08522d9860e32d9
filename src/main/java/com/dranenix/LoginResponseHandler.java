/*
 * Handles the server's reply to adding an account. An ok element carrying an aid attribute marks
 * the owning request succeeded, stores the id on its account, inserts that account into the
 * client's accounts by name and starts a sync.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class LoginResponseHandler extends DefaultHandler
{
	private AccountRequestHandler owner;

	LoginResponseHandler(AccountRequestHandler handler) {
		owner = handler;
	}

	@Override
	public final void startElement(
		String uri, String name, String tag, Attributes attrs) 
	{
		if (name.equalsIgnoreCase("ok")||tag.equalsIgnoreCase("ok")) {
			String aid = attrs.getValue("aid");
			if (aid != null) {
				owner.succeeded = true;
				VaultClient.current.accountsVersion++;
				owner.account.aid = aid;
				int size = VaultClient.current.accounts.size();
				// The case-insensitive scan stops at the first larger name, so a new "B" goes
				// after existing "a" and "b".
				int index = 0;
				String lcName = owner.account.name.toLowerCase();
				// find the sorted insert position by name
				while (index < size && lcName.compareTo(((LPAccount)VaultClient.current.accounts.elementAt(index)).name.toLowerCase()) >= 0) {
					index++;
				}
				VaultClient.current.addHiddenFolder(aid);
				VaultClient.current.accounts.insertElementAt(owner.account, index);
				new Thread(new SyncRunnable()).start();
				VaultClient.current.refreshListIfShown(true);
			}
		}
	}
}
