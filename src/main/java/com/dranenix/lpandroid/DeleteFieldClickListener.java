/*
 * Click handler for a field's delete button. In a writable folder it finds the field's position in
 * the account, asks for confirmation, and passes that index to DeleteFieldConfirmListener.
 */
package com.dranenix.lpandroid;

import android.view.View;

import com.dranenix.LPField;

final class DeleteFieldClickListener implements View.OnClickListener {
    final AccountDialog owner;
    final LPField field;

    DeleteFieldClickListener(AccountDialog owner, LPField field) {
        super();
        this.owner = owner;
        this.field = field;
    }

    public void onClick(View v) {
        if(!LP.instance.isFolderWritable(this.owner.account.group)) {
            return;
        }

        for(int i = 0; i < this.owner.account.fields.size(); ++i) {
            // Only the first field equal to this one is offered. A field no longer in the list
            // does nothing.
            if(this.owner.account.fields.elementAt(i).equals(this.field)) {
                LP.showConfirmDialog(LP.instance.getTranslation("confirmdeletefield"), new DeleteFieldConfirmListener(this, i), null);
                return;
            }
        }
    }
}
