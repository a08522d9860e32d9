/*
 * Runnable that flips the requested screen orientation so the activity is recreated with reloaded
 * resources; BaseActivity2.onPrepareOptionsMenu posts it with that activity as both arguments.
 * Static fields carry the earlier request across the recreation to the next onResume.
 */
package com.obdator.security;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

class OrientationRefresher implements Runnable {
    /**
     * Static so they outlive the activity being recreated; onResume clears restorePending once it
     * has restored the request.
     */
    static boolean restorePending = false;
    static int orientationBeforeFlip = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    final BaseActivity2 context;
    final BaseActivity2 activity;
    
    OrientationRefresher(BaseActivity2 context, BaseActivity2 activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Requests the opposite orientation. This forces a configuration change that reloads
     * resources; BaseActivity2.onResume then puts back the request that was in place before.
     */
    public void run() {
        if( context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE &&
            context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            if(d.getWidth() >= d.getHeight()) {
            }
        }
        
        // Only the first flip records the request, so repeated flips before the next onResume keep
        // the original instead of an already flipped one.
        if(!restorePending) {
            orientationBeforeFlip = activity.getRequestedOrientation();
            restorePending = true;
        }
        
        // Portrait becomes landscape; landscape or any other value becomes portrait.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
