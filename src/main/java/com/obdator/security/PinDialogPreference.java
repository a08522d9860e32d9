/*
 * Preference that opens a PIN dialog built by PinEntryDialogController. Each time it opens, it
 * verifies the existing PIN if there is one, or creates a new PIN if there is none. After a
 * correct PIN, the same dialog switches to create mode so a new PIN can be set. Every outcome
 * shows a long toast, and all outcomes except a correct PIN close the dialog.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class PinDialogPreference extends DialogPreference
{
	private MyPinEntryDelegate delegate = new MyPinEntryDelegate();
	private Context mContext;

	public PinDialogPreference( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mContext = context;
	}

	@Override
	protected View onCreateDialogView()
	{
		return PinEntryDialogController.createPinEntryView( mContext, delegate,
				4 );
	}

	@Override
	protected void onPrepareDialogBuilder( AlertDialog.Builder builder )
	{
		builder.setPositiveButton( null, null );
		// The mode is chosen anew on every opening because the single delegate instance is reused
		// and may have been left in CREATE mode.
		delegate.setMode( delegate.pinExists() ? PinEntryDialogController.Mode.VERIFY
				: PinEntryDialogController.Mode.CREATE );
	}

	/**
	 * Closes the dialog through onActivityDestroy, which DialogPreference uses to dismiss a
	 * showing dialog.
	 */
	private void dismiss()
	{
		onActivityDestroy();
	}

	private class MyPinEntryDelegate extends PinEntryDialogController.PinEntryDelegate
	{
		@Override
		protected void onCreatePinSuccess()
		{
			toast( R.string.sync_pin_code_created );
			PinDialogPreference.this.dismiss();
		}

		@Override
		protected void onEnterPinSuccess()
		{
			toast( R.string.sync_pin_code_correct );
			// The dialog stays open and switches to CREATE mode, so the next entry sets the new
			// PIN.
			setMode( PinEntryDialogController.Mode.CREATE );
		}

		@Override
		protected void onEnterPinFailure()
		{
			toast( R.string.sync_pin_code_incorrect );
			PinDialogPreference.this.dismiss();
		}

		@Override
		protected void onCreatePinFailure()
		{
			toast( R.string.sync_pin_code_unchanged );
			PinDialogPreference.this.dismiss();
		}

		private void toast( int id )
		{
			WebrootToast.showLongToast( mContext, id, 0 );
		}
	}

}
