/*
 * Click listener that finishes the given launcher activity whenever the view it is attached to is
 * clicked.
 */
package com.obdator.security;

import android.view.View;

class CancelButtonListener implements View.OnClickListener
{
    final LauncherActivity activity;

    CancelButtonListener(LauncherActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.finish();
    }
}
