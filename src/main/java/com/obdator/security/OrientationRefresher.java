package com.obdator.security;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

class OrientationRefresher implements Runnable {
    final BaseActivity2 context;
    final BaseActivity2 activity;
    
    OrientationRefresher(BaseActivity2 context, BaseActivity2 activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Requests the opposite orientation and then the current one. This forces a configuration
     * change that reloads resources. Any orientation other than portrait ends locked to landscape.
     */
    public void run() {
        if( context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE &&
            context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            if(d.getWidth() >= d.getHeight()) {
            }
        }
        
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);               
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}
