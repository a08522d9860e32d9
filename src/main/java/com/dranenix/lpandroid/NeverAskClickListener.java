/*
 * Handles a never-ask button by showing a prompt that offers page or domain. Each button gets its
 * own listener, but both share one AddNeverUrlTask built from this listener, whose package-visible
 * final fields carry the URL, dialog and scroll view.
 */
package com.dranenix.lpandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.dranenix.VaultClient;

final class NeverAskClickListener implements View.OnClickListener
{
	final LP lastPass;
	final ScrollView scrollView;
	final Dialog dialog;
	final String url;

	NeverAskClickListener(LP lp, ScrollView sv, Dialog dg, String m)
	{
		lastPass = lp;
		scrollView = sv;
		dialog = dg;
		url = m;
	}

	@Override
	public final void onClick(View v)
	{
		AddNeverUrlTask runnable = new AddNeverUrlTask(this);
		AlertDialog.Builder confirm = new AlertDialog.Builder(LP.instance.getCurrentActivity());
		confirm.setMessage(VaultClient.current.getTranslation("neverforpageordomain"));
		confirm.setPositiveButton(LP.instance.getTranslation("page"), new ConfirmUrlOkListenerB(NeverAskClickListener.this, runnable));
		confirm.setNegativeButton(LP.instance.getTranslation("domain"), new ConfirmUrlOkListener(NeverAskClickListener.this, runnable));
		try{
		// A BadTokenException from show, thrown when the activity's window can't host a dialog, is
		// caught, so no prompt appears and nothing else happens.
		confirm.show();
		}catch(WindowManager.BadTokenException e){}
	}
}
