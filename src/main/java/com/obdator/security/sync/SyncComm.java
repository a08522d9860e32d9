/*
 * Signs a user in to the sync service and sends its HTTP requests. The public authenticateViaSkyDb
 * first caches the app's version name for the User-Agent header. It then runs two JSON posts
 * through postToAuthUrl: preauth returns a token and timestamp, and auth sends a SHA-256 digest of
 * the token plus the password hash. The first returned service becomes an AuthResult holding a
 * "WRAuth" header value. Every request goes through executeHttpRequest, which builds a fresh
 * client with 30-second timeouts on each call. The only shared mutable state is the cached version
 * name in m_myVersion.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.util.Base64;

import com.obdator.security.AppPreferences;
import com.obdator.security.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncComm {
	/**
	 * Default sign-in endpoint, used only when the PREF_SYNC_AUTH_URL preference is not set.
	 */
	private static final String SKYDB_AUTH_URL = "https://auth.sync.example/authenticate?v=2.0&t=a";
	
	/**
	 * Supplies per-device headers for requests; executeHttpRequest calls reAuthenticate after a
	 * 401 and, if it returns true, reads getWebRequestAuthHeader again for a single retry.
	 */
	public static interface IConnectParamProvider
	{
		public String getDeviceId();
		public String getWebRequestAuthHeader();
		public String getDeviceInfo();
		public String getServiceUri();
		public boolean reAuthenticate();
	}
	
	/**
	 * Built from one element of the auth response's "services" array; a missing token or
	 * "regionid" key makes the constructor throw JSONException.
	 */
	public static class AuthResult
	{
		private static final String JSON_VOGUE_AUTH_TOKEN = "authenticationtoken";
		private static final String JSON_VOGUE_REGION_ID = "regionid";
		private static final String JSON_SKYDB_AUTH_TOKEN = "cookie";
		public String authToken;
		public String regionId;
		
		public AuthResult(JSONObject authInfo, boolean skyDb) throws JSONException, IOException
		{
			// The token is prefixed with "4:" and Base64-encoded as UTF-16LE, so a token "ab"
			// becomes the 8 bytes of "4:ab" and yields 12 Base64 characters after "WRAuth ".
			authToken = "WRAuth " + encodeToBase64String("4:" + authInfo.getString((skyDb) ? JSON_SKYDB_AUTH_TOKEN : JSON_VOGUE_AUTH_TOKEN));
			// "regionid" is read in both modes, so a skyDb service object must also carry it.
			regionId = authInfo.getString(JSON_VOGUE_REGION_ID);
		}
	}
	
	private static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 30000;
	private static final int HTTP_SOCKET_TIMEOUT_MILLISECONDS = 30000;
	
	/**
	 * Stays null until setMyVersion succeeds or falls back; getMyVersion reports "3.0" meanwhile.
	 */
	private static String m_myVersion = null;
	
	protected static String encodeToBase64String(String s) throws IOException
	{
		// Base64.DEFAULT breaks output into lines every 76 characters, and the replaceAll joins
		// them so the value fits in one header.
		return Base64.encodeToString(s.getBytes("UTF-16LE"), Base64.DEFAULT).replaceAll("\\n", "");  
	}
	
	protected static JSONObject stringToJSONObject(String s) throws JSONException
	{
		// Null or empty text becomes an empty object rather than a JSONException, so a 200
		// response with no body still yields a non-null result.
		if( (s == null) || (s.length() < 1) )
		{
			s = "{}";
		}
		return new JSONObject(s);
	}

	// utility function
    public static String inputStreamToString(InputStream is) throws IOException {
        // readLine strips line terminators and lines are joined with no separator, so "a\r\nb"
        // comes back as "ab"; the reader decodes with the platform default charset.
        String line = "";
        StringBuilder total = new StringBuilder();
        
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        while ((line = rd.readLine()) != null) { 
            total.append(line); 
        }
        
        // Return full string
        return total.toString();
    }
  	
  	private static void logVerbose(String msg) {
  		Log.i("SyncLog",msg);        
  	}
  	
	/**
	 * Pretty-prints JSON when it parses, then logs in 1024-character pieces; a 2500-character
	 * response logs [0,1024), [1024,2048), then the last 452 characters plus a newline.
	 */
	private static void logResponse(String originalResponse) {  		
		// the response will not fit into the logcat
		// if it does not split it
		String response = originalResponse;
	    try {
			JSONObject jResponse = new JSONObject(response);
			// Any parse failure leaves the raw text to be logged unchanged.
			response = jResponse.toString(2);
		} catch (Exception e1) {} 
		
		int substringFrom = 0;
		final int maxLogLength = 1024;
		try {
			for( int remaining = response.length(); remaining > maxLogLength; remaining -= maxLogLength ) {
				String msg2Log = response.substring( substringFrom, substringFrom+maxLogLength );
				logVerbose(msg2Log);
				substringFrom += maxLogLength;
			}
			String msg2Log = response.substring(substringFrom, response.length())+"\n";
			logVerbose(msg2Log);
		} catch( Exception e ) {}
  	}
  	
  	private static void logTraffic(HttpResponse response) {
  	}
  	
  	private static void logTraffic(HttpUriRequest request) {
  	}
  	
	/**
	 * True only for a 401 status after the provider reports a successful re-authentication; a null
	 * response or provider always gives false.
	 */
	private static boolean authError( HttpResponse response, IConnectParamProvider connectParamProvider )
	{
		if((response != null) && (connectParamProvider != null)) 
		{
	        final int statusCode = response.getStatusLine().getStatusCode();
			if( statusCode == HttpStatus.SC_UNAUTHORIZED )
			{
		        return connectParamProvider.reAuthenticate();
			}
		}
		return false;
	}
	
	/**
	 * Retries at most once, so a second 401 is returned to the caller as is.
	 */
	public static HttpResponse executeHttpRequest( HttpUriRequest request, IConnectParamProvider connectParamProvider )
			throws ClientProtocolException, IOException
	{
		HttpResponse result = executeHttpRequest(request);
		if(authError(result, connectParamProvider)) {
			// The old Authorization value must be replaced before resending, since it is the one
			// the server just rejected.
			request.setHeader("Authorization", connectParamProvider.getWebRequestAuthHeader());
			result = executeHttpRequest(request);
		}
		return result;
	}
  	
  	public static HttpResponse executeHttpRequest(HttpUriRequest request)
  			throws ClientProtocolException, IOException        
    {
  		logTraffic(request);
  		HttpResponse result = getNewHttpClient().execute( request );
  		logTraffic(result);
  		return result;
  	}
  	
  	
    /**
     * A new client and connection manager are made for each request; the scheme registry maps only
     * "https" to port 443 through the TLS factory below.
     */
    private static DefaultHttpClient getNewHttpClient() // adds ability to specify connection timeout
    {  
       DefaultHttpClient result = null; 
       try
       {
          KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
          trustStore.load(null, null);

          SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
          // The browser-compatible verifier lets a wildcard certificate name match a host at any
          // subdomain depth.
          sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

          HttpParams params = new BasicHttpParams();
          HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT_MILLISECONDS);
          HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT_MILLISECONDS); 

          SchemeRegistry registry = new SchemeRegistry();
          registry.register(new Scheme("https", sf, 443));

          ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

          result = new DefaultHttpClient(ccm, params);
       }
       catch( Exception pe )
       {}
       
       // Any exception above leaves result null, so this fallback keeps the same timeouts but uses
       // the library's own socket setup.
       if( result == null )
       {
           HttpParams params = new BasicHttpParams();
           HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT_MILLISECONDS);
           HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT_MILLISECONDS); 
    	   result = new DefaultHttpClient(params); 
       }

       return result;
    }
    
    private static String getMyVersion()
    {
    	if(m_myVersion == null)
    	{
    		return "3.0";
    	}
    	else
    	{
    		return m_myVersion;
    	}
    }
    
    /**
     * Only the first call does work; if the package lookup throws, "3.0" is stored, so later calls
     * do not retry the lookup.
     */
    private static void setMyVersion( Context context )
    {
    	if(m_myVersion == null) {
    		try {
				m_myVersion = context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				m_myVersion = getMyVersion(); // default
			}
    	}
    }
    
    /**
     * setHeader replaces existing values, so calling this again, as the retry path does for
     * Authorization, never duplicates headers.
     */
    protected static void setRequiredHeaders(HttpUriRequest request, IConnectParamProvider connectParamProvider)
    {
        request.setHeader("User-Agent", "Example OnlineStorage Client/" + getMyVersion() + " (Android Mobile)");
        request.setHeader("DataServiceVersion", "2.0");
        request.setHeader("MaxDataServiceVersion", "2.0");
        
        // A null provider, as used by postToAuthUrl, sends no Device-Info or Authorization, since
        // no token exists before sign-in.
        if(connectParamProvider != null)
        {
            request.setHeader("Device-Info", connectParamProvider.getDeviceInfo());
            request.setHeader("Authorization", connectParamProvider.getWebRequestAuthHeader());
        }
    	
    }
    
    protected static void setRequiredHeaders(HttpsURLConnection connection, IConnectParamProvider connectParamProvider)
    {
    	// addRequestProperty appends, so calling this twice on one connection sends each header
    	// twice.
    	connection.addRequestProperty("User-Agent", "Example OnlineStorage Client/" + getMyVersion() + " (Android Mobile)");
    	connection.addRequestProperty("DataServiceVersion", "2.0");
    	connection.addRequestProperty("MaxDataServiceVersion", "2.0");
    	
    	if(connectParamProvider != null)
    	{
	    	connection.addRequestProperty("Device-Info", connectParamProvider.getDeviceInfo());
	    	connection.addRequestProperty("Authorization", connectParamProvider.getWebRequestAuthHeader());
    	}
    }

    /**
     * Returns null for any status other than 200; an empty 200 body gives an empty JSONObject, so
     * later getString calls throw and the caller returns null.
     */
    private static JSONObject postToAuthUrl(String url, StringBuilder requestData) throws ClientProtocolException, IOException, IllegalStateException, JSONException
    {
    	JSONObject result = null;
    	
		HttpPost postMethod = new HttpPost(url);
        StringEntity se = new StringEntity(requestData.toString(),"UTF-8");
        se.setContentType("application/json");
        postMethod.setEntity(se);
        
        setRequiredHeaders(postMethod, null); 
        
        postMethod.setHeader("Accept", "application/json");
        postMethod.setHeader("Content-type", "application/json");
        postMethod.setHeader("Accept-Charset", "utf-8");
		HttpResponse response = executeHttpRequest(postMethod);
		
		if(response.getStatusLine().getStatusCode() == 200)
		{
		    result = stringToJSONObject( inputStreamToString( response.getEntity().getContent() ) );
		}

		return result;
    }
    
	
	/**
	 * Returns null when either post fails, "success" is not "true" (case-insensitive), or any key
	 * is missing; every exception is caught here.
	 */
	private static AuthResult authenticateViaSkyDb(String authUrl, String keyCode, String userName, String passwordHash)
	{
		AuthResult authResult = null;
		
		try
		{
			StringBuilder requestData = new StringBuilder();
			
			// get token
			requestData.append("{\r\n");
			requestData.append("\"trans\":\"preauth\",\r\n");
			// JSONObject.quote adds the surrounding quotes and escapes characters, so an address
			// containing a quote cannot break the hand-built JSON.
			requestData.append("\"email\":" + JSONObject.quote(userName) + ",\r\n");
			requestData.append("\"lkey\":" + JSONObject.quote(keyCode.trim()) + "\r\n");
			requestData.append("}");
			JSONObject preauthResult = postToAuthUrl(authUrl, requestData);
			
			if(preauthResult != null)
			{			
				/* The token followed by the password hash is hashed with SHA-256,
				 * the digest is sent Base64 encoded. */
	    		MessageDigest hash = MessageDigest.getInstance("SHA-256");
	    		// The digest covers token + passwordHash in UTF-8, e.g. token "t1" and hash "h"
	    		// hash the bytes of "t1h"; line breaks are stripped as in encodeToBase64String.
	    		String passh = Base64.encodeToString(hash.digest((preauthResult.getString("token") + passwordHash).getBytes("UTF-8")), Base64.DEFAULT).replaceAll("\\n", "");

				// The builder is reused, so it must be cleared before the second request body is
				// written.
				requestData.setLength(0);
			    // post auth request
				requestData.append("{\r\n");
				requestData.append("\"trans\":\"auth\",\r\n");
				requestData.append("\"version\":\"2.0\",\r\n");
				requestData.append("\"lcode\":\"EN\",\r\n");
				requestData.append("\"email\":" + JSONObject.quote(userName) + ",\r\n");
				requestData.append("\"lkey\":" + JSONObject.quote(keyCode.trim()) + ",\r\n");
				requestData.append("\"passh\":\"" + passh + "\",\r\n");
				// The server's "ts" is echoed back unchanged alongside the digest computed from
				// the same preauth response.
				requestData.append("\"ts\":\"" + preauthResult.getString("ts") + "\",\r\n");
				requestData.append("\"services\": [\r\n\"SB\"\r\n]\r\n");

				requestData.append("}");
				JSONObject authResponse = postToAuthUrl(authUrl, requestData);
				
				if(authResponse != null)
				{
					if("true".equalsIgnoreCase(authResponse.getString("success")))
					{
						// Only the first entry of "services" is used; an empty array throws and
						// ends in the catch below.
						return new AuthResult(authResponse.getJSONArray("services").getJSONObject(0), true);
					}
					else
					{
						Log.e("Error authenticating with skyDb: " + authResponse.optString("msg"));
					}
				}
			}
		}
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    
		return authResult;
	}
	
	public static AuthResult authenticateViaSkyDb(Context context, String keyCode, String userName, String passwordHash)
	{
		// Must run before any header is built so the User-Agent carries the installed version name
		// rather than "3.0".
		setMyVersion( context );
		// The sign-in server's URL is a setting; it defaults to SKYDB_AUTH_URL.
		return authenticateViaSkyDb(AppPreferences.getStringPreference(context, "PREF_SYNC_AUTH_URL", SKYDB_AUTH_URL), keyCode, userName, passwordHash);
	}
	
	/**
	 * Sends socket creation to its own TLS context instead of the superclass.
	 */
	private static class MySSLSocketFactory extends SSLSocketFactory 
	{
        /**
         * Created as an instance field initializer, before the constructor body runs, which is why
         * the constructor declares NoSuchAlgorithmException.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) 
        	throws NoSuchAlgorithmException, KeyManagementException,KeyStoreException, UnrecoverableKeyException 
        {
            super(truststore);

            // platform default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,boolean autoClose) throws IOException, UnknownHostException 
        {
            // Both overrides use sslContext's factory, so the empty keystore given to the
            // superclass does not decide which server certificates are accepted.
            return sslContext.getSocketFactory().createSocket(socket, host, port,autoClose);
        }

        @Override
        public Socket createSocket() throws IOException 
        {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
