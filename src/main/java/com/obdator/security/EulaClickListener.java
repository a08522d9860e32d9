/*
 * Click handler that shows a cancelable dialog with a title and a text resource laid out in
 * R.layout.eula, built on the activity passed as dialogActivity rather than on the owning
 * BaseActivity2.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.obdator.security.full.R;

class EulaClickListener implements View.OnClickListener {

    final BaseActivity2 activity;
    private int titleRes;
    private int messageRes;
    private Activity dialogActivity;

    public EulaClickListener(BaseActivity2 activity, Activity dialogActivity, int titleRes, int messageRes) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.dialogActivity = dialogActivity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
        builder.setTitle(titleRes);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok,
                                    new NoOpDialogListener(this));
        // The message resource goes into the eulaText view of the inflated layout, not into the
        // dialog's own message.
        View eulaView = dialogActivity.getLayoutInflater().inflate(R.layout.eula, null);
        ((TextView)eulaView.findViewById(R.id.eulaText)).setText(messageRes);
        builder.setView(eulaView);
        builder.create().show();
    }

}
