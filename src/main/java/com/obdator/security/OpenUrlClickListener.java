/*
 * Click handler that opens the base URL from Credentials with the stored suffix appended, in
 * whatever app handles ACTION_VIEW.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obdator.security.full.R;

class OpenUrlClickListener implements View.OnClickListener {

    final BaseActivity2 activity;
    private String url;

    public OpenUrlClickListener(BaseActivity2 activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The suffix is appended as is, so it must already be a valid path or query for that base.
        i.setData(Uri.parse(Credentials.getBaseUrl(activity) + url));
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // With no app able to view the URL, a short toast is shown instead of an exception
            // reaching the caller.
            Toast.makeText(activity, R.string.error_browser_not_found,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
