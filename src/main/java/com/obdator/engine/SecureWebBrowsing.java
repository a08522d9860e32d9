package com.obdator.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.obdator.security.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Secure Web Browsing Engine
 *
 */
public class SecureWebBrowsing {
	/**
	 * Guarded by synchronizing on the list itself. addListener ignores duplicates.
	 */
	private static ArrayList<SecureWebBrowsingListener> m_listeners = new ArrayList<SecureWebBrowsingListener>();
	private static boolean m_blockFromSecureWeb = false;
	/**
	 * The page steps the browser back two history entries.
	 */
	private static final String REDIR_HTML = "<html><head><script type=\"text/javascript\">\n"
			+"window.history.go(-2);\n</script>\n</head><body></body></html>";

	/**
	 * Adds a listener for SecureWebBrowsingEvent events.
	 *
	 * @param listener Instance of an object that implements the SecureWebBrowsingListener interface.
	 */
	public static void addListener(SecureWebBrowsingListener listener) {
		synchronized(m_listeners) {
			int index = m_listeners.indexOf(listener);
			if (index < 0)
				m_listeners.add(listener);
		}
	}


	/**
	 * Blocks navigation to the target url by redirecting the browser to the block page.
	 * This will delete any history entry for the passed-in url.
	 *
	 * @param context Any valid Android Context instance.
	 * @param rawUrl
	 * 			The url for the resource to block
	 */
	public static void blockUrl(Context context, String rawUrl) {
		// The browser is redirected first, then the flag is cleared, then the url is removed from
		// history.
		String blockPage = getBlockPageUrl(context);
		//redirect
		UrlCheckRunnable.redirectBrowser(context, blockPage, false);
		setWasLastBlockFromSecureWeb(false);
		//delete from history
		UrlCheckRunnable.deleteFromHistory(context, null, rawUrl);
	}

	/**
	 * Starts classifying the passed in URL on a background thread.
	 *
	 * @param context Any valid Android Context instance.
	 * @param url The url for the resource to classify.
	 *
	 */
	public static void classifyUrl(Context context, String url) {
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one.
		new Thread(new UrlCheckRunnable(url, context, new Handler(),true)).start();
	}

	public static UrlClassificationEnum classifyUrlSync(Context context, String rawUrl, int errorCode) throws MalformedURLException {

		// Unparseable input throws MalformedURLException before any check runs.
		URL aURL = new URL(rawUrl);
		String path = aURL.toString();
		UrlChecker checker = new UrlChecker();
		
		int ptcResult;
		
		ptcResult = checker.checkUrl(context, path, errorCode).ptcResult;
		
		return toClassification(ptcResult);
	}

	/** The classification of a UrlChecker status code; UrlCheckRunnable maps its results here too. */
	static UrlClassificationEnum toClassification(int ptcResult) {
		UrlClassificationEnum classification = UrlClassificationEnum.Unknown;

		// Codes 0 and 5 both count as Clean. Codes not listed, such as 4 or 7, stay Unknown.
		switch (ptcResult) {
		case 0:
		case 5:
			classification = UrlClassificationEnum.Clean;
			break;
		case 1:
			classification = UrlClassificationEnum.KnownBadPage;
			break;
		case 2:
			classification = UrlClassificationEnum.KnownBadDomain;
			break;
		case 3:
			classification = UrlClassificationEnum.Suspicious;
			break;
		case 6:
			classification = UrlClassificationEnum.Phishing;
			break;
		case 8:
			classification = UrlClassificationEnum.InIgnoreList;
			break;
		}

		return classification;
	}
	
	/**
	 * Adds the passed in url to the memory-only ignore list and redirects to the url.
	 *
	 * @param context Any valid Android Context instance.
	 * @param rawUrl
	 * 			The url for the resource to visit
	 */
	public static void continueToUrl(Context context, String rawUrl) {
		String url = normalizeUrl(rawUrl);
		UrlChecker.addToTemporaryIgnoreList(url, 30000L);
		if(url.startsWith("www.")){
			url = url.substring(4);
			UrlChecker.addToTemporaryIgnoreList(url, 30000L);
		} else {
			url = "www." + url;
			UrlChecker.addToTemporaryIgnoreList(url, 30000L);
		}
		// Redirects to the raw url, not the normalized one.
		UrlCheckRunnable.redirectBrowser(context, rawUrl,false);
	}
	
	/**
	 * Closes both streams after a full copy. Any exception yields false.
	 */
	private static boolean copyFile(InputStream in, OutputStream out){
		try{
			
			byte buffer[] = new byte[4096];
			int numReadBytes;
			while((numReadBytes = in.read(buffer)) > 0){
				out.write(buffer, 0, numReadBytes);
			}
			
			in.close();
			out.close();
			
			return true;
		}catch(Exception e){
			try{
				out.close();
			}catch(IOException closeError){
			}
		}
		
		return false;
	}
	
	public static String getBlockPageUrl(Context context){
		return AppPreferences.getStringPreference(context,"PREF_SECURE_BROWSING_BLOCK_URL");
	}

	/**
	 * Returns true if URL classification is enabled (master Web Protection switch and Secure Web embedded switch are both on).
	 *
	 * @param context Any valid Android Context instance.
	 * @return Boolean indicating if Secure Web Browsing is currently enabled.
	 */
	public static boolean getEnabled(Context context) {
		return AppPreferences.getBooleanPreference(context,"PREF_SHIELDS_SECURE_BROWSING") && ActiveProtection.getMasterSwitchEnabled(context);
	}

	/**
	 * Returns the URL user will be redirected to when blocked.
	 *
	 * @param context Any valid Android Context instance.
	 */
	protected static String getRedirectPageUrl(Context context){
		// Rebuilds the page when the preference is missing, empty, or points to a file that is
		// gone.
		if(!AppPreferences.preferenceExists(context,"PREF_SECURE_BROWSING_REDIR_URL")){
			initializeRedirectionPage(context);
			Logging.d("Initialized protect url");
		} else {
			String redirUrl = AppPreferences.getStringPreference(context,"PREF_SECURE_BROWSING_REDIR_URL");
			File redir = new File(getRedirectUrlName());
			if(redirUrl.equals("") || !redir.exists()){
				initializeRedirectionPage(context);
				Logging.d("Initialized protect url");
			}
		}
		String redirectPage = AppPreferences.getStringPreference(context,"PREF_SECURE_BROWSING_REDIR_URL");
		// If the page still could not be written, falls back to the block page url.
		if(redirectPage.equals("")){
			redirectPage = AppPreferences.getStringPreference(context,"PREF_SECURE_BROWSING_BLOCK_URL");
			Logging.d("no protect url, using block");
		}
		return redirectPage;
	}

	private static String getRedirectUrlName(){
		return Environment.getExternalStorageDirectory().getPath()+"/webroot/protect.html";
	}
	
	/**
	 * Returns true if the last user action was to attempt to navigate to a blocked URL.
	 *
	 * @return Boolean indicating the result of the last attempt to navigate to a blocked URL.
	 */
	public static boolean getWasLastBlockFromSecureWeb() {
		return m_blockFromSecureWeb;
	}

	/**
	 * Writes the redirection page to external storage and stores its url in the preferences.
	 * 
	 * @param context any valid Activity context
	 */
	protected static void initializeRedirectionPage(Context context){
		File redir = new File(getRedirectUrlName());
		try{
			File redirBackup = new File(Environment.getExternalStorageDirectory().getPath()
					+"/webroot/");
			if(!redirBackup.exists()){
				redirBackup.mkdirs();
				Logging.d("webroot directory created at: "+redirBackup.getAbsolutePath());
			}
			
			String html = String.format(REDIR_HTML, AppPreferences.getStringPreference(context,"PREF_SECURE_BROWSING_BLOCK_URL"));
			
			InputStream in = new ByteArrayInputStream(html.getBytes());
			
			if(redir.exists()){
				if(redir.delete())
					Logging.d("deleted existing protect url");
			}
			
			redir.createNewFile();
			String path = getRedirectUrlName();
			// "/mnt/sdcard/webroot/protect.html" becomes "/sdcard/webroot/protect.html". That
			// shorter form is used in the url when it exists.
			path = path.replace("mnt/", "");
			Boolean useSDCard = new File(path).exists();
			OutputStream out = new FileOutputStream(redir);
			if(!copyFile(in, out))
				redir.delete();
			if(redir.exists()){
				AppPreferences.setStringPreference(context,"PREF_SECURE_BROWSING_REDIR_URL", 
					useSDCard?"file://"+path:"file://"+getRedirectUrlName());
				Logging.d("protect url exists");
			}
			
		} catch(IOException e){
			Logging.d("failed to initialize protect page.  will try again, next time");
		}
		
		// Clearing the preference makes getRedirectPageUrl fall back to the block page.
		if(!redir.exists()){
			AppPreferences.setStringPreference(context,"PREF_SECURE_BROWSING_REDIR_URL", "");
		}
	}
	
	/**
	 * Returns a url string with protocol and get request information trimmed off.
	 * 
	 * @param originalUrl
	 * @return the url without protocol and query string
	 */
	public static String normalizeUrl(String originalUrl){
		// normalize it - strip off protocol and the query string
		String normalizedUrl = originalUrl;
		if (originalUrl.contains("http")) {
			int startOfUrl = originalUrl.indexOf("://");
			if (startOfUrl >= 0)
				normalizedUrl = originalUrl.substring(startOfUrl + 3);
		}

		int nextFS = normalizedUrl.indexOf('?');
		if (nextFS >= 0) {
			normalizedUrl = normalizedUrl.substring(0,nextFS);
		}
		return normalizedUrl;
	}
	
	/**
	 * Removes the specified listener so that it no longer receives SecureWebBrowsingEvent events.
	 *
	 * @param listener The listener to stop receiving SecureWebBrowsingEvent events.
	 */
	public static void removeListener(SecureWebBrowsingListener listener) {
		synchronized(m_listeners) {
			m_listeners.remove(listener);
		}
	}

	
	/**
	 * Sets the url users will see when their url classification is blocked.
	 *
	 * @param context Any valid Android Context instance.
	 * @param url The url users will see when their url classification is blocked.
	 */
	public static void setBlockPageUrl(Context context, String url){
		AppPreferences.setStringPreference(context,"PREF_SECURE_BROWSING_BLOCK_URL", url);
		
		// Regenerates the redirect page so its preference is refreshed together with the new block
		// url.
		initializeRedirectionPage(context);
	}

	/**
	 * Sets the address of the URL lookup service that classifies urls.
	 *
	 * @param lookupURL The full url requests are posted to.
	 */
	public static void setLookupURL(String lookupURL) {
		UrlChecker.setLookupURL(lookupURL);
	}

	/**
	 * Turns on and off Secure Web Browsing.
	 *
	 * @param context Any valid Android Context instance.
	 * @param value Boolean indicating if Secure Web Browsing should be on or off.
	 */
	public static void setEnabled(Context context, boolean value) {
		// The service is started before the preference is written.
		startActiveProtectionService(context);
		AppPreferences.setBooleanPreference(context,"PREF_SHIELDS_SECURE_BROWSING", value);
	}
	
	protected static void setWasLastBlockFromSecureWeb(boolean value){
		m_blockFromSecureWeb = value;
	}
	
	private static void startActiveProtectionService(Context context) {
		Intent intent = new Intent(context,ActiveProtectionService.class);
		context.startService(intent);
	}
	
	/**
	 * Synchronously notifies all subscribed listeners that a url has been blocked.
	 *
	 * @param rawUrl The blocked url.
	 * @param classification The url's classification.
	 */
	protected static void tellListenersAboutUrlBlock(String rawUrl, UrlClassificationEnum classification) {
		synchronized(m_listeners){
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					// A listener that throws is removed from the list.
					m_listeners.get(i).urlBlocked(rawUrl, classification);
				} catch (Exception ex) {
					Logging.e("Bad secure web browsing listener encountered", ex);
					m_listeners.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Synchronously notifies all subscribed listeners that a url has been classified.
	 * If any listener returns false, this method will return false and the remaining
	 * listeners are not notified. Otherwise, it will return true.
	 *
	 * @param rawUrl The url.
	 * @param classification The url's classification.
	 * @param categories The url's categories.
	 * @param rate The url's rate.
	 */
	protected static boolean tellListenersAboutUrlClassification(String rawUrl, UrlClassificationEnum classification, UrlCategory[] categories, int rate) {
		boolean result = true;
		synchronized(m_listeners){
			for (int i = 0; i < m_listeners.size(); i++) {
				// Once a listener returns false, the rest are skipped and the result stays false.
				if (!result)
					continue;
				try {
					if (!m_listeners.get(i).urlClassified(rawUrl, classification, categories, rate))
						result = false;
				} catch (Exception ex) {
					Logging.e("Bad secure web browsing listener encountered", ex);
					m_listeners.remove(i);
					i--;
				}
			}
		}
		return result;
	}

	/**
	 * Synchronously notifies all subscribed listeners asking if they want a url to be blocked.
	 * If any listener returns false, this method will return false. Otherwise, it
	 * will return true.
	 *
	 * @param rawUrl The url.
	 * @param classification The url's classification.
	 */
	protected static boolean tellListenersAboutUrlWillBlock(String rawUrl, UrlClassificationEnum classification) {
		synchronized(m_listeners){
			for (int i = 0; i < m_listeners.size(); i++) {
				try {
					// Returns on the first listener that declines, so later listeners are not
					// asked.
					if (!m_listeners.get(i).urlWillBlock(rawUrl, classification))
						return false;
				} catch (Exception ex) {
					Logging.e("Bad secure web browsing listener encountered", ex);
					m_listeners.remove(i);
					i--;
				}
			}
		}
		return true;
	}
	
	/**
	 * Ignores all future navigation to the target url for the specified timeout.
	 * This method adds the target url to the timeout-based memory-only ignore list.
	 *
	 * @param context Any valid Android Context instance.
	 * @param rawUrl The url for the resource to ignore.
	 * @param timeout how long in ms to keep ignoring it
	 * 
	 */
	public static void temporarilyIgnoreUrl(Context context, String rawUrl, long timeout) {
		// Works like continueToUrl, but with the caller's timeout and no redirect.
		String normalizedUrl = normalizeUrl(rawUrl);
		UrlChecker.addToTemporaryIgnoreList(normalizedUrl, timeout);
		
		if(normalizedUrl.startsWith("www.")){
			normalizedUrl = normalizedUrl.substring(4);
			UrlChecker.addToTemporaryIgnoreList(normalizedUrl, timeout);
		} else {
			normalizedUrl = "www." + normalizedUrl;
			UrlChecker.addToTemporaryIgnoreList(normalizedUrl, timeout);
		}
	}
}
