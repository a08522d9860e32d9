/*
 * Text field that turns a press of the Enter key into a click on the given button, by calling the
 * supplied listener with that button as the clicked view; every other key goes to the normal
 * EditText handling.
 */
package com.dranenix.lpandroid;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

final class EnterKeyEditText2 extends EditText {
	private AccountDialog owner;
	private OnClickListener clickListener;
	private Button button;
	
	EnterKeyEditText2(AccountDialog owner1, Context context, OnClickListener clickListener1,
			Button button1) {
		super(context);
		owner = owner1;
		clickListener = clickListener1;
		button = button1;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled;

	    switch (keyCode) {
	        case KeyEvent.KEYCODE_ENTER:
	            // Returning true marks this key press as handled, so EditText's own Enter handling
	            // is skipped.
	            clickListener.onClick(button);
	            handled = true;
	            break;

	        default:
	            handled = super.onKeyDown(keyCode, event);
	    }

	    return handled;
	}
}
