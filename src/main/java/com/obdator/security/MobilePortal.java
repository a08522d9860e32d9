package com.obdator.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;

import com.obdator.security.LicenseManager.WRLicenseManagerKeycodeAccountMismatch;
import com.obdator.security.LicenseManager.WRLicenseManagerLoginFailed;
import com.obdator.security.LicenseManager.WRLicenseManagerNetworkError;
import com.obdator.security.LicenseManager.WRLicenseManagerUnexpectedError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class MobilePortal
 * 
 *        Provides methods for communicating with Webroot Mobile Portal API.
 * 
 */
public class MobilePortal {
	private static final String TAG = "WebrootSecurity";
	private static String m_portalHost = null;
	private static boolean m_validCredentials = true;
	private static boolean m_useSSL = true;
	private static Object m_credentialMonitor = new Object(); // Guards
																// m_validCredentials

	public static final int ERROR_SUCCESS = 0;

	public static final String MOBILE_PORTAL_HOST = "mobile.portal.example";
	public static final String MOBILE_PORTAL_URL_SSL = "https://%s/api/%s";
	public static final String MOBILE_PORTAL_URL_NON_SSL = "http://%s/api/%s";

	public static final String MOBILE_PORTAL_ADD_ALERT = "add-alert";
	public static final String MOBILE_PORTAL_REMOVE_ALERT = "remove-alert";
	public static final String MOBILE_PORTAL_REMOVE_ALL_ALERTS = "remove-all-alert";
	public static final String MOBILE_PORTAL_ADD_ACTIVITY = "add-activity";
	public static final String MOBILE_PORTAL_CREATE_ACCOUNT = "create-account";
	public static final String MOBILE_PORTAL_ACKNOWLEDGE_COMMAND = "acknowledge-command";
	public static final String MOBILE_PORTAL_LOCATE_RESPONSE = "locate-response";
	public static final String MOBILE_PORTAL_DEVICE_CHECKIN = "device-check-in";
	public static final String MOBILE_PORTAL_UPDATE_KEYCODE = "update-keycode";
	public static final String MOBILE_PORTAL_KILL_SESSION = "kill-session";
	public static final String MOBILE_PORTAL_RESET_PASSWORD = "reset-password";
	public static final String MOBILE_PORTAL_SETTING_CHANGED = "setting-changed";
	public static final String MOBILE_PORTAL_CHANGE_PASSWORD = "change-password";
	public static final String MOBILE_PORTAL_SEND_BATCH = "send-batch";
	public static final String MOBILE_PORTAL_UPDATE_C2DM_REGISTRATION = "update-c2dm-registration";
	public static final String MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE = "retrieve-command-queue";
	public static final String MOBILE_PORTAL_VERIFY_ACCOUNT = "verify-password";


	public static final String ANDROID_PRODUCT_CODE = "30000000";

	public static final int ERROR_FAILURE = 1;
	public static final int ERROR_INVALID_LOGON = 2;
	public static final int ERROR_INVALID_DEVICE = 3;
	public static final int ERROR_INVALID_INSTALLED_PRODUCT = 4;
	public static final int ERROR_INVALID_INPUT_PARAMS = 5;
	public static final int ERROR_INVALID_JSON = 6;
	public static final int ERROR_API_NOT_SUPPORTED = 7;
	public static final int ERROR_EXCEPTIONS = 8;
	public static final int ERROR_UNKNOWN_SMS_COMMAND_ID = 9;
	public static final int ERROR_INCORRECT_SMS_COMMAND_ID = 10;
	public static final int ERROR_INVALID_SMS_COMMAND_SPECIFIER = 11;

	public static final int ERROR_NETWORK_CONNECTIVITY = -1;

	private MobilePortal() {
	}

	public static String getMobilePortal(Context context) {
		// The host is read from preferences once and cached for the process. Later preference
		// writes made outside setMobilePortal are not seen.
		if (m_portalHost == null) {
			m_portalHost = AppPreferences.getStringPreference(context,
					"PREF_MOBILE_PORTAL_HOST", MOBILE_PORTAL_HOST);
		}
		return m_portalHost;
	}

	public static void setMobilePortal(Context context,String portalHost) {
		// Only the in-memory copy is trimmed; the preference keeps the value as passed.
		m_portalHost = portalHost.trim();
		AppPreferences.setStringPreference(context,"PREF_MOBILE_PORTAL_HOST", portalHost);
		Log.i(TAG, "Mobile Portal set to: " + portalHost);
	}

	/**
	 * The SSL choice is held only in memory and starts as true in each process.
	 */
	public static boolean getUseSSL() {
		return m_useSSL;
	}

	public static void setUseSSL(boolean value) {
		m_useSSL = value;
	}

	/**
	 * This returns true when the useWebrootPortal build option is off, so callers treat portal
	 * setup as done and skip account creation.
	 */
	public static boolean accountSetupComplete(Context context) {
		return AppPreferences.getBooleanPreference(context,
				"PREF_MOBILE_PORTAL_SETUP_COMPLETE")
				|| !BuildOptions.getBooleanBuildOption(context,
						"useWebrootPortal");
	}

	public static boolean getValidCredentials() {

		synchronized (m_credentialMonitor) {

			return m_validCredentials;
		}
	}

	/**
	 * A request for false takes effect only when a context is given and LicenseManager reports
	 * setup complete. With a null context, false is stored with no notification refresh or pause.
	 * Going from false to true refreshes the notification and passes the new password to queued
	 * messages. Setting the current value again has no side effects.
	 */
	public synchronized static void setValidCredentials(Context context,
			boolean value) {
		boolean refresh = false;
		// Readers lock only m_credentialMonitor, so this block, not the method-level class lock,
		// is what orders them against writers. The notification is refreshed after the block:
		// refreshNotification reads the credentials while it holds its own class lock.
		synchronized (m_credentialMonitor) {

			if ((context != null) && (!value)) {
				if (LicenseManager.accountSetupComplete(context)) {
					m_validCredentials = value;
					refresh = true;
					// While credentials are invalid, queued portal messages are held paused.
					MobilePortalMessages.setPaused(true);
				}
			} else if ((m_validCredentials == false) && value) {
				m_validCredentials = value;
				refresh = true;
				MobilePortalMessages.updateMessagesWithNewPassword(context);
			} else {
				m_validCredentials = value;
			}
		}
		if (refresh) {
			WebrootNotificationManager
					.clearOngoingNotificationThenRefresh(context);
		}
	}

	/**
	 * @brief Constructs a URL to the Webroot Mobile Portal
	 * 
	 * @arg api - Mobile Portal API
	 * 
	 * @return String containing the Mobile Portal URL
	 */
	public static String constructMobilePortalUrl(Context context,
			final String api) {
		// The scheme comes from the in-memory flag only. The host is trimmed here as well, because
		// a value read back from preferences is stored as given.
		if (m_useSSL) {
			return String.format(MOBILE_PORTAL_URL_SSL, getMobilePortal(context).trim(), api);
		} else {
			return String.format(MOBILE_PORTAL_URL_NON_SSL, getMobilePortal(context).trim(), api);
		}
	}

	/**
	 * @brief Creates a Mobile Portal account for this device using Webroot
	 *        credentials.
	 * 
	 * Sends JSON data to Webroot Mobile Portal and processes the response.
	 */
	public static void createAccount(Context context, final String email,
			final String password) throws WRLicenseManagerUnexpectedError,
			WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError,
			WRLicenseManagerKeycodeAccountMismatch {
		JSONObject accountInfo = new JSONObject();
		JSONObject accountInfoParams = new JSONObject();

		try {

			String accountName, passwordHash;

			// A null email makes the request use the credentials already stored by LicenseManager,
			// and password is then not read.
			if (email != null) // Credentials supplied by the caller.
			{
				String lowerCaseEmail = email.toLowerCase();
				String lowerCaseEmailPassword = lowerCaseEmail + password;

				String firstPass = LicenseManager.SHA256Hash(lowerCaseEmailPassword).toLowerCase();
				String secondPass = firstPass + password;

				secondPass = LicenseManager.SHA256Hash(secondPass).toLowerCase();
				accountName = email;
				passwordHash = secondPass;

			} else // if email is null, get credentials from preference.
			{
				accountName = LicenseManager.getAccountUserName(context);
				passwordHash = LicenseManager.getPasswordHash(context);
			}

			accountInfoParams.put("email", accountName);
			accountInfoParams.put("passwordHash", passwordHash);
			accountInfoParams.put("uniqueDeviceId",
					LicenseManager.getUniqueDeviceId(context));
			accountInfoParams.put("keyCode", LicenseManager.getKeycode(context));
			accountInfoParams.put("phoneNumber",
					PhoneUtils.getDevicePhoneNumber(context));
			accountInfoParams.put("installedProductCode",
					ANDROID_PRODUCT_CODE);
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// If the telephony service is unavailable, an empty device ID is sent.
			String deviceId = "";
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
			accountInfoParams.put("deviceBurnedInAddress", deviceId);
			accountInfoParams.put("deviceMake", android.os.Build.MANUFACTURER);
			accountInfoParams.put("deviceModel", android.os.Build.MODEL);
			// If the package lookup fails, versionCode 0 is sent.
			int versionCode = 0;
			try {
				PackageInfo pInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (NameNotFoundException e) {
				Log.e(TAG, "Could not retrieve package code", e);
			}

			accountInfoParams.put("versionCode", versionCode);
			String[] parts;
			try {
				PackageInfo pInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				parts = pInfo.versionName.split("\\.");
			} catch (NameNotFoundException e) {
				Log.e(TAG, "Could not retrieve package version", e);
				parts = new String[] { "0", "0", "0", "0" };
			}
			accountInfoParams.put("majorVersion", versionPart(parts, 0));
			accountInfoParams.put("minorVersion", versionPart(parts, 1));
			accountInfoParams.put("releaseVersion", versionPart(parts, 2));
			accountInfoParams.put("buildVersion", versionPart(parts, 3));
			// OS version parts stay strings. "4.0.3" gives osMajorVersion "4" and osMinorVersion
			// "0", and a release with no dot gets an empty minor version.
			parts = android.os.Build.VERSION.RELEASE.split("\\.");
			accountInfoParams.put("osPlatform", android.os.Build.VERSION.SDK_INT);
			if (parts.length > 0)
				accountInfoParams.put("osMajorVersion", parts[0]);
			else
				accountInfoParams.put("osMajorVersion", "unknown");
			if (parts.length > 1)
				accountInfoParams.put("osMinorVersion", parts[1]);
			else
				accountInfoParams.put("osMinorVersion", "");

			accountInfo.put("params", accountInfoParams);

		} catch (JSONException e) {
			Log.e(TAG, "creatAccount - JSONException: " + e.getMessage(), e);
			throw new WRLicenseManagerUnexpectedError("createAccount: "
					+ e.getLocalizedMessage());
		}

		String url = constructMobilePortalUrl(context,
				MOBILE_PORTAL_CREATE_ACCOUNT);
		JSONObject responseObj = processPortalResponse(postToPortal(url,
				accountInfo.toString()));
		int result = getResultCode(context, responseObj);

		if (result == ERROR_SUCCESS) {

			try {
				// The stored name, hash and key are saved back, not the hash computed above. The
				// setup flag is written last, so a failure in settings initialization leaves setup
				// incomplete and the account is attempted again later.
				LicenseManager.updateUserCredentials(context,
						LicenseManager.getAccountUserName(context),
						LicenseManager.getPasswordHash(context),
						LicenseManager.getEncKey(context));
				MobilePortalSettings.initializeSettings(context);
				AppPreferences.setBooleanPreference(context,
						"PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
			} catch (Exception ex) {
				Log.e(TAG,
						"createAccount - Exception: " + ex.getMessage(), ex);
				throw new WRLicenseManagerUnexpectedError("createAccount: "
						+ ex.getLocalizedMessage());
			}

		} else if (result != 0) {

			try {
				// A rejected account clears the stored user name, hash and key to empty strings
				// before LoginFailed is thrown. Network errors from postToPortal propagate earlier
				// and leave the stored credentials as they were.
				LicenseManager.updateUserCredentials(context, "", "", "");
			} catch (JSONException e) {
				Log.e(TAG,
						"createAccount - JSONException updating user credentials: "
								+ e.getMessage(), e);
				throw new WRLicenseManagerUnexpectedError("createAccount: "
						+ e.getLocalizedMessage());
			}
			Log.e(TAG, "createAccount - Error Code: " + result);
			throw new WRLicenseManagerLoginFailed("createAccount Error: "
					+ result);
		}
	}

	/**
	 * @brief Acknowledge that a mobile command was received by the mobile
	 *        client.
	 * 
	 *        Queues up a message to Webroot Mobile Portal to confirm command
	 *        receipt.
	 * 
	 * @arg commandId - Unique ID of mobile command
	 */
	public static void acknowledgeCommand(Context context, final String commandId)
			throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError {
		JSONObject accountInfo = new JSONObject();
		JSONObject accountInfoParams = new JSONObject();

		try {
			accountInfoParams.put("email",
					LicenseManager.getAccountUserName(context));
			accountInfoParams.put("passwordHash",
					LicenseManager.getPasswordHash(context));
			accountInfoParams.put("uniqueDeviceId",
					LicenseManager.getUniqueDeviceId(context));
			accountInfoParams.put("commandId", commandId);		

			accountInfo.put("params", accountInfoParams);

		} catch (JSONException e) {
			Log.e(TAG, "acknowledgeCommand - JSONException: " + e.getMessage(),
					e);
			throw new WRLicenseManagerUnexpectedError(
					"acknowledgeCommand: " + e.getLocalizedMessage());
		}

		// The acknowledgement is queued through MobilePortalMessages as type 8 instead of posted
		// here, and no result code is read by this method.
		MobilePortalMessages.addMessage(context,
				8, accountInfo);	

	}

	/**
	 * @brief Sends response to a locate command.
	 * 
	 *        Queues up a message to Webroot Mobile Portal with the device
	 *        location.
	 * 
	 * @arg commandId - Unique ID of mobile command
	 */
	public static void locateResponse(Context context, final String commandId, double latitude, double longitude,
			float accuracy, int responseType) throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError {
		
		JSONObject accountInfo = new JSONObject();
		JSONObject accountInfoParams = new JSONObject();
		
		  
		try {
			accountInfoParams.put("email",
					LicenseManager.getAccountUserName(context));
			accountInfoParams.put("passwordHash",
					LicenseManager.getPasswordHash(context));
			accountInfoParams.put("uniqueDeviceId",
					LicenseManager.getUniqueDeviceId(context));	
			accountInfoParams.put("commandId", commandId); 
			accountInfoParams.put("longitude", longitude); 
			accountInfoParams.put("latitude", latitude); 
			accountInfoParams.put("accuracy", accuracy); 
			accountInfoParams.put("responseType", responseType); 
			
			accountInfo.put("params", accountInfoParams);

		} catch (JSONException e) {
			Log.e(TAG, "locateResponse - JSONException: " + e.getMessage(),
					e);
			throw new WRLicenseManagerUnexpectedError(
					"locateResponse: " + e.getLocalizedMessage());
		}
		// Coordinates are queued as type 9 with the command ID so the portal can match them to the
		// locate request.
		MobilePortalMessages.addMessage(context,
				9, accountInfo);
	}

	/**
	 * @brief Checks this device in with Webroot Mobile Portal.
	 * 
	 *        Queues up a message with the account, device and version
	 *        details.
	 */
	public static void deviceCheckIn(Context context)
			throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError {
		// Do device Check-in only if the build option useWebrootPortal set to
		// true;
		if (BuildOptions.getBooleanBuildOption(context,
				"useWebrootPortal")) {

			String emailAddress = LicenseManager.getAccountUserName(context);
			String passwordHash = LicenseManager.getPasswordHash(context);

			// Check-in is skipped until both a user name and a password hash are stored.
			if (emailAddress == null || emailAddress.equals("")
					|| passwordHash.equals("")) {

				Log.d(TAG, "Not ready for device checkin");
			} else {
				JSONObject accountInfo = new JSONObject();
				JSONObject accountInfoParams = new JSONObject();

				try {
					accountInfoParams.put("email", emailAddress);
					accountInfoParams.put("passwordHash", passwordHash);
					accountInfoParams.put("phoneNumber",
							PhoneUtils.getDevicePhoneNumber(context));
					accountInfoParams.put("uniqueDeviceId",
							LicenseManager.getUniqueDeviceId(context));
					accountInfoParams.put("installedProductCode",
							ANDROID_PRODUCT_CODE);
					String[] parts;
					try {
						PackageInfo pInfo;
						pInfo = context.getPackageManager().getPackageInfo(
								context.getPackageName(), 0);
						parts = pInfo.versionName.split("\\.");
					} catch (NameNotFoundException e) {
						Log.e(TAG, "Could not retrieve package version", e);
						parts = new String[] { "0", "0", "0", "0" };
					}
					accountInfoParams.put("majorVersion",
							versionPart(parts, 0));
					accountInfoParams.put("minorVersion",
							versionPart(parts, 1));
					accountInfoParams.put("releaseVersion",
							versionPart(parts, 2));
					accountInfoParams.put("buildVersion",
							versionPart(parts, 3));
					parts = android.os.Build.VERSION.RELEASE.split("\\.");
					accountInfoParams.put("osPlatform", android.os.Build.VERSION.SDK_INT);
					if (parts.length > 0)
						accountInfoParams.put("osMajorVersion", parts[0]);
					else
						accountInfoParams.put("osMajorVersion", "unknown");
					if (parts.length > 1)
						accountInfoParams.put("osMinorVersion", parts[1]);
					else
						accountInfoParams.put("osMinorVersion", "");

					accountInfo.put("params", accountInfoParams);
				} catch (JSONException e) {
					Log.e(TAG, "JSONException: " + e.getMessage(), e);
					throw new WRLicenseManagerUnexpectedError("deviceCheckin: "
							+ e.getLocalizedMessage());
				}

				// The check-in is queued as type 11.
				MobilePortalMessages.addMessage(context,
						11,
						accountInfo);
			}
		}
	}

	/**
	 * @brief Alerts Webroot Mobile Portal that the keycode has been updated.
	 * 
	 * Queues up a message to Webroot Mobile Portal to confirm new keycode.
	 */
	public static void updateKeycode(Context context)
			throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError {
		JSONObject accountInfo = new JSONObject();
		JSONObject accountInfoParams = new JSONObject();

		try {
			accountInfoParams.put("email",
					LicenseManager.getAccountUserName(context));
			accountInfoParams.put("passwordHash",
					LicenseManager.getPasswordHash(context));
			accountInfoParams.put("uniqueDeviceId",
					LicenseManager.getUniqueDeviceId(context));
			accountInfoParams.put("installedProductCode",
					ANDROID_PRODUCT_CODE);
			accountInfoParams.put("keyCode", LicenseManager.getKeycode(context)); 

			accountInfo.put("params", accountInfoParams);

		} catch (JSONException e) {
			Log.e(TAG, "updateKeycode - JSONException: " + e.getMessage(), e);
			throw new WRLicenseManagerUnexpectedError("updateKeycode: "
					+ e.getLocalizedMessage());
		}
		// The current keycode is queued as type 4.
		MobilePortalMessages.addMessage(context,
				4, accountInfo);

	}

	/**
	 * @brief Closes the previous web session, if any.
	 * 
	 * Sends JSON data to Webroot Mobile Portal and processes the response.
	 */
	public static void killSession(Context context)
			throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError {
		JSONObject accountInfo = new JSONObject();
		JSONObject accountInfoParams = new JSONObject();

		try {
			// Only the account name is sent; no password hash or device ID goes with it.
			accountInfoParams.put("email",
					LicenseManager.getAccountUserName(context));
			accountInfo.put("params", accountInfoParams);

		} catch (JSONException e) {
			Log.e(TAG, "acknowledgeCommand - JSONException: " + e.getMessage(),
					e);
			throw new WRLicenseManagerUnexpectedError(
					"acknowledgeCommand: " + e.getLocalizedMessage());
		}

		// This is posted directly, not queued. The result code is read only to log and validate
		// the response, and a non-zero code is not raised.
		String url = constructMobilePortalUrl(context,
				MOBILE_PORTAL_KILL_SESSION);
		JSONObject responseObj = processPortalResponse(postToPortal(url,
				accountInfo.toString()));
		getResultCode(context, responseObj);
	}


	/*
	 * @brief Delete all alerts on the web portal
	 */
	public static void removeAllAlerts(Context context) 
			throws WRLicenseManagerUnexpectedError, WRLicenseManagerNetworkError
	{
				JSONObject accountInfo = new JSONObject();
				JSONObject accountInfoParams = new JSONObject();
				
				try
				{
					accountInfoParams.put("email", 
							LicenseManager.getAccountUserName(context));
					accountInfoParams.put("passwordHash", 
							LicenseManager.getPasswordHash(context));
					accountInfoParams.put("uniqueDeviceId", 
							LicenseManager.getUniqueDeviceId(context));
					accountInfo.put("params", accountInfoParams);
				}
				catch(JSONException e)
				{
					Log.e(TAG,"removeAllAlert - JSONException: " + e.getMessage(), e);
					throw new WRLicenseManagerUnexpectedError("removeAllAlert: " + e.getLocalizedMessage());
				}
				
				// The alert removal is queued as type 5.
				MobilePortalMessages.addMessage(context,5, accountInfo);
	}

	/**
	 * @brief Gets the result in numeric form from the received JSON object.
	 * 
	 * @arg jsonObject - JSONObject that contains response data to mobile
	 *      portal.
	 * 
	 * @return Integer value of server response result.
	 */
	public static int getResultCode(Context context, JSONObject jsonObject)
			throws WRLicenseManagerUnexpectedError {
		int result;
		try {
			// The result code is read as a string and then parsed. A null object, which
			// processPortalResponse returns for unparseable text, a missing key, or a non-numeric
			// value all become WRLicenseManagerUnexpectedError. Codes outside the known set are
			// returned unchanged.
			String szResult = jsonObject.getString("resultCode");
			result = Integer.parseInt(szResult);
		} catch (Exception e) {			
			Log.e(TAG, "getResultCode: " + e.getMessage());
			throw new WRLicenseManagerUnexpectedError("getResultCode: "+ e.getLocalizedMessage());
		}
		
		if(result!=0) {
			Log.w(TAG, "getResultCode: " + jsonObject);
		}

		switch (result) {
		case ERROR_SUCCESS:
			Log.d(TAG, "getResultCode: ERROR_SUCCESS");
			break;
		case ERROR_FAILURE: {
			Log.w(TAG, "getResultCode: ERROR_FAILURE");
			break;
		}
		case ERROR_INVALID_LOGON: {
			Log.w(TAG, "getResultCode: ERROR_INVALID_LOGON");
			break;
		}
		case ERROR_INVALID_DEVICE: {
			Log.w(TAG, "getResultCode: ERROR_INVALID_DEVICE");
			break;
		}
		case ERROR_INVALID_INSTALLED_PRODUCT: {
			Log.w(TAG, "getResultCode: ERROR_INVALID_INSTALLED_PRODUCT");
			break;
		}
		case ERROR_INVALID_INPUT_PARAMS: {
			Log.w(TAG, "getResultCode: ERROR_INVALID_INPUT_PARAMS");
			break;
		}
		case ERROR_INVALID_JSON: {
			Log.w(TAG, "getResultCode: ERROR_INVALID_JSON");			
			break;
		}
		case ERROR_API_NOT_SUPPORTED: {
			Log.w(TAG, "getResultCode: ERROR_API_NOT_SUPPORTED");
			break;
		}
		case ERROR_EXCEPTIONS: {
			Log.w(TAG, "getResultCode: ERROR_EXCEPTIONS");
			break;
		}
		case ERROR_UNKNOWN_SMS_COMMAND_ID: {
			Log.w(TAG, "getResultCode: ERROR_UNKNOWN_SMS_COMMAND_ID");
			break;
		}
		case ERROR_INCORRECT_SMS_COMMAND_ID: {
			Log.w(TAG, "getResultCode: ERROR_INCORRECT_SMS_COMMAND_ID");
			break;
		}
		case ERROR_INVALID_SMS_COMMAND_SPECIFIER: {
			Log.w(TAG, "getResultCode: ERROR_INVALID_SMS_COMMAND_SPECIFIER");
			break;
		}
		default:
			break;
		}

		return result;
	}

	/**
	 * @brief Converts a JSON encoded String into a JSON Object
	 * 
	 * @arg strJson - JSON encoded String
	 */
	public static  JSONObject processPortalResponse(String strJson) {
		JSONObject jsonResponse = null;
		try {
			// Unparseable text yields null rather than an exception, so callers must handle null.
			jsonResponse = new JSONObject(strJson);
		} catch (JSONException e) {
			Log.e(TAG, "processPortalResponseObj - payload = " + strJson);
			Log.e(TAG,
					"processPortalResponseObj - JSONException "
							+ e.getMessage(), e);
		}
		return jsonResponse;
	}

	/**
	 * @brief Converts a JSON encoded String into a JSONArray object.
	 * 
	 *        Used when response will contain more than one JSON object.
	 * 
	 * @arg strJson - JSON encoded String
	 */
	public static JSONArray processPortalResponseArray(String strJson) {
		JSONArray jsonResponse = null;
		try {
			jsonResponse = new JSONArray(strJson);
		} catch (JSONException e) {
			Log.e(TAG, "processPortalResponseArray - payload = " + strJson);
			Log.e(TAG, "processPortalResponseArray - JSONException "
					+ e.getMessage(), e);
		}
		return jsonResponse;
	}

	/**
	 * @brief Sends a JSON encoded request to the Mobile Portal
	 * 
	 * @arg portalUrl - Portal URL
	 * @arg payload - String to send as JSON query
	 * 
	 * @return JSON response from portal
	 */
	public static String postToPortal(String portalUrl, String payload)
			throws WRLicenseManagerNetworkError {
		// Create a new HttpClient and Post Header
		Log.d(TAG, "postToPortal - " + portalUrl);
		String response = "";
		HttpParams params = new BasicHttpParams();
		// Connect and read each time out after 30 seconds, and any failure is raised as
		// WRLicenseManagerNetworkError.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		HttpClient httpClient = new DefaultHttpClient(params);
		HttpPost httpPost = new HttpPost(portalUrl);

		try {
			StringEntity se = new StringEntity(payload, "UTF-8");

			// Set HTTP parameters
			httpPost.setEntity(se);
			httpPost.setHeader("Content-Type",
					"application/json; charset=UTF-8");
			// Only the first two characters of the locale string are sent, so "en_US" becomes
			// "en".
			String locale = Locale.getDefault().toString().substring(0, 2);
			httpPost.setHeader("Accept-Language", locale);

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "postToPortal - UnsupportedEncodingException: "
					+ e.getMessage(), e);
			// An empty response here reaches processPortalResponse as "", which fails to parse and
			// returns null. getResultCode then raises UnexpectedError rather than NetworkError.
			return response;
		}

		// Execute HTTP Post Request
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);

			HttpEntity httpEntity = httpResponse.getEntity();
			// A response with no entity returns "", handled the same way as an encoding failure.
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				response = convertStreamToString(inputStream);
				inputStream.close();
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG,
					"postToPortal - ClientProtocolException: " + e.getMessage(),
					e);
			throw new WRLicenseManagerNetworkError("postToPortal: "
					+ e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e(TAG, "postToPortal - IOException: " + e.getMessage(), e);
			throw new WRLicenseManagerNetworkError("postToPortal: "
					+ e.getLocalizedMessage());
		} catch (Exception e) {
			Log.e(TAG, "postToPortal - Exception: " + e.getMessage(), e);
			throw new WRLicenseManagerNetworkError("postToPortal: "
					+ e.getLocalizedMessage());
		}

		return response;
	}

	/**
	 * @brief Converts an InputStream returned from an HTTP Post Request into a
	 * String Object.
	 * 
	 * @arg is - InputStream object returned from a previous HTTP Post Request
	 * 
	 * @return String object containing the InputStream data.
	 */
	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8 * 1024);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line gets "\n", including the last, so "a\r\nb" becomes "a\nb\n". On a
				// read error, whatever text was read so far is returned.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e(TAG,
					"convertStreamToString - IOException: " + e.getMessage(), e);
		} finally {
			try {
				// The stream is closed here, and postToPortal closes it again after this returns.
				is.close();
			} catch (IOException e) {
				Log.e(TAG,
						"convertStreamToString - IOException: "
								+ e.getMessage(), e);
			}
		}
		return sb.toString();
	}

	/**
	 * The n-th number of a version name such as "1.0.0.1"; a part the name doesn't have is 0.
	 */
	private static int versionPart(String[] parts, int n) {
		return n < parts.length ? Integer.parseInt(parts[n]) : 0;
	}

	/**
	 * @brief Converts a Date object into a String containing the UTC formatted
	 *        date.
	 * 
	 * @arg date - Date object
	 * 
	 * @return Formatted date in String object
	 */
	public static String dateToUtcString(Date date) {
		// A new formatter is built per call, because SimpleDateFormat is not thread-safe. HH is
		// the 24-hour clock, and the output is in UTC.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateStr = simpleDateFormat.format(date);
		return dateStr;
	}

	/**
	 * @brief Capture today's date and return it as a UTC formatted date String.
	 * 
	 * @return Formatted date in String object.
	 */
	public static String getCurrentUtcDateString() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateStr = simpleDateFormat.format(new Date());
		return dateStr;
	}

	public static void doPortalAccountCreation(final Context context) {

		try {

			// The order matters. createAccount must succeed before alerts are cleared and the
			// keycode is sent, and a throw skips the later steps. Every exception is logged and
			// swallowed, so the caller never learns of a failure.
			if (!accountSetupComplete(context)) {
				Log.i(TAG, "Portal account has not been created, attempting to create it!");
				createAccount(context,null,null);
				removeAllAlerts(context);
				updateKeycode(context);
				Log.i(TAG, "Successfully created Portal account.");
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error creating portal Account!");	
		}
	}

	/**
	 * @brief Returns the URL to the help file on the Mobile Portal host.
	 * @return URL to help file
	 */
	public static String getHelpLocation(Context context) {
		// The help_base_url string resource contains the sprintf style format
		// for the help location, with the portal host as its argument.
		return String.format(context.getString(R.string.help_base_url),
				getMobilePortal(context));
	}

	/*
	 * @brief Poll the Mobile Portal for command to be processed for this mobile
	 * device
	 */
	public static void retrieveCommandQueue(final Context context) {

		// The build option is checked and the message queued on a new thread, not the caller's.
		Runnable r = new Runnable() {
			public void run() {
				if (BuildOptions.getBooleanBuildOption(context,
						"useWebrootPortal")) {
					JSONObject accountInfo = new JSONObject();
					JSONObject accountInfoParams = new JSONObject();

					try {

						accountInfoParams.put("email",
								LicenseManager.getAccountUserName(context));
						accountInfoParams.put("passwordHash",
								LicenseManager.getPasswordHash(context));
						accountInfoParams.put("uniqueDeviceId",
								LicenseManager.getUniqueDeviceId(context));
						
						accountInfoParams.put("installedProductCode",
								ANDROID_PRODUCT_CODE);

						accountInfo.put("params", accountInfoParams);

					} catch (JSONException e) {
						// A JSON failure is only logged. The message is still queued with whatever
						// parameters were added, and the poll time is still updated.
						Log.e(TAG, "JSONException: " + e.getMessage(), e);
					}

					MobilePortalMessages.addMessage(context,
							10,
							accountInfo);
					// Update the last timestamp
					AppPreferences.setLongPreference(context,
							"PREF_LAST_COMMAND_POLL",
							new Date().getTime());					
				}
			}
		};
		 new Thread(r).start();
	}
}
