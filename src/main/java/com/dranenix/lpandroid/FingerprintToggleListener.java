/*
 * Checkbox listener for fingerprint login. Unchecking turns the setting off at once, while
 * checking first re-prompts and hands the answer to FingerprintCallback.
 */
package com.dranenix.lpandroid;

import android.widget.CheckBox;
import android.widget.CompoundButton;

final class FingerprintToggleListener implements CompoundButton.OnCheckedChangeListener {
    final AccountDialog owner;
    final CheckBox checkBox;

    FingerprintToggleListener(AccountDialog owner, CheckBox checkBox) {
        super();
        this.owner = owner;
        this.checkBox = checkBox;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if(!isChecked) {
            LP.instance.setSetting("fingerprintreaderauthentication", "0");
            return;
        }

        // suppressToggle lets one checked event through without a re-prompt, then resets itself.
        if(this.owner.suppressToggle) {
            this.owner.suppressToggle = false;
            return;
        }

        // setChecked(false) calls this listener again with false, which writes 0 to the setting
        // before the re-prompt.
        this.checkBox.setChecked(false);
        LP.instance.reprompt(new FingerprintCallback(this));
    }
}
