package com.obdator.security;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.QuarantineItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Thin wrapper over FlurryAgent. Every call is synchronized and catches exceptions, so analytics
 * failures never reach callers.
 */
public class Flurry {
    private static final String TAG = "FlurryAgent";
    /**
     * The context whose session is open, plus the number of extra starts made for it.
     */
    private static Object currentSession = null;
    private static int currentSessionCount = 0;

    private Flurry() {
        // Not Used
    }

    /**
     * Starts a new Flurry session linked to the supplied android context.
     *
     * @param context The android context.
     *
     * @see {@link com.flurry.android.FlurryAgent#onStartSession(android.content.Context, String)}
     */
    public static synchronized void onStartSession(Context context) {
    	// Null contexts are ignored rather than passed to FlurryAgent.
    	if (context == null)
    		return;
    	
        // Equality check as opposed to reference equality
        if (context.equals(currentSession)) {
            // Nested starts only count. For example, start, start, end, end reaches
            // FlurryAgent.onEndSession only on the second end.
            currentSessionCount++;
        } else {
            currentSession = context;
            // Switching to another context resets the count without ending the previous session.
            currentSessionCount = 0;
            try {
            	log("flurry - onStartSession");
                FlurryAgent.onStartSession(context, getFlurryKey(context));
            } catch (Exception e) {
                log("Exception occurred in FlurryAgent.onStartSession");
            }
        }
    }

    /** Ends a Flurry session.
     *
     * @see {@link com.flurry.android.FlurryAgent#onEndSession(android.content.Context)}
     */
    public static synchronized void onEndSession(Context context) {
    	if (context == null)
    		return;
    	
        // Equality check as opposed to reference equality
        if (context.equals(currentSession)) {
            if (currentSessionCount > 0) {
                currentSessionCount--;
            } else {
                currentSession = null;
                try {
                	log("flurry - onEndSession1");
                    FlurryAgent.onEndSession(context);
                } catch (Exception e) {
                    log("Exception occurred in FlurryAgent.onEndSession1");
                }
            }
        } else {
            // Ending a context that is not the current one passes straight through and leaves the
            // tracked session and count unchanged.
            try {
            	log("flurry - onEndSession2");
                FlurryAgent.onEndSession(context);
            } catch (Exception e) {
                log("Exception occurred in FlurryAgent.onEndSession2");
            }
        }
    }

    /**
     * Logs an error event to the Flurry servers.
     * <p>
     * @param errorId The error identifier.
     * @param message The error message.
     * @param errorClass The error class.
     *
     * @see {@link com.flurry.android.FlurryAgent#onError(String, String, String)}
     */
    public static synchronized void onError(String errorId, String message, String errorClass) {
        try {
        	log("flurry - onError");
            FlurryAgent.onError(errorId, message, errorClass);
        } catch (Exception e) {
            log("Exception occurred in FlurryAgent.onError");
        }
    }

    /**
     * Logs a custom event to the Flurry servers.  Parameters logged at the same time will be grouped together
     * under the event specified.  Grouping allows multiple variations of an event in different parameters
     * to be measured.
     * <p>
     * @param eventName-Name of the associated event we want to log.
     *
     * @see {@link com.flurry.android.FlurryAgent#onEvent(String)}
     */
    public static synchronized void onEvent(String eventName) {
        try {
        	log("flurry - onEvent1");
            FlurryAgent.onEvent(eventName);
        } catch (Exception e) {
            log("Exception occurred in FlurryAgent.onEvent1");
        }
    }

    /**
     * Logs an event to the Flurry servers.
     * <p>
     * @param key The key identifying the event.
     * @param params A map of key value pairs. Key is the parameter name and the value is the parameter value.
     *
     * @see {@link com.flurry.android.FlurryAgent#onEvent(String, java.util.Map)}
     */
    public static synchronized void onEvent(String key, Map<?, ?> params) {
        try {
        	log("flurry - onEvent2");
            FlurryAgent.onEvent(key, params);
        } catch (Exception e) {
            log("Exception occurred in FlurryAgent.onEvent2");
        }
    }

    /** Logs the pre-defined page view event to the Flurry servers.
     *
     * @see {@link com.flurry.android.FlurryAgent#onPageView()}
     */
    public static synchronized void onPageView() {
        try {
        	log("flurry - onPageView");
            FlurryAgent.onPageView();
        } catch (Exception e) {
            log("Exception occurred in FlurryAgent.onPageView");
        }
    }

    private static void log(String message) {
        Log.v(TAG, message);
    }
    
    public static synchronized void addThreatIgnored(MalwareFoundItem item) 
    {
    	// Other found types log nothing.
    	switch(item.getMalwareFoundType())
    	{
    	case InstalledApp: 
    		{
    			HashMap<String,String> params = new HashMap<String,String>();
    			// The casts rely on getMalwareFoundType matching the item's concrete class.
    			params.put("displayName", ((MalwareFoundItemApp)item).getDisplayName());
    			params.put("packageName", ((MalwareFoundItemApp)item).getPackageName());
    	    	Flurry.onEvent("Antivirus: App Ignored", params);
    		}
    		break;
    	case File: 
    		{
    			HashMap<String,String> params = new HashMap<String,String>();
    			params.put("fileName", ((MalwareFoundItemFile)item).getFilePath());
    	    	Flurry.onEvent("Antivirus: File Ignored", params);
    		}
    		break;
    	}
    }
    
    public static synchronized void addThreatIgnored(QuarantineItem item) 
    {
    	// Same events as the MalwareFoundItem overload, so ignores from quarantine and from
    	// detection are counted together.
    	switch(item.getMalwareFoundType())
    	{
    	case InstalledApp: 
    		{
    			HashMap<String,String> params = new HashMap<String,String>();
    			params.put("displayName", item.getPackageDisplayName());
    			params.put("packageName", item.getPackageName());
    	    	Flurry.onEvent("Antivirus: App Ignored", params);
    		}
    		break;
    	case File: 
    		{
    			HashMap<String,String> params = new HashMap<String,String>();
    			params.put("fileName", item.getOriginalFilePath());
    	    	Flurry.onEvent("Antivirus: File Ignored", params);
    		}
    		break;
    	}
    }
    
    public static synchronized void addUrlToTemporaryIgnoreList(String url) 
    {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("url", url);

		Flurry.onEvent("Secure Browsing: URL Temporarily Ignored", params);
    }
    
    public static synchronized void addUrlToIgnoreList(String url)
    {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("url", url);
    	
		Flurry.onEvent("Secure Browsing: URL Ignored", params);
    }
    
    /**
     * Complete is checked before Paid. Any other license type keeps the default key.
     */
    private static String getFlurryKey(Context context) {
    	String retValue = context.getString(R.string.flurry_key);

    	// Choose between free/complete and our paid versions which
    	// have different Flurry keys.
    	if (LicenseManager.getLicenseType(context) == LicenseType.Complete) {
	    	retValue = context.getString(R.string.flurry_key_complete);
	    } else if (LicenseManager.getLicenseType(context) == LicenseType.Paid) {
	    	retValue = context.getString(R.string.flurry_key_paid);		    	
	    } 
		
		return retValue;
    }
}
