package com.obdator.security;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    
    final BaseActivity2 activity;

    FinishClickListener(BaseActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Ends the activity this listener was built for.
        activity.finish();
    }
}
