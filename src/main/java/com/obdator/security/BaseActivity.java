/*
 * Base for the app's screens. It ties the activity lifecycle to state logging, per-screen
 * analytics sessions and alarm resets. On resume it sends the user into configuration, background
 * portal account setup, a password prompt or the main screen when protection has expired. Its
 * static fields are shared by every subclass in the process: the uninstall flag stops the resume
 * checks, the setup flag keeps to one account-setup thread, and the orientation pair lets onResume
 * or onConfigurationChanged undo a resource-reload flip started in onPrepareOptionsMenu. Factory
 * methods give subclasses click listeners for help, browser, info dialogs, finishing and starting
 * screens.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Date;

public class BaseActivity extends Activity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {

	/**
	 * Same value as the request code that onActivityResult checks before finishing this screen.
	 */
	final static int INITIAL_ACCOUNT_CREATION = 0;

	public Handler getHandler() {
		return m_handler;
	}

	/**
	 * Each instance gets its own handler of this type, handed out through getHandler, so work
	 * posted through it goes through the BadTokenException guard.
	 */
	private Handler m_handler = new WrHandler();

	private static class WrHandler extends Handler {

		/**
		 * Logs and swallows WindowManager.BadTokenException, which Android throws when a message
		 * tries to add a window such as a dialog whose activity token is no longer valid; any
		 * other exception still propagates.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			try {
				super.dispatchMessage(msg);
			} catch (WindowManager.BadTokenException e) {
				Log.e("BadTokenException ", e);
			}
		}
	}

	protected static final String TAG = "WebrootSecurity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebrootAutomationHelper.LogActivityStatus(this, "created");
		
        // Installed on every create and replaces the process-wide default, so uncaught exceptions
        // on any thread go to it; it is built with the application context rather than this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(getApplicationContext()));
        
        // enable dithering for the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        // A 32-bit window format, together with the dither flag above, is used to avoid banding in
        // gradients.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        // Subclasses that return false from shouldResetAlarmsAndLogFlurry skip both the alarm
        // reset and the analytics session.
        if (shouldResetAlarmsAndLogFlurry()) {
            AlarmScheduler.resetAlarms(this);
        }
    }
    
    @Override
    protected void onStart(){
        super.onStart();		
        WebrootAutomationHelper.LogActivityStatus(this, "started");
        if (shouldResetAlarmsAndLogFlurry()) {
	        // Location reporting is turned off before the session opens. Each visible screen opens
	        // its own session, which onStop closes, and records a page view named after its
	        // concrete class, e.g. "PageView: MainActivity".
	        FlurryAgent.setReportLocation(false);
	        Flurry.onStartSession(this); 
	        Flurry.onEvent("PageView: " + this.getClass().getSimpleName());
	        Flurry.onPageView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebrootAutomationHelper.LogActivityStatus(this, "active");
        
        // Runs before the other checks so that an orientation forced by the menu-resource flip is
        // put back as soon as the recreated screen resumes.
        restoreOrientationAfterFlip();
        
        // While an uninstall is in progress, the configuration, account, expiry and layout steps
        // are all skipped and only the title refresh below runs.
        if (!getUninstalling()) {
	        // the configurator and about/support screens don't check the configuration or account state
	        if (getClass() != AccountCreationActivity.class &&
	            getClass() != NewAboutActivity.class &&
	            getClass() != SupportActivity.class &&
	            getClass() != ConfiguratorWelcomeScreen.class &&
	            getClass() != ConfiguratorPortalScreen.class &&
	            getClass() != ConfiguratorLdpScreen.class &&
	            getClass() != ConfiguratorCompleteScreen.class) {
	        	
	        	// Records this class as the configurator origin, then lets the Configurator decide
	        	// whether setup must still run.
	        	checkIfConfiguratorHasRun();
	            
				// If account setup is incomplete, the single background setup thread starts;
				// otherwise invalid credentials bring up the password prompt, whose result comes
				// back through checkPasswordResult(boolean).
				if(!MobilePortal.accountSetupComplete(this)) {
					doBackgroundPortalAccountSetup();
				} else if(MobilePortal.getValidCredentials() == false) {
					CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
				}
	        }
	        
	        // don't shut down if we're in some kind of not-yet-started flow
	        if (getClass() != NewAboutActivity.class &&
	            getClass() != SupportActivity.class &&
	            getClass() != MainActivity.class &&
	            getClass() != NewRegistrationActivity.class &&
	            getClass() != ConfiguratorWelcomeScreen.class &&
	            getClass() != ConfiguratorPortalScreen.class &&
	            getClass() != ConfiguratorLdpScreen.class &&
	            getClass() != ConfiguratorCompleteScreen.class &&
	            getClass() != AccountCreationActivity.class) {
	        	// now check to see if we are in shutdown mode due to expired protection
				if(LicenseManager.isExpiredShutdown(this)) {
					// Expired protection sends the user to the main screen and closes this one;
					// the main screen is itself excluded above, so this cannot loop.
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				}
	        }
	        
	        if (shouldResetAlarmsAndLogFlurry()) {
	        	AlarmScheduler.resetAlarms(this);
	        }
	        
	        if (mainView != null) {
	        	// The padding of the content's parent is zeroed so the inflated layout reaches the
	        	// window edges.
	        	View dv = (View)mainView.getParent();
	        	
	        	if (null != dv) {
	        		dv.setPadding(0, 0, 0, 0);
	        	}
	        }
	
	        // set the width of the body parent view
	        if (BaseActivity.IsXLargeDisplay(this)) {
	        	// On extra-large displays the body frame gets the width from getXLargeWidth; a
	        	// layout without a BodyFrame view is left unchanged.
	        	View v = findViewById(R.id.BodyFrame);
	        	
	        	ViewGroup.LayoutParams lp;
	        	
	        	if (null != v) {
	        		lp = v.getLayoutParams();
	        		
	        		lp.width = BaseActivity.getXLargeWidth(this);
	        		
	        		v.setLayoutParams(lp);
	        	}
	        }
        }
        
        // Runs even while uninstalling, so the title always follows the current license.
        refreshActivityTitle();
    }
    
    /**
     * Static, so setting it on one screen affects every BaseActivity in the process until it is
     * cleared.
     */
    protected static boolean getUninstalling() { return m_uninstalling; }
    protected static void setUninstalling(boolean value) { m_uninstalling = value; }
    
    private static boolean m_uninstalling = false;
    /**
     * True between the menu-resource flip and the moment restoreOrientationAfterFlip puts back the
     * request saved in m_orientationBeforeFlip.
     */
    private static boolean m_restoreOrientationPending = false;
    private static int m_orientationBeforeFlip = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Guards doBackgroundPortalAccountSetup so that resuming several screens starts only one setup
     * thread at a time.
     */
    private static boolean m_portalAccountSetupInProgress = false;
    
    @Override
    protected void onPause() {
        super.onPause();
        // The prompt is dismissed when the screen leaves the foreground; onResume shows it again
        // if the credentials are still not valid.
        CheckPasswordAsyncTask.dismissPasswordDialog();
        WebrootAutomationHelper.LogActivityStatus(this, "inactive");
        WebrootAutomationHelper.LogWhoTookTheFocus(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A screen that handles rotation itself is not recreated by the flip, so the request is
        // put back here.
        restoreOrientationAfterFlip();
    }
    
    /**
     * Puts back the orientation request that was in place before a resource-reload flip.
     */
    private void restoreOrientationAfterFlip() {
        if (m_restoreOrientationPending) {
        	// Cleared before restoring, so the request is put back only once, whichever of
        	// onResume or onConfigurationChanged runs first.
        	m_restoreOrientationPending = false;
        	setRequestedOrientation(m_orientationBeforeFlip);
        }
    }
    
    @Override
    protected void onStop(){
       super.onStop();		
       WebrootAutomationHelper.LogActivityStatus(this, "stopped");
       if (shouldResetAlarmsAndLogFlurry()) {
           Flurry.onEndSession(this);
       }
    }

    /**
     * Hook for subclasses: returning false turns off the alarm reset in onCreate and onResume and
     * the analytics session in onStart and onStop.
     */
    protected boolean shouldResetAlarmsAndLogFlurry() {
    	return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is INITIAL_ACCOUNT_CREATION and result code 0 is
		// Activity.RESULT_CANCELED, so backing out of that child screen closes this one as well.
		if (requestCode == 0 && resultCode == 0) {
			finish();
		}
    }
    
    /**
     * Root of the layout inflated by setContentView(int), kept so onResume can reach its parent
     * and onDestroy can strip its drawables.
     */
    private ViewGroup mainView = null;
    
    @Override
    protected void onDestroy() {
      	WebrootAutomationHelper.LogActivityStatus(this, "destroyed");

      	// Drawables are detached before super.onDestroy so that bitmaps held by this screen's
      	// views can be collected; the System.gc call below only requests a collection.
      	nullViewDrawablesRecursive(mainView);
      	mainView = null;
      	
        super.onDestroy();
        
        System.gc();
    }

	@Override
	public void setContentView(int layoutResID) {
		
		// need to handle this scenario where we 
		// set the screen for the large screen (x-large)
    	boolean bIsXlargeScreen = getResources().getBoolean(R.bool.WebrootOnXLargeScreen);

    	boolean bUseCustomTitle = false;
    	
	    // requestWindowFeature only takes effect before content is set, so the blur flag, gravity
	    // and custom title are all requested before the layout is attached below.
	    if (bIsXlargeScreen)
	    {
			// for XLarge screens, add the blur flag
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
			// anchor the floating window so the layouts don't have to
			BaseActivity.anchorFloatingWindow(this);
			
			// XLarge screens show a framed window with a custom title
			bUseCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    }

        // Inflated with no parent; the next line attaches it through the View overload of
        // setContentView, not through this override again.
        mainView = (ViewGroup)getLayoutInflater().inflate(layoutResID, null);
		
		setContentView(mainView);
		
		// requestWindowFeature returns false when the custom title is refused, and in that case no
		// title layout or menu button is installed.
		if (bUseCustomTitle) {
	        Window w = this.getWindow();
	        // The title layout has to be set after the content view; it supplies the menu button
	        // that is looked up next.
	        w.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        
	        Button menuButton = (Button)findViewById(R.id.titleMenuButton);
	        
	        // Only the screens listed in hasOptionsMenu show the button, and clicking it opens the
	        // regular options menu.
	        if (!BaseActivity.hasOptionsMenu(this)) {
	        	menuButton.setVisibility(View.GONE);
	        } else {
	        	menuButton.setVisibility(View.VISIBLE);
	        	
	        	menuButton.setText("Menu");
	        	
	        	menuButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {				
						BaseActivity.this.openOptionsMenu();
					}
				});
	        }
        }
	}
	
    /**
     * Walks depth-first from the given root. For a view that is not a ViewGroup the cast fails and
     * the child loop is skipped; for a view that is not an ImageView the image step is skipped.
     * Each failure is swallowed, so every node still has its background cleared. A null view does
     * nothing.
     */
    private void nullViewDrawablesRecursive(View view) {
    	if (null != view) {
	        try {
		        ViewGroup viewGroup = ((ViewGroup) view);
		        int childCount = viewGroup.getChildCount();
		        
		        for (int index = 0; index < childCount; index++) {
		            View child = viewGroup.getChildAt(index);
		            nullViewDrawablesRecursive(child);
		        }
	        } catch (Exception e) {}
	
	        try {
	        	view.setBackgroundDrawable(null);
	        } catch (Exception e) {}
	        try {
	        	((ImageView) view).setImageDrawable(null);
	        } catch (Exception e) {}
    	}
    }
    
    /**
     * A fixed allow-list compared by exact class, so a subclass of a listed screen gets no menu
     * button.
     */
    private static boolean hasOptionsMenu(Activity currentActivity) {
    	boolean retVal = false;
    	
    	Class<?> currentClass = currentActivity.getClass();
    	
    	if ( currentClass == AccountCreationActivity.class ||
    		 currentClass == BlockLogActivity.class ||
    		 currentClass == CallBlockListActivity.class ||
    		 currentClass == NewIgnoreListViewActivity.class ||
    		 currentClass == LDPLogActivity.class ||
    		 currentClass == NewQuarantineListViewActivity.class ||
    		 currentClass == MainActivity.class) {
    		
    		retVal = true;
    	}
    	
    	return retVal;
    }
    
    /**
     * Centres the window horizontally and leaves vertical placement to the system.
     */
    public static void anchorFloatingWindow(Activity currentActivity) {
		Window w = currentActivity.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		w.setAttributes(lp);
    }
    
    protected void refreshActivityTitle() {
    	// Only a title that is one of the generic app or license titles is replaced, so screens
    	// with their own title keep it.
    	if (this.getTitle().equals(getString(R.string.app_name)) ||
    		this.getTitle().equals(getString(R.string.app_icon_title)) ||
    		this.getTitle().equals(getString(R.string.activity_title_trial)) ||
    		this.getTitle().equals(getString(R.string.activity_title_premium)) ||
    		this.getTitle().equals(getString(R.string.activity_title_complete))) {
    		LicenseType lType = LicenseManager.getLicenseType(this);
    		
    		// Trial, Complete and Paid each get their matching title; any other type gets the app
    		// name, except on the account creation screen.
    		if (lType == LicenseType.Trial) {
    			setTitle(R.string.activity_title_trial);
    		} else if (lType == LicenseType.Complete) {
    			setTitle(R.string.activity_title_complete);
    		} else if (lType == LicenseType.Paid) {
    			setTitle(R.string.activity_title_premium);
    		} else {
    			if (this.getClass() == AccountCreationActivity.class) {
					try {
						// The build option holds the name of an R.string field, which is read by
						// reflection; a missing option or field ends in the catch below.
						java.lang.reflect.Field f = R.string.class.getDeclaredField(BuildOptions.getStringBuildOption(this, "accountCreationActivityTitle"));
						
						setTitle(f.getInt(R.string.class));
					} catch (Exception e) {
						// fall back to the app name if the build option names no string resource
						setTitle(R.string.app_name);
					}
    			} else {
    				setTitle(R.string.app_name);
    			}
    		}
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	boolean mymenu = false;
		Class<?> com_android_internal_R_layout;
		java.lang.reflect.Field showMenuIconLayoutField;
		int showMenuIconLayoutFieldResourceId = 0;
		// If reflection finds the platform's internal icon menu layout, reading its value throws
		// Resources.NotFoundException when the resources can no longer resolve it, and control
		// goes to the orientation flip below. If reflection fails, the id stays 0 and only the
		// normal preparation runs.
		try {
			try {
				// Get the Class object for "com.android.internal.R.layout" to get access to the "icon_menu_layout" field.
				com_android_internal_R_layout = Class.forName("com.android.internal.R$layout"); 

				// Store the Field object for "icon_menu_layout" into showMenuIconLayoutField.
				showMenuIconLayoutField = com_android_internal_R_layout.getField("icon_menu_layout"); 

				// Read the static int field to get the resource ID of "icon_menu_layout"
				showMenuIconLayoutFieldResourceId = showMenuIconLayoutField.getInt(null); 

				// Print debugging information
				Log.i(TAG, String.format("onPrepareOptionsMenu: icon_menu_layout = 0x%08X", showMenuIconLayoutFieldResourceId)); 
			} catch (Exception e) {
				// Unable to access the field for some reason
			}

			if (showMenuIconLayoutFieldResourceId > 0) {
				Resources r = getResources();
				TypedValue tv = new TypedValue();
				r.getValue(showMenuIconLayoutFieldResourceId, tv, true);
			}

			// Let the default onPrepareOptionsMenu() do its job, and set res 
			// to what the function returns.
			mymenu =  super.onPrepareOptionsMenu(menu);
			
		}catch (Resources.NotFoundException e){
			// The menu resources are gone.
			Log.e(TAG, "Menu resource is gone: flipping the screen orientation to restore resources.");
			
			// When resources are lost the method returns false, so the menu is not shown this
			// time. The flip is posted 100 ms later on a handler bound to the current thread,
			// which lets the menu call finish first.
			final BaseActivity activity = this;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Flip the orientation so Android reloads the resources.
					
					// Get the current orientation...
					int orientation = BaseActivity.this.getResources().getConfiguration().orientation;
					// If the orientation is neither landscape nor portrait, then...
					if (orientation != Configuration.ORIENTATION_LANDSCAPE && orientation != Configuration.ORIENTATION_PORTRAIT) {
						// ...look at the display dimensions (the result is not used)
						WindowManager wm = (WindowManager) BaseActivity.this.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						if (display.getWidth() >= display.getHeight()) {}
					}
					
					// Remember the request in place so that onResume can put it back after the flip.
					if (!m_restoreOrientationPending) {
						// Saved only on the first flip, so a repeated failure does not overwrite
						// it with the forced orientation.
						m_orientationBeforeFlip = activity.getRequestedOrientation();
						m_restoreOrientationPending = true;
					}
					
					// Sanity-check the current orientation again.
					if (BaseActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// This is currently portrait;
						// force landscape; onResume swaps back afterwards.
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						// This is currently landscape;
						// force portrait; onResume swaps back afterwards.
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			}, 100);
		}
		
		return mymenu;
    }
    
    protected void showHelp()
    {
    	// An empty suffix opens the help location itself.
    	showHelp("");
    }
    
    protected void showHelp(String url)
    {
    	// Runs the listener directly; its view argument is unused, so null is acceptable.
    	new HelpListener(url).onClick(null);
    }
    
    private class HelpListener implements View.OnClickListener
    {
    	private String m_url;

    	public HelpListener(String url)
    	{
    		m_url = url;
    	}
    	
		@Override
		public void onClick(View v) {
             Intent intent = new Intent(Intent.ACTION_VIEW);
             // The suffix is appended to the portal's help location exactly as given, with no
             // separator added.
             Uri uri = Uri.parse(MobilePortal.getHelpLocation(BaseActivity.this) + m_url);
             intent.setData(uri);
             
             try {
            	 // On a device with no browser the user gets a short toast instead of a crash.
            	 startActivity(intent);
             }
             catch (ActivityNotFoundException ex) {
            	 Toast.makeText(BaseActivity.this, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
             }

		}
    }

    protected View.OnClickListener createHelpListener(String url)
    {
    	return new HelpListener(url);
    }

    protected View.OnClickListener createBrowserListener(String url)
    {
    	return new BrowserListener(this, url);
    }
    
    private class HowDoesThisWorkAgainListener implements View.OnClickListener
    {
    	private int m_titleResource;
    	private int m_textResource;
    	private Activity m_activity;

    	public HowDoesThisWorkAgainListener(Activity activity, int titleResource, int textResource)
    	{
    		m_titleResource = titleResource;
    		m_textResource = textResource;
    		m_activity = activity;
    	}
    	
		@Override
		public void onClick(View v)	{
            // Built with the supplied activity rather than this one, so the dialog attaches to
            // that activity's window.
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            builder.setTitle(m_titleResource);
            builder.setCancelable(true);
            // The OK button does nothing beyond the dialog's default dismissal.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                	
                }
            });
            
            LayoutInflater li = m_activity.getLayoutInflater();
            
            // Reuses the EULA layout as a container for the given text resource.
            View eula = li.inflate(R.layout.eula, null);
            
            TextView tv = (TextView)eula.findViewById(R.id.eulaText);
    		
            tv.setText(m_textResource);
    		
            builder.setView(eula);
                	
            AlertDialog epAD = builder.create();
              
            epAD.show();		
		}
    }

    protected View.OnClickListener createHowDoesThisWorkAgainListener(Activity activity, int titleResource, int textResource)
    {
    	return new HowDoesThisWorkAgainListener(activity, titleResource, textResource);
    }
    
    private class ActivityFinishListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v)	{
			finish();
		}
    }
    
    protected View.OnClickListener createActivityFinishListener()
    {
    	return new ActivityFinishListener();
    }
    
    // sub-classes may override this to act on a password prompt result
	protected void checkPasswordResult(boolean success, int actionIdToPerform) {
		
	}

	@Override
	public void checkPasswordResult(boolean success) {
		// Success marks the stored credentials as valid. Failure shows a toast and prompts again,
		// so the user keeps being asked until a correct password is entered.
		if(success) {
			MobilePortal.setValidCredentials(null, true);
		} else {
			Toast.makeText(this, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
			CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
		}
	}
	

    /**
     * A display counts as extra-large if its short side is at least 720 pixels at a density below
     * 2.0. Otherwise, from API level 13 on a resource decides, and older devices never count. For
     * 800x1280 at density 1.5 the first test passes; for 1080x1920 at density 3.0 it fails and the
     * resource decides.
     */
    public static boolean IsXLargeDisplay(Context container) {
        WindowManager wm = (WindowManager) container.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        
        int x = metrics.widthPixels;
        int y = metrics.heightPixels;
        int m = (x>y?y:x);
        
        if(m >= 720 && metrics.density < 2.0f) {
        	return true;
        }
        
        if(Build.VERSION.SDK_INT > 12) {
        	return container.getResources().getBoolean(R.bool.OnXLargeScreen);
        }
        else {
        	return false;
        }
        
    }
    
    /**
     * Applies the same short-side and density test as IsXLargeDisplay: 800x1280 at density 1.5
     * gives a fixed 500 pixels, while 1080x1920 at density 3.0 gives 1080 * 0.75 = 810.
     */
    public static int getXLargeWidth(Context container) {
        WindowManager wm = (WindowManager) container.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        
        int x = metrics.widthPixels;
        int y = metrics.heightPixels;
        int m = (x>y?y:x);
        
        if(m >= 720 && metrics.density < 2.0f) {
        	return 500;
        }
        else {
        	return (int)(m * 0.75);
        }
    }
    
    /**
     * Runs account verification and portal creation off the UI thread. The static flag is cleared
     * when the thread ends, including after a caught exception, so a later resume can try again.
     */
    private void doBackgroundPortalAccountSetup()
    {
    	if(m_portalAccountSetupInProgress == false)
    	{
    		m_portalAccountSetupInProgress = true;
    		Thread accountSetupThread = new Thread(new Runnable()
			{	
				@Override
				public void run()
				{
					// verify the stored account with a freshly salted hash of the password hash,
					// then create the portal account if the verification succeeds
					String salt = LicenseManager.SHA256Hash(String.valueOf((new Date()).getTime())).toLowerCase();
					// The value sent is the salt followed by hash(salt, stored password hash). The
					// salt is the lowercase SHA-256 of the current time in milliseconds, so each
					// attempt sends a different value.
					String saltedhash = salt + LicenseManager.hash(salt, LicenseManager.getPasswordHash(getApplicationContext()));
					try {
						if(LicenseManager.verifyAccountWithSaltedHash(getApplicationContext(), LicenseManager.getAccountUserName(getApplicationContext()), saltedhash)) {
							MobilePortal.doPortalAccountCreation(getApplicationContext());
						}
						else
						{
							// If verification fails, control falls back to the configuration
							// check.
							checkIfConfiguratorHasRun();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}						
					m_portalAccountSetupInProgress = false;
				}
			});
			accountSetupThread.start();
    	}  
    }
    
    private static final String PREF_CONFIGURATOR_ORIGIN = "PREF_CONFIGURATOR_ORIGIN";
    
    private void checkIfConfiguratorHasRun() {
		// use the Configurator utility class to decide if this
		// installation has yet been configured and if so, to do
		// the necessary operations to complete that configuration
        
		// remember who called this
		AppPreferences.setStringPreference(this, PREF_CONFIGURATOR_ORIGIN, this.getClass().getName());
		
		Configurator.checkConfiguration(this);
    }
    
    protected final Class<?> getConfiguratorOrigin() {
    	Class<?> retVal;
    	
    	try {
    		// Reads the class name stored by checkIfConfiguratorHasRun; if nothing was stored or
    		// the class cannot be loaded, MainActivity is returned.
    		retVal = Class.forName(AppPreferences.getStringPreference(this, PREF_CONFIGURATOR_ORIGIN, ""));
    	} catch (Exception e) {
    		retVal = MainActivity.class;
    	}
    	return retVal;
    }

    private class ActivityStartListener implements View.OnClickListener
    {
    	private Class<? extends BaseActivity> m_class;

    	public ActivityStartListener(Class<? extends BaseActivity> clazz)
    	{
    		m_class = clazz;
    	}
    	
        @Override
        public void onClick(View v)
        {
            try
            {
                // The intent is built with the application context but started from this activity,
                // so no new-task flag is needed; any failure is logged and the click is ignored.
                Intent intent = new Intent(getApplicationContext(), m_class);
                startActivity(intent);
            }
            catch(Exception ex)
            {
                Log.e(TAG, "Could not start activity as instructed", ex);
            }
        }
    }

    protected View.OnClickListener createActivityStartListener(Class<? extends BaseActivity> clazz)
    {
    	return new ActivityStartListener(clazz);
    }
    
}
