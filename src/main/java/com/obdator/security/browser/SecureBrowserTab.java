/*
 * Runs one browser tab around an Android WebView, acting as its WebViewClient and keeping the
 * tab's url, title, favicon and a saved thumbnail image so the tab can be saved to JSON and
 * rebuilt. The WebView is created when the tab gains focus in setFocus (or on request in getView)
 * and destroyed in deactivate; afterwards the cached fields answer the getters. The m_connected
 * flag, set by connect and cleared by disconnect, decides whether page-start and page-finish
 * events reach the owning SecureWebActivity. Thumbnails are drawn from the page into a file under
 * the app's data directory, then read back as a 300-pixel-wide strip. Dialogs for SSL errors, form
 * resubmission and HTTP auth are built inside posted runnables.
 */
package com.obdator.security.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdator.engine.SecureWebBrowsing;
import com.obdator.security.AppPreferences;
import com.obdator.security.Log;
import com.obdator.security.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the WebViewClient of the WebView it creates; onDownloadStart here only logs, since
 * shouldOverrideUrlLoading installs m_downloadManager as the view's download listener.
 */
public class SecureBrowserTab extends WebViewClient implements BrowserTab, DownloadListener {
	private final static String TAG = "WebrootSecurity";
	private SecureWebActivity m_swa = null;
	private Handler m_handler = null;
	private BrowserTabList m_tabList = null;
	/**
	 * Initialize replaces this default with the configured start page.
	 */
	private String m_url = "about:blank";
	private String m_originalUrl = "about:blank";
	private String m_title = null;
	private Bitmap m_favicon = null;
	private Context m_context = null;
	/**
	 * Stays -1 until setIndex assigns the tab's position.
	 */
	private int m_index = -1;
	private boolean m_isActive = false;
	/**
	 * Set by update after each page load and cleared once refreshThumbnail captures or skips an
	 * about: page.
	 */
	private boolean m_isThumbnailDirty = false;
	private Date m_lastRefresh = new Date();
	private WebView m_webView;
	/**
	 * Initialize sets a random UUID so each tab has its own thumbnail file; fromJSON replaces it
	 * with the saved "thumb" name so a restored tab finds its old file.
	 */
	private String m_thumbnailFilename = null;
	LoginDialog m_loginDialog = null;
	/**
	 * Cleared while loadThumbnailFromFile reads the file and set again afterwards; every change
	 * saves the tab list.
	 */
	private boolean m_thumbnailSafe = true;
    private BitmapDrawable m_thumbnail;
    private DownloadManager m_downloadManager;
    /**
     * Read and written only through synchronized methods (connected, connect, disconnect).
     */
    private boolean m_connected;
    /**
     * Static, so all tabs share the resolved methods, but the per-instance m_methodsLoaded flag
     * makes each tab repeat the lookup once.
     */
    private static Method m_onPauseMethod = null;
    private static Method m_onResumeMethod = null;
    private boolean m_methodsLoaded = false;
    /**
     * True when the page started on an https url; onLoadResource clears it on the first non-https
     * resource, and only onPageStarted sets it again.
     */
    boolean m_isSecure;
    
    // constructors ////////////////////////////////////////////////////////////
	public SecureBrowserTab(SecureWebActivity context, BrowserTabList tabList) {
		// A new tab starts at the start page with no WebView until it gains focus.
		Initialize(context, tabList);
    }
	
	/**
	 * Restores a tab saved by toJSON; fromJSON runs after Initialize so the saved url and
	 * thumbnail name replace the defaults.
	 */
	public SecureBrowserTab(SecureWebActivity context, JSONObject obj, BrowserTabList tabList) {
		Initialize(context, tabList);	
		fromJSON(obj);
		// fromJSON clears m_thumbnailSafe before reading "title" and "safe", so it stays false if
		// either key is missing or "safe" is false; then the saved file is deleted instead of
		// decoded.
		if (m_thumbnailSafe) {
			m_thumbnail = loadThumbnailFromFile();
		} else {
			File f = new File(getThumbnailDir().getAbsolutePath() + "/" + m_thumbnailFilename + ".png");
			f.delete();
		}
	}
	
	/**
	 * m_context must be set first because the favicon decode and the start-page lookup both use
	 * it.
	 */
	private void Initialize(SecureWebActivity context, BrowserTabList tabList) {
	    m_context = context;
	    m_swa = context;
	    m_index = -1;
	    m_tabList = tabList;
	    m_favicon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.favicon_blank);
	    m_thumbnailFilename = UUID.randomUUID().toString();
	    m_downloadManager = new DownloadManager(context, context.getHandler());
	    m_handler = m_swa.getHandler();
	    String start = BrowserPreferences.getStartPage(m_context);
        m_url = start;
	}
	
	public void setUrl(String url) {
		m_url = url;
	}

	/**
	 * Called from onPageFinished to copy the live WebView state into the cached fields.
	 */
	public void update() {
		try {
			m_title = m_webView.getTitle();
			if (m_webView.getFavicon() != null) {
			    m_favicon = m_webView.getFavicon();
			}
			m_url = m_webView.getUrl();
			// Without an original url from the WebView, the current url is used, so getOriginalUrl
			// never returns an outdated value after a load.
			if (m_webView.getOriginalUrl() == null) {
			    m_originalUrl = m_url;
			} else {
			    m_originalUrl = m_webView.getOriginalUrl();
			}
			m_lastRefresh = new Date();
			m_isThumbnailDirty = true;
			// A disconnected (background) tab is snapshotted right away; a connected tab waits
			// until getThumbnail or losing focus.
			if (!connected()) {
				refreshThumbnail();
			}
		} catch (Exception e) {
			Log.e(TAG, "SecureBrowserTab.update: ", e);
		}
		Log.d(TAG, "Page loaded: " + m_title);
	}
	public void deactivate() {
		Log.d(TAG, "Deactivating Page: " + m_title);
		// Caches url, title and favicon before destroying the view so the getters still answer;
		// the favicon may become null, which getFavicon replaces with the blank icon.
		if (m_isActive) {
			m_isActive = false;
			m_url = m_webView.getUrl();
			m_title = m_webView.getTitle();
			m_favicon = m_webView.getFavicon();
			m_webView.destroy();
			m_webView = null;
			System.gc();
		}
	}
	
	@Override
	public void setFocus(boolean value, SecureWebActivity.SecureWebChromeClient webChromeClient) {
		// Captures the thumbnail before pausing so the snapshot comes from the still-live view.
		if (!value) {			// was active
			refreshThumbnail();
			disconnect();	// to suppress onPageFinished
			doOnPause();
			if(m_webView != null) {
				m_webView.setWebChromeClient(webChromeClient);
			}
		} else {
	        // connect runs before reactivate loads the url, so events from that load are forwarded
	        // to the activity.
	        if (!isActive()) {
	        	initializeWebView();
				connect();
				m_webView.setWebChromeClient(webChromeClient);
	        	reactivate();
	        } else {
	        	connect();
				m_webView.setWebChromeClient(webChromeClient);
	        	doOnResume();
	        }
		}
	}
	
	/**
	 * The tab is marked active before loading, so getUrl and getTitle read from the live view
	 * during the load; a null url leaves the view empty.
	 */
	private void reactivate() {
		m_isActive = true;
		if(m_url!=null){
			m_webView.loadUrl(m_url);
		}
	}

    /**
     * Password and form-data saving are turned off; JavaScript, plugins, zoom, DOM storage and
     * multiple windows are turned on.
     */
    private void initializeWebView() {
		Log.d(TAG, "Activating Page: " + m_title);
		m_webView = new WebView(m_context);
		m_webView.setFocusable(true);
		m_webView.setWebViewClient(this);
		WebSettings webSettings = m_webView.getSettings();
	    webSettings.setSavePassword(false);
	    webSettings.setSaveFormData(false);
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setPluginsEnabled(true);
	    // PluginState exists only from API level 8, hence the check against 7.
	    if (Build.VERSION.SDK_INT > 7) webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND); 
	    webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setSupportMultipleWindows(true);  // support window.open
	    String userAgent = BrowserPreferences.getUserAgent(m_context);
        // The preference value "default", in any case, keeps the WebView's own user agent.
        if (!userAgent.equalsIgnoreCase("default")) 
            webSettings.setUserAgentString(userAgent);

	    // setLoadWithOverviewMode is looked up by reflection; ignore it where unavailable
	    try {
	    	Class.forName("android.webkit.WebSettings").getMethod("setLoadWithOverviewMode", boolean.class).invoke(webSettings, true);
	    } catch(Throwable e) {}

		// Requests focus on touch down and up so the view holds input focus; returning false lets
		// the WebView still handle the touch itself.
		m_webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

	    // Resolves onPause and onResume by reflection for doOnPause and doOnResume.
	    loadMethods();
    }
	
	@SuppressWarnings("all")
	private void refreshThumbnail() {
			// Case-insensitive match of the first 6 characters, so "ABOUT:blank" also counts and
			// such pages never get a thumbnail.
			if (m_url!=null && m_url.regionMatches(true, 0, "about:", 0, 6))
			{
				m_isThumbnailDirty = false;	
			}

	    // Only an active tab has a view to draw from; an inactive tab keeps its last thumbnail.
	    if (m_isActive && m_isThumbnailDirty) {
	        m_thumbnail = getCurrentThumbnail();
	        m_isThumbnailDirty = false;
	    }
	}
	
	/**
	 * Draws the top 600 rows of the page at full page width; for example a 980 by 4000 page gives
	 * a 980 by 600 bitmap, which is written and then read back through loadThumbnailFromFile.
	 */
	private BitmapDrawable getCurrentThumbnail() {
		Log.d(TAG, "Refreshing thumbnail: " + m_title);
		File dir = getThumbnailDir();
		String dataDir = dir.getAbsolutePath();
		Picture picture = m_webView.capturePicture();
		
		if (picture != null) {
			int width = picture.getWidth();
			int height = picture.getHeight();
			Bitmap bmp;
			
			// An empty picture writes nothing, so any earlier file for this tab is returned
			// instead.
			if (height > 0 && width > 0) {
				int snapHeight = 600;
				bmp = Bitmap.createBitmap(width, snapHeight, Bitmap.Config.RGB_565);
				Canvas c = new Canvas(bmp);

				c.drawPicture(picture);

				System.gc();
				
				try {
					FileOutputStream out = new FileOutputStream(String.format(dataDir + "/%s.png", m_thumbnailFilename));
					// Encoded as JPEG at quality 10 despite the .png name; the same name is used
					// everywhere the file is loaded or deleted.
					bmp.compress(Bitmap.CompressFormat.JPEG, 10, out);
					out.close();
					bmp.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		System.gc();
		return loadThumbnailFromFile();
	}

	
	/**
	 * Returns null when the directory or file is missing or decoding fails; getThumbnail replaces
	 * null with a blank image.
	 */
	private BitmapDrawable loadThumbnailFromFile() {
		BitmapDrawable result = null;
		File dir = getThumbnailDir();
		String dataDir = dir.getAbsolutePath();
		
		setThumbnailSafe(false);
		
		if (dir.exists()) {		
			File f = new File(String.format(dataDir + "/%s.png", m_thumbnailFilename));
			if (f.exists()) {
				try {
					Log.v(TAG, "loading bitmap: " + f.getAbsolutePath());
					// The scaler targets width 300 and the crop keeps at most the top 140 rows: a
					// scaled 300 by 184 image gives 300 by 140, a 300 by 90 image stays 300 by 90.
					int w = 300,h = 140;
					BitmapScaler scaler = new BitmapScaler(m_context, f, w);
					Bitmap bmp = scaler.getScaled();
					if (bmp.getHeight() < 140) {
                        h = bmp.getHeight();
                    }
					Bitmap subImage = Bitmap.createBitmap(bmp, 0, 0, w, h); // keep only the top part of the thumbnail
					result = new BitmapDrawable(subImage);				
				} catch (IOException e) {
					Log.d(TAG, "error loading bitmap: " + f.getAbsolutePath(), e);
					result = null;
				} 
			}
		}
		setThumbnailSafe(true);

		Log.d(TAG, "Refreshed thumbnail: " + m_title);
		return result;
	}
	
	/**
	 * Thumbnails live in a "thumb" folder under the app's data directory, created on first use.
	 */
	private File getThumbnailDir() {
		String dataDir = m_context.getApplicationInfo().dataDir;
		dataDir += "/thumb";
		File dir = new File(dataDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	

	/**
	 * Needs an existing WebView, created by setFocus(true) or getView.
	 */
	public void loadUrl(String url) {
		m_webView.loadUrl(url);
		m_webView.requestFocus();
	}
	
	@Override
	public boolean canGoForward() {
	    boolean result = false;
	    // Null-safe, so a deactivated tab simply reports no history.
	    if (m_webView != null && m_webView.canGoForward()) {
	        result = true;
	    }
		return result;
	}
	@Override
	public boolean canGoBack() {
	    boolean result = false;
	    if (m_webView != null && m_webView.canGoBack()) {
	        result = true;
	    }
		return result;
	}
	@Override
	public boolean goBack() {
		boolean result = false;
		// Returns whether a navigation was started, letting the caller handle back itself
		// otherwise.
		if (canGoBack()) {
			m_webView.goBack();
			result = true;
		}
		return result;
	}
	@Override
	public boolean goForward() {
		boolean result = false;
		if (canGoForward()) {
			m_webView.goForward();
			result = true;
		}
		return result;
	}
	
	@Override
	public String getOriginalUrl() {
	    return m_originalUrl;
	}
	
	/**
	 * Returns true only when a thumbnail file existed and was deleted; the WebView is destroyed
	 * either way.
	 */
	@Override
	public boolean close() {
		boolean result = false;
		
		File dir = getThumbnailDir();
		File file = new File(dir.getAbsolutePath() + "/" + m_thumbnailFilename + ".png");
		if (file.exists()) {
		    result = file.delete();
		}
		if (m_webView != null) {
		    m_webView.destroy();
		}
		return result;
	}
	
	/**
	 * Asks the user whether to go on despite the certificate error: yes proceeds, while no,
	 * dismissing the dialog, or failing to show it all cancel the load.
	 */
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		
		final SslErrorHandler h = handler;
		
		final DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				h.proceed();
			}
		};

		final DialogInterface.OnClickListener nolistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				h.cancel();
			}	
		};
		
		
        // SslErrorHandler is itself a Handler, so the dialog is built inside a runnable posted to
        // it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(m_context);
                adb.setMessage(R.string.browser_sslerrorconfirm);
                adb.setPositiveButton(R.string.yes, yeslistener);
                adb.setNegativeButton(R.string.no, nolistener);
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        nolistener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
                try {
                    adb.show();
                } catch (WindowManager.BadTokenException e) {
                    // dialog can't be shown: answer no
                    if (nolistener != null) {
                        try {
                            nolistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        });
	}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.setDownloadListener(m_downloadManager);        
        // Intent-style urls are tried first; only when that declines is the scheme inspected.
        if (startActivityForUrl(url)) {
        	return true;
        }
        // hand urls with non-web schemes to other apps
        if (url != null) {
        	// A url with no colon has no scheme and stays in the WebView.
        	int idx = url.indexOf(':');
        	if (idx != -1) {
        		// For example "mailto:someone" gives "mailto", which is handed to another app;
        		// web, about, inline, javascript and empty schemes stay in the WebView.
        		String scheme = url.substring(0, idx);
        		if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("about")
        				&& !scheme.equals("inline") && !scheme.equals("javascript") && !scheme.equals("")) {
        			try {
        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        				intent.addCategory(Intent.CATEGORY_BROWSABLE);
        				// Clears any explicit component so the intent is resolved only by action,
        				// category and data.
        				intent.setComponent(null);
        				m_context.startActivity(intent);
        				// If no app accepts the url, the exception is dropped and the WebView
        				// loads it via super.
        				return true;
        			} catch (ActivityNotFoundException e) {
        			}
        		}
        	}
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
    
    /**
     * Returns true only when the parsed intent resolves to no activity and names a package; then
     * an app-store search for that package is attempted. A resolvable intent returns false without
     * being started.
     */
    boolean startActivityForUrl(String url)		{
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
            // Parse failure returns false so the caller goes on with its scheme check.
            return false;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (m_context.getPackageManager().resolveActivity(intent, 0) == null) {
            String packagename = intent.getPackage();
            if (packagename != null) {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:"
                        + packagename));
                intent1.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    m_context.startActivity(intent1);
                } catch (ActivityNotFoundException e) {
                    // no app store on the device either
                }
                Log.e(TAG, "startActivityForUrl!");
                return true;
            }
        }
        return false;
    }
    
    private synchronized boolean connected() {
    	return m_connected;    	
    }
  
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon ) {
    	// Events go to the activity only for the connected tab, but the secure flag and url
    	// classification run for every tab.
    	super.onPageStarted(view, url, favicon);
    	if (connected()) {
    		m_swa.onPageStarted(view, url, favicon);
    	}
			m_isSecure = URLUtil. isHttpsUrl(url);
			if (AppPreferences.getBooleanPreference(m_context, "PREF_SHIELDS_SECURE_BROWSING"))
				SecureWebBrowsing.classifyUrl(m_context, url);
    }
    
    @Override
    public synchronized void onPageFinished(WebView wv, String url) {      
      super.onPageFinished(wv,url);
      // update runs first so the cached title, url and favicon are current before the activity is
      // told and history is written.
      update();
		if (connected()) {
			m_swa.onPageFinished(wv, this, url);
		}

		// about: pages are kept out of history, matched the same way as in refreshThumbnail.
		if (!url.regionMatches(true, 0, "about:", 0, 6))
		{
			SiteManager.updateHistoryRecord(m_context, getTitle(), getUrl(), getOriginalUrl(), getFavicon());
			//update favicon icon
			WebIconDatabase db = WebIconDatabase.getInstance();
			db.retainIconForPageUrl(url);
		}
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
    	super.onLoadResource(view, url);
    	// Once any resource is not https the page stays marked insecure until the next
    	// onPageStarted.
    	if (m_isSecure) {
    		if (!URLUtil.isHttpsUrl(url)) {
    			m_isSecure = false;
    		}
    	}
    }
    
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    	super.doUpdateVisitedHistory(view, url, isReload);
    }
    
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		Log.d(TAG,  "download: " + url);
	}
	
    /**
     * Asks whether to resend form data; yes sends the resend message, while no, cancel or a dialog
     * that can't be shown send dontResend.
     */
    @Override
    public void onFormResubmission(WebView view, final Message dontResend,
            final Message resend) {
        final DialogInterface.OnClickListener yeslistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                resend.sendToTarget();
            }
        };

        final DialogInterface.OnClickListener nolistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dontResend.sendToTarget();
            }
        };
        // Posted to the activity's handler so the dialog is built inside a runnable.
        m_handler.post(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder adb = new AlertDialog.Builder(m_context);
                adb.setMessage(R.string.browser_postdataconfirm);
                adb.setPositiveButton(R.string.yes, yeslistener);
                adb.setNegativeButton(R.string.no, nolistener);
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        nolistener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });

                try {
                    adb.show();
                } catch (WindowManager.BadTokenException e) {
                    // dialog can't be shown: answer no
                    if (nolistener != null) {
                        try {
                            nolistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                        } catch (NullPointerException npe) {
                        }
                    }
                }
                    
            }
        });
    }
    
	@SuppressWarnings("deprecation")
	@Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
            final String host, final String realm) {

        // Stored credentials are used only when the handler allows reuse and the WebView returns
        // exactly two strings.
        boolean reuseHttpAuthUsernamePassword = handler
                .useHttpAuthUsernamePassword();
        
        String username = null;
        String password = null;

        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            // With password management enabled the wrapper and context menu run, and the login
            // dialog below is still posted.
            if (SecureWebActivity.isPasswordManagementEnabled(m_context)){
                LastPassWrapper.onReceivedHttpAuthRequest(m_swa, view, handler, host, realm);

				try {
					m_swa.openContextMenu(view);
				} catch (android.view.WindowManager.BadTokenException ignored) {
				}
            }
            m_handler.post(new Runnable() {

			@Override
            public void run() {
                // Only one login dialog is shown at a time across tabs.
                if (!LoginDialog.getIsDisplayed()) {
                    Runnable positive = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String username = m_loginDialog.getUsername();
                                String password = m_loginDialog.getPassword();
                                // The positive action stores the entered credentials in the
                                // WebView and reloads the page rather than calling
                                // handler.proceed.
                                m_webView.setHttpAuthUsernamePassword(host, realm, username, password);
                            } catch (Exception e) {
                                Log.e(TAG, "Error authenticating");
                            }

                            m_loginDialog = null;
                            m_webView.reload();
                        }
                    };

                    Runnable cancel = new Runnable() {
                        @Override
                        public void run() {
                            // Cancel clears the dialog reference and cancels the pending auth
                            // request.
                            m_loginDialog = null;
                            handler.cancel();
                        }
                    };
                    m_loginDialog = new LoginDialog(m_swa);
                    m_loginDialog.show(m_swa, positive, cancel);
                }
            }
        });
        }
    }
    
    @Override
    public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
    	// Errors are only logged; the WebView shows its own error page.
    	Log.e(TAG, String.format("Error (%d): %s loading %s", errorCode, description, failingUrl));
    }
    
	
	// BrowserTab Implementation /////////////////////////////////
	public void fromJSON(JSONObject obj) {
		// Keys are read in order and a missing key stops the rest, leaving earlier values set; a
		// null object keeps the Initialize defaults.
		if (obj != null) {
			try {
				m_url = obj.getString("url");
				m_thumbnailFilename = obj.getString("thumb");
				m_isActive = false;
				m_thumbnailSafe = false;
				m_title = obj.getString("title");
				m_thumbnailSafe = obj.getBoolean("safe");
			} catch (JSONException ignored) {
			}
		}
	}

	/**
	 * Writes the same four keys fromJSON reads; getTitle and getUrl refresh from the live view
	 * first when the tab is active. Returns null on a JSON error.
	 */
	public JSONObject toJSON() {
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put("title", getTitle());
			result.put("url", getUrl());
			result.put("thumb", m_thumbnailFilename);
			result.put("safe", m_thumbnailSafe);
		} catch (JSONException e) {
			Log.e(TAG, "toJSON - JSONException: ", e);
			result = null;
		}
		
		return result;
	}
	
	@Override
	public synchronized void setIndex(int index) {
		m_index = index;
	}
	
	public synchronized void connect() {
		m_connected = true;
	}
	
    public synchronized void disconnect() {
    	m_connected = false;
    }
	
	@Override
	synchronized public int getIndex() {
		return m_index;
	}

	/**
	 * Creates the WebView on first request without loading a url, connecting, or marking the tab
	 * active.
	 */
	@Override
	synchronized public View getView() {
		if (m_webView == null) {
			initializeWebView();
		}
		return m_webView;
	}

	@Override
	synchronized public Date getLastRefresh() {
		return m_lastRefresh;
	}

	@Override
	synchronized public String getUrl() {
		// An active tab reads the live url; an inactive one returns the cached value.
		if (m_isActive) {
			m_url = m_webView.getUrl();
		}
		return m_url;
	}
	
	@Override
	synchronized public String getTitle() {
		if (m_isActive) {
			m_title = m_webView.getTitle();
			
			// for about: urls the url itself is used as the title
			if (m_url!=null && m_url.contains("about:"))	
				m_title = m_url;
		}		
		
		return m_title;
	}
	@Override
	synchronized public Bitmap getFavicon() {
		if (m_isActive) {
		    m_favicon = m_webView.getFavicon();
		}
		// Never returns null: a missing icon is replaced with the bundled blank favicon.
		if (m_favicon == null) {
			m_favicon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.favicon_blank);
		}
		
		return m_favicon;
	}
	
	@Override
	public BitmapDrawable getThumbnail() {
		// Captures a new thumbnail if the tab is active and dirty, and otherwise returns the
		// cached one or a blank image.
		refreshThumbnail();
		if (m_thumbnail == null) {
			m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.thumbnail_blank));
		}
		return m_thumbnail;
	}
	
	@Override
	synchronized public boolean isActive() {
		return m_isActive;
	}
    
    public void doOnPause() {
         // Does nothing when reflection found no method or the view is gone; reflection errors are
         // only logged.
         if ( m_onPauseMethod != null ) { 
             try { 
         		if (m_webView != null) {
         			m_onPauseMethod.invoke(m_webView);
         		}
            } 
             catch(IllegalArgumentException ie) { Log.e("CustomWebView","doOnPause(): " + ie.getMessage()); }
                 catch(IllegalAccessException iae) { Log.e("CustomWebView","doOnPause(): " + iae.getMessage());  }
                 catch(InvocationTargetException ite) { Log.e("CustomWebView","doOnPause(): " + ite.getMessage());  }
        } 
     } 

	public void doOnResume() {
	    if ( m_onResumeMethod != null ) { 
	        try { 
	    		if (m_webView != null) {
	    			m_onResumeMethod.invoke(m_webView);
	    		}
	       } 
	        catch(IllegalArgumentException ie) { Log.e("CustomWebView","doOnResume(): " + ie.getMessage());  }
	            catch(IllegalAccessException iae) { Log.e("CustomWebView","doOnResume(): " + iae.getMessage());  }
	            catch(InvocationTargetException ite) { Log.e("CustomWebView","doOnResume(): " + ite.getMessage());  }
	   } 
	} 

	/**
	 * On failure both methods stay null, which turns pause and resume into no-ops; the lookup is
	 * marked done either way.
	 */
	private void loadMethods() {
		if (!m_methodsLoaded) {
			try {
		        m_onPauseMethod = WebView.class.getMethod("onPause"); 
		        m_onResumeMethod = WebView.class.getMethod("onResume");
		    } catch (SecurityException e) {
		            Log.e("CustomWebView","loadMethods(): " + e.getMessage()); 
		            m_onPauseMethod = null; m_onResumeMethod = null;
		    } catch (NoSuchMethodException nsme) {
		            Log.e("CustomWebView","loadMethods(): " + nsme.getMessage());  
		            m_onPauseMethod = null; m_onResumeMethod = null;
		    }
			m_methodsLoaded = true;
		}
	}

	@Override
	public void setThumbnailSafe(boolean value) {
		// Every call saves the whole tab list, so each thumbnail load saves it twice.
		m_thumbnailSafe = value;
		if (m_tabList != null) {
			m_tabList.saveListToFile();
		}
	}
}
