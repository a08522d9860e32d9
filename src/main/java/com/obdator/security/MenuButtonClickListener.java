/*
 * Click handler that opens the options menu of the BaseActivity2 it was created with.
 */
package com.obdator.security;

import android.view.View;

class MenuButtonClickListener implements View.OnClickListener {

    final BaseActivity2 activity;

    MenuButtonClickListener(BaseActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openOptionsMenu();
    }

}
