/*
 * Confirmed deletion of one field. It removes the field from the account, starts a sync, tells the
 * server, and shifts the dialog's field views so their index keys stay contiguous.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.SyncRunnable;
import com.dranenix.VaultClient;

import java.util.Hashtable;

final class DeleteFieldConfirmListener implements DialogInterface.OnClickListener {
    private DeleteFieldClickListener owner;
    private int index;

    DeleteFieldConfirmListener(DeleteFieldClickListener owner, int index) {
        super();
        this.owner = owner;
        this.index = index;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.owner.account.fields.removeElementAt(this.index);
        // accountsVersion is raised before the sync thread starts, marking the account list as
        // changed.
        ++VaultClient.current.accountsVersion;
        new Thread(new SyncRunnable()).start();
        String value = this.owner.field.value;
        String type = this.owner.field.type;
        // Values of text, password and textarea fields are encrypted before they go into the URL;
        // other types are sent as stored.
        if((type.equals("text")) || (type.equals("password")) || (type.equals("textarea"))) {
            value = VaultClient.encryptUrl(value);
        }

        String url = VaultClient.current.serverUrl + "fields.php?delete=1&aid=" + LP.instance
                .urlEncode(this.owner.owner.account.aid) + "&urid=" + LP.instance
                .urlEncode(this.owner.owner.account.urid) + "&name=" + LP.instance
                .urlEncode(this.owner.field.name) + "&value=" + LP.instance.urlEncode(value);
        Hashtable params = new Hashtable();
        // A shared-folder account adds its sharedfolderid as a POST parameter.
        if(this.owner.owner.account.sharedfolderid != null) {
            params.put("sharedfolderid", this.owner.owner.account.sharedfolderid);
        }

        VaultClient.current.post(url, params, (com.dranenix.AsyncRequest) null);
        if((this.index >= 0) && (this.index < this.owner.owner.fieldContainer.getChildCount())) {
            this.owner.owner.fieldContainer.removeViewAt(this.index);
        }

        this.owner.owner.fieldViews.remove(Integer.toString(this.index));
        // shift the views of the following fields down by one
        int i;
        // fieldViews keys are indexes written as strings. For example, with fields 0 to 2 and
        // index 1 deleted, key 1 is removed and then view 2 moves to key 1.
        for(i = this.index; i < this.owner.owner.account.fields.size(); ++i) {
            this.owner.owner.fieldViews.put(Integer.toString(i), this.owner.owner.fieldViews.remove(Integer
                    .toString(i + 1)));
        }
    }
}
