/*
 * Merges an edited account into the client's current account list as soon as it is constructed,
 * then acts as an asynchronous request whose server reply is parsed by AddAccountResultHandler.
 * The constructor finds the stored account with the same aid and copies the new values onto it. It
 * rewrites stored field values that held the old username or password, then puts the new object at
 * its case-insensitive name position. Last, it starts a sync thread and refreshes the list. A
 * reply that fails to parse, or leaves updated false, queues a retry and shows a toast.
 */
package com.dranenix;

public final class AccountMerger extends AsyncRequest {
    public LPAccount account;
    /**
     * Starts false; after the reply is parsed it must be true or sendRequest reports failure, and
     * the result handler is given this object.
     */
    boolean updated;

    public AccountMerger(LPAccount a) {
        this.updated = false;
        this.account = a;
        // An aid of "0" skips the merge entirely; only the list refresh at the end runs.
        if (!this.account.aid.equals("0")) {
            int len = VaultClient.current.accounts.size();
            for (int i = 0; i < len; i++) {
                LPAccount oldaccount = (LPAccount) VaultClient.current.accounts.elementAt(i);
                if (oldaccount.aid.equals(a.aid)) {
                    VaultClient.current.accountsVersion++;
                    oldaccount.aid = this.account.aid;
                    oldaccount.name = this.account.name;
                    oldaccount.encname = this.account.encname;
                    oldaccount.group = this.account.group;
                    oldaccount.encgroup = this.account.encgroup;
                    oldaccount.url = this.account.url;
                    // Cached values are cleared rather than copied, so nothing derived from the
                    // old url stays on the entry.
                    oldaccount.parsed_url = null;
                    oldaccount.hexurl = this.account.hexurl;
                    oldaccount.tld = null;
                    String oldusername = oldaccount.username;
                    oldaccount.username = this.account.username;
                    oldaccount.unencryptedUsername = null;
                    // Changed only if the old value was non-empty and differs: old "" to "bob"
                    // gives false, "ann" to "bob" gives true. Without the empty check, every field
                    // whose value is empty would be rewritten.
                    boolean usernameChanged = !(oldusername.equals("") || oldusername.equals(oldaccount.username));
                    String oldpassword = oldaccount.password;
                    oldaccount.password = this.account.password;
                    boolean passwordChanged = !(oldpassword.equals("") || oldpassword.equals(oldaccount.password));
                    oldaccount.extra = this.account.extra;
                    oldaccount.sharedfromaid = this.account.sharedfromaid;
                    oldaccount.fav = this.account.fav;
                    oldaccount.sn = this.account.sn;
                    oldaccount.favnode = this.account.favnode;
                    oldaccount.node = this.account.node;
                    oldaccount.pwprotect = this.account.pwprotect;
                    oldaccount.save_all = this.account.save_all;
                    oldaccount.genpw = this.account.genpw;
                    if (usernameChanged || passwordChanged) {
                        int len2 = oldaccount.fields.size();
                        for (int j = 0; j < len2; j++) {
                            LPField field = (LPField) oldaccount.fields.elementAt(j);
                            if (usernameChanged && field.value.equals(oldusername)) {
                                field.value = oldaccount.username;
                            }
                            if (passwordChanged && field.value.equals(oldpassword)) {
                                field.value = oldaccount.password;
                            }
                        }
                        this.account.fields = oldaccount.fields;
                    }
                    // The list keeps this.account and drops oldaccount; any rewritten fields are
                    // carried over to this.account.
                    VaultClient.current.accounts.removeElementAt(i);
                    int len3 = VaultClient.current.accounts.size();
                    String name = this.account.name.toLowerCase();
                    // The new entry goes after every name that compares equal or lower, ignoring
                    // case: with "alpha" and "beta" present, "Beta" lands at index 2.
                    int j2 = 0;
                    // keep the account list sorted by name
                    while (j2 < len3 && name.compareTo(((LPAccount) VaultClient.current.accounts.elementAt(j2)).name.toLowerCase()) >= 0) {
                        j2++;
                    }
                    VaultClient.current.accounts.insertElementAt(this.account, j2);
                    new Thread(new SyncRunnable()).start();
                    // Required: the list was just modified, so the cached len and index i no
                    // longer describe it.
                    break;
                }
            }
        }
        VaultClient.current.refreshList(true);
    }

    @Override
    public final void handleFailure() {
        queueRetryable();
        VaultClient.current.showToast(VaultClient.current.getTranslation("requestfailed"));
    }

    @Override
    public final void sendRequest(String response) {
        // Short-circuits: when parsing fails, updated is never checked.
        if (!VaultClient.current.parseXml(response, new AddAccountResultHandler(this)) || !this.updated) {
            handleFailure();
        }
    }
}
