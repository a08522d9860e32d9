/*
 * Runs a full-screen tabbed web browser: each tab's view is placed in one frame, with an address
 * bar, toolbars, a tab-switcher gallery, and options and context menus around it. Incoming intents
 * pass through handleIntent to openInNewTab, which adds a tab and shows it through
 * switchBrowserTab. The shared field m_currentTab is dereferenced by most handlers, so onCreate
 * must leave it set. The activity also listens to the URL-classification engine: a blocked URL
 * blanks the current page and starts an alert activity. The inner chrome client feeds page
 * progress, icons, popups, location prompts and full-screen video back into the activity's views.
 */
package com.obdator.security.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obdator.engine.SecureWebBrowsing;
import com.obdator.engine.SecureWebBrowsingListener;
import com.obdator.engine.UrlCategory;
import com.obdator.engine.UrlClassificationEnum;
import com.obdator.security.BaseActivity;
import com.obdator.security.Flurry;
import com.obdator.security.LicenseManager;
import com.obdator.security.LicenseType;
import com.obdator.security.Log;
import com.obdator.security.MobilePortal;
import com.obdator.security.MobilePortalActivities;
import com.obdator.security.R;
import com.obdator.security.SafeBrowsingAlertActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class SecureWebActivity extends BaseActivity implements OnSharedPreferenceChangeListener, SecureWebBrowsingListener{
	
	private static final String TAG = "WebrootSecurity";
	/**
	 * Context-menu item IDs. They are compared in onContextItemSelected, so each value must differ
	 * from every other context ID in this class, including the password helper's own items.
	 */
	private static final int CONTEXT_ID_NEW_BOOKMARK = 201;
    private static final int CONTEXT_ID_SHARE = 202;
    private static final int CONTEXT_ID_START_PAGE = 203;
    private static final int CONTEXT_ID_CLOSE_CURRENT = 303;
    private static final int CONTEXT_ID_OPEN_NEW = 302; 
    private static final int CONTEXT_ID_CLOSE_ALL = 304;

    /**
     * Re-reads the license type on every call, so a license change takes effect at the next check
     * without restarting the activity.
     */
    public boolean isPasswordManagementEnabled() {
        return LicenseManager.getLicenseType(getApplicationContext()) == LicenseType.Complete;
    }

    /**
     * Static form of the same license check, for callers that hold only a Context.
     */
    public static boolean isPasswordManagementEnabled(Context context) {
        return LicenseManager.getLicenseType(context) == LicenseType.Complete;
    }

	private static final int CONTEXT_ID_OPEN_NEW_TAB = 1;
    private static final int CONTEXT_ID_BOOKMARKS = 101;
    private static final int CONTEXT_ID_HISTORY = 102;
    private static final int CONTEXT_ID_VAULT = 103;
    
    /**
     * Options-menu IDs. They share values 101 to 103 with the context IDs, which is allowed
     * because options and context selections arrive through separate callbacks.
     */
    private static final int OPTIONS_MI_SETTINGS = 101;
    private static final int OPTIONS_MI_HELP = 102;
    private static final int OPTIONS_MI_CLEAR_HISTORY = 103;
    
    private RelativeLayout m_browserContent;
    private FrameLayout m_browserFrame = null;
    private FrameLayout m_customContent;
    /**
     * Non-null only while a page's full-screen custom view is shown. onShowCustomView uses this to
     * refuse a second view, and the back key uses it to know what to remove.
     */
    private View m_customView;
    /**
     * Must be told through onCustomViewHidden whenever m_customView is removed, whether by the
     * back key or by onHideCustomView.
     */
    private CustomViewCallback m_customCallback;
    
	/**
	 * Tab whose view is currently in m_browserFrame. Many handlers call it without a null check,
	 * so it must be set by switchBrowserTab before the first user input.
	 */
	private BrowserTab m_currentTab;

    private EditText m_addressEdit;
    private SecureWebChromeClient m_webChromeClient;
    
    private ProgressBar m_progressBar;
    
    private ImageView m_backButton;
    private ImageView m_webrootButton;
    private ImageView m_forwardButton;
    private ImageView m_sendPageButton;
    private ImageView m_switchPageButton;
    private ImageView m_refreshButton;

    private ImageView m_closePageButton;

    /**
     * Tab switcher. It stays hidden until switchButton shows it, and is hidden again after a pick
     * or when fewer than two entries remain.
     */
    private Gallery m_gallery;
    private BrowserTabAdapter m_adapter;
    
    final int MAX_PAGES_OPEN = 13;
    
    private  BrowserTabList m_browserTabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView; requesting it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setTitle(R.string.browser_task_title);
        
        // Favicon storage goes in an app-private "icons" directory. onDestroy closes the same
        // database instance.
        WebIconDatabase db = WebIconDatabase.getInstance();
        db.open(this.getDir("icons", 0).getPath());
        
        this.setContentView(R.layout.secure_web_activity);
        
        // With readAgain false, the XML defaults are written only on the first run and never
        // overwrite the user's choices.
        PreferenceManager.setDefaultValues(this, R.xml.browser_preferences, false);
        
        m_customContent = (FrameLayout) findViewById(R.id.fullscreenCustomContent);

        m_browserContent = (RelativeLayout) findViewById(R.id.browserContent);
        
      //***Main Container for Webview***
        m_browserFrame = (FrameLayout) findViewById(R.id.secureWebViewHolder);

        //***Top Toolbar Buttons***
        m_webrootButton = (ImageView) findViewById(R.id.webrootButton); 
        // Controls start disabled. The toolbar initializers enable the address field, the refresh,
        // site-manager, send and switch buttons, and refreshBrowserButtons sets back and forward
        // from the tab's history.
        m_webrootButton.setEnabled(false);

        m_addressEdit = (EditText) findViewById(R.id.addressEdit);
        m_addressEdit.setEnabled(false);

        m_refreshButton = (ImageView) findViewById(R.id.refreshImage); 
        m_refreshButton.setEnabled(false);
        
        //***Bottom Toolbar Buttons***
        m_backButton = (ImageView) findViewById(R.id.backImage); 
        m_backButton.setEnabled(false);
        
        m_forwardButton = (ImageView) findViewById(R.id.forwardImage);  
        m_forwardButton.setEnabled(false);
        
        m_sendPageButton = (ImageView) findViewById(R.id.addImage); 
        m_sendPageButton.setEnabled(false);
        
        m_switchPageButton = (ImageView) findViewById(R.id.switchImage); 
        m_switchPageButton.setEnabled(false);
        
        m_closePageButton = (ImageView) findViewById(R.id.closeImage);
        
        // The chrome client must exist before the tab list, because the list is built with it.
        m_webChromeClient = new SecureWebChromeClient();
        
        m_browserTabs = new BrowserTabList(this, m_webChromeClient);
        // The gallery's adapter reads m_browserTabs, so the list must be created first.
        initializeGallery();
        
        initializeTopToolbar();
        initializeBottomToolbar();
        
        // Registers for the engine's urlWillBlock, urlBlocked and urlClassified callbacks;
        // onDestroy removes the registration.
        SecureWebBrowsing.addListener(this);
        
        Intent intent = getIntent();
        
        // When the list already holds more than one entry, index 1 is shown before the intent is
        // handled. Index 0 is not a page: switchBrowserTab treats it as "open a new start-page
        // tab".
        if(m_browserTabs.size() > 1) {
			switchBrowserTab(1);
			handleIntent(intent);
        } else {
        	String startPage = BrowserPreferences.getStartPage(this);
        	// A plain launch carries no "url" extra, so the start page is put there and
        	// handleIntent's fallback branch opens it. For example, a launcher intent with no
        	// extras opens the start page.
        	if (intent.getStringExtra("url") == null) {
        	    intent.putExtra("url", startPage);
        	}
        	
        	handleIntent(intent);
        	// An intent that opened no page (a SEND without a web address) still gets the start page.
        	if (m_currentTab == null) {
        	    openInNewTab(startPage);
        	}
        }
        
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Stored HTTP-auth user names and passwords are wiped each time the activity is created.
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        // Needs m_currentTab, which every path above sets through openInNewTab or
        // switchBrowserTab.
        refreshBrowserButtons();
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's registrations, so a destroyed activity receives no engine or
        // preference callbacks.
        SecureWebBrowsing.removeListener(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        WebIconDatabase.getInstance().close();
        
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Only real page tabs are told to pause; other tab types in the list get nothing.
    	if (m_currentTab instanceof SecureBrowserTab) {
    	    ((SecureBrowserTab)m_currentTab).doOnPause();
    	}
    }

    private void initializeGallery() {
        m_gallery = (Gallery) findViewById(R.id.webViewGallery);
        // Half-transparent black backdrop, alpha 128 of 255, so the page shows dimly behind the
        // switcher.
        m_gallery.setBackgroundColor(Color.argb(128, 0, 0, 0));
        
        m_adapter = new BrowserTabAdapter(this, m_browserTabs);
        m_gallery.setAdapter(m_adapter);
        m_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView parent, View v,int position, long id) {
            	// Picking a thumbnail shows that tab and closes the switcher in one tap.
            	SecureWebActivity.this.switchBrowserTab(position);
            	SecureWebActivity.this.m_gallery.setVisibility(View.GONE);
            }
        });
    }

	private void initializeTopToolbar() {
        m_webrootButton.setEnabled(true);
        // A short tap goes straight to the bookmarks list. A long press opens the menu built
        // below, whose choices are handled in onContextItemSelected.
        m_webrootButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(SecureWebActivity.this, SiteManagerActivity.class );
            	intent.putExtra( "BOOKMARKS", true);
            	SecureWebActivity.this.startActivity( intent );
            }
        });
        
        m_webrootButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SecureWebActivity.this.openContextMenu( v );
				return true;
			}
		});

            m_webrootButton.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
                        menu.setHeaderTitle(R.string.browser_sitemanager_menu);
                        menu.add(0, CONTEXT_ID_BOOKMARKS, 0, R.string.browser_bookmarks);
                        menu.add(0, CONTEXT_ID_HISTORY, 0, R.string.browser_history);
                        // The vault entry is offered only with the Complete license, the same gate
                        // used for all password features.
                        if (isPasswordManagementEnabled()) {
                            menu.add(0, CONTEXT_ID_VAULT, 0, R.string.browser_vault);
                        }
                }
            });
        
        m_addressEdit.setEnabled(true);
        // Acts only when the current tab shows a WebView. ENTER is consumed on both key-down and
        // key-up, but a page is loaded only on key-down, so each press loads once.
        m_addressEdit.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	View view = m_currentTab.getView();
            	if (view instanceof WebView) {
            	    WebView wv = (WebView) view;
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (wv != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                            String address = m_addressEdit.getText().toString();
                            // Input is classified three ways. Text starting with "http:" or
                            // "https:" loads as typed. Text with no dot and no slash, or with a
                            // space, and without "about:" becomes a search, so "weather today" and
                            // "localhost" are searched. Anything else, such as "example.com/a",
                            // goes through URLUtil.guessUrl.
                            if(address.startsWith("http:") || address.startsWith("https:")) {
                                wv.loadUrl(m_addressEdit.getText().toString());
                            } else if (((!address.contains(".") && !address.contains("/")) || address.contains(" "))
                                    && !address.contains("about:")) {
                                wv.loadUrl(getSearchUrl(address));
                            } else {
                                wv.loadUrl(URLUtil.guessUrl(m_addressEdit.getText().toString()));
                            }
                        }
                        SecureWebActivity.hideKeyboard(v);
                        return true;
                    }
                }
                return false;
            }
        });

        m_addressEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Selecting the whole address on focus lets the user type over it without clearing
				// it first.
				if(hasFocus) {
					m_addressEdit.selectAll();
				}
			}
		});

        m_refreshButton.setEnabled(true);
        // Refresh does not call reload. It loads whatever the address field holds, using a looser
        // rule than ENTER: only the dot and space tests decide a search, so "intranet/page" is
        // searched here but guessed by ENTER. Text already starting with "http" is loaded
        // unchanged.
        m_refreshButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	WebView wv = (WebView)(m_currentTab.getView());
            	if(wv instanceof WebView) {
                    if (wv != null) {
                        String address = m_addressEdit.getText().toString();
                        if((!address.contains(".") || address.contains(" ")) && !address.contains("about:")) {
                            wv.loadUrl(getSearchUrl(address));
                        } else {
                            if(!address.startsWith("http"))
                                address = URLUtil.guessUrl(address);
                            wv.loadUrl(address);
                        }
                    }
                    SecureWebActivity.hideKeyboard(wv);
            	}
            }
        });
    }
    
    /**
     * Always refreshes the thumbnails. The switcher toggles only when there is more than one
     * entry, so with just the new-tab entry a tap changes nothing on screen.
     */
    private void switchButton(){
    	m_adapter.notifyDataSetChanged();
    	if(m_browserTabs.size()>1){
	    	if(m_gallery.getVisibility()==View.GONE){
	    		m_gallery.setVisibility(View.VISIBLE);}
	    	else m_gallery.setVisibility(View.GONE);
    	}
    }
    
    private void initializeBottomToolbar() {
        m_progressBar = (ProgressBar)SecureWebActivity.this.findViewById(R.id.urlProgressBar);
        
        m_backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// The button is disabled as soon as goBack reports false. refreshBrowserButtons
            	// re-enables it from canGoBack after the next page finishes.
            	boolean hasMoreHistory = m_currentTab.goBack();

            	if(hasMoreHistory == false) {
            		m_backButton.setEnabled(false);
            	}
            }
        });
        
        m_forwardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Mirrors the back button: disabled when goForward returns false, and restored by
                // refreshBrowserButtons.
                boolean hasMoreFutureHistory = m_currentTab.goForward();
                if(!hasMoreFutureHistory) {
                	m_forwardButton.setEnabled(false);
                }
            }
        });
        
        m_sendPageButton.setEnabled(true);
        m_sendPageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A plain tap opens the site-options menu at once, without needing a long press.
                SecureWebActivity.this.openContextMenu(v);
            }
        });
        m_sendPageButton.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(getString(R.string.browser_site_options));
                menu.add(0, CONTEXT_ID_NEW_BOOKMARK, 0, R.string.browser_save_as_bookmark);
                menu.add(0, CONTEXT_ID_SHARE, 0, R.string.browser_share_page);
                menu.add(0, CONTEXT_ID_START_PAGE, 0, R.string.browser_set_start_page);
				
			}
		});
        
        m_switchPageButton.setEnabled(true);
        // Tap toggles the tab switcher; a long press opens the tab-management menu defined below.
        m_switchPageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	switchButton();
            }
        });
        
        m_switchPageButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SecureWebActivity.this.openContextMenu( v );
				return true;
			}
		});
        
        m_switchPageButton.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.browser_tab_management);
                menu.add(0, CONTEXT_ID_OPEN_NEW, 0, R.string.browser_open_new_tab);
                menu.add(0, CONTEXT_ID_CLOSE_CURRENT, 0, R.string.browser_close_current_tab);
                menu.add(0, CONTEXT_ID_CLOSE_ALL, 0, R.string.browser_close_all_tabs);
				
			}
		});
        
        // The close button stays hidden and does nothing when tapped. Tabs are closed from the
        // menus, the back key, or each thumbnail's own close icon.
        m_closePageButton.setVisibility(View.GONE);
        m_closePageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });
    }
    
    private void refreshBrowserButtons() {
        // Re-derives both arrows from the current tab's history, undoing any disabling done by the
        // click handlers.
        if(m_currentTab.canGoBack()) {
    		m_backButton.setEnabled(true);
    	} else {
            m_backButton.setEnabled(false);
    	}
        if(m_currentTab.canGoForward()) {
    		m_forwardButton.setEnabled(true);
        } else {
    		m_forwardButton.setEnabled(false);
        }
        m_closePageButton.setImageResource(R.drawable.btn_browser_close_normal);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while finishing, so no login prompt or tab resume runs for an activity on its
        // way out.
        if ( !isFinishing() )
        {
            // Re-applies the full-screen flag, in case another activity cleared it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // With the Complete license, a login starts on every resume until the password helper
            // reports a login.
            if (isPasswordManagementEnabled() && !LastPassWrapper.isLoggedIn() ){
                LastPassWrapper.login( this );
            }
            
            if (m_currentTab instanceof SecureBrowserTab) {
                ((SecureBrowserTab)m_currentTab).doOnResume();
            }
            refreshBrowserButtons();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent( intent );
    }

    void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String url = intent.getStringExtra(SearchManager.QUERY);
            openInNewTab(URLUtil.guessUrl(url));
        } else if (Intent.ACTION_VIEW.equals(action)) {
        	String url = "";
        	
            if( intent.getDataString() != null ) {
            	url = URLUtil.guessUrl(intent.getDataString());
            }
        	
            if(intent.hasExtra("redirect") && m_currentTab != null) {
            	// This path assumes the current tab's view is a WebView; the cast fails otherwise.
            	WebView wv = (WebView)m_currentTab.getView();
            	wv.loadUrl(url);
            } else {
                openInNewTab(url);
            }
        } else if (Intent.ACTION_WEB_SEARCH.equals(action)) {
            String url = getSearchUrl(intent.getStringExtra(SearchManager.QUERY));
            openInNewTab(url);
        } else if (Intent.ACTION_SEND.equals(action)) {
            String url = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (url != null) {
                // indexOf(...) == 0 means the text must begin with the scheme. Text with a link
                // further in opens nothing here; onCreate then falls back to the start page.
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    openInNewTab(url);
                }
            }
        } else {
            if (isPasswordManagementEnabled()) {
                // The "aid" extra is passed on even when missing, so the helper can receive null.
                String aid = intent.getStringExtra("aid");
                LastPassWrapper.setAid(aid);
            }

            String url = intent.getStringExtra("url");
            if (url != null) {
                openInNewTab(url);
            }
        }
    }

    /**
     * Index 0 always opens a fresh start-page tab. An index past the end opens a fresh tab when
     * the list has at most two entries, and otherwise falls back to index 1. For example, closing
     * index 3 of four entries calls this with 4; since 4 is greater than 2, index 1 is shown.
     * Closing index 1 of two entries calls it with 2, so a new start-page tab replaces the last
     * page.
     */
    public void switchBrowserTab(int currentTab) {
    	if(currentTab == 0) {
            String startPage = BrowserPreferences.getStartPage(this);
            openInNewTab(startPage);
    	} else {
            //if tab user selects and doesn't exist here, make a new one.
            if(currentTab>=m_browserTabs.size()) {
            	if(m_browserTabs.size()<=2) {
                    String startPage = BrowserPreferences.getStartPage(this);
                    openInNewTab(startPage);
                    return;
            	} else {
            		currentTab = 1;
            	}
            }
            
    		m_currentTab = m_browserTabs.switchBrowserTab(currentTab);
    		
			if( m_currentTab.getView() instanceof WebView ) {
	            WebView wv = (WebView) m_currentTab.getView();
	            if( wv != null) {
	            	// The frame is emptied first so it only ever holds the selected tab's view.
	            	m_browserFrame.removeAllViewsInLayout();
	            	wv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	            	m_browserFrame.addView(wv);
	            	
					this.m_addressEdit.setText(m_currentTab.getUrl());
		            setIcon(m_currentTab.getFavicon());
		            
		            // Long presses on the page now reach this activity's onCreateContextMenu,
		            // which adds the link and password items.
		            registerForContextMenu(wv);
		            wv.requestFocus();
	            }
	            // The progress bar is reset even when the tab has no view yet, so a stale bar from
	            // the previous tab is not shown.
	            m_progressBar.setProgress(0);
			}
	    	
	    	
	    	Log.d(TAG, "Switched to active tab: " + m_currentTab.getTitle());
    	}
    }
    
    void  openInNewTab(String url) {
        m_browserTabs.openInNewTab(url);
        //switch down the list to the tab that's open;
        switchBrowserTab(m_browserTabs.size()-1);
        m_adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onLowMemory() {
    	Log.w(TAG, "onLowMemory");
    	// On memory pressure, only the oldest tab is deactivated; the current tab stays in the
    	// frame.
    	m_browserTabs.deactivateOldestTab();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon ) {
    	m_addressEdit.setText(url);
    	// The favicon is drawn at 16 by 16 pixels on the left of the address field, the same size
    	// setIcon uses.
    	Drawable img = new BitmapDrawable(favicon);
        img.setBounds(0, 0, 16, 16);
        m_addressEdit.setCompoundDrawables(img, null, null, null);
    }

    /**
     * Runs after each page load. It resets the progress bar, restores focus to the page, and
     * refreshes the switcher thumbnails.
     */
    public void onPageFinished(WebView wv, SecureBrowserTab sbt, String url ) {
    	m_progressBar.setProgress(0);
    	refreshBrowserButtons();

    	m_addressEdit.setText(url);
    	m_addressEdit.selectAll();
    	wv.requestFocus();

    	// about:blank is matched case-insensitively and the empty URL exactly. Neither is saved,
    	// so blanking a blocked page does not rewrite the saved list.
    	if( url.compareToIgnoreCase("about:blank") != 0 && url.compareTo("") != 0) {
			m_browserTabs.saveListToFile();
    	}
    	setIcon(sbt.getFavicon());
    	
    	m_adapter.notifyDataSetChanged();
    	
    	m_browserTabs.optimizeOpenTabs();
    	if (isPasswordManagementEnabled()) {
            LastPassWrapper.onPageFinished(this, wv);
        }

    	refreshBrowserButtons();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	// The menu is rebuilt from scratch each time it opens. While a full-screen custom view is
    	// visible, it is left empty.
    	menu.clear();

    	if(m_customContent.getVisibility() != View.VISIBLE) {
            if (isPasswordManagementEnabled()) {
                LastPassWrapper.populateOptionMenuItems(this, (WebView)m_currentTab.getView(), menu);
            }
            
            menu.add(0, OPTIONS_MI_SETTINGS, 0, R.string.settings);
            menu.add(0, OPTIONS_MI_HELP, 0, R.string.help);
            menu.add(0, OPTIONS_MI_CLEAR_HISTORY, 0, R.string.browser_clear_history);
    	}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The options below act only when the current tab's view is a WebView. The password helper
        // gets the first chance and returns true if it consumed the item.
        WebView wv = (WebView) m_currentTab.getView();
    	if (wv instanceof WebView) {
    	    if (isPasswordManagementEnabled() && LastPassWrapper.onOptionsItemSelected(this, wv, item)) {
    	        return true;
    	    }

            if (!result) {
    	        int id = item.getItemId();
                if (id == OPTIONS_MI_SETTINGS) {
                    startActivity(new Intent(this, BrowserPrefsActivity.class));
                } else if (id == OPTIONS_MI_HELP) {
                    // The help page opens as a new tab, built from the portal's help location plus
                    // a fixed relative path.
                    openInNewTab(MobilePortal.getHelpLocation(this) + "android/SecureWeb/index.htm");
                } else if (id == OPTIONS_MI_CLEAR_HISTORY) {
                    SiteManager.clearHistory(this);
                }
            }
        }

        // After acting on an item, the method still returns the superclass's result rather than
        // true.
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	WebView wv = (WebView)m_currentTab.getView();
    	// If the current tab has no view, the list's current entry is re-read and focused with the
    	// chrome client so that a view exists before the hit test.
    	if(wv == null) {
	    	m_currentTab = m_browserTabs.getCurrent();
	    	if(m_currentTab.getView() == null) {
	    	    m_currentTab.setFocus(true, m_webChromeClient);
	    	}
	    	wv = (WebView)m_currentTab.getView();
    	}

    	if( wv != null ) {
            HitTestResult result = wv.getHitTestResult();
            // Only a plain link hit gets the open-in-new-tab item. The link's URL becomes the menu
            // header.
            if (result.getType() == HitTestResult.SRC_ANCHOR_TYPE)
            {
                // Menu options for a hyperlink.
                menu.setHeaderTitle(result.getExtra());
                menu.add(0, CONTEXT_ID_OPEN_NEW_TAB, 0, R.string.browser_open_in_new_tab);
            }

            if (isPasswordManagementEnabled()) {
                LastPassWrapper.populateContextMenuItems(this, menu, wv);
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // The password helper sees every selection first; a true result ends handling here.
        if (isPasswordManagementEnabled() && LastPassWrapper.onContextItemSelected(this, item)) {
            return true;
        }
		// First entry in context menu
        if (item.getItemId() == CONTEXT_ID_OPEN_NEW_TAB) {
        	// The hit test is read again at selection time. If the last touch is no longer on a
        	// link, nothing opens.
        	WebView wv = (WebView)(m_currentTab.getView());
        	WebView.HitTestResult result = wv.getHitTestResult();

        	if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
        		String url = result.getExtra();
        		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        		// The URL is routed as a VIEW intent without a "redirect" extra, so handleIntent
        		// opens it in a new tab.
        		handleIntent(intent);
        		m_adapter.notifyDataSetChanged();
        	}
        } else if (item.getItemId() == CONTEXT_ID_BOOKMARKS) {
        	Intent intent = new Intent(this, SiteManagerActivity.class);
        	intent.putExtra("BOOKMARKS", true);
        	startActivity( intent );
        } else if (item.getItemId() == CONTEXT_ID_HISTORY) {
        	Intent intent = new Intent(this, SiteManagerActivity.class);
        	intent.putExtra("HISTORY", true);
        	startActivity( intent );
        } else if (item.getItemId() == CONTEXT_ID_VAULT) {
            Intent intent = new Intent(this, SiteManagerActivity.class);
            intent.putExtra("VAULT", true);
            startActivity( intent );
        } else if (item.getItemId() == CONTEXT_ID_NEW_BOOKMARK) {
        	SiteManager.addBookmark(this, m_currentTab.getTitle(), m_currentTab.getUrl(), m_currentTab.getOriginalUrl(), m_currentTab.getFavicon());
        	Toast.makeText(this, R.string.browser_bookmark_added, Toast.LENGTH_LONG).show();
        } else if (item.getItemId() == CONTEXT_ID_SHARE) {
        	SiteManager.shareSite(this, m_currentTab.getTitle(), m_currentTab.getUrl());
        } else if (item.getItemId() == CONTEXT_ID_START_PAGE) {
        	BrowserPreferences.setStartPage(this, m_currentTab.getUrl());
        } else if (item.getItemId() == CONTEXT_ID_OPEN_NEW) {
            String startPage = BrowserPreferences.getStartPage(this);
            openInNewTab(startPage);
        } else if (item.getItemId() == CONTEXT_ID_CLOSE_CURRENT) {
        	// The tab is switched away from before it is closed, so m_currentTab never points at a
        	// closed tab. For example, closing index 2 of three entries first shows index 1,
        	// following switchBrowserTab's past-the-end rule, then closes index 2.
        	int tabNumber = m_currentTab.getIndex();
        	switchBrowserTab(tabNumber+1);
        	m_browserTabs.closeTab(tabNumber);
        	
        	refreshBrowserButtons();
        	m_adapter.notifyDataSetChanged();
        } else if (item.getItemId() == CONTEXT_ID_CLOSE_ALL) {
        	CloseAllTabs();
        } 

        return super.onContextItemSelected(item);
	}
    
    /**
     * The loop count is fixed from the starting size: size minus one iterations, each switching
     * off the current tab and then closing it by its old index.
     */
    private void CloseAllTabs() {
    	for(int i = m_browserTabs.size()-1; i > 0; i--) {
    		int tabNumber = m_currentTab.getIndex();
            switchBrowserTab(tabNumber+1);
            m_browserTabs.closeTab(tabNumber);
    	}
    	
        refreshBrowserButtons();
        m_adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onContextMenuClosed(Menu menu) {
        if(isPasswordManagementEnabled()) {
            LastPassWrapper.onContextMenuClosed(this, menu);
	    }
    }
    
    /**
     * Works from any view attached to the window, because the window token is what identifies the
     * keyboard's target.
     */
    public static void hideKeyboard(View v) {
    	
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
        		Context.INPUT_METHOD_SERVICE);
        
        if ( imm != null ) {
        	imm.hideSoftInputFromWindow( v.getWindowToken(),0);
        }
    }
    
    /**
     * The icon goes at the left of the address field at 16 by 16 pixels. The field's other three
     * drawable slots are cleared.
     */
    void setIcon(Bitmap icon) {
    	if(icon != null) {
        	Drawable img = new BitmapDrawable(icon);
            img.setBounds(0, 0, 16, 16);
            m_addressEdit.setCompoundDrawables(img, null, null, null);
    	} else {
    		Drawable img = new BitmapDrawable(icon);
            img.setBounds(0, 0, 16, 16);
            m_addressEdit.setCompoundDrawables(img, null, null, null);
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is tried in order. First it leaves a full-screen custom view, repeating
        // onHideCustomView's steps. Next it goes back in page history. Failing both, it hides the
        // switcher, resets the password re-prompt timer, and closes the current tab after
        // switching away from it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(m_customContent.getVisibility() == View.VISIBLE) {
                m_customView.setVisibility(View.GONE);
                m_customContent.removeView(m_customView);
                m_customView = null;
                m_customContent.setVisibility(View.GONE);
                m_customCallback.onCustomViewHidden();
                m_browserContent.setVisibility(View.VISIBLE);
                return true;
            }
        	if(m_currentTab.goBack()) return true;
            if(m_gallery.getVisibility()== View.VISIBLE) {
            	m_gallery.setVisibility(View.GONE);
            }
            if (isPasswordManagementEnabled()) {
                LastPassWrapper.resetRepromptTimer();
            }
            int tabNumber = m_currentTab.getIndex();
        	switchBrowserTab(tabNumber+1);
        	m_browserTabs.closeTab(tabNumber);
        }
        // After a tab is closed, the key still reaches the superclass, so its default BACK
        // handling also runs.
        return super.onKeyDown(keyCode, event);
	}

	/**
	 * Supplies the switcher's thumbnails. The count and items come from the outer activity's tab
	 * list, and the constructor only stores the context.
	 */
	public class BrowserTabAdapter extends BaseAdapter {

        /**
         * The parent context
         */
        private Context m_context;

        public BrowserTabAdapter(Context context, BrowserTabList webViews) {
            m_context = context;
        }

        public int getCount() {
            return m_browserTabs.size();
        }

        public Object getItem(int position) {
            // The item and its ID are both just the position. Callers map positions back to tabs
            // through switchBrowserTab.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Lets go of the thumbnail before the view is reused for another tab. The bitmap stays
         * the tab's own, which draws it again later, so it is not recycled here.
         */
        private void recycleDrawable(ImageView i){
        	i.setImageDrawable(null);
            System.gc();
        }
        
        /**
         * A recycled view is reused only if its class is exactly LinearLayout; otherwise a new 300
         * by 175 cell is inflated. A position no longer in the list throws
         * IndexOutOfBoundsException, which is caught and yields null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	try{
        		
        		LinearLayout layout = null;
        		BrowserTab tab = (BrowserTab) m_browserTabs.getList().get(position);
	        	if (tab != null) {
	            String inflater;
	            LayoutInflater vi;
	
	            if (convertView != null && convertView.getClass() == LinearLayout.class) {
	                layout = (LinearLayout)convertView;
	            } else {
	                layout = new LinearLayout(m_context);
	                try{
		                layout.setLayoutParams(new Gallery.LayoutParams(300, 175));
		                
		                inflater = Context.LAYOUT_INFLATER_SERVICE;
		                vi = (LayoutInflater)m_context.getSystemService(inflater);
		                vi.inflate(R.layout.secure_web_switcher_item, layout, true);
	                }catch(IndexOutOfBoundsException e){
	                	return null;
	                }
	            }
	
	            ImageView thumbnail = (ImageView)layout.findViewById(R.id.thumbnail);
	            // Clearing the old drawable first means a reused cell never shows the previous
	            // tab's thumbnail when this tab has none.
	            recycleDrawable(thumbnail);
	            BitmapDrawable bmp = tab.getThumbnail();
	            if(bmp!=null) {
	                    thumbnail.setImageDrawable(bmp);
	                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(300, 140));
	                    thumbnail.setScaleType(ScaleType.CENTER_CROP);
	            }
	            
	            ImageView icon = (ImageView)layout.findViewById(R.id.swv_favicon);
	            TextView title = (TextView)layout.findViewById(R.id.swv_title);
	            // Real page tabs show their favicon at 32 by 32 and get a close icon. Any other
	            // entry shows the new-tab icon on a coloured row with the close icon hidden.
	            if( tab instanceof SecureBrowserTab  ) {
	            	Bitmap favicon = tab.getFavicon();
                    icon.setLayoutParams(new TableRow.LayoutParams(32, 32));
                    icon.setImageBitmap(favicon);		            
	            } else {
		            	icon.setImageResource(R.drawable.btn_browser_newtab_normal);
		            	TableRow row = (TableRow)layout.findViewById(R.id.swv_row);
		            	row.setBackgroundColor(Color.parseColor("#96bf36"));
	            }
	
	            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	
	            title.setTextColor(Color.BLACK);
	            title.setText(tab.getTitle());
	            
	            ImageView closeButton = (ImageView)layout.findViewById(R.id.swv_close);
	            if( tab instanceof SecureBrowserTab) {
	            	closeButton.setImageResource(R.drawable.btn_browser_close_normal);
                    // The tab is stored in the view's tag, because a recycled cell's listener must
                    // act on the tab it currently shows.
                    closeButton.setTag(tab);
                    closeButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                        	SecureBrowserTab sbt = (SecureBrowserTab)v.getTag();
                        	int x = sbt.getIndex();
                        	// Closing the visible tab first moves to the next index, as the
                        	// context menu does. Closing a background tab removes it directly by
                        	// its own index.
                        	if(m_currentTab.getIndex() == sbt.getIndex()) {
                        		int tabNumber = m_currentTab.getIndex();
								switchBrowserTab(tabNumber+1);
								x = tabNumber;
			        		}   	
                        	m_browserTabs.closeTab(x);
                        	refreshBrowserButtons();
                        	m_adapter.notifyDataSetChanged();
                        	// With fewer than two entries, only the new-tab entry could remain, so
                        	// the switcher is hidden.
                        	if(m_browserTabs.size()<2){
                        		m_gallery.setVisibility(View.GONE);
                        	}
                        }
                    });
	            } else {
	            	
	            	closeButton.setVisibility(View.GONE);
	            }
	        }
            return layout;
        }catch(IndexOutOfBoundsException e){}
            return null;
        }
    }
	
    /**
     * Connects page events to the activity's views: progress bar, address icon, full-screen video,
     * location prompts and new-window requests. m_videoProgressView is created once and reused.
     */
    final class SecureWebChromeClient extends WebChromeClient implements OnCompletionListener, OnErrorListener
    {
    	private View m_videoProgressView;

    	@Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress); 
            // Hide the progress bar after a finished load
         	m_progressBar.setProgress(newProgress);
         	// At 100 the bar is set back to 0, so it appears empty once a load completes.
         	if(newProgress==100)m_progressBar.setProgress(0);
        }
    	
    	@Override
    	public void onReceivedTitle(WebView view, String title) {
    	    super.onReceivedTitle(view, title);

    	    view.getUrl();
    	}

    	@Override
    	public void onReceivedIcon(WebView view, Bitmap icon) {
    	    super.onReceivedIcon(view, icon);
    	    
            // Every icon the client receives is shown in the address field.
            setIcon(icon);
    	}
    	
        @Override
        public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
            boolean didSpecialHandling = false;
            // Only this exact URL and message pair is confirmed silently and reported as handled.
            // Any other alert returns false, so the WebView's default alert runs.
            if (url.equals("http://www.google.com/") &&
                    message.equals("TypeError: Result of expression 'S.b.a' [null] is not an object.")) {
                result.confirm();
                didSpecialHandling = true;
            }
            return didSpecialHandling;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The dialog cannot be cancelled, so the callback is always answered by one of the two
            // buttons. The third argument, false, means the choice is not remembered for the
            // origin.
            if (callback != null) {
                DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.invoke(origin, true, false);
                    }
                };

                DialogInterface.OnClickListener blockListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.invoke(origin, false, false);
                    }
                };

                Dialog d = new AlertDialog.Builder(SecureWebActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(origin)
                        .setMessage("This site wants to use your location.")
                        .setPositiveButton(R.string.allow, allowListener)
                        .setNegativeButton(R.string.block, blockListener)
                        .setCancelable(false)
                        .create();
                d.show();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) 
        {
            // Browser content is hidden before the duplicate check. A second request is refused at
            // once through its own callback, while the first view stays shown.
            m_browserContent.setVisibility(View.GONE);
            
            if (m_customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            
            m_customContent.addView(view);
            m_customView = view;
            m_customCallback = callback;
            m_customContent.setVisibility(View.VISIBLE);
            
            // If the view is a frame whose focused child is a VideoView, playback starts
            // immediately and this client receives its completion and error events.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                    video.start();
                }
            }
        }

        @Override
        public void onHideCustomView()
        {
            // Does nothing if the back key already removed the view, so onCustomViewHidden is not
            // called twice.
            if (m_customView == null) {
                return;
            }

            m_customView.setVisibility(View.GONE);
            m_customContent.removeView(m_customView);
            m_customView = null;
            m_customContent.setVisibility(View.GONE);
            m_customCallback.onCustomViewHidden();
            
            m_browserContent.setVisibility(View.VISIBLE);
        }
        
        @Override
        public View getVideoLoadingProgressView() {
            // Inflated on first use with no parent, then the same view is returned on every later
            // call.
            if (m_videoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(SecureWebActivity.this);
                m_videoProgressView = inflater.inflate(R.layout.video_loading, null);
            }

            return m_videoProgressView;
        }

        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "Video complete");
        }

        /**
         * Returning false marks the error as unhandled, which makes the MediaPlayer go on to call
         * onCompletion.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        /**
         * Opens a tab with a null URL, shows it, and hands its WebView back through the transport.
         * sendToTarget tells the requesting page that the window is ready.
         */
        private void createWindow(Message resultMsg) {

            m_browserTabs.openInNewTab(null);
            switchBrowserTab(m_browserTabs.size() - 1);

            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView((WebView) (m_currentTab.getView()));
            resultMsg.sendToTarget();
        }

        @Override
        public boolean onCreateWindow(WebView view,
                                      boolean dialog,
                                      boolean userGesture,
                                      final Message resultMsg) {
            // Windows opened by a user gesture are created at once. Others wait for the user's
            // answer, and the method still returns true so the WebView waits for the message.
            if (userGesture) {
                createWindow(resultMsg);
            }
            else {
                // Popup
                DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        createWindow(resultMsg);
                    }
                };

                DialogInterface.OnClickListener blockListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Send empty message to block the request.
                        resultMsg.sendToTarget();
                    }
                };

                Dialog d = new AlertDialog.Builder(SecureWebActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.popup_window_attempt)
                        .setPositiveButton(R.string.allow, allowListener)
                        .setNegativeButton(R.string.block, blockListener)
                        .setCancelable(false)
                        .create();
                d.show();
            }
            return true;
        }
    }
    
    String getSearchUrl(String searchString) {
        String result = null;
        try {
            String provider = BrowserPreferences.getSearchProvider(getApplicationContext());
            // The query is form-encoded and appended to the provider prefix, so "a b" becomes the
            // prefix followed by "a+b". UTF-8 is always available, so the empty catch never runs
            // in practice.
            result = provider + URLEncoder.encode(searchString,"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return result;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the user-agent preference is handled. All tabs are deactivated, then the current
		// tab's index is switched to again, so the frame shows that tab's view afresh.
		if( key.compareToIgnoreCase("PREF_BROWSER_USER_AGENT" ) == 0 ) {
			m_browserTabs.deactivateAllTabs();
			if( m_currentTab instanceof SecureBrowserTab ) {
				switchBrowserTab( m_currentTab.getIndex());
			}
		}
	}

    @Override
    public boolean urlWillBlock(String url, UrlClassificationEnum securityClassification) {
        // See urlBlocked() - we'll navigate there when this event is noticed.
        return true;
    }

    @Override
    public void urlBlocked(String url, UrlClassificationEnum classification) {
        Log.w(TAG, "Blocking: " + url);
        // The current tab is blanked whatever tab produced the blocked request, and the cast
        // assumes its view is a WebView.
        WebView wv = (WebView) m_currentTab.getView();
        wv.loadUrl("about:blank");

        // Normalized form of the blocked url.
        String normalizedUrl = SecureWebBrowsing.normalizeUrl(url);

        Intent intent = new Intent(this, SafeBrowsingAlertActivity.class);
        // NEW_TASK lets the alert start from this listener callback as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("result", classification);
        intent.putExtra("url", normalizedUrl);
        // The alert receives both forms of the address: the normalized one for display and the
        // original as requested.
        intent.putExtra("originalUrl", url);
        intent.putExtra("secureWeb", true);
        startActivity( intent );

        MobilePortalActivities.websiteBlocked( this, url );

        // Only the normalized URL is sent with the analytics event; the classification is not
        // included.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", normalizedUrl);

        Flurry.onEvent("Secure Browsing: URL Detection", params);
    }

    @Override
    public boolean urlClassified(String url, UrlClassificationEnum securityClassification,
                                 UrlCategory[] urlCategories, int riskIndex) {
        // Returns true for every classification and takes no action here; blocking is driven by
        // urlWillBlock and urlBlocked.
        return true;
    }
}
