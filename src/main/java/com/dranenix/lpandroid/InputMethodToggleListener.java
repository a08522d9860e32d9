/*
 * Reacts to the input method check box, refusing a tick while reprompt on activate is on but no
 * four-character PIN is stored, and otherwise sending the user to the system input method
 * settings.
 */
package com.dranenix.lpandroid;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dranenix.VaultClient;

final class InputMethodToggleListener implements CompoundButton.OnCheckedChangeListener {
	private AccountDialog owner;
	private CheckBox box;
	/**
	 * Set while this listener clears the box itself, so the callback that setChecked triggers
	 * returns at once instead of showing the message again.
	 */
	private boolean unticking;

	InputMethodToggleListener(AccountDialog o, CheckBox b) {
		owner = o;
		box = b;
	}

	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (unticking) {
			return;
		}
		if (isChecked && VaultClient.current.getSetting("passwordrepromptonactivate").equals("1")
				&& LP.instance.getSetting("pincodeforreprompt").length() != 4) {
			LP.instance.showMessage(LP.instance.getTranslation("noinputmethodwithreprompt"));
			unticking = true;
			box.setChecked(false);
			unticking = false;
		} else {
			LP.instance.showToast(LP.instance.getTranslation("toenableordisablelastpassinputmethod"));
			// Unticking also lands here and opens the same settings screen; when no matching
			// activity exists, a message is shown instead.
			try {
				LP.instance.getCurrentActivity().startActivity(
						new Intent("android.settings.INPUT_METHOD_SETTINGS").addCategory(Intent.CATEGORY_LAUNCHER).addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(
								new ComponentName("com.android.settings", "com.android.settings.LanguageSettings")));
			} catch (ActivityNotFoundException anfe) {
				LP.instance.showMessage(LP.instance.getTranslation("activitynotfound"));
			}
		}
	}
}
