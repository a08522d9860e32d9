package com.obdator.security.browser;

import android.content.Context;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.dranenix.LPAccount;
import com.dranenix.LPFormFill;
import com.dranenix.lpandroid.LastPassCallback;
import com.dranenix.lpandroid.LastPassMobile;
import com.obdator.security.AppPreferences;
import com.obdator.security.CheckPasswordDialog;
import com.obdator.security.Crypto;
import com.obdator.security.LicenseManager;
import com.obdator.security.LicenseType;
import com.obdator.security.R;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Static holder for a single LastPassMobile session; nothing is per instance. Each public entry
 * point creates the session on first use. Most of them do nothing until loginResponse reports
 * success and sets m_loggedIn.
 */
public class LastPassWrapper {
	    
    /**
     * Group ids tell the three kinds of menu entry apart. The item id is the account aid or
     * form-fill ffid parsed as an int, so those ids must be decimal strings that fit an int.
     */
    final static int MENU_GROUP_AUTOFILL           = 1001;
    final static int MENU_GROUP_FILLFORMS          = 1002;
    final static int MENU_GROUP_AUTOFILL_BASICAUTH = 1003;
    
    /*
     * Provides event callbacks from LastPassMobile
     */
	private static LastPassCallback m_lastPassCallback;
    
    /*
     * Handles logging in and connecting to LastPass
     */
    private static LastPassMobile m_lastPassMobile;
    
    /*
     * Determines if we've already shown a dialog prompting the user for their master password
     */
    private static boolean m_dialogVisible = false;
    
    /*
     * Determines if we need to show the dialog again
     */
    private static boolean m_showReprompt = true;
    
    /*
     * The timer used to determine when new prompts should be displayed
     */
    private static Timer m_showRepromptTimer = null;
    
    /*
     * Determines if the user has been prompted since the beginning of the program
     */
    private static boolean m_prompted = false;
    
    /*
     * The password prompt that's displayed
     */
    private static CheckPasswordDialog m_passwordDialog = null;
    
    /*
     * Determines if we're logged into LastPass or not
     */
    private static boolean m_loggedIn = false;
    
    /*
     * Holds the username to be checked when the correct password is entered
     */
    private static String m_loggedInUserName = null;
    
    /*
     * Holds the AID of a site that should be autofilled on next page load
     */
    private static String m_aid = null;
    
    /*
     * Stores the current auth request to be handled when the user picks an account in the context menu
     */
    private static android.webkit.HttpAuthHandler m_authHandler = null;
    
    /*
     * m_authUserNames         - A collection of auth usernames in the current session
     * m_authPasswords         - A collection of auth passwords in the current session
     * m_authHost and Realm    - Stores host and realm of current auth request for onContextItemSelected()
     */
    private static Hashtable<String, String> m_authUserNames = new Hashtable<String, String>();
    /**
     * Both tables use the key host + "|" + realm, e.g. host "intranet" and realm "Staff" give
     * "intranet|Staff". Entries are written and removed in pairs.
     */
    private static Hashtable<String, String> m_authPasswords = new Hashtable<String, String>();
    /**
     * Last host and realm seen by onReceivedHttpAuthRequest; they are not cleared when the request
     * is answered or cancelled.
     */
    private static String m_authHost;
    private static String m_authRealm;
    
    /*
     * m_sites     - List of sites from the user's LastPass account
     * m_formFills - List of form fill entries from the user's LastPass account
     */
    private static Vector<LPAccount> m_sites     = new Vector<LPAccount>();
    private static Vector<LPFormFill> m_formFills = new Vector<LPFormFill>();

    
    /*
     * Private constructor
     */
    private LastPassWrapper() {
    	
    }
    
    /**
     * Gets whether or not the user is logged in
     * 
     * @return true if the user is logged into LastPass, false otherwise
     */
    public static boolean isLoggedIn() {
    	return m_loggedIn;
    }

    
    /*
     * Attempts to log in to LastPass using the account user name and the stored LastPass id
     */
	public static void login(final SecureWebActivity swa) {
		if (!m_loggedIn) {
	    	if (m_lastPassMobile == null) {
	    		// initializeLastPass sends the login itself.
	    		LastPassWrapper.initializeLastPass(swa);
	    		return;
	    	}
	    	
	    	m_loggedInUserName = LicenseManager.getAccountUserName(swa);
	    	
	    	// No request goes out without an account user name. The password is the stored
	    	// LastPass id, which is empty unless the license is Complete and an id was saved.
	    	if (m_loggedInUserName != null && m_loggedIn == false) {
	        	final String password = getLastPassId(swa);
	        	m_lastPassMobile.login(m_loggedInUserName, password);
	    	}
		}
	}
    
	
	/**
	 * Creates the LastPassMobile instance and its callback, then starts a login. UI work from the
	 * callback is posted to the activity's handler and is dropped when that handler is null.
	 */
	private static void initializeLastPass(final SecureWebActivity swa) {
        final Handler handler = swa.getHandler();
        final Context context = swa.getApplicationContext();
        
        m_lastPassCallback = new LastPassCallback() {
			@Override
			public void dataAvailable(Vector sites, Vector formFills) {
		        // Replaces both lists with the raw Vectors from LastPassMobile; getSites and
		        // getFormFills hand out these same objects.
		        m_sites = sites;
		        m_formFills = formFills;
			}

			@Override
			public void loginResponse(boolean success, final String message) {
				if (success)
				{
		        	// Set before the timer reset is posted, because resetRepromptTimer does
		        	// nothing unless m_loggedIn is true.
		        	m_loggedIn = true;
					if (handler != null)
					{
						handler.post(new Runnable() {
							public void run() {
								resetRepromptTimer();
							}
						});
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(context, message, Toast.LENGTH_LONG).show();
								LastPassWrapper.showLoginPrompt(swa);
							}
						});
					}
				}
			}
        
        };
        
		m_lastPassMobile = new LastPassMobile(context, m_lastPassCallback);
		// m_lastPassMobile is now set, so this call sends the login request; every initialization
		// also starts a login.
		LastPassWrapper.login(swa);
		
	}
	
	
    /**
     * Sets the aid of the site that should be autofilled when the page finishes loading
     */
	public static void setAid(final String aid) {
        // Used once by onPageFinished, which clears it after the next load, or by
        // onReceivedHttpAuthRequest when a basic-auth account with this aid matches.
        m_aid = aid;
	}
	
	
	/**
	 * Returns a list of sites stored in the user's LastPass account
	 * 
	 * @return List of sites
	 */
    public static Vector<LPAccount> getSites() {
    	return m_sites;
    }
    
    
    /**
     * Gets a list of form fills stored in the user's LastPass account
     * 
     * @return List of form fills
     */
    public static Vector<LPFormFill> getFormFills() {
    	return m_formFills;
    }
    
    
    /**
     * Gets the instance of the LastPassMobile class, which handles connections, logins, querying, etc
     * 
     * @return LastPassMobile instance
     */
    public static LastPassMobile getLastPassMobile() {
    	return m_lastPassMobile;
    }
    
    
    /**
     * Adds "Autofill" and "Fill forms" entries to the option menu.
     * 
     * @param wv   WebView
     * @param menu Menu
     */
    public static void populateOptionMenuItems(final SecureWebActivity swa, final WebView wv, final Menu menu) {
    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
    		SubMenu sm1 = null;
    		
	        // canFill lists only accounts that match this page, while onOptionsItemSelected looks
	        // the aid up in the full m_sites list.
	        Vector<LPAccount> lpas = m_lastPassMobile.canFill(wv);		        
			if (lpas.size() > 0)
			{
				sm1 = menu.addSubMenu(R.string.browser_autofill);					
		        for (int i = 0; i < lpas.size(); i++)
		        {
		        	LPAccount lpa = lpas.get(i);
		            String name = lpa.name;
		            // The id goes through Integer.parseInt here and Integer.toString on selection,
		            // so an aid such as "042" becomes 42 and then no longer equals "042".
		            sm1.add(MENU_GROUP_AUTOFILL, Integer.parseInt(lpa.aid), Menu.NONE, name);
		        }
			}
			
			if (m_formFills != null && m_formFills.size() > 0)
			{
				SubMenu sm2 = menu.addSubMenu(R.string.browser_fillforms);
				for (int i = 0; i < m_formFills.size(); i++)
				{
					LPFormFill lpff = m_formFills.get(i);
					sm2.add(MENU_GROUP_FILLFORMS, Integer.parseInt(lpff.ffid), Menu.NONE, lpff.profilename);
				}
			}
    	}
    }

    
    /**
     * Performs the onOptionsItemSelected operation for the autofill and fill form menu items.
     * 
     * @param wv   WebView to autofill
     * @param item MenuItem that was selected
     * @return     boolean
     */
    public static boolean onOptionsItemSelected(final SecureWebActivity swa, final WebView wv, final MenuItem item) {
    	boolean result = false;

    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
			// True for any non-null wv, so this only guards against null.
			if (wv instanceof WebView)
			{
				if (item.getGroupId() == MENU_GROUP_AUTOFILL)
				{
					String aid = Integer.toString(item.getItemId());
					for (int i = 0; i < m_sites.size(); i++)
					{
						LPAccount lpa = m_sites.get(i);
						if (lpa.aid.equals(aid))
						{
							FillLoginRunnable r = new FillLoginRunnable(wv, lpa);
							// Password-protected entries always ask for the master password;
							// others ask only when shouldReprompt says so. With a prompt, the fill
							// runs from its OK handler after verification.
							if (lpa.pwprotect || shouldReprompt())
								showSecurityPrompt(r, null, swa, swa.getHandler());
							else
								r.run();
							// Reports the item as handled even when the fill is still waiting on
							// the prompt.
							return true;
						}
					}
				}
				else if (item.getGroupId() == MENU_GROUP_FILLFORMS)
				{
					String ffid = Integer.toString(item.getItemId());
					for (int i = 0; i < m_formFills.size(); i++)
					{
						LPFormFill lpff = m_formFills.get(i);
						if (lpff.ffid.equals(ffid))
						{
							FillFormRunnable r = new FillFormRunnable(wv, lpff);
							if (lpff.pwprotect || shouldReprompt())
								showSecurityPrompt(r, null, swa, swa.getHandler());
							else
								r.run();
							return true;
						}
					}
				}
			}
    	}

    	// False lets the activity handle items that are not LastPass entries.
    	return result;
    }
    
    
    /**
     * Adds "autofill" entries to the context menu for the specified WebView instance
     * 
     * @param menu ContextMenu
     * @param wv   WebView
     */
    public static void populateContextMenuItems(final SecureWebActivity swa, ContextMenu menu, WebView wv) {
    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
	        Vector<LPAccount> lps;
	        
	        // Host and realm come only from a request stored by onReceivedHttpAuthRequest; without
	        // one the list stays empty.
	        if (m_authHost != null) {
        		lps = m_lastPassMobile.canFill(m_authHost, m_authRealm);
        	} else {
        		lps = new Vector<LPAccount>();
        	}
        	
	        // Walks backwards so removing an entry does not shift the ones not yet checked.
	        for (int i = lps.size()-1; i >= 0; i--) {
	        	if (!lps.elementAt(i).basic_auth) {
	        		lps.removeElementAt(i);
	        	}
	        }

	        // With no basic-auth account to offer, the pending request is cancelled at once rather
	        // than left waiting on the menu.
	        if (lps.size() == 0 && m_authHandler != null) {
	        	m_authHandler.cancel();
            	m_authHandler = null;
	        } else if (lps.size() > 0) {
	        	menu.setHeaderTitle(R.string.browser_autofill);
		        for (int i = 0; i < lps.size(); i++) {
		        	LPAccount lp = lps.get(i);
		            String name = lp.name;
		            menu.add(MENU_GROUP_AUTOFILL_BASICAUTH, Integer.parseInt(lp.aid), Menu.NONE, name);
		        }
	        }
    	}
    }
    
    
    /**
     * Performs the onContextItemSelected operation for the autofill item.  The stored HttpAuthHandler
     * is proceeded or cancelled here.
     * 
     * @param item MenuItem that was selected
     * @return     boolean
     */
    public static boolean onContextItemSelected(final SecureWebActivity swa, MenuItem item) {
    	boolean result = false;

    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
			if (item.getGroupId() == MENU_GROUP_AUTOFILL_BASICAUTH)
			{
				String aid = Integer.toString(item.getItemId());
				for (int i = 0; i < m_sites.size(); i++)
				{
					final LPAccount lpa = m_sites.get(i);
					if (lpa.aid.equals(aid))
					{
						// The pending handler is taken out of m_authHandler first.
						// onContextMenuClosed cancels whatever is still stored there, so this
						// request is left alone.
						final android.webkit.HttpAuthHandler pendingHandler = m_authHandler;
						m_authHandler = null;
				    	if (pendingHandler != null) {
							final String authKey = m_authHost + "|" + m_authRealm;
							final Runnable r = new Runnable() {
								public void run()
								{
									LPAccount lpa_decrypted = m_lastPassMobile.decrypt(lpa);
									String username = lpa_decrypted.username;
									String password = lpa_decrypted.password;
									// Caches the pair so the next request for the same host and
									// realm proceeds without the menu. The host and realm are
									// taken when the item is selected, before any prompt.
									m_authUserNames.put(authKey, username);
									m_authPasswords.put(authKey, password);
									pendingHandler.proceed(username, password);
								}
							};
							
							// Runs only when the master password is wrong, so the page is not left
							// waiting. Closing the prompt without an answer does not run it.
							final Runnable r2 = new Runnable() {
								public void run()
								{
							    	pendingHandler.cancel();
								}
							};
							
							if (lpa.pwprotect)
								showSecurityPrompt(r, r2, swa, swa.getHandler());
							else
								r.run();
				    	}
						
						// Marks the item handled even if no pending request was left to answer.
						result = true;
					}
				}
			}
    	}

    	return result;
    }
    
    
    /**
     * Performs the context menu cleanup after it is closed.  Cancels the auth request if found.
     * 
     * @param menu Menu that was closed
     */
    public static void onContextMenuClosed(final SecureWebActivity swa, Menu menu) {
    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
    		// A request still stored here was not answered by a menu selection, so it is
    		// cancelled.
    		if (m_authHandler != null) {
    			m_authHandler.cancel();
    			m_authHandler = null;
    		}
    	}
    }
    
    
    /*
     * Shows the login prompt to allow the user to log in for the first time
     */
	private static void showLoginPrompt(final SecureWebActivity swa) {
    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (!m_loggedIn && m_lastPassMobile != null) {
    		// m_passwordDialog is read when the button is pressed, after the runnable posted by
    		// showPasswordPrompt has created it.
    		final Runnable function = new Runnable() {
				public void run() {
			        m_dialogVisible = false;

			        AppPreferences.setUserData(swa, m_passwordDialog.getPassword());
		        	m_lastPassMobile.login(m_loggedInUserName, m_passwordDialog.getPassword());
				}
			};
			
    		final Runnable function2 = new Runnable() {
				public void run() {
					m_passwordDialog.cancel();
				}
			};
			
            showPasswordPrompt(function, function2, swa, swa.getHandler());
    	}
	}
	
	
	/**
     * Displays a prompt for the user's master password
     */
	public static void showSecurityPrompt(
			final Runnable successRunnable, 
			final Runnable failureRunnable, 
			final Context context, 
			final Handler handler) {
				
    	// Shows nothing, and runs neither runnable, unless logged in.
    	if (m_loggedIn && m_lastPassMobile != null) {
    		final Runnable function = new Runnable() {
				public void run() {
			        m_dialogVisible = false;
					// A wrong password forces the next check to prompt again, and the success
					// runnable is not run.
					if (!m_lastPassMobile.verify_password(m_passwordDialog.getPassword())) {
						Toast.makeText(context, R.string.browser_invalidpassword, Toast.LENGTH_LONG).show();
						m_showReprompt = true;
						if (failureRunnable != null)
						{
							failureRunnable.run();
						}
					} else {
						if (successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}
			};
			
    		// Closing the prompt runs neither caller runnable. It only clears m_prompted, so the
    		// next shouldReprompt call returns true.
    		final Runnable function2 = new Runnable() {
				public void run() {
			        m_dialogVisible = false;
			        m_showReprompt = true;
					m_prompted = false;
				}
			};
			
            showPasswordPrompt(
            	function, 
            	function2, 
            	context, 
            	handler);
    	}
	}
	

    /*
     * Displays a prompt for the user's account password
     */
    private static void showPasswordPrompt(
    	final Runnable successRunnable, 
    	final Runnable failureRunnable, 
    	final Context context, 
    	final Handler handler) {
		
    	if (m_lastPassMobile != null) {
		
	        // Flags are set before posting, so a shouldReprompt call made before the dialog
	        // appears already treats it as visible. handler must be non-null.
	        m_dialogVisible = true;
	        m_prompted = true;
	
	        handler.post(new Runnable() {
	        	public void run()
				{
		    		// Built on the handler's thread, and replaced on every prompt, so the dialog
		    		// runnables read the newest dialog.
		    		m_passwordDialog = new CheckPasswordDialog(context);
		    		m_passwordDialog.show(context, true, successRunnable, failureRunnable);
				}
	        });
    	}
	}

    /**
     * Resets the master password prompt timer, prompting for the password after 15 minutes
     */
    public static void resetRepromptTimer() {
    	if (m_loggedIn && m_lastPassMobile != null) {
	        m_showReprompt = false;
	        cancelShowRepromptTimer();

	        // Cancelling the old timer first keeps at most one pending task. 15*60*1000 = 900000
	        // ms, so a fill within 15 minutes of the last one skips the prompt.
	        m_showRepromptTimer = new Timer();
	        m_showRepromptTimer.schedule(new TimerTask() {
	            public void run() {
	                // Runs on the Timer's own thread, not the handler's.
	                m_showReprompt = true;
	            }
	        }, 15*60*1000);
    	}
    }
    
    
    /**
     * Disables the master password reprompt timer
     */
    public static void cancelShowRepromptTimer() {
    	if (m_loggedIn && m_lastPassMobile != null) {
	        if (m_showRepromptTimer != null)
	        {
	        	// Errors from cancel are ignored, so clearing the timer never throws to the
	        	// caller.
	        	try { m_showRepromptTimer.cancel(); } catch (Throwable e) { }
	        }
	        m_showRepromptTimer = null;
    	}
    }

    
    /*
     * Downloads the user's site and form fill lists from their LastPass account
     */
    public static void refreshSites(final SecureWebActivity swa) {
    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
    		m_lastPassMobile.refreshSites();
    	}
    }
    
    
    /*
     * Determines whether we should prompt for the master password
     */
    public static boolean shouldReprompt() {
    	boolean result = false;

    	if (m_loggedIn && m_lastPassMobile != null) {
    		if (m_dialogVisible)
    		{
    			result = false;  // Do not display multiple dialogs
    		}
    		else
    		{
		        if (!m_prompted)
		        {
		        	result = true;  // Prompt for first use
		        }
		        else
		        {
		        	cancelShowRepromptTimer();
			        // A false answer uses up the grace period: the timer is already cancelled and
			        // the flag goes back to true. The next call prompts unless the fill calls
			        // resetRepromptTimer, as FillLoginRunnable and FillFormRunnable do.
			        if (!m_showReprompt)
			        {
			            m_showReprompt = true;
			            result = false;
			        }
			        else
			        {
			        	result = true;
			        }
		        }
    		}
    	}
        
    	return result;
    }
    

    /**
     * Returns the LastPass accounts that can fill the given WebView, or null when not logged in
     * 
     * @return Vector<LPAccount>
     */
    public static Vector<LPAccount> canFill(final SecureWebActivity swa, final WebView view) {
    	Vector<LPAccount> result = null;

    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
    		result = m_lastPassMobile.canFill(view);
    	}

    	return result;
    }
    
    
    /**
     * Tries to fill in the page as soon as it loads
     * If the user has set the site to never auto-fill or prompt for the security password, auto-population will not happen
     * 
     * @param wv WebView
     */
    public static void onPageFinished(final SecureWebActivity swa, WebView wv) {
    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
		    Vector<LPAccount> lps = m_lastPassMobile.canFill(wv);
		
		    boolean filled = false;
		    
		    // Page-load autofill happens only after setAid; a load with m_aid null fills nothing.
		    if (m_aid != null)
		    {
			    // Try to find exact match first
			    for (int i = 0; i < lps.size(); i++)
			    {
			        LPAccount lp = lps.elementAt(i);
			        if (lp.aid.equals(m_aid))
			        {
						// never_autofill and pwprotect accounts are never filled on load, even
						// when their aid matches.
						if (!lp.never_autofill && !lp.pwprotect)
						{
							if (shouldReprompt())
							{
								showSecurityPrompt(new FillLoginRunnable(wv, lp), null, swa, swa.getHandler());
							}
							else
							{
								new FillLoginRunnable(wv, lp).run();
							}
							filled = true;
							break;
			            }
						else
						{
							filled = false;
						}
			        }
			    }
			
			    // Cleared whether or not anything was filled, so the aid applies to one page load
			    // only.
			    m_aid = null;
	
			    // Fall back to first filling the first item it can
			    if (!filled)
			    {
			        // When the chosen aid is absent or excluded, the first eligible account for
			        // this page is filled instead.
			        for (int i = 0; i < lps.size(); i++)
			        {
			            LPAccount lp = lps.elementAt(i);
						if (!lp.never_autofill && !lp.pwprotect)
			            {
							if (shouldReprompt())
							{
								showSecurityPrompt(new FillLoginRunnable(wv, lp), null, swa, swa.getHandler());
							}
							else
							{
								new FillLoginRunnable(wv, lp).run();
							}
			            	break;
			            }
			        }
			    }
		    }
    	}
	}
    
	
    /**
     * Called when HTTP basic auth is required.
     * 
     * @param view       WebView
     * @param handler    android.webkit.HttpAuthHandler
     * @param host       String
     * @param realm      String
     */
	public static void onReceivedHttpAuthRequest(final SecureWebActivity swa, WebView view, final android.webkit.HttpAuthHandler handler, String host, String realm) {
    	if (m_lastPassMobile == null) {
    		initializeLastPass(swa);
    	}
    	
    	if (m_loggedIn && m_lastPassMobile != null) {
	    	// Only one request is held at a time; an older unanswered one is cancelled before this
	    	// one is considered.
	    	if (m_authHandler != null)
	        {
	        	m_authHandler.cancel();
	            m_authHandler = null;
	        }
	
	    	if (m_aid != null)
	        {
	    		Vector<LPAccount> lps = m_lastPassMobile.canFill(view);
	    		if (m_aid != null)
	    		{
			        for (int i = 0; i < lps.size(); i++)
			        {
			            LPAccount lp = lps.elementAt(i);
			            // A match also needs basic_auth. m_aid is cleared only on a match;
			            // otherwise it stays set for a later request or page load.
			            if (lp.aid.equals(m_aid) && lp.basic_auth)
			            {
			            	LPAccount decrypted = m_lastPassMobile.decrypt(lp);
			            	String username = decrypted.username;
			            	String password = decrypted.password;
			            	m_authUserNames.put(host + "|" + realm, username);
			            	m_authPasswords.put(host + "|" + realm, password);
	
			                handler.proceed(username, password);
			                
			                m_aid = null;
			                
			                return;
			            }
			        }
	    		}
	        }
	
	    	String username = m_authUserNames.get(host + "|" + realm);
	        if (username != null)
	        {
		    	String password = m_authPasswords.get(host + "|" + realm);
		        if (password != null)
		        {
		            // useHttpAuthUsernamePassword is false when the server already rejected stored
		            // credentials for this request. The cached pair is then dropped and the
		            // request falls through to the menu.
		            if (handler.useHttpAuthUsernamePassword())
		            {
		                handler.proceed(username, password);
		                return;
		            }
		            else
		            {
		            	// Saved password is invalid
		            	m_authUserNames.remove(host + "|" + realm);
		            	m_authPasswords.remove(host + "|" + realm);
		            }
		        }
	        }
	
	        // Kept for the context menu: populateContextMenuItems offers accounts for this host
	        // and realm, and onContextItemSelected answers the handler.
	        m_authHandler = handler;
	        m_authHost = host;
	        m_authRealm = realm;
    	}
    }
    
    public static LPAccount decrypt(LPAccount account) {
    	// Returns null until LastPassMobile has been created.
    	return m_lastPassMobile != null ? m_lastPassMobile.decrypt(account) : null;
    }
    
    
    public static String getLastPassId(Context context) {
    	String result = "";
        // Returns an empty string unless the license is Complete and an id is saved. The saved
        // value is base64 text decrypted by Crypto("LastPass").
        if (LicenseManager.getLicenseType(context) == LicenseType.Complete) {
	    	String value = AppPreferences.getStringPreference(context, "PREF_BROWSER_LASTPASS_ID");
	    	if (!value.equalsIgnoreCase("")) {
	    		Crypto crypto = new Crypto("LastPass");
	    		result = crypto.decryptFromBase64(value);
	    	}
        }
    	
    	return result;
    }
    
    
	/**
	 * Fills the form and then restarts the reprompt timer, which shouldReprompt depends on. Built
	 * only after a logged-in check, so m_lastPassMobile is set when it runs.
	 */
	static class FillFormRunnable implements Runnable
	{
		private WebView m_view;
		private LPFormFill m_lpff;
		
		public FillFormRunnable(WebView view, LPFormFill lpff)
		{
			m_view = view;
			m_lpff = lpff;
		}
			
		public void run()
		{
			m_lastPassMobile.fillForms(m_view, m_lpff);
			resetRepromptTimer();
		}		
	}
	
	
	/**
	 * Same contract as FillFormRunnable, for a login entry.
	 */
	static class FillLoginRunnable implements Runnable
	{
		private WebView m_view;
		private LPAccount m_lpa;
		
		public FillLoginRunnable(WebView view, LPAccount lpa)
		{
			m_view = view;
			m_lpa = lpa;
		}
			
		public void run()
		{
			m_lastPassMobile.fillLogin(m_view, m_lpa);
			resetRepromptTimer();
		}		
	}
}
