/*
 * Talks to the licence server over HTTP and keeps what it returns as one JSON object in
 * preferences. Every getter reads and parses that stored object again, and every change reads it,
 * edits the copy and writes it back whole, so separate calls are not atomic with each other.
 * Licence checks post the keycode together with the stored account fields, turn each refusal code
 * into a typed exception, and store the type, expiry and keycode only on success. Account checks
 * go to the portal instead and send a two-pass salted SHA-256 hash rather than the password.
 */
package com.obdator.security;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the licence server and keeper of the licence and account state it leaves on the
 * device. The state is a JSON object in PREF_LICENSE_INFO; a device that the server has never
 * confirmed has none and runs as Free, without an account.
 */
public class LicenseManager
{
	/**
	 * Log tag used by every error message in this class.
	 */
	private static final String TAG = "WebrootSecurity";

	/** The licence server's host; the Support screen can change it. */
	public static final String LICENSE_SERVER_HOST = "127.0.0.1";
	/**
	 * callServer fills in the host and then the method name, so the method licenseCheck gives the
	 * path /license/licenseCheck on the chosen host.
	 */
	private static final String LICENSE_SERVER_URL = "http://%s/license/%s";
	/**
	 * constructWarnUrl fills in only the host.
	 */
	private static final String WARN_URL = "http://%s/warn/dispatch";

	// Result codes of the licence server
	public static final int RESULT_SUCCESS = 0;
	/**
	 * Codes read from the result field; throwOnRefusal maps each of the codes 2 to 8 to its own
	 * exception, and 1, 9 and unknown codes to the base failure.
	 */
	public static final int RESULT_LOGIN_FAILED = 1;
	public static final int RESULT_INVALID_KEYCODE = 2;
	public static final int RESULT_KEYCODE_ASSOCIATED_WITH_OTHER_ACCOUNT = 3;
	public static final int RESULT_KEYCODE_ACCOUNT_MISMATCH = 4;
	public static final int RESULT_TOO_MANY_ACTIVATIONS = 5;
	public static final int RESULT_DISABLED_KEYCODE = 6;
	public static final int RESULT_CREDENTIALS_INVALID = 7;
	public static final int RESULT_COMPLETE_KEYCODE_IN_NON_COMPLETE_APP = 8;
	public static final int RESULT_NOT_LICENSED = 9;

	/**
	 * One day in milliseconds, 86,400,000; the L suffix makes the final product a long.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Root of every licence error here, so catching it also catches all the subclasses below.
	 */
	public static class WRLicenseManagerException extends Exception
	{
		public WRLicenseManagerException(String message) { super(message); }
	}

	public static class WRLicenseManagerNetworkError extends WRLicenseManagerException
	{
		public WRLicenseManagerNetworkError(String message) { super(message); }
	}

	public static class WRLicenseManagerUnexpectedError extends WRLicenseManagerException
	{
		public WRLicenseManagerUnexpectedError(String message) { super(message); }
	}

	public static class WRLicenseManagerLoginFailed extends WRLicenseManagerException
	{
		public WRLicenseManagerLoginFailed(String message) { super(message); }
	}

	/**
	 * Base of the refusals thrown by throwOnRefusal; licenseCheck declares only this one besides
	 * the network and unexpected errors.
	 */
	public static class WRLicenseManagerLicenseCheckFailure extends WRLicenseManagerException
	{
		public WRLicenseManagerLicenseCheckFailure(String message) { super(message); }
	}

	public static class WRLicenseManagerMarketLicenseCheckFailure extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerMarketLicenseCheckFailure(String message) { super(message); }
	}

	public static class WRLicenseManagerLicenseCheckCredentialsInvalid extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerLicenseCheckCredentialsInvalid(String message) { super(message); }
	}

	public static class WRLicenseManagerLicenseCheckCompleteKeycodeInNonCompleteApp extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerLicenseCheckCompleteKeycodeInNonCompleteApp(String message) { super(message); }
	}

	public static class WRLicenseManagerInvalidKeycode extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerInvalidKeycode(String message) { super(message); }
	}

	public static class WRLicenseManagerKeycodeAssociatedWithOtherAccount extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerKeycodeAssociatedWithOtherAccount(String message) { super(message); }
	}

	public static class WRLicenseManagerKeycodeAccountMismatch extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerKeycodeAccountMismatch(String message) { super(message); }
	}

	public static class WRLicenseManagerTooManyActivations extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerTooManyActivations(String message) { super(message); }
	}

	public static class WRLicenseManagerDisabledKeycode extends WRLicenseManagerLicenseCheckFailure
	{
		public WRLicenseManagerDisabledKeycode(String message) { super(message); }
	}

	/**
	 * No instances are created; every member is static.
	 */
	private LicenseManager() {}

	// Licence state

	/**
	 * The type the server gave; Trial, Paid and Complete turn Expired once no day is left, and
	 * ExpiredShutdown after a hard expiry or when a trial ends in a forceTrialVersion build.
	 */
	public static LicenseType getLicenseType(Context context)
	{
		JSONObject info = getLicenseInfo(context);
		// A missing licenseType means Free; an unknown name makes valueOf throw
		// IllegalArgumentException.
		LicenseType type = LicenseType.valueOf(info.optString("licenseType", LicenseType.Free.name()));
		if ((type == LicenseType.Trial || type == LicenseType.Paid || type == LicenseType.Complete)
				&& daysLeft(info) <= 0) {
			// Example: a Trial whose expiration is in the past becomes ExpiredShutdown if the
			// shutdown preference or forceTrialVersion is set, and Expired otherwise.
			if (AppPreferences.getBooleanPreference(context, AppPreferences.PREF_LICENSE_EXPIRED_SHUTDOWN)
					|| (type == LicenseType.Trial && BuildOptions.getBooleanBuildOption(context, "forceTrialVersion")))
				type = LicenseType.ExpiredShutdown;
			else
				type = LicenseType.Expired;
		}
		return type;
	}

	/** Whole days until the expiry date, the day under way counted; 0 once it has passed. */
	public static Integer getDaysUntilExpire(Context context)
	{
		return Integer.valueOf(daysLeft(getLicenseInfo(context)));
	}

	private static int daysLeft(JSONObject info)
	{
		// A missing expiration counts as 0, which is always in the past, so the result is 0.
		long left = info.optLong("expiration", 0) - new Date().getTime();
		// Rounds up: 1 ms left gives 1, exactly one day left gives 1, and one day plus 1 ms gives
		// 2.
		return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
	}

	/** Paid, Complete, or a Trial that has not run out: the full feature set. */
	public static boolean isLicensePaidOrGreater(Context context)
	{
		LicenseType type = getLicenseType(context);
		// Trial can only be an unexpired trial here, because getLicenseType has already turned an
		// expired one into Expired or ExpiredShutdown.
		return type == LicenseType.Paid || type == LicenseType.Complete || type == LicenseType.Trial;
	}

	public static boolean isExpired(Context context)
	{
		return getLicenseType(context) == LicenseType.Expired;
	}

	public static boolean isExpiredShutdown(Context context)
	{
		return getLicenseType(context) == LicenseType.ExpiredShutdown;
	}

	public static boolean allowAndroidMarketInAppPurchasing(Context context)
	{
		return BuildOptions.getBooleanBuildOption(context, "allowInAppPurchase");
	}

	public static boolean isCompleteBinary(Context context)
	{
		return context.getPackageName().equals("com.obdator.security.complete");
	}

	public static boolean isNECEnterpriseBinary(Context context)
	{
		return context.getPackageName().startsWith("com.nec.android.necmobilesecurity.co");
	}

	public static boolean isWebrootPackageName(String packageName)
	{
		return packageName.startsWith("com.obdator.security") || packageName.startsWith("com.nec.android.necmobilesecurity");
	}

	public static String getProductPurchaseSku(Context context)
	{
		// The package name is used as the purchase SKU.
		return context.getPackageName();
	}

	public static String getKeycode(Context context)
	{
		return getLicenseInfo(context).optString("keycode", "");
	}

	public static String getUniqueDeviceId(Context context)
	{
		// An empty stored value counts as unset; a random UUID is then created and saved, and
		// later calls return the saved id.
		String id = AppPreferences.getStringPreference(context, AppPreferences.PREF_LICENSE_DEVICE_ID);
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			AppPreferences.setStringPreference(context, AppPreferences.PREF_LICENSE_DEVICE_ID, id);
		}
		return id;
	}

	public static String getDownloadDirectory()
	{
		// A path on shared external storage ending in a slash, so callers can append a file name
		// directly.
		return Environment.getExternalStorageDirectory().getPath() + "/download/";
	}

	public static String getLicenseServerHost(Context context)
	{
		// Falls back to the built-in host when no override is stored.
		return AppPreferences.getStringPreference(context, AppPreferences.PREF_LICENSE_SERVER_HOST, LICENSE_SERVER_HOST);
	}

	/** A host set on the Support screen is a test server, which the WARN upload is sent to. */
	public static boolean useQAtestingKludge(Context context)
	{
		// Tests only that the preference exists, whatever its value is.
		return AppPreferences.preferenceExists(context, AppPreferences.PREF_LICENSE_SERVER_HOST);
	}

	public static String constructWarnUrl(Context context)
	{
		return String.format(WARN_URL, getLicenseServerHost(context));
	}

	// Account

	public static boolean accountSetupComplete(Context context)
	{
		// Both the stored user name and the stored password hash must be non-empty.
		return getAccountUserName(context).length() > 0 && getPasswordHash(context).length() > 0;
	}

	public static String getAccountUserName(Context context)
	{
		return getLicenseInfo(context).optString("userName", "");
	}

	public static String getPasswordHash(Context context)
	{
		return getLicenseInfo(context).optString("passwordHash", "");
	}

	public static String getEncKey(Context context)
	{
		return getLicenseInfo(context).optString("encKey", "");
	}

	public static String getSyncPasswordHash(Context context)
	{
		return getLicenseInfo(context).optString("syncHash", "");
	}

	public static String getVoguePasswordHash(Context context)
	{
		return getLicenseInfo(context).optString("vogueHash", "");
	}

	public static String getVogueKey(Context context)
	{
		return getLicenseInfo(context).optString("vogueKey", "");
	}

	/** Stores the account; the sync copies of the hash and key follow it. */
	public static void updateUserCredentials(Context context, String userName, String passwordHash, String encKey) throws JSONException
	{
		JSONObject info = getLicenseInfo(context);
		info.put("userName", userName);
		info.put("encKey", encKey);
		// vogueKey copies encKey, and putPasswordHash copies the hash, so the copies start out
		// equal to the main values.
		info.put("vogueKey", encKey);
		putPasswordHash(info, passwordHash);
		setLicenseInfo(context, info);
	}

	public static void setPasswordHash(Context context, String passwordHash)
	{
		JSONObject info = getLicenseInfo(context);
		try {
			// A JSONException here is only logged; any puts that did succeed are still saved.
			putPasswordHash(info, passwordHash);
		} catch (JSONException e) {
			Log.e(TAG, "setPasswordHash", e);
		}
		setLicenseInfo(context, info);
	}

	private static void putPasswordHash(JSONObject info, String passwordHash) throws JSONException
	{
		info.put("passwordHash", passwordHash);
		info.put("vogueHash", passwordHash);
		// syncHash is the account hash run again with a fixed user name over the stored hash; an
		// empty hash stays empty, so clearing the password clears all three fields.
		info.put("syncHash", passwordHash.length() == 0 ? "" : hash("sugarsync", passwordHash));
	}

	public static void resetSyncPasswordHash(Context context)
	{
		JSONObject info = getLicenseInfo(context);
		// With the key removed, getSyncPasswordHash returns an empty string until the next
		// password update.
		info.remove("syncHash");
		setLicenseInfo(context, info);
	}

	public static void resetVoguePasswordHash(Context context)
	{
		JSONObject info = getLicenseInfo(context);
		info.remove("vogueHash");
		info.remove("vogueKey");
		setLicenseInfo(context, info);
	}

	public static boolean checkPasswordAgainstHashedVersion(Context context, String password)
	{
		String stored = getPasswordHash(context);
		// Recomputes the two-pass hash from the stored user name; an empty stored hash never
		// matches.
		return stored.length() > 0 && stored.equals(hash(getAccountUserName(context), password));
	}

	/** At least 6 characters with a letter and a digit; an empty password passes only when allowed. */
	public static boolean isPasswordComplex(String password, boolean allowEmpty)
	{
		if (password.length() == 0)
			return allowEmpty;
		// Example: abc123 passes, abcdef fails for lack of a digit, and a1 fails on length.
		return password.length() >= 6 && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
	}

	// Hashing

	public static String SHA256Hash(String text)
	{
		try {
			// Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, 64
			// characters in all.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Wraps the checked exceptions in an unchecked one, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/** The first pass of the account hash, also the user's encryption key. */
	public static String enckey(String userName, String password)
	{
		// Only the user name is lower-cased, so names that differ only in case give the same key,
		// while the password stays case-sensitive.
		return SHA256Hash(userName.toLowerCase() + password).toLowerCase();
	}

	public static String hash(String userName, String password)
	{
		// The second pass hashes the first result with the password appended again.
		return SHA256Hash(enckey(userName, password) + password).toLowerCase();
	}

	// Server calls

	/** Activates the keycode; the licence is stored only when the server accepts it. */
	public static void licenseCheck(Context context, String keycode) throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError, WRLicenseManagerLicenseCheckFailure
	{
		// Dashes are removed before sending, so a keycode typed with or without dashes is sent the
		// same way.
		JSONObject response = callServer(context, "licenseCheck", accountParams(context, keycode.replace("-", "")));
		// Any non-zero result throws here, before the stored licence is touched.
		throwOnRefusal(response);
		JSONObject info = getLicenseInfo(context);
		try {
			info.put("licenseType", response.getString("licenseType"));
			// Expiry is stored as now plus daysLeft days, so daysLeft 30 gives an expiration
			// 2,592,000,000 ms ahead; multiplying by the long DAY keeps the math in long.
			info.put("expiration", new Date().getTime() + response.getInt("daysLeft") * DAY);
			info.put("keycode", response.getString("keycode"));
		} catch (JSONException e) {
			// A missing field stops the method before setLicenseInfo, so a partial answer writes
			// nothing.
			throw new WRLicenseManagerUnexpectedError("licenseCheck: " + e.getLocalizedMessage());
		}
		setLicenseInfo(context, info);
		// A missing expiredShutdown reads as false, which clears any earlier shutdown flag.
		AppPreferences.setBooleanPreference(context, AppPreferences.PREF_LICENSE_EXPIRED_SHUTDOWN, response.optBoolean("expiredShutdown"));
	}

	/** Checks the stored keycode again. */
	public static void licenseCheck(Context context) throws WRLicenseManagerNetworkError,
			WRLicenseManagerUnexpectedError, WRLicenseManagerLicenseCheckFailure
	{
		// Reuses the stored keycode, which is an empty string if none was ever activated.
		licenseCheck(context, getKeycode(context));
	}

	/** Reports a store order; false when the server did not take it. */
	public static boolean orderNotification(Context context, String orderId, int type, String itemId, long time)
			throws WRLicenseManagerNetworkError
	{
		try {
			JSONObject params = accountParams(context, getKeycode(context));
			params.put("orderId", orderId);
			params.put("type", type);
			params.put("itemId", itemId);
			params.put("time", time);
			// Only result 0 counts as accepted; a missing result reads as -1.
			return callServer(context, "orderNotification", params).optInt("result", -1) == RESULT_SUCCESS;
		} catch (JSONException e) {
			// JSON errors and unexpected errors are logged and reported as false; only network
			// errors reach the caller.
			Log.e(TAG, "orderNotification", e);
		} catch (WRLicenseManagerUnexpectedError e) {
			Log.e(TAG, "orderNotification", e);
		}
		return false;
	}

	public static void makePaidVersionLocally(Context context)
	{
		JSONObject info = getLicenseInfo(context);
		try {
			info.put("licenseType", LicenseType.Paid.name());
			// Until the server confirms the order, the licence lasts through the grace period
			long graceEnd = new Date().getTime() + 2 * DAY;
			// Only extends the licence: an expiration already later than the grace end is kept.
			if (info.optLong("expiration", 0) < graceEnd)
				info.put("expiration", graceEnd);
		} catch (JSONException e) {
			Log.e(TAG, "makePaidVersionLocally", e);
		}
		setLicenseInfo(context, info);
	}

	public static void stripPaidFunctionalityLocally(Context context)
	{
		JSONObject info = getLicenseInfo(context);
		// Without these keys getLicenseType falls back to Free and daysLeft to 0.
		info.remove("licenseType");
		info.remove("expiration");
		setLicenseInfo(context, info);
	}

	public static boolean verifyAccount(Context context, String userName, String password)
			throws WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		// The password is hashed here, so only the salted hash is passed on to the portal call.
		return verifyAccountWithSaltedHash(context, userName, hash(userName, password));
	}

	public static boolean verifyAccountWithSaltedHash(Context context, String userName, String hash)
			throws WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		JSONObject params = new JSONObject();
		try {
			params.put("email", userName);
			params.put("passwordHash", hash);
		} catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError("verifyAccount: " + e.getLocalizedMessage());
		}
		int result = callPortal(context, MobilePortal.MOBILE_PORTAL_VERIFY_ACCOUNT, params);
		// An invalid logon throws; any other code that is not success returns false.
		if (result == MobilePortal.ERROR_INVALID_LOGON)
			throw new WRLicenseManagerLoginFailed("verifyAccount: " + result);
		return result == MobilePortal.ERROR_SUCCESS;
	}

	/** False when the portal does not take the old password. */
	public static boolean changePassword(Context context, String oldPassword, String newPassword)
			throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		String user = getAccountUserName(context);
		JSONObject params = new JSONObject();
		try {
			params.put("email", user);
			// Both the old and the new hash are salted with the stored user name, not with one the
			// caller gives.
			params.put("passwordHash", hash(user, oldPassword));
			params.put("newPasswordHash", hash(user, newPassword));
		} catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError("changePassword: " + e.getLocalizedMessage());
		}
		// Local credentials change only after the portal accepts, so a refusal leaves them as they
		// were.
		if (callPortal(context, MobilePortal.MOBILE_PORTAL_CHANGE_PASSWORD, params) != MobilePortal.ERROR_SUCCESS)
			return false;
		try {
			// Storing the new hash and key also refreshes the vogue and sync copies through
			// updateUserCredentials.
			updateUserCredentials(context, user, hash(user, newPassword), enckey(user, newPassword));
		} catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError("changePassword: " + e.getLocalizedMessage());
		}
		return true;
	}

	/** The account lives on the portal: its verify-password and change-password calls, answered with a result code. */
	private static int callPortal(Context context, String api, JSONObject params)
			throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		JSONObject request = new JSONObject();
		try {
			// Params are wrapped under a params key, the same envelope that callServer uses.
			request.put("params", params);
		} catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError(api + ": " + e.getLocalizedMessage());
		}
		// One chain builds the URL, posts the request, processes the reply and pulls out its
		// result code.
		return MobilePortal.getResultCode(context, MobilePortal.processPortalResponse(
				MobilePortal.postToPortal(MobilePortal.constructMobilePortalUrl(context, api), request.toString())));
	}

	private static JSONObject accountParams(Context context, String keycode) throws WRLicenseManagerUnexpectedError
	{
		// Every licence call sends the keycode, the stored account, the device UUID and the
		// package name; getUniqueDeviceId may create and save the id at this point.
		JSONObject params = new JSONObject();
		try {
			params.put("keycode", keycode);
			params.put("userName", getAccountUserName(context));
			params.put("passwordHash", getPasswordHash(context));
			params.put("uniqueDeviceId", getUniqueDeviceId(context));
			params.put("packageName", context.getPackageName());
		} catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError("accountParams: " + e.getLocalizedMessage());
		}
		return params;
	}

	private static void throwOnRefusal(JSONObject response) throws WRLicenseManagerLicenseCheckFailure
	{
		// A missing result reads as -1 and falls to the default branch.
		int result = response.optInt("result", -1);
		// When the server gives no message, text such as result 9 is used instead.
		String message = response.optString("message", "result " + result);
		switch (result) {
			case RESULT_SUCCESS: return;
			case RESULT_INVALID_KEYCODE: throw new WRLicenseManagerInvalidKeycode(message);
			case RESULT_KEYCODE_ASSOCIATED_WITH_OTHER_ACCOUNT: throw new WRLicenseManagerKeycodeAssociatedWithOtherAccount(message);
			case RESULT_KEYCODE_ACCOUNT_MISMATCH: throw new WRLicenseManagerKeycodeAccountMismatch(message);
			case RESULT_TOO_MANY_ACTIVATIONS: throw new WRLicenseManagerTooManyActivations(message);
			case RESULT_DISABLED_KEYCODE: throw new WRLicenseManagerDisabledKeycode(message);
			case RESULT_CREDENTIALS_INVALID: throw new WRLicenseManagerLicenseCheckCredentialsInvalid(message);
			case RESULT_COMPLETE_KEYCODE_IN_NON_COMPLETE_APP: throw new WRLicenseManagerLicenseCheckCompleteKeycodeInNonCompleteApp(message);
			default: throw new WRLicenseManagerLicenseCheckFailure(message);
		}
	}

	/** POSTs {"params": ...} to the licence server and returns its JSON answer. */
	private static JSONObject callServer(Context context, String method, JSONObject params)
			throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		String body;
		try {
			// Each call opens a new connection to the host that getLicenseServerHost returns.
			HttpURLConnection conn = (HttpURLConnection) new URL(String.format(LICENSE_SERVER_URL, getLicenseServerHost(context), method)).openConnection();
			// 30-second connect and read limits; a timeout is an IOException and so becomes a
			// network error.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// This put is the only source of JSONException in the block, and it is mapped to an
			// unexpected error.
			out.write(new JSONObject().put("params", params).toString().getBytes("UTF-8"));
			out.close();
			// Codes of 400 and up read the error stream, so the server's JSON refusal is still
			// parsed; the loop guards against a null stream, which leaves the body empty.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; in != null && (n = in.read(chunk)) >= 0; )
				buffer.write(chunk, 0, n);
			conn.disconnect();
			// The body is decoded as UTF-8, matching the charset declared on the request.
			body = buffer.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, method + " - IOException: " + e.getMessage(), e);
			throw new WRLicenseManagerNetworkError(method + ": " + e.getLocalizedMessage());
		} catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError(method + ": " + e.getLocalizedMessage());
		}
		try {
			// An empty or non-JSON body becomes an unexpected error rather than a network error.
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new WRLicenseManagerUnexpectedError(method + ": " + e.getLocalizedMessage());
		}
	}

	// Local state

	private static JSONObject getLicenseInfo(Context context)
	{
		try {
			// Parses the stored text again on every call, so each caller gets its own copy and
			// must call setLicenseInfo to keep its edits.
			return new JSONObject(AppPreferences.getStringPreference(context, AppPreferences.PREF_LICENSE_INFO, "{}"));
		} catch (JSONException e) {
			// Corrupt stored JSON reads as empty, which behaves like a Free device with no
			// account.
			return new JSONObject();
		}
	}

	private static void setLicenseInfo(Context context, JSONObject info)
	{
		// Overwrites the whole stored object, so when two copies are edited at once the last one
		// written wins.
		AppPreferences.setStringPreference(context, AppPreferences.PREF_LICENSE_INFO, info.toString());
	}
}
