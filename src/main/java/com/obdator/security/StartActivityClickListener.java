/*
 * Click handler that starts the given activity class from the application context of its
 * BaseActivity2.
 */
package com.obdator.security;

import android.content.Intent;
import android.view.View;

class StartActivityClickListener implements View.OnClickListener {

    final BaseActivity2 activity;
    private Class targetClass;

    public StartActivityClickListener(BaseActivity2 activity, Class targetClass) {
        this.activity = activity;
        this.targetClass = targetClass;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent i = new Intent(activity.getApplicationContext(), targetClass);
            activity.startActivity(i);
        } catch (Exception e) {
            Logger.error("GuardApp", "Could not start activity as instructed",
                    e);
        }
    }

}
