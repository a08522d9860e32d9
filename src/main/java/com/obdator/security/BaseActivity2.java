/*
 * Base for the app's screens, adding crash handling, analytics sessions, view cleanup and recovery
 * from lost menu resources to the Activity lifecycle. onCreate installs the crash handler and
 * window format, onResume undoes any pending orientation flip and opens a Flurry session that
 * onPause closes, and onDestroy frees the drawables of the tree kept by setContentView(int). When
 * preparing the options menu finds a resource missing, an OrientationRefresher flips the
 * orientation, and the next onResume restores the earlier request through that class's static
 * fields. Static helpers size dialogs and classify tablets from display metrics, and factory
 * methods hand out click listeners bound to this activity.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.obdator.security.full.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity2 extends Activity {

	/**
	 * Shared by every instance of every subclass for the life of the process; read and written
	 * only through getGlobalFlag and setGlobalFlag.
	 */
	private static boolean globalFlag = false;
	
	/**
	 * True only between an onResume that opened a Flurry session and the next onPause, so onPause
	 * never ends a session that was not started.
	 */
	private boolean sessionStarted = false;
	/**
	 * Messages posted here go through SafeHandler, which logs a BadTokenException instead of
	 * letting it escape.
	 */
	private Handler handler = new SafeHandler();
	
	/**
	 * Root inflated by setContentView(int); onDestroy walks it to drop drawables and then clears
	 * it. Stays null if a subclass sets its content another way.
	 */
	protected ViewGroup contentView = null;
	
	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler each time any subclass is created; the handler
		// is given the application context rather than this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this
		        .getApplicationContext()));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		GcmReceiver.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Puts back the orientation request that was in place before a resource-reload flip.
		if (OrientationRefresher.restorePending) {
			OrientationRefresher.restorePending = false;
			setRequestedOrientation(OrientationRefresher.orientationBeforeFlip);
		}
		// Subclasses turn analytics off by overriding shouldTrackSession; location reporting is
		// switched off before the session starts, and each resume logs a PageView event carrying
		// the subclass's simple name.
		if (shouldTrackSession()) {
			sessionStarted = true;
			FlurryAgent.setReportLocation(false);
	        Flurry.onStartSession(this);
	        Map<String, String> activityParams = 
	        		new HashMap<String, String>();
	        activityParams.put("name", this.getClass().getSimpleName());
	        Flurry.onEvent( "PageView", activityParams);
	        Flurry.onPageView();
		}
	}

	protected static boolean getGlobalFlag() {
		return globalFlag;
	}
	
	protected static void setGlobalFlag(boolean flag) {
		globalFlag = flag;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// PortalCommandTask is told of every pause, whether or not a session was tracked.
		PortalCommandTask.onActivityPaused();
		if (sessionStarted) {
			sessionStarted = false;
			Flurry.onEndSession(this);
		}
	}
	
	protected boolean shouldTrackSession() {
		return true;
	}

	protected abstract boolean requiresLicense();

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 coming back with result code 0 (Activity.RESULT_CANCELED) closes this
        // screen too, so cancelling a child started with request code 0 also closes its parent.
        if(requestCode == 0 && resultCode == 0) {
	        finish();
        }
	}
	
	@Override
	protected void onDestroy(){
	    // Drawables are released before super.onDestroy while the tree is still intact; the field
	    // is then cleared so this activity no longer refers to the views.
	    recycleViews(contentView);
        contentView = null;
	    super.onDestroy();
	    System.gc();
	}
	
	@Override
	public void setContentView(int layoutId) {
	    // Inflating with a null parent lets this class keep the root for recycleViews; the
	    // layout's root must be a ViewGroup or the cast throws ClassCastException, and the root's
	    // layout_ attributes have no parent to apply to.
	    contentView = (ViewGroup)getLayoutInflater().inflate(layoutId, null);
	    setContentView(contentView);
	}
	
	/**
	 * Depth-first: children are cleared before their parent, every view loses its background, and
	 * image views also lose their image drawable. A null view does nothing.
	 */
	private void recycleViews(View v) {
	    if (v != null) {
             try {
                 // Leaf views fail this cast; the catch skips the child loop and goes on to clear
                 // the view itself.
                 ViewGroup vg = (ViewGroup)v;
                 for( int i=0, len=vg.getChildCount(); i<len; i++) {
                     recycleViews(vg.getChildAt(i));
                 }
             } catch (Exception e) {
                 // Not a ViewGroup. Fall-through.
             }

             try {
                 v.setBackgroundDrawable(null);
             } catch (Exception e) {
             }
             
             // Views that are not ImageViews throw ClassCastException here, which is ignored.
             try {
                 ((ImageView)v).setImageDrawable(null);
             } catch (Exception e) {
                 // Not an ImageView. Fall-through.
             }
         }
	}
	
    /**
     * Only the gravity is set; the window's other attributes are kept.
     */
    public static void setTopGravity(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(params);
    }
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        try {
            int resId = 0;

            try {
                // Reads a static field of the platform's internal layout class by reflection; any
                // failure leaves resId at 0 and skips the probe below.
                Class clazz = Class.forName("com.android.internal.R$layout");
                Field field = clazz != null ? clazz.getField("icon_menu_layout") : null;
                resId = field != null ? field.getInt(null) : 0;
                Logger.debug("GuardApp", String.format("onPrepareOptionsMenu: icon_menu_layout = 0x%08X", resId));
            } catch (Exception e) {
            }

            // If resolving this id throws Resources.NotFoundException, control jumps to the catch
            // below before the menu is prepared.
            if (resId > 0) {
                TypedValue type = new TypedValue();
                getResources().getValue(resId, type, true);
            }
            
            return super.onPrepareOptionsMenu(menu);
        } catch (Resources.NotFoundException e) {
            Logger.error("GuardApp", "Menu resource is gone: flipping the screen orientation to restore resources.");
            // A Handler on the calling thread runs the flip after 100 ms, forcing a configuration
            // change; returning false keeps the menu from showing this time.
            new Handler().postDelayed(new OrientationRefresher(this, this), 100);
            return false;
        }
    }
    
    protected void openBaseUrl() {
        openUrl("");
    }
    
    protected void openUrl(String url) {
        new OpenUrlClickListener(this, url).onClick(null);
    }
    
    protected View.OnClickListener urlListener(String url) {
        return new OpenUrlClickListener(this, url);
    }
    
    protected View.OnClickListener eulaListener(Activity context, int titleResId, int messageResId){
        return new EulaClickListener(this, context, titleResId, messageResId);
    }
    
    protected View.OnClickListener finishListener() {
        return new FinishClickListener(this);
    }
    
    protected View.OnClickListener startActivityListener(Class destination) {
        return new StartActivityClickListener(this, destination);
    }
    
    protected View.OnClickListener menuListener() {
        return new MenuButtonClickListener(this);
    }
    
    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onStateChanged(boolean saved, int count) {}

	public static boolean isTablet(Context context) {
	    WindowManager windowManager =
	            (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    display.getMetrics(displayMetrics);
	    int mWidthPixels = displayMetrics.widthPixels;
	    int mHeightPixels = displayMetrics.heightPixels;
	    // Uses the shorter side so the answer is the same in either orientation.
	    int px = mWidthPixels <= mHeightPixels ? mWidthPixels : mHeightPixels;

	    // Example: an 800x1280 display at density 1.5 gives px 800, so it counts as a tablet; a
	    // 1080x1920 display at density 3 falls through to the resource check.
	    if(px >= 720 && displayMetrics.density < 2)
	        return true;

	    // On API levels above 12 the bool resource R.bool.OnXLargeScreen decides; earlier levels
	    // answer false.
	    if (Build.VERSION.SDK_INT > 12) {
	        return context.getResources().getBoolean(R.bool.OnXLargeScreen);
	    }

	    return false;
	}

    public static int getDialogSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int px = displayMetrics.widthPixels <= displayMetrics.heightPixels ?
            displayMetrics.widthPixels : displayMetrics.heightPixels;
        
        int size;
        // Same test as isTablet's first branch: such displays get a fixed 500, others three
        // quarters of the shorter side, e.g. 1080x1920 at density 3 gives (int)(1080 * 0.75) =
        // 810.
        if(px >= 720 && displayMetrics.density < 2)
            size = 500;
        else {
            size = (int)(px * 0.75);
        }
        return size;
    }

}
