/*
 * SAX handler that applies the msg attribute of a result element to the shared AccountMerger and
 * the current vault client. On accountadded with an aid, it stores the id on the session's
 * account, bumps the accounts version and inserts the account into the client's list, then starts
 * a sync thread and refreshes the shown list.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class AddAccountResultHandler extends DefaultHandler {

    private AccountMerger session;

    AddAccountResultHandler(AccountMerger session) {
        this.session = session;
    }

    @Override
    public final void startElement(String uri, String name, String qName,
            Attributes attrs) {
        // Match the element by either its local or its qualified name
        if (name.equalsIgnoreCase("result") || qName.equalsIgnoreCase("result")) {
            String msg = attrs.getValue("msg");
            if (msg != null) {
                if (msg.equals("accountupdated")) {
                    session.updated = true;
                } else if (msg.equals("accountadded")) {
                    String aid = attrs.getValue("aid");
                    // An accountadded reply without an aid changes nothing, not even the updated
                    // flag.
                    if (aid != null) {
                        session.updated = true;
                        VaultClient.current.accountsVersion++;
                        session.account.aid = aid;

                        int where = 0;
                        int size = VaultClient.current.accounts.size();

                        // Keep the account list sorted by name, case-insensitively
                        String nameLC = session.account.name.toLowerCase();
                        // Steps past every entry whose lowercased name sorts at or below the new
                        // one, so ties land after existing equal names; e.g. adding Beta to alpha,
                        // beta, delta gives where 2.
                        while (where < size
                                && nameLC.compareTo(((LPAccount) VaultClient.current.accounts.elementAt(where)).name
                                        .toLowerCase()) >= 0) {
                            where++;
                        }
                        VaultClient.current.addHiddenFolder(aid);
                        VaultClient.current.accounts.insertElementAt(session.account, where);
                        new Thread(new SyncRunnable()).start();
                        VaultClient.current.refreshListIfShown(true);
                    }
                }
            }

        }
    }
}
