/*
 * Click handler that opens the options menu of its BaseActivity2, the same as
 * MenuButtonClickListener.
 */
package com.obdator.security;

import android.view.View;

class MenuOpenClickListener implements View.OnClickListener {
    
    final BaseActivity2 activity;

    MenuOpenClickListener(BaseActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openOptionsMenu();
    }

}
