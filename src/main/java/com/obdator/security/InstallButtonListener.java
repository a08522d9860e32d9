package com.obdator.security;

import android.view.View;
import android.widget.Button;

import com.obdator.security.full.R;

/**
 * Each click retries installing whichever launchers are still missing.
 */
class InstallButtonListener implements View.OnClickListener
{
    final LauncherActivity activity;

    InstallButtonListener(LauncherActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        // if there was an error, the button label will have been changed to "Retry"
        if (activity.isLauncherInstalled())
        {
            activity.finish();
        }
        else
        {
            ((Button)v).setText(R.string.retry);
        }
    }
}
