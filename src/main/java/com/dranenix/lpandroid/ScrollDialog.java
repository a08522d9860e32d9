/*
 * Dialog that treats Back and Search as close: it hides the keyboard under its scroll view,
 * dismisses itself and consumes the key; other keys get Dialog's default handling.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.ScrollView;

final class ScrollDialog extends Dialog {
	private LP lastPass;
	private ScrollView scrollView;
	
	ScrollDialog(LP lp, Context context, int theme, ScrollView sv) {
		super(context, theme);
		lastPass = lp;
		scrollView = sv;
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Starts true so the Back and Search cases report the key as handled without setting it
	    // again.
	    boolean result = true;
	    switch(keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_SEARCH:
	        	LP.hideKeyboard(scrollView);
	            dismiss();
	            break;
	            
	        default:
	            result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
}
