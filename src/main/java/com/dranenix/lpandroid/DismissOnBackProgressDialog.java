/*
 * Progress dialog that consumes the back key and calls VaultClient.current.dismissProgress instead
 * of using the default handling.
 */
package com.dranenix.lpandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.dranenix.VaultClient;

//back closes the current session instead of just dismissing the dialog
final class DismissOnBackProgressDialog extends ProgressDialog
{
	private ShowProgressTask owner;

	DismissOnBackProgressDialog(ShowProgressTask owner, Context context)
	{
		super(context);
		this.owner = owner;
	}
	
	@Override public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Other keys keep the default ProgressDialog handling; returning true marks back as
		// handled.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);

		VaultClient.current.dismissProgress();
		return true;
	}
}
