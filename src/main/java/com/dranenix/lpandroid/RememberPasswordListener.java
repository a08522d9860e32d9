/*
 * Checkbox listener that, when the box ends up checked, shows a translated confirmation with an
 * UncheckListener tied to this listener as its third argument.
 */
package com.dranenix.lpandroid;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dranenix.VaultClient;

final class RememberPasswordListener implements CheckBox.OnCheckedChangeListener {
	private LP lastPass;
	final CheckBox checkBox;

	RememberPasswordListener(LP lastPass1, CheckBox checkBox1) {
		lastPass = lastPass1;
		checkBox = checkBox1;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the box itself rather than the isChecked argument; unchecking shows nothing.
		if (checkBox.isChecked()) {
			UncheckListener l = new UncheckListener(this);
			LP.showConfirmDialog(
					VaultClient.current.getTranslation("rememberpasswordconfirm"), null, l);
		}
	}
}
