/*
 * Implements the Android side of the vault client as one object shared by the whole process. It
 * holds the session key and encrypts and decrypts vault data with AES, using a native library when
 * that is enabled and javax.crypto otherwise. Settings live in private shared preferences, and
 * each user's cache files are named by a SHA-256 hash of the name. Login either goes online,
 * posting a hash with device and locale data, or runs locally against a check file that
 * rememberLocalLogin writes and verifyLocalLogin reads. Login, reprompt, PIN, password generator
 * and save-site dialogs are built in code and hand their actions to listener objects. Much state
 * is static or shared, so setDecryptKey must run before encrypt or decrypt, and logout wipes keys,
 * caches and session values.
 */
package com.dranenix.lpandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dranenix.AccountRequestHandler;
import com.dranenix.VaultLoader;
import com.dranenix.FormFetchTask;
import com.dranenix.FormSubmitTracker;
import com.dranenix.LPAccount;
import com.dranenix.LoginRequestHandler;
import com.dranenix.AsyncRequest;
import com.dranenix.SharedFolder;
import com.dranenix.VaultClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import util.codec.base64.Base64Coder;

/**
 * Most methods reach shared state through the static instance or VaultClient.current.
 * createInstance sets both to this same object, so UI methods called before createInstance fail on
 * a null instance.
 */
public class LP extends VaultClient {
	/**
	 * The single process-wide object. createInstance assigns it on the first call and never
	 * replaces it afterwards.
	 */
	public static LP instance;
	static String logTag = "VaultApp";

	/**
	 * Reprompt dialog active
	 */
	static boolean repromptActive = false;

	/**
	 * Set while one of our own activities is being launched.
	 */
	protected static boolean copyPending = false;

	/**
	 * Decrypt path for the whole process. -1 means the setting has not been read yet, 1 uses the
	 * native library and 0 uses javax.crypto. Any native failure drops it to 0, and it stays there
	 * until the process restarts.
	 */
	private static int fastDecryptState = -1;

	/**
	 * True whenever the Java cipher path may run. It is set together with fastDecryptState and is
	 * true exactly when that state has fallen to 0.
	 */
	private static boolean javaDecryptFallback = true;

	/**
	 * Whether the native lib has been loaded (needs to be loaded only once per process).
	 */
	private static boolean nativeLibLoaded = false;

	/**
	 * Receiver for the copy-username and copy-password broadcasts. Each addCopyNotifications call
	 * replaces it, and clearCopyNotifications unregisters it.
	 */
	private static BroadcastReceiver copyReceiver = null;

	/**
	 * Receiver for a tap on the save-site notification. A new one replaces the old each time a
	 * save-site notification is shown.
	 */
	private static BroadcastReceiver saveSiteReceiver = null;

	private static Hashtable formTable = new Hashtable<>();

	private static Hashtable siteTable = new Hashtable<>();

	private static Hashtable iconTable = new Hashtable<>();

	/**
	 * Notification ids for copy notifications
	 */
	private static int usernameNotificationId = 1;
	/**
	 * Kept apart from the username id so each copy notification can be posted and cancelled on its
	 * own.
	 */
	private static int passwordNotificationId = 2;

	/**
	 * Notification id for save site notifications
	 */
	static int saveSiteNotificationId = 3;

	/**
	 * Application name passed to the fingerprint library, both to its constructor and to its
	 * user-list query.
	 */
	static String fingerprintPackage = "LastPass";

	/** Cached background drawable. **/
	private static BitmapDrawable backgroundDrawable = null;

	/**
	 * Label color for the full login screen, whose background comes from applyBackground. Reprompt
	 * dialogs keep the default color.
	 */
	static int loginTextColor = -1;

	/** Screen density, used to convert dp to px **/
	private static float displayDensity = -1.0F;

	/**
	 * Cached result of isHardwareSupported. It is valid only once emulatorChecked is true.
	 */
	private boolean fastHardwareSupported;

	private View.OnClickListener saveSiteClickListener;

	TextView statusText;

	View.OnClickListener submitClickListener;

	/**
	 * PIN keypad listeners indexed by digit 0 to 9. The array is rebuilt each time a PIN reprompt
	 * is shown.
	 */
	View.OnClickListener[] pinButtonListeners;

	String pendingUrl;

	/** Key used to encrypt and decrypt. **/
	private SecretKeySpec aesKey = null;

	/** Progress dialog. **/
	public ProgressDialog progressDialog = null;

	/**
	 * The activity currently in front. Resources, intents, dialogs and display density all come
	 * from it, so most UI methods need it to be non-null.
	 */
	public Activity currentActivity = null;

	private Activity previousActivity = null;

	/** Current modal dialog, if one exists. **/
	Dialog currentDialog = null;

	private Timer copyTimer = null;

	private Handler uiHandler = null;

	private Vector openedActivities = new Vector<>();

	private boolean pendingFlag = false;

	private String pendingText = null;

	boolean sessionFlag = false;

	/**
	 * RSA key parsed lazily by rsaDecrypt from privateKeyData. logout drops it.
	 */
	private PrivateKey rsaPrivateKey = null;

	private HttpAuthHandler httpAuthHandler = null;

	/**
	 * When set, login results and data go to loginCallback, appContext serves as the context
	 * instead of an activity, and icons are never shown.
	 */
	boolean embedded = false;

	Context appContext = null;

	LastPassCallback loginCallback = null;

	/**
	 * Hash sent with the login request. post reuses it together with the username when there is no
	 * session id, and logout clears it.
	 */
	private String passwordHash = null;

	Object fingerprintReader = null;

	/**
	 * First enrolled fingerprint user. Once found it is kept, and the library is not queried for
	 * users again.
	 */
	String fingerprintUser = null;

	private boolean emulatorChecked = false;

	private WebView webView = null;

	/**
	 * Time in milliseconds before which an unforced reprompt runs its action without asking.
	 * logout sets it to 0, so the next reprompt always asks.
	 */
	long lastActivityTime = 0L;

	/**
	 * Alphabet for the random hex strings built by getDeviceId and installBookmarklets.
	 */
	private String hexDigits2 = "0123456789abcdef";

	/**
	 * Form name and value that updateState passes to FormSubmitTracker once a login completes.
	 * Both must be non-null for the hand-off to happen.
	 */
	private String pendingFormName = null;

	private String pendingFormValue = null;

	/**
	 * Also used as the prefix of the save-site broadcast action, so sender and receiver agree on
	 * it.
	 */
	public static String appPackageName() {
		return "com.dranenix.lpandroid";
	}

	/**
	 * The main activity is whichever AccountDialog is current, or null when there is none.
	 */
	public static Activity getMainActivity() {
		return AccountDialog.current;
	}

	/** Cancel any existing copy timer. **/
	private void cancelCopyTimer() {
		// Errors from cancelling are ignored. The field is cleared in every case, so the next
		// startCopyTimer begins with no timer.
		if (copyTimer != null) {
			try {
				copyTimer.cancel();
			} catch (Throwable e) {
			}
		}
		copyTimer = null;
	}

	/** Cancels the copy timer and returns and clears the pending flag. **/
	private boolean consumeCopyPending() {
		// Always stops the pending timer, so a flag consumed here is not touched by that timer
		// again. Returns true only when a launch of one of our own activities was marked by
		// startCopyTimer.
		cancelCopyTimer();
		boolean pending;
		if (copyPending) {
			copyPending = false;
			pending = true;
		} else {
			pending = false;
		}
		return pending;
	}

	private String getDataFolder() {
		// External storage is used only when the setting selects the memory card and the root is
		// both readable and writable. The subfolder is then appended after exactly one slash and
		// created if missing. If it still isn't a directory, or the setting differs, the app's
		// files directory is used instead.
		if (VaultClient.current.getSetting("localdatalocation").equals("memorycard")) {
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			if (externalStorageDirectory.canRead() && externalStorageDirectory.canWrite()) {
				String absolutePath = externalStorageDirectory.getAbsolutePath();
				String folderPath = (!absolutePath.endsWith("/") ? absolutePath + "/" : absolutePath) + "lastpass/";
				File folder = new File(folderPath);
				if (!folder.isDirectory()) {
					folder.mkdirs();
				}
				if (folder.isDirectory()) {
					return folder.getAbsolutePath();
				}
			}
		}
		// Returns null when no context is available. Every file method treats that as failure.
		String path = null;
		try {
			path = getAppContext().getFilesDir().getAbsolutePath();
		} catch (NullPointerException e) {
		}
		return path;
	}

	private String getDeviceId() {
		// Picks an identifier in three stages: the telephony id, then the Wi-Fi MAC address, then
		// a stored random hex value. It moves to the next stage whenever the candidate is empty or
		// one of the placeholder values tested below. It never returns null, and with no context
		// it returns an empty string.
		String deviceId = "";
		Context context = (currentActivity != null ? currentActivity
				: getAppContext());
		if (context == null) {
			return deviceId;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				deviceId = tm.getDeviceId();
				// The id is read twice and dropped unless both reads match, so a value that
				// changes between reads is not used.
				String testId = tm.getDeviceId();
				if (testId == null || !testId.equals(deviceId)) {
					deviceId = null;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (deviceId == null || deviceId.length() == 0
				|| deviceId.equals("000000000000000") || deviceId.equals("unknown")
				|| deviceId.equals("0") || deviceId.equals("null")) {
			try {
				WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						deviceId = wi.getMacAddress();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (deviceId == null || deviceId.length() == 0
				|| deviceId.equals("000000000000000") || deviceId.equals("unknown")
				|| deviceId.equals("0") || deviceId.equals("null")) {
			try {
				deviceId = getSetting("imei");
				// A stored value is reused only if it has exactly the 63 characters written below.
				// Anything else is replaced by a fresh SecureRandom string, which is saved as the
				// imei setting.
				if (deviceId == null || deviceId.length() != 63) {
					if (random == null) {
						random = new SecureRandom();
					}
					deviceId = "";
					for (int i = 0; i < 63; i++) {
						deviceId += hexDigits2.charAt(random.nextInt(hexDigits2
								.length()));
					}
					setSetting("imei", deviceId);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (deviceId == null) {
			deviceId = "";
		}
		return deviceId;
	}

	private SharedPreferences getPrefs() {
		// Prefers the main activity's preferences, then the app context's. When neither exists it
		// returns null; getSetting then yields empty strings and setSetting does nothing.
		SharedPreferences settings = null;
		if (AccountDialog.current != null) {
			settings = AccountDialog.current.getSharedPreferences("lpandroid", Context.MODE_PRIVATE);
		} else {
			if (getAppContext() != null) {
				settings = getAppContext().getSharedPreferences(
						"lpandroid", Context.MODE_PRIVATE);
			}
		}
		return settings;
	}

	private Context getAppContext() {
		// In embedded use the supplied context is returned. Otherwise it is the application
		// context of the current activity, or null when no activity is set.
		return embedded ? appContext : instance.currentActivity != null ? instance.currentActivity.getApplicationContext() : null;
	}

	/**
	 * The key is kept in baseUrl as a string holding one byte per char. ISO-8859-1 turns each char
	 * back into the same byte value when the AES key is built.
	 */
	@Override
	public final void setDecryptKey(String key) {
		baseUrl = key;
		try {
			// The fast-decryption setting is read only on the first call in the process, because
			// fastDecryptState is static.
			if (fastDecryptState == -1) {
				fastDecryptState = (getSetting("dofastdecryption").equals("1")
						? 1 : 0);
				javaDecryptFallback = fastDecryptState == 0;
			}
			if (fastDecryptState == 1) {
				try {
					// The native side is given the key as well. Any error there switches the whole
					// process to the Java cipher.
					if (loadNativeLib()) {
						jnisetkey(baseUrl);
					}
				} catch (Throwable e) {
					fastDecryptState = 0;
					javaDecryptFallback = true;
				}
			}

			aesKey = new SecretKeySpec(baseUrl.getBytes("ISO-8859-1"), "AES");
		} catch (UnsupportedEncodingException e) {
			// Without an AES key, encrypt and decrypt with the session key return empty strings.
			aesKey = null;
		}
	}

	/**
	 * Shows the swipe dialog and runs the fingerprint check on a background thread.
	 */
	private void showFingerprintDialog(int mode, String user, StringCallbackTask callback) {
		Log.i(logTag, "AppData() called");

		Object localFingerprintReader;
		try {
			// The reader class is loaded by reflection so the app still runs where the library is
			// absent. If it cannot be created, the method returns without showing a dialog or
			// calling the callback.
			localFingerprintReader = Class.forName("com.validity.fingerprint.vcs_int")
					.getConstructor().newInstance();
		} catch (IllegalArgumentException | SecurityException | InstantiationException | IllegalAccessException
				| InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
			return;
		}

		// One listener serves both the back key and the cancel button.
		FingerprintCancelListener cancel = new FingerprintCancelListener(this);
		Dialog dialog = new BackKeyDialog(this, instance.currentActivity, instance.getDialogTheme(), cancel);
		dialog.setTitle(instance.getTranslation("pleaseswipe"));
		// Storing the dialog as the current one lets dismissModal close it from elsewhere.
		instance.currentDialog = dialog;

		LinearLayout ll = new LinearLayout(instance.currentActivity);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(new TextView(getAppContext()));
		statusText = new TextView(getAppContext());
		// When the custom dialog theme is found, the status text is drawn in black.
		if (instance.getDialogTheme() != 0) {
			statusText.setTextColor(Color.BLACK);
		}
		ll.addView(statusText);
		ll.addView(new TextView(getAppContext()));

		Button cancelButton = new Button(instance.currentActivity);
		cancelButton.setText(VaultClient.current.getTranslation("cancel"));
		cancelButton.setOnClickListener(cancel);
		ll.addView(cancelButton);

		dialog.setContentView(ll);
		dialog.show();

		// The swipe check runs off the UI thread. The task receives the dialog and the callback it
		// needs to finish the flow.
		new Thread(new FingerprintTask(this, user, mode, localFingerprintReader, dialog, callback)).start();
	}

	public static void saveAllForms(WebView view) {
		// The fill library and the call to its save-all function go into the page as one
		// javascript: URL.
		view.loadUrl("javascript:" + getFillLibraryScript() + "LP_get_form_save_all();");
	}

	public static void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener) {
		// Posted to the main activity's handler so any thread may call it. Nothing happens when no
		// main activity exists.
		if (AccountDialog.current != null) {
			AccountDialog.current.handler.post(new ConfirmDialogTask(message, yesListener, noListener));
		}
	}

	private void loginScreen(boolean isLogin, Runnable onLoginRunnable, Context context,
			Runnable cancelRunnable, boolean forceReprompt) {
		loginScreen(isLogin, onLoginRunnable, context, cancelRunnable, forceReprompt,
				false);
	}

	private InputFilter[] makeFilters(int maxlen, boolean allowSpaces,
			boolean allowSpecialChars, boolean allowNums) {
		// Counts the enabled filters first so the array is sized exactly, then fills it in the
		// same order: length limit, NewlineStripFilter, SpannedTextFilter, DigitFilter. For
		// example, makeFilters(3, false, false, true) gives three filters. A maxlen of -1 adds no
		// length limit.
		int nFilters = 0;
		if (maxlen != -1) {
			nFilters++;
		}
		if (!allowSpaces) {
			nFilters++;
		}
		if (allowSpecialChars) {
			nFilters++;
		}
		if (allowNums) {
			nFilters++;
		}
		InputFilter filters[] = new InputFilter[nFilters];
		int i = 0;
		if (maxlen != -1) {
			filters[i++] = new InputFilter.LengthFilter(maxlen);
		}
		if (!allowSpaces) {
			filters[i++] = new NewlineStripFilter(this);
		}
		if (allowSpecialChars) {
			filters[i++] = new SpannedTextFilter(this);
		}
		if (allowNums) {
			filters[i++] = new DigitFilter(this);
		}
		return filters;
	}

	private String getResourceString(int id) {
		// Returns an empty string when there is no activity or the id is unknown.
		String s = "";
		try {
			Resources resources = getResources();
			if (resources != null) {
				s = (String) resources.getText(id);
			}
		} catch (Resources.NotFoundException nfe) {
		}
		return s;
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void launchMainActivity() {
		// startCopyTimer marks this launch as our own before it starts, so checkReprompt skips the
		// reprompt when the app comes back.
		Intent intent = new Intent(instance.currentActivity, AccountDialog.class);
		instance.startCopyTimer();
		instance.currentActivity.startActivity(intent);
	}

	public static void createInstance() {
		// Creates the object only on the first call and points VaultClient.current at the same
		// instance.
		if (instance == null) {
			VaultClient.current = instance = new LP();
		}
	}

	/**
	 * Receives a null iv for data encrypted without one.
	 */
	private native String jnidecrypt(String encrypted, String key, String iv);

	private native boolean jniisemulator();

	private native void jnisetkey(String key);

	/**
	 * loadNativeLib runs this as a self test, which must return the string success.
	 */
	private native String jnitest();

	private int getResourceId(String name, String type) {
		// Names are looked up in the current activity's package. The result is -1 when there are
		// no resources; getIdentifier gives 0 for an unknown name, so callers test for id > 0.
		int id = -1;
		try {
			Resources resources = getResources();
			if (resources != null) {
				id = resources.getIdentifier(name, type, currentActivity.getPackageName());
			}
		} catch (Resources.NotFoundException nfe) {
		}
		return id;
	}

	public static void exitApp() {
		// Clears copy notifications and closes the browser activity, then kills the process, so
		// nothing after this call runs.
		clearCopyNotifications();
		if (BrowserActivity.current != null) {
			BrowserActivity.current.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void clearCopyNotifications() {
		if (AccountDialog.current != null) {
			if (copyReceiver != null) {
				// Unregistering a receiver that is no longer registered throws
				// IllegalArgumentException, which is ignored here. The field is cleared either
				// way.
				try {
					AccountDialog.current
							.unregisterReceiver(copyReceiver);
				} catch (IllegalArgumentException iae) {
				}
				copyReceiver = null;
			}
			NotificationManager myNM = (NotificationManager) AccountDialog.current
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Both ids are cancelled even if only one notification was posted.
			if (myNM != null) {
				try {
					myNM.cancel(passwordNotificationId);
					myNM.cancel(usernameNotificationId);
				} catch (Throwable ce) {
				}
			}
		}
	}

	/**
	 * Returns the cached icon bitmap for the given name, decoding and scaling it on first use.
	 */
	public static Bitmap getIconBitmap(String name) {
		String key;
		// A null name maps to the blank icon key, and each key is decoded at most once into the
		// shared bitmap cache.
		if (name == null) {
			key = "blank";
		} else {
			key = name;
		}
		Bitmap bitmap = (Bitmap) AccountDialog.iconBitmaps.get(key);
		if (bitmap == null) {
			String data = (String) VaultClient.current.iconData.get(key);
			if (data != null) {
				try {
					// Each char of the stored string is one byte of image data, hence ISO-8859-1.
					// At density 1.5 a 16 by 16 icon is scaled to 24 by 24 before it is cached; at
					// density 1 no copy is made. Decode errors or low memory leave null and cache
					// nothing.
					ByteArrayInputStream stream = new ByteArrayInputStream(data.getBytes("ISO-8859-1"));
					bitmap = BitmapFactory.decodeStream(stream);
					if (bitmap != null) {
						if (instance.getDisplayDensity() != 1.0F) {
							Matrix matrix = new Matrix();
							matrix.postScale(instance.getDisplayDensity(), instance.getDisplayDensity());
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
									true);
						}
						if (bitmap != null) {
							AccountDialog.iconBitmaps.put(key, bitmap);
							stream.close();
						}
					}
				} catch (IOException | OutOfMemoryError e) {
				}
			}
		}
		return bitmap;
	}

	public final int getDialogTheme() {
		// Gives 0 when the style is absent, and Dialog then uses its default theme.
		return getResourceId("Theme.LPDialog", "style");
	}

	public final Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public final String getPlatform() {
		return "android";
	}

	@Override
	public final void refresh() {
		// Cached plaintexts are dropped before the vault is reloaded, because the reload may
		// change them. The loader runs with its silent flag set.
		instance.decryptCache.clear();
		VaultLoader lo = new VaultLoader(true);
		lo.silent = true;
		VaultClient.current.post(instance.getAccountsUrl(), null, lo);
	}

	@Override
	public final Vector getAccounts() {
		return accounts;
	}

	@Override
	public final String decrypt(String data, boolean raw) {
		return decrypt(data, raw, null);
	}

	/**
	 * Decrypts the given data with the session key or the given key. Uses the native library when enabled.
	 */
	@Override
	public final String decrypt(String data, boolean raw, String key) {
		try {
			// Returns an empty string when no key is available or the input is empty. The same
			// empty result stands for every failure below.
			if (key == null && aesKey == null || data == null || data.equals("")) {
				return "";
			}
			// The cache holds only results made with the session key, keyed by the input text. A
			// call with an explicit key always decrypts afresh.
			if (key == null && decryptCache.containsKey(data)) {
				return (String) decryptCache.get(data);
			}
			String encrypted;
			// Raw input is already binary. Otherwise it is base64 text and is decoded first.
			if (raw) {
				encrypted = data;
			} else {
				encrypted = VaultClient.base64Decode(data);
			}
			if (encrypted == null) {
				return "";
			}
			// When hasIv reports an IV, char 0 is skipped, chars 1 to 16 are the IV and the rest
			// is ciphertext, matching what encrypt writes. For example, 49 decoded chars give a
			// 16-char IV and 32 chars of ciphertext. Without an IV, ECB is used.
			boolean cbc = hasIv(encrypted);
			String iv;
			if (cbc) {
				iv = encrypted.substring(1, 17);
				encrypted = encrypted.substring(17);
			} else {
				iv = null;
			}
			// A native failure switches the process to the Java path and falls through, so this
			// same call is still served by javax.crypto.
			if (fastDecryptState == 1) {
				try {
					String decrypted = jnidecrypt(encrypted, key != null ? key : baseUrl, iv);
					if (key == null) {
						decryptCache.put(data, decrypted);
					}
					return decrypted;
				} catch (Throwable e) {
					fastDecryptState = 0;
					javaDecryptFallback = true;
				}
			}
			if (javaDecryptFallback) {
				// A wrong key usually ends in BadPaddingException, which is caught below and gives
				// an empty result.
				Cipher cipher = Cipher.getInstance("AES/" + (cbc ? "CBC" : "ECB") + "/PKCS7Padding");
				SecretKeySpec keySpec;
				if (key == null) {
					keySpec = aesKey;
				} else {
					keySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");
				}
				if (cbc) {
					cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("ISO-8859-1")));
				} else {
					cipher.init(Cipher.DECRYPT_MODE, keySpec);
				}
				// ISO-8859-1 on both sides keeps every byte value as exactly one char.
				String decrypted = new String(cipher.doFinal(encrypted.getBytes("ISO-8859-1")), "ISO-8859-1");
				if (key == null) {
					decryptCache.put(data, decrypted);
				}
				return decrypted;
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException
				| StringIndexOutOfBoundsException | OutOfMemoryError | InvalidAlgorithmParameterException e) {
		}
		return "";
	}

	@Override
	public final Vector sortAccounts(Vector vector) {
		// Sorts in place and returns the same vector. The one-argument form passes false to
		// AccountComparator.
		Collections.sort(vector, new AccountComparator(this, false));
		return vector;
	}

	@Override
	public final Vector sortAccounts(Vector vector, boolean flag) {
		Collections.sort(vector, new AccountComparator(this, flag));
		return vector;
	}

	@Override
	public final void init() {
		// Only an embedded host is told that account and folder data are ready.
		if (embedded && loginCallback != null) {
			loginCallback.dataAvailable(accounts, folderList);
		}
	}

	public final void showLoginScreen(Context context) {
		loginScreen(false, null, context, null, false);
	}

	/**
	 * Shows the password generator dialog.
	 */
	final void showPasswordGenerator(Context context, String url) {
		// The URL row appears only when no url is given. SaveGeneratedPasswordListener receives
		// both the url and the field, so it can use whichever applies.
		Dialog dialog = new Dialog(context, getDialogTheme());
		dialog.setTitle(instance.getTranslation("generatepassword"));
		instance.currentDialog = dialog;
		ScrollView sv = new ScrollView(context);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		EditText urlText = new EditText(context);
		if (url == null) {
			urlText.setFilters(instance.makeFilters(-1, false, false));
			LinearLayout urlRow = new LinearLayout(context);
			urlRow.setOrientation(LinearLayout.HORIZONTAL);
			TextView urlLabel = new TextView(context);
			urlLabel.setText(VaultClient.current.getTranslation("url") + " ");
			urlRow.addView(urlLabel);
			urlText.setText("");
			urlText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			urlText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			urlRow.addView(urlText);
			ll.addView(urlRow);
		}
		EditText lengthText = new EditText(context);
		// Digits only and at most 3 of them, so lengths up to 999 can be typed.
		lengthText.setFilters(instance.makeFilters(3, false, false, true));
		LinearLayout lengthRow = new LinearLayout(context);
		lengthRow.setOrientation(LinearLayout.HORIZONTAL);
		TextView lengthLabel = new TextView(context);
		lengthLabel.setText(VaultClient.current.getTranslation("passwordlength") + " ");
		lengthRow.addView(lengthLabel);
		// Defaults are length 8 and at least 1 digit, with upper, lower and digit classes on,
		// special characters off and every type required.
		lengthText.setText("8");
		lengthText.setInputType(InputType.TYPE_CLASS_NUMBER);
		lengthRow.addView(lengthText);
		ll.addView(lengthRow);
		LinearLayout charsRow = new LinearLayout(context);
		charsRow.setOrientation(LinearLayout.HORIZONTAL);
		CheckBox upper = new CheckBox(context);
		upper.setText(VaultClient.current.getTranslation("azupper"));
		upper.setChecked(true);
		charsRow.addView(upper);
		CheckBox lower = new CheckBox(context);
		lower.setText(VaultClient.current.getTranslation("azlower"));
		lower.setChecked(true);
		charsRow.addView(lower);
		CheckBox digits = new CheckBox(context);
		digits.setText(VaultClient.current.getTranslation("digits"));
		digits.setChecked(true);
		charsRow.addView(digits);
		CheckBox special = new CheckBox(context);
		special.setText(VaultClient.current.getTranslation("special"));
		charsRow.addView(special);
		ll.addView(charsRow);
		EditText minDigitsText = new EditText(context);
		minDigitsText.setFilters(instance.makeFilters(3, false, false, true));
		LinearLayout minDigitsRow = new LinearLayout(context);
		minDigitsRow.setOrientation(LinearLayout.HORIZONTAL);
		TextView minDigitsLabel = new TextView(context);
		minDigitsLabel.setText(VaultClient.current.getTranslation("minimumdigitcount") + " ");
		minDigitsRow.addView(minDigitsLabel);
		minDigitsText.setText("1");
		minDigitsText.setInputType(InputType.TYPE_CLASS_NUMBER);
		minDigitsRow.addView(minDigitsText);
		ll.addView(minDigitsRow);
		CheckBox avoidAmbiguous = new CheckBox(context);
		avoidAmbiguous.setText(VaultClient.current.getTranslation("avoidambiguouscharacters"));
		ll.addView(avoidAmbiguous);
		CheckBox requireEveryType = new CheckBox(context);
		requireEveryType.setText(VaultClient.current.getTranslation("requireeverycharactertype"));
		requireEveryType.setChecked(true);
		ll.addView(requireEveryType);
		EditText passwordText = new EditText(context);
		passwordText.setFilters(instance.makeFilters(999, false, true));
		passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
		ll.addView(passwordText);
		LinearLayout buttons = new LinearLayout(context);
		Button generate = new Button(context);
		generate.setText(VaultClient.current.getTranslation("generate"));
		View.OnClickListener generateListener = new PasswordGeneratorClickListener(this, sv, lengthText, minDigitsText,
				passwordText, upper, lower, digits, special, avoidAmbiguous, requireEveryType);
		generate.setOnClickListener(generateListener);
		buttons.addView(generate);
		Button save = new Button(context);
		save.setText(VaultClient.current.getTranslation("lpsave"));
		save.setOnClickListener(new SaveGeneratedPasswordListener(this, url, urlText, sv, passwordText));
		buttons.addView(save);
		Button close = new Button(context);
		close.setText(VaultClient.current.getTranslation("close"));
		close.setOnClickListener(new DismissDialogListener(this, sv, dialog));
		buttons.addView(close);
		ll.addView(buttons);
		// One click on generate before the dialog shows fills the password field with a first
		// suggestion.
		generateListener.onClick(generate);
		sv.addView(ll);
		dialog.setContentView(sv);
		dialog.show();
	}

	public final void fillPage(WebView view, String url, String pageData) {
		// The interface script is injected only where the bridge is supported and scripts are not
		// disabled for the url. The fill script is checked separately, and empty scripts are never
		// loaded.
		if (isHardwareSupported() && !isScriptDisabled(url)) {
			String script = getInterfaceScript();
			if (!script.equals("")) {
				view.loadUrl("javascript:" + script);
			}
		}
		if (!isFillDisabled(url)) {
			String script = getFillScript(accounts, url, pageData);
			if (!script.equals("")) {
				view.loadUrl("javascript:" + script);
			}
		}
	}

	/**
	 * Adds notifications that copy the username and password of the given account.
	 */
	public final void addCopyNotifications(LPAccount account) {
		Log.i(logTag, "adding copy notifications");
		// Notifications and the receiver need the main activity, so without it nothing happens.
		if (AccountDialog.current != null) {
			String user = getUsername(account);
			Log.i(logTag, "username length is " + user.length());
			String password = getPassword(account);
			Log.i(logTag, "password length is " + password.length());
			// && binds tighter than ||, so notifications are set up when there is a username, or a
			// password that is not hidden. For example, a hidden password with an empty username
			// does nothing.
			if (!user.equals("") || !password.equals("") && !isPasswordHidden(account)) {
				// The previous pair and its receiver are removed first, so only one account's
				// receiver is registered at a time.
				clearCopyNotifications();
				NotificationManager myNM = (NotificationManager) AccountDialog.current
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (myNM != null) {
					if (!password.equals("") && !isPasswordHidden(account)) {
						// Both notifications use request code 0 but different actions, so their
						// pending intents stay separate. FLAG_CANCEL_CURRENT replaces any older
						// intent for the same action.
						Notification notification = new Notification(getDrawableId("lpicon"),
								getTranslation("copypassword"), System.currentTimeMillis());
						notification.setLatestEventInfo(AccountDialog.current, getTranslation("app_name"),
								getTranslation("copypassword"),
								PendingIntent.getBroadcast(AccountDialog.current, 0,
										new Intent("com.dranenix.lpandroid.copypassword"),
										PendingIntent.FLAG_CANCEL_CURRENT));
						myNM.notify(passwordNotificationId, notification);
						Log.i(logTag, "added password notification");
					}
					if (!user.equals("")) {
						Notification notification = new Notification(getDrawableId("lpicon"),
								getTranslation("copyusername"), System.currentTimeMillis());
						notification.setLatestEventInfo(AccountDialog.current, getTranslation("app_name"),
								getTranslation("copyusername"),
								PendingIntent.getBroadcast(AccountDialog.current, 0,
										new Intent("com.dranenix.lpandroid.copyusername"),
										PendingIntent.FLAG_CANCEL_CURRENT));
						myNM.notify(usernameNotificationId, notification);
						Log.i(logTag, "added username notification");
					}
				}
				// One receiver handles both actions and holds this account's username and
				// password.
				copyReceiver = new ClipboardReceiver(this, user, account, password);
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.dranenix.lpandroid.copyusername");
				filter.addAction("com.dranenix.lpandroid.copypassword");
				AccountDialog.current.registerReceiver(copyReceiver, filter);
				Log.i(logTag, "registered broadcast receiver");
			}
		}
	}

	public final void reprompt(Runnable onLoginRunnable) {
		reprompt(onLoginRunnable, null, false);
	}

	final void reprompt(Runnable onLoginRunnable, Runnable cancelRunnable,
			boolean forceReprompt) {
		// Unless forced, the prompt is skipped while the current time is before lastActivityTime.
		// In that case the action runs at once on the calling thread.
		if (!forceReprompt && new Date().getTime() < lastActivityTime) {
			if (onLoginRunnable != null) {
				onLoginRunnable.run();
			}
		} else {
			instance.loginScreen(true, onLoginRunnable,
					instance.currentActivity, cancelRunnable,
					forceReprompt);
		}
	}

	/** Copy contents to clipboard, with automatic clearing after 30 seconds. **/
	public final void copyToClipboard(String text) {
		((ClipboardManager) AccountDialog.current
				.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
		// Each copy starts its own timer, and the clearing task receives the copied text.
		new Timer().schedule(new ClipboardClearTask(this, text), 30000L);
	}

	public final void fingerprintLogin(String user, StringCallbackTask callback) {
		// Mode 1 marks the swipe as a login; loginScreen uses mode 2.
		showFingerprintDialog(1, user, callback);
	}

	/**
	 * Saves a setting. The login password and the reprompt pin are stored encrypted.
	 */
	@Override
	public final void setSetting(String key, String value) {
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// Storing loginpw first commits its encrypted flag, which getSetting reads to decide
			// whether to decrypt. The value itself is encrypted with the local key.
			if (key.equals("loginpw")) {
				value = encryptLocal(value);
				setSetting("loginpwencrypted", "1");
			}
			if (key.equals("pincodeforreprompt")) {
				value = encryptLocal(value);
				setSetting("pincodeforrepromptencrypted", "1");
			}
			// With auto logoff on close, an empty value is stored instead of the session id, so
			// the id is never kept in preferences.
			if (key.equals("wxsessid")) {
				if (getSetting("autologoffclose").equals("1")) {
					value = "";
				}
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			// commit writes synchronously, so a getSetting right after this call sees the new
			// value.
			editor.commit();
		}
	}

	/**
	 * Logs in online, or from the local cache when there is no connection.
	 */
	@Override
	public final void login(String user, String password, int mode) {
		// The password is held only until askFingerprint offers fingerprint setup, and only if
		// that offer has not been made yet.
		if (!getSetting("fingerprint_asked").equals("1") && isFingerprintAvailable()) {
			this.pendingFingerprintPassword = password;
		} else {
			this.pendingFingerprintPassword = null;
		}

		if (VaultClient.current.getSetting("rememberemail").equals("1")) {
			VaultClient.current.setSetting("loginuser", user);
		} else {
			VaultClient.current.setSetting("loginuser", "");
		}
		if (VaultClient.current.getSetting("rememberpassword").equals("1")) {
			VaultClient.current.setSetting("loginpw", password);
		} else {
			VaultClient.current.setSetting("loginpw", "");
		}
		String normalized = normalizeUsername(user);
		username = normalized;
		// The key is derived from the normalized username before any request, so decrypt and later
		// cache reads already use it.
		setDecryptKey(hexDecode(VaultClient.current.makeKey(normalized, password)));
		encryptedPrivateKey = readFile(user + "_privatekeyenc");

		boolean connected = false;
		// Restricted mode never checks the network, so it always counts as offline.
		if (!restrictedMode) {
			Context context = getAppContext();
			if (context != null) {
				Object service = context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (service != null
						&& service instanceof ConnectivityManager) {
					NetworkInfo info = ((ConnectivityManager) service)
							.getActiveNetworkInfo();
					if (info != null && info.isConnected()) {
						connected = true;
					}
				}
			}
		}
		// Goes online when connected and mode isn't 1, or whenever no cache file exists for the
		// user. Otherwise it logs in locally on a background thread. In restricted mode an
		// uncached user cannot be fetched and is reported as unknown.
		if (connected && mode != 1 || !fileExists(VaultClient.current.username)) {
			if (restrictedMode) {
				setError(getTranslation("unknownemailaddress"));
				instance.onLoginResponse(false, getTranslation("unknownemailaddress"));
			} else {
				Hashtable hash = new Hashtable<>();
				hash.put("xml", "2");
				hash.put("username", normalized);
				passwordHash = makeHash(normalized, password);
				hash.put("hash", passwordHash);
				hash.put("method", "android");
				hash.put("version", VaultClient.current.appVersion);
				Locale locale = Locale.getDefault();
				String lang = locale.getLanguage();
				String country = locale.getCountry();
				// For example, language en with country US sends en_US, and a locale with no
				// country sends just en.
				hash.put("lang", (!country.equals("") ? (lang + "_" + country)
						: lang));
				hash.put("imei", getDeviceId());
				hash.put("iterations", Integer.toString(getIterations()));

				// The server is asked for the encrypted private key only when none is cached
				// locally.
				if (encryptedPrivateKey == null
						|| encryptedPrivateKey.length() == 0) {
					hash.put("includeprivatekeyenc", "1");
				}

				showProgress(getTranslation("loggingin"));
				post(serverUrl + "login.php", hash, new LoginRequestHandler(user, password, mode));
			}
		} else {
			showProgress(getTranslation("loggingin"));
			new Thread(new LoginRunnable(this)).start();
		}
	}

	/**
	 * Shows a notification asking whether the submitted password should be saved.
	 */
	@Override
	public final void showSaveSiteNotification(String url, String formData, String username,
			String password) {
		Context context = getAppContext();
		// Without a context, neither the notification nor the receiver is set up.
		if (context != null) {
			NotificationManager myNM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (myNM != null) {
				Notification notification = new Notification(
						getDrawableId("icon_green"), getTranslation(
								"shouldlastpassrememberthispassword"),
						System.currentTimeMillis());
				notification.setLatestEventInfo(
						context,
						getTranslation("app_name"),
						getTranslation("shouldlastpassrememberthispassword"),
						PendingIntent.getBroadcast(context, 0, new Intent(appPackageName()
								+ ".savesite"),
								PendingIntent.FLAG_CANCEL_CURRENT));
				myNM.notify(saveSiteNotificationId, notification);
			}

			// The old receiver is unregistered first, so a tap saves only the latest form data.
			// Failures to unregister are ignored.
			if (saveSiteReceiver != null) {
				try {
					context.unregisterReceiver(saveSiteReceiver);
				} catch (Throwable e) {
				}
			}
			saveSiteReceiver = new SaveSiteReceiver(this, myNM,
					url, formData, username, password);
			IntentFilter filter = new IntentFilter();
			filter.addAction(appPackageName() + ".savesite");
			context.registerReceiver(saveSiteReceiver, filter);
		}
	}

	/**
	 * Shows the save site dialog.
	 */
	public final void showSaveSiteDialog(String url, String formData, String user,
			String password, String submitData) {
		TableRow.LayoutParams labelLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		// The span lets the name field cover the two columns that the group row fills with its
		// text field and spinner.
		labelLayoutParams.span = 2;

		// The three values come from a captured form. When none is given, the save listener is
		// told the entry is new.
		boolean isNew = user == null && password == null
				&& submitData == null;

		Activity activity = this.currentActivity;
		ScrollView sv = new ScrollView(activity);

		Dialog dialog = new ScrollDialog(this, activity, getDialogTheme(), sv);
		dialog.setTitle(instance.getTranslation("savesite"));
		instance.currentDialog = dialog;

		TableLayout fields = new TableLayout(activity);
		fields.setColumnShrinkable(1, true);
		fields.setColumnStretchable(1, true);
		fields.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		fields.setOrientation(LinearLayout.VERTICAL);

		EditText textName = new EditText(activity);
		textName.setFilters(instance.makeFilters(-1, false, false));
		TableRow nameRow = new TableRow(activity);
		nameRow.setOrientation(LinearLayout.HORIZONTAL);
		nameRow.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		TextView nameLabel = new TextView(activity);
		nameLabel.setText(VaultClient.current.getTranslation("lpname") + " ");
		nameRow.addView(nameLabel);
		textName.setText(getSiteName(url));
		textName.setLayoutParams(labelLayoutParams);
		textName.setInputType(InputType.TYPE_CLASS_TEXT);
		nameRow.addView(textName);
		fields.addView(nameRow);

		TableRow groupRow = new TableRow(activity);
		groupRow.setOrientation(LinearLayout.HORIZONTAL);
		groupRow.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		TextView groupLabel = new TextView(activity);
		groupLabel.setText(VaultClient.current.getTranslation("group") + " ");
		groupRow.addView(groupLabel);
		EditText folder = new EditText(activity);
		folder.setFilters(instance.makeFilters(-1, false, false));
		folder.setText("");
		folder.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		folder.setInputType(InputType.TYPE_CLASS_TEXT);
		groupRow.addView(folder);

		// Collects each distinct group of accounts in allowed folders, skipping the translated
		// name for no group. The list is sorted case-insensitively and gets an empty first entry,
		// so the spinner starts blank. For groups b and A the list becomes empty, A, b.
		Vector combogroups = new Vector<>();
		int count = VaultClient.current.accounts.size();
		for (int index = 0; index < count; index++) {
			LPAccount account = (LPAccount) VaultClient.current.accounts.elementAt(index);
			if (VaultClient.current.isFolderAllowed(account.aid)) {
				String agroup = account.group;
				if (!combogroups.contains(agroup)
						&& !agroup.equals(VaultClient.current.getTranslation("none"))) {
					combogroups.addElement(agroup);
				}
			}
		}
		Collections.sort(combogroups, new CaseInsensitiveComparator2(this));
		combogroups.insertElementAt("", 0);

		Spinner groupSpinner = new Spinner(activity);
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(
				activity, android.R.layout.simple_spinner_item,
				(String[]) combogroups
						.toArray(new String[combogroups.size()]));
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(spinnerArrayAdapter);
		// The listener gets the spinner, the folder field and the list, to tie the choice to the
		// field.
		groupSpinner.setOnItemSelectedListener(new SpinnerFillTextListener(this, groupSpinner, folder, combogroups));
		groupRow.addView(groupSpinner);
		fields.addView(groupRow);

		LinearLayout buttons = new LinearLayout(activity);
		Button save = new Button(activity);
		save.setText(VaultClient.current.getTranslation("lpsave"));
		saveSiteClickListener = new AddSiteClickListener(this, sv, textName, folder, url, isNew, user, password,
				submitData, formData, dialog);
		save.setOnClickListener(saveSiteClickListener);
		buttons.addView(save);

		Button never = new Button(activity);
		never.setText(VaultClient.current.getTranslation("never"));
		never.setOnClickListener(new NeverAskClickListener(this, sv, dialog, url));
		buttons.addView(never);

		Button cancel = new Button(activity);
		cancel.setText(VaultClient.current.getTranslation("cancel"));
		cancel.setOnClickListener(new DismissDialogListener(this, sv, dialog));
		buttons.addView(cancel);
		fields.addView(buttons);

		sv.addView(fields);
		dialog.setContentView(sv);
		dialog.show();
	}

	@Override
	public final void post(String url, Hashtable post, LPAccount account) {
		// Wraps the account in an AccountRequestHandler and sends it through the session-aware
		// post below.
		VaultClient.current.post(url, post, new AccountRequestHandler(account));
	}

	/**
	 * Posts to the given url with the session parameters added.
	 */
	@Override
	public final void post(String url, Hashtable post, AsyncRequest callback) {
		Hashtable params;
		// A null map is replaced. A given map is changed in place, so the caller's table gains the
		// added fields.
		if (post == null) {
			params = new Hashtable<>();
		} else {
			params = post;
		}

		if (identityId != null
				&& !identityId.equals("") && !identityId.equals("0")) {
			params.put("iid", identityId);
		}

		// A session id takes precedence. The username and hash pair is sent only when there is no
		// session id and both values are non-empty.
		if (instance.sessionId != null && !instance.sessionId.equals("")) {
			params.put("wxsessid", instance.sessionId);
		} else if (username != null && !username.equals("") && passwordHash != null
				&& !passwordHash.equals("")) {
			params.put("wxusername", username);
			params.put("wxhash", passwordHash);
		}

		String token = instance.getSessionKey();
		// The session token is added only to show.php requests.
		if (token != null && url.indexOf("show.php") >= 0) {
			params.put("token", token);
		}
		params.put("requestsrc", "android");
		if (appVersion != null) {
			params.put("hasplugin", appVersion);
		}
		// Sends on a new thread; the callback may be null, as it is in logout.
		new HttpPostThread(url, params, callback).start();
	}

	@Override
	public final void refreshList(boolean flag) {
		if (AccountDialog.current != null) {
			// The list refresh runs on the main activity's handler. Nothing happens without one.
			AccountDialog.current.handler.post(new BooleanActionTask(flag));
		}
	}

	/**
	 * Shows the login screen, or the password/pin reprompt dialog when isLogin is set.
	 */
	public final void loginScreen(boolean isLogin, Runnable onLoginRunnable,
			Context context, Runnable cancelRunnable,
			boolean forceReprompt, boolean fingerprint) {
		// The fingerprint flag avoids looping back into the fingerprint check.
		if (!fingerprint && instance.getSetting("fingerprintreaderauthentication").equals("1")
				&& isFingerprintAvailable()) {
			// For the full login screen, the normal form is built first with fingerprint set,
			// which skips this branch, and the swipe dialog is then shown over it. For a reprompt
			// only the swipe dialog appears. In both cases ResultCallback receives the original
			// arguments.
			if (!isLogin) {
				loginScreen(isLogin, onLoginRunnable, context, cancelRunnable,
						forceReprompt, true);
			}
			instance.showFingerprintDialog(2, "", new ResultCallback(this, isLogin,
					onLoginRunnable, context, cancelRunnable, forceReprompt));
			return;
		}

		/**
		 * Reprompt. Determine whether a pin is to be used or not.
		 */
		String pin = getSetting("pincodeforreprompt");
		// A PIN keypad replaces the password field only for a forced reprompt with a 4-character
		// stored pin. A pin of any other length falls back to the password.
		boolean doPin = isLogin && forceReprompt && pin.length() == 4;

		ScrollView sv = new ScrollView(context);
		if (doPin) {
			sv.setFillViewport(true);
		}
		boolean colored;
		if (!isLogin) {
			// Only the full login screen gets the background and the colored labels.
			applyBackground(sv);
			colored = true;
		} else {
			colored = false;
		}

		// The dialog is created in both modes but shown only for reprompts. The full login screen
		// puts the scroll view into the main activity instead.
		Dialog dialog = new NumberKeyDialog(this, context, getDialogTheme(), sv, cancelRunnable, doPin);
		dialog.setTitle(instance.getTranslation(!isLogin ? "logintolastpass"
				: doPin ? "pinreprompt" : "passwordreprompt"));
		instance.currentDialog = dialog;

		TableLayout tl = new TableLayout(context);
		if (!doPin) {
			tl.setColumnShrinkable(1, true);
			tl.setColumnStretchable(1, true);
		} else {
			tl.setGravity(Gravity.CENTER);
		}
		tl.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		tl.setOrientation(LinearLayout.VERTICAL);

		if (!isLogin) {
			ImageView iv = new ImageView(context);
			iv.setImageDrawable(getResources().getDrawable(
					getDrawableId("google_thumb")));
			tl.addView(iv);
		}

		TextView tv = new TextView(context);
		tv.setVisibility(View.GONE);
		CheckBox cb = new CheckBox(context);
		if (colored) {
			cb.setTextColor(loginTextColor);
		}
		cb.setVisibility(View.GONE);

		String suggestedEmail;
		// A reprompt for a logged-in user shows the current username as plain text. The login
		// screen offers the remembered email in an editable field.
		if (isLogin && VaultClient.current.loggedIn) {
			suggestedEmail = VaultClient.current.username;
		} else {
			suggestedEmail = VaultClient.current.getSetting("loginuser");
		}

		EditText email = new EditText(context);
		email.setFilters(instance.makeFilters(-1, false, false));
		// The watcher gets the hidden text view and the local-login checkbox, whose visibility it
		// controls as the email changes.
		email.addTextChangedListener(new VisibilityTextWatcher(this, tv, cb));

		TableRow emailRow = new TableRow(context);
		emailRow.setOrientation(LinearLayout.HORIZONTAL);
		emailRow.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		TextView emailLabel = new TextView(context);
		if (colored) {
			emailLabel.setTextColor(loginTextColor);
		}
		emailLabel.setText(VaultClient.current.getTranslation("email") + " ");
		emailRow.addView(emailLabel);
		if (!isLogin) {
			email.setText(suggestedEmail);
			email.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			email.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			emailRow.addView(email);
		} else {
			TextView value = new TextView(context);
			if (colored) {
				value.setTextColor(loginTextColor);
			}
			value.setText(suggestedEmail);
			emailRow.addView(value);
		}
		// In PIN mode the email and password rows are built but left out of the layout, while the
		// listeners still take those fields.
		if (!doPin) {
			tl.addView(emailRow);
		}

		TableRow passwordRow = new TableRow(context);
		passwordRow.setOrientation(LinearLayout.HORIZONTAL);
		passwordRow.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		TextView passwordLabel = new TextView(context);
		if (colored) {
			passwordLabel.setTextColor(loginTextColor);
		}
		passwordLabel.setText(VaultClient.current.getTranslation(doPin ? "pin" : "lppassword")
				+ " ");
		passwordRow.addView(passwordLabel);

		String suggestedPassword;
		if (isLogin) {
			suggestedPassword = "";
		} else {
			suggestedPassword = VaultClient.current.getSetting("loginpw");
		}
		EditText password = new EnterKeyEditText(this, context);
		// A PIN is capped at 4 characters; the password field has no length limit.
		password.setFilters(instance.makeFilters(doPin ? 4 : -1, false, false));
		password.setText(suggestedPassword);
		password.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		if (doPin) {
			password.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		if (!doPin) {
			password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		passwordRow.addView(password);
		if (!doPin) {
			tl.addView(passwordRow);
		}

		CheckBox rememberEmail = new CheckBox(context);
		if (colored) {
			rememberEmail.setTextColor(loginTextColor);
		}
		CheckBox rememberPassword = new CheckBox(context);
		if (colored) {
			rememberPassword.setTextColor(loginTextColor);
		}
		CheckBox rereprompt = new CheckBox(context);
		if (colored) {
			rereprompt.setTextColor(loginTextColor);
		}

		Spinner spinner = new Spinner(context);
		// The do-not-reprompt row appears only on an unforced reprompt.
		if (isLogin && !forceReprompt) {
			String reprompttimeout = getSetting("donotrepromptfor");

			LinearLayout donotreprompt = new LinearLayout(context);
			donotreprompt.setOrientation(LinearLayout.HORIZONTAL);
			donotreprompt.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));

			rereprompt.setText(getTranslation("donotrepromptfor") + " ");
			// The box starts checked when a non-zero timeout is stored.
			rereprompt.setChecked(!reprompttimeout.equals("")
					&& !reprompttimeout.equals("0"));
			donotreprompt.addView(rereprompt);

			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(
					context, android.R.layout.simple_spinner_item,
					new String[] {
							"",
							"30 " + getTranslation("seconds"),
							"60 " + getTranslation("seconds"),
							"5 " + getTranslation("minutes"),
							"15 " + getTranslation("minutes"),
							"30 " + getTranslation("minutes"),
							"1 " + getTranslation("hour"),
							"3 " + getTranslation("hours"),
							"6 " + getTranslation("hours"),
							"12 " + getTranslation("hours"),
							"24 " + getTranslation("hours") });
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			// Maps the stored seconds to a spinner index. For example, 300 selects 5 minutes at
			// index 3. Any other value leaves the blank first entry selected.
			if (reprompttimeout.equals("30")) {
				spinner.setSelection(1);
			} else if (reprompttimeout.equals("60")) {
				spinner.setSelection(2);
			} else if (reprompttimeout.equals("300")) {
				spinner.setSelection(3);
			} else if (reprompttimeout.equals("900")) {
				spinner.setSelection(4);
			} else if (reprompttimeout.equals("1800")) {
				spinner.setSelection(5);
			} else if (reprompttimeout.equals("3600")) {
				spinner.setSelection(6);
			} else if (reprompttimeout.equals("10800")) {
				spinner.setSelection(7);
			} else if (reprompttimeout.equals("21600")) {
				spinner.setSelection(8);
			} else if (reprompttimeout.equals("43200")) {
				spinner.setSelection(9);
			} else if (reprompttimeout.equals("86400")) {
				spinner.setSelection(10);
			}
			spinner.setOnItemSelectedListener(new SpinnerCheckBoxListener(this, rereprompt, spinner));
			donotreprompt.addView(spinner);

			tl.addView(donotreprompt);
		}

		/**
		 * Container for the login/cancel buttons
		 */
		LinearLayout last = new LinearLayout(context);
		Button login = new Button(context);
		login.setText(VaultClient.current.getTranslation(isLogin ? "confirm" : "login"));
		// The submit listener receives every field and option of this screen, so a new control has
		// to be passed here to take effect.
		submitClickListener = new PasswordPromptClickListener(this, sv, email, password, isLogin, suggestedEmail, doPin,
				pin, forceReprompt, cancelRunnable, rereprompt, spinner, onLoginRunnable, dialog,
				rememberEmail, rememberPassword, cb);
		login.setOnClickListener(submitClickListener);
		last.addView(login);

		if (isLogin) {
			Button cancel = new Button(context);
			cancel.setText(VaultClient.current.getTranslation("cancel"));
			// Cancel runs cancelRunnable and closes the dialog through the same listener.
			cancel.setOnClickListener(new RunAndDismissListener(this, sv, cancelRunnable, dialog));
			last.addView(cancel);
		}

		if (!doPin) {
			tl.addView(last);
		}

		// Focus on the first unfilled field (unless this is a pin login)
		if (!doPin) {
			if (suggestedEmail.equals("")) {
				email.requestFocus();
			} else if (suggestedPassword.equals("")) {
				password.requestFocus();
			} else {
				login.requestFocus();
			}
		}

		rememberEmail
				.setText(VaultClient.current.getTranslation("rememberemail"));
		rememberPassword
				.setText(VaultClient.current.getTranslation("rememberpassword"));

		if (!isLogin) {
			TextView explainRemember = new TextView(context);
			explainRemember.setText("");
			tl.addView(explainRemember);

			if (VaultClient.current.getSetting("rememberemail").equals("1")) {
				rememberEmail.setChecked(true);
			}
			tl.addView(rememberEmail);
			if (VaultClient.current.getSetting("rememberpassword").equals("1")) {
				rememberPassword.setChecked(true);
			}
			rememberPassword.setOnCheckedChangeListener(new RememberPasswordListener(this, rememberPassword));
			tl.addView(rememberPassword);
		}

		// Create account button
		if (!isLogin && !restrictedMode) {
			TextView explainCreate = new TextView(context);
			explainCreate.setText("");
			tl.addView(explainCreate);

			LinearLayout createRow = new LinearLayout(context);
			Button account = new Button(context);
			account.setText(instance.getTranslation("createaccount"));
			account.setOnClickListener(new CreateAccountListener(this, sv, dialog));
			createRow.addView(account);
			tl.addView(createRow);
		}

		if (!isLogin) {
			// The hidden message and the forced-local-login box are added only on the login
			// screen.
			tl.addView(tv);
			cb.setText(instance.getTranslation("forcelocallogin"));
			tl.addView(cb);
		}

		// Pin keypad
		if (doPin) {
			TableRow tabledRow = null;
			// 20 dp of padding converted to pixels; at density 1.5 that is 30 px.
			int padding = Math.round(20.0F * instance.getDisplayDensity());
			pinButtonListeners = new View.OnClickListener[10];
			// Twelve cells make four rows of three. digit = (count % 11) % 10 keeps counts 1 to 9
			// as they are, maps 11 to 0, and maps 10 and 12 to 0 and 1 on invisible buttons. So
			// pinButtonListeners[0] ends up from count 11 and [1] from count 12.
			for (int count = 1; count <= 12; count++) {
				// A new row starts at counts 1, 4, 7 and 10, and each row is added after counts 3,
				// 6, 9 and 12.
				if (count % 3 == 1) {
					tabledRow = new TableRow(context);
					tabledRow.setGravity(Gravity.CENTER);
				}

				Button pinbutton = new Button(context);
				if (count == 10 || count == 12) {
					pinbutton.setVisibility(View.INVISIBLE);
				}
				int digit = (count % 11) % 10;
				String digittxt = Integer.toString(digit);
				pinButtonListeners[digit] = new PinDigitClickListener(this, password, digittxt);
				pinbutton.setOnClickListener(pinButtonListeners[digit]);
				pinbutton.setText("  " + digittxt + "  ");
				pinbutton.setPadding(padding, padding, padding, padding);

				tabledRow.addView(pinbutton);
				if (count % 3 == 0) {
					tl.addView(tabledRow);
				}
			}
		}

		sv.addView(tl);

		if (!isLogin) {
			if (AccountDialog.current != null) {
				AccountDialog.current.setTitle(instance.getTranslation("lastpassforandroid"));
				// Screen 1 marks the login view on the main activity; refreshListIfShown acts only
				// on screen 2.
				AccountDialog.current.screen = 1;
				AccountDialog.current.setContentView(sv);
			}
		} else {
			dialog.setContentView(sv);
			if (forceReprompt) {
				// A forced reprompt fills the whole window, -1 being MATCH_PARENT for both width
				// and height.
				dialog.getWindow().setLayout(-1, -1);
			}
			dialog.show();
		}
	}

	@Override
	public final void onLoginResponse(boolean success, String error) {
		// Only an embedded host receives the login result here.
		if (embedded && loginCallback != null) {
			loginCallback.loginResponse(success, error);
		}
	}

	/**
	 * Sets the tiled background, or a plain dark color when it is disabled or unavailable.
	 */
	public final boolean applyBackground(View view) {
		if (VaultClient.current.getSetting("dobackground2").equals("1")) {
			// Built once and cached in a static field shared by every screen.
			if (backgroundDrawable == null) {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeResource(instance
							.getResources(), getDrawableId("background"));
				} catch (Resources.NotFoundException nfe) {
				}
				if (bitmap != null) {
					Class<?> bitmapDrawable;
					try {
						// The Resources-and-Bitmap constructor is looked up by reflection and used
						// when present. Otherwise the single-argument constructor is used.
						bitmapDrawable = Class
								.forName("android.graphics.drawable.BitmapDrawable");
						if (bitmapDrawable != null) {
							Constructor<?> ctor = null;
							Class<?>[] constructorParams = new Class[] {
									Class.forName("android.content.res.Resources"),
									Class.forName("android.graphics.Bitmap")
							};
							try {
								ctor = bitmapDrawable.getConstructor(constructorParams);
								if (ctor != null) {
									backgroundDrawable = (BitmapDrawable) ctor
											.newInstance(instance.getResources(),
													bitmap);
								}
							} catch (SecurityException | NoSuchMethodException | IllegalArgumentException
									| InstantiationException | IllegalAccessException | InvocationTargetException e) {
							}
							if (backgroundDrawable == null) {
								backgroundDrawable = new BitmapDrawable(bitmap);
							}
						}
					} catch (ClassNotFoundException e) {
					}

					if (backgroundDrawable != null) {
						backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT,
								Shader.TileMode.REPEAT);
					}
				}
			}
			if (backgroundDrawable != null) {
				view.setBackgroundDrawable(backgroundDrawable);
				return true;
			}
		}
		// Reached when the setting is off or no drawable could be built. The method returns true
		// in every case.
		view.setBackgroundColor(0xFF141414);
		return true;
	}

	/**
	 * Adds the login, fill and fill forms bookmarks to the browser.
	 */
	@Override
	public final boolean addBookmarks(String loginUrl, String fillUrl, String fillFormsUrl) {
		// Reads the icon resource in chunks and maps each byte to a char and back, which yields
		// its raw bytes for the favicon column.
		InputStream stream = getResources().openRawResource(getDrawableId("lpicon"));
		StringBuffer buffer = new StringBuffer();
		byte[] chunk = new byte[131071];
		int read = 0;
		byte[] bytes;
		try {
			while (read >= 0) {
				read = stream.read(chunk, 0, 131071);
				if (read > 0) {
					buffer.append(new String(chunk, 0, read, "ISO-8859-1"));
				}
			}
			bytes = buffer.toString().getBytes("ISO-8859-1");
		} catch (IOException e) {
			// A read failure only drops the favicon; the bookmarks are still added.
			bytes = null;
		} catch (Throwable e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e2) {
				}
			}
			throw e;
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		ContentValues[] values = new ContentValues[3];
		values[0] = new ContentValues();
		values[0].put("title", VaultClient.current.getTranslation("lastpasslogin"));
		values[0].put("url", loginUrl);
		values[0].put("bookmark", Integer.valueOf(1));
		if (bytes != null) {
			values[0].put("favicon", bytes);
		}
		values[1] = new ContentValues();
		values[1].put("title", VaultClient.current.getTranslation("lastpassfill"));
		values[1].put("url", fillUrl);
		values[1].put("bookmark", Integer.valueOf(1));
		if (bytes != null) {
			values[1].put("favicon", bytes);
		}
		values[2] = new ContentValues();
		values[2].put("title", VaultClient.current.getTranslation("lastpassfillforms"));
		values[2].put("url", fillFormsUrl);
		values[2].put("bookmark", Integer.valueOf(1));
		if (bytes != null) {
			values[2].put("favicon", bytes);
		}
		boolean added = false;
		try {
			// Counts as success only when all three rows are inserted.
			added = currentActivity.getContentResolver().bulkInsert(Browser.BOOKMARKS_URI, values) == values.length;
		} catch (IllegalArgumentException e) {
		}
		return added;
	}

	@Override
	public final boolean parseXml(String xml, DefaultHandler handler) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities.
		try {
			// Turning off external general and parameter entities keeps the parser from loading
			// outside content. A parser that rejects these features is used with its defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
		}
		boolean parsed = false;
		SAXParser parser;
		ByteArrayInputStream stream;
		try {
			parser = factory.newSAXParser();
			stream = null;
		} catch (ParserConfigurationException | SAXException e) {
			return parsed;
		}
		try {
			// getBytes uses the platform default charset.
			stream = new ByteArrayInputStream(xml.getBytes());
			parser.parse(stream, handler);
		} catch (IOException | SAXException e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e2) {
					return parsed;
				}
			}
			// IO or parse errors give false. True is returned only when both parsing and closing
			// succeed.
			return false;
		} catch (Throwable e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e2) {
					return parsed;
				}
			}
			throw e;
		}
		try {
			stream.close();
			parsed = true;
		} catch (IOException e) {
		}
		return parsed;
	}

	final InputFilter[] makeFilters(int maxlen, boolean allowSpaces) {
		// Shorthand with special characters and digits both off.
		return makeFilters(maxlen, allowSpaces, false);
	}

	final InputFilter[] makeFilters(int maxlen, boolean allowSpaces,
			boolean allowSpecialChars) {
		return makeFilters(maxlen, allowSpaces, allowSpecialChars, false);
	}

	/**
	 * Decrypts the given data with the account's RSA private key.
	 */
	@Override
	public final String rsaDecrypt(String s) {
		String decrypted = "";
		if (s != null) {
			// The key is parsed once from the hex PKCS#8 data and kept until logout. If parsing
			// fails, it is tried again on the next call.
			if (rsaPrivateKey == null) {
				loadPrivateKeyData();
				try {
					rsaPrivateKey = KeyFactory.getInstance("RSA")
							.generatePrivate(new PKCS8EncodedKeySpec(hexDecode(privateKeyData).getBytes("ISO-8859-1")));
				} catch (InvalidKeySpecException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
				}
			}
			if (rsaPrivateKey != null) {
				try {
					// Input is hex-encoded. The result has one char per byte, or is empty on any
					// failure.
					Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
					cipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
					decrypted = new String(cipher.doFinal(hexDecode(s).getBytes("ISO-8859-1")),
							"ISO-8859-1");
				} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
						| IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
				}
			}
		}
		return decrypted;
	}

	@Override
	public final String encrypt(String data, boolean raw) {
		return encrypt(data, raw, null);
	}

	/**
	 * Encrypts the given data with the session key or the given key.
	 */
	@Override
	public final String encrypt(String data, boolean raw, String key) {
		String encrypted;
		// With no key, or with empty data, the result is empty, which decrypt also treats as
		// empty.
		if (key == null && aesKey == null) {
			encrypted = "";
		} else if (data.equals("")) {
			encrypted = "";
		} else {
			encrypted = "";
			Cipher cipher;
			String iv;
			try {
				// The mode follows useCbc. In CBC a fresh IV from generateIv is put after a '!'
				// marker, giving the layout decrypt splits apart: 32 bytes of ciphertext make 1 +
				// 16 + 32 = 49 chars before base64.
				cipher = Cipher.getInstance("AES/" + (useCbc ? "CBC" : "ECB") + "/PKCS7Padding");
				iv = null;
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				return encrypted;
			}
			try {
				SecretKeySpec keySpec;
				if (key == null) {
					keySpec = aesKey;
				} else {
					keySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");
				}
				if (useCbc) {
					iv = generateIv();
					cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes("ISO-8859-1")));
				} else {
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				}
			} catch (InvalidKeyException | UnsupportedEncodingException | InvalidAlgorithmParameterException e) {
				return encrypted;
			}
			try {
				encrypted = new String(cipher.doFinal(data.getBytes("ISO-8859-1")), "ISO-8859-1");
				if (useCbc) {
					encrypted = "!" + iv + encrypted;
				}
				if (raw) {
					// Raw output is returned as a binary string, without base64.
					return encrypted;
				}
			} catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException
					| OutOfMemoryError e) {
				// Any failure during encryption returns an empty string.
				return "";
			}
			encrypted = VaultClient.base64Encode(encrypted);
		}
		return encrypted;
	}

	/**
	 * Asks once whether fingerprint login should be set up for the last entered password.
	 */
	@Override
	public final void askFingerprint() {
		if (!getSetting("fingerprint_asked").equals("1") && isFingerprintAvailable()
				&& this.pendingFingerprintPassword != null && this.pendingFingerprintPassword.length() > 0) {
			// The password is taken and cleared, and the asked flag saved, before the dialog
			// shows. The offer is therefore made once, even if it is declined.
			String password = this.pendingFingerprintPassword;
			this.pendingFingerprintPassword = null;
			setSetting("fingerprint_asked", "1");
			showConfirmDialog(getTranslation("fingerprint_ask"), new FingerprintClickListener(this, password), null);
		}
	}

	/** Below API 17 a page could reach any public method of the bridge, so it is attached only from 17 on. */
	public final void attachJavascriptInterface(WebView view) {
		if (isHardwareSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.addJavascriptInterface(getJavascriptInterface(), "lastpass_interface");
		}
	}

	/**
	 * Opens the account's site in the default browser or in the built-in browser.
	 */
	@Override
	public final void launchAccount(LPAccount account) {
		try {
			// The default browser is used only when launchto is default and an account is given.
			// Otherwise the built-in browser opens, with no url or aid when the account is null.
			if (account != null && getSetting("launchto").equals("default")) {
				if (account != null) {
					openUrl(fixUrl(account.url));
				}
			} else {
				Intent intent = new Intent(instance.currentActivity, BrowserActivity.class);
				if (account != null) {
					intent.putExtra("url", fixUrl(account.url));
					intent.putExtra("aid", account.aid);
				}
				// Marks this as our own launch, so returning to the app does not trigger the
				// reprompt.
				instance.startCopyTimer();
				instance.currentActivity.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	public final void refreshListIfShown(boolean flag) {
		// Refreshes only while the main activity is on screen 2.
		if (AccountDialog.current != null
				&& AccountDialog.current.screen == 2) {
			refreshList(flag);
		}
	}

	/**
	 * Saves data to a cache file. Returns whether it was successful.
	 */
	@Override
	public final boolean writeFile(String name, String data) {
		// While logged in offline, the user's vault cache is never overwritten.
		if (offlineLogin && name.equals(username)) {
			return false;
		}

		final int maxLength = 131071;
		String encoded;
		try {
			// Stored as LPB64 followed by the base64 of the data; readFile strips both again.
			encoded = "LPB64" + Base64Coder.encode(data);
		} catch (Throwable e) {
			return false;
		}
		FileWriter fw = null;
		boolean written = false;
		try {
			String path = getDataFolder();
			if (path == null) {
				return false;
			}

			// The file name is the SHA-256 hex of the normalized name plus .xml, so names that
			// differ only in case or spacing share one file.
			File f = new File(path, instance.hashFileName(normalizeUsername(name))
					+ ".xml");
			fw = new FileWriter(f, false);
			int len = encoded.length();
			// Writes in slices of at most 131071 chars. For example, 300000 chars go out as
			// 131071, 131071 and 37858.
			for (int offset = 0; offset < len; offset += maxLength) {
				fw.write(encoded, offset, Math.min(maxLength, len - offset));
			}
			written = true;
		} catch (IOException e) {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e2) {
				}
			}
			return false;
		} catch (Throwable e) {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e2) {
				}
			}
			throw e;
		}
		try {
			fw.close();
		} catch (IOException e) {
			// A failed close marks the whole write as failed.
			written = false;
		}
		return written;
	}

	/**
	 * Deletes the user's cache files and asks about a found retry file.
	 */
	public final void clearLocalData() {
		deleteFile(username);
		deleteFile(username + "_check");
		deleteFile(username + "_icons");
		deleteFile(username + "_privatekeyenc");
		// The retry file is kept. When requests are still pending, the user is asked about it.
		if (fileExists(username + "_retry") && AsyncRequest.getPending().size() > 0) {
			showConfirmDialog(getTranslation("retryfilefound"), new RetryClickListener(this), null);
		}
	}

	final void postMessage(String message) {
		// Runs UsernameUpdater on the handler of the current main or browser activity.
		getUiHandler().post(new UsernameUpdater(this, message));
	}

	/**
	 * Checks the given key against the stored check file and, on success, restores the session key.
	 */
	@Override
	public final boolean verifyLocalLogin(String keyHex, String user) {
		if (keyHex != null && user != null) {
			String ver = readFile(user + "_check");
			if (ver != null) {
				// After local decryption, the check file holds two lines: the session key
				// encrypted with the given key, and a fixed phrase encrypted with it. Any other
				// line count fails.
				String[] status = decryptLocal(ver).split("\n");
				if (status.length == 2) {
					String decryptionKey = hexDecode(keyHex);
					// The phrase decrypting correctly proves the key. Only then is the username
					// set and the session key restored, undoing the hexEncode done by
					// rememberLocalLogin.
					if (decrypt(status[1], false, decryptionKey).equals("lastpass rocks")) {
						username = normalizeUsername(user);
						setDecryptKey(hexDecode(decrypt(status[0], false, decryptionKey)));
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final void updateState() {
		// The base update runs first. Once logged in, the form-submit welcome is marked as shown,
		// and any pending form value goes to a freshly reset tracker and is cleared, so it is
		// added only once.
		super.updateState();
		if (loggedIn) {
			setSetting("welcome_shown_lpformsubmit", "1");
			if (this.pendingFormName != null && this.pendingFormValue != null) {
				FormSubmitTracker.reset();
				FormSubmitTracker.add(this.pendingFormName, this.pendingFormValue);
				this.pendingFormValue = null;
				this.pendingFormName = null;
			}
		}
	}

	/**
	 * Switches to the personal vault ("0") or to the given shared folder, reprompting when required.
	 */
	public final void switchIdentity(String id) {
		// Does nothing when the id is already current, or when personal is requested while
		// identityId is empty, which also means personal.
		if (!id.equals(VaultClient.current.identityId)
				&& (!id.equals("0") || !VaultClient.current.identityId.equals(""))) {
			if (id.equals("0")) {
				Runnable choosePersonal = new ClearSessionRunnable(this);
				boolean personalHasPassword = false;
				// Going back to the personal vault needs a reprompt when repromptAll is set or any
				// shared folder requires one.
				for (int i = 0; i < VaultClient.current.sharedFolders.size(); i++) {
					if (((SharedFolder) VaultClient.current.sharedFolders.elementAt(i)).requiresReprompt) {
						personalHasPassword = true;
						break;
					}
				}
				if (!VaultClient.current.repromptAll && !personalHasPassword) {
					choosePersonal.run();
					return;
				}
				instance.reprompt(choosePersonal, null, false);
				return;
			}
			for (int i = 0; i < VaultClient.current.sharedFolders.size(); i++) {
				SharedFolder share = (SharedFolder) VaultClient.current.sharedFolders.elementAt(i);
				if (share.id.equals(id)) {
					Runnable chooseSharedFolder = new SetSessionRunnable(this, id, share);
					// A shared folder is entered directly unless repromptAll is set or the folder
					// itself requires the reprompt.
					if (!VaultClient.current.repromptAll && !share.requiresReprompt) {
						chooseSharedFolder.run();
					} else {
						instance.reprompt(chooseSharedFolder, null, false);
					}
				}
			}
		}
	}

	@Override
	public final String normalizeUsername(String name) {
		return (name == null ? "" : name).toLowerCase().replaceAll("\\s*", "");
	}

	/**
	 * Checks whether the fingerprint library is present and has an enrolled user.
	 */
	public final boolean isFingerprintAvailable() {
		Log.i(logTag, "checking fingerprint availability");

		try {
			// The library is queried only until a user is found. A negative result is not cached,
			// so every call tries again.
			if (this.fingerprintUser == null) {
				Class<?> fp = Class
						.forName("com.validity.fingerprint.fingerprint");
				if (fingerprintReader == null) {
					Constructor<?> ctor = fp.getConstructor(Context.class, String.class);
					fingerprintReader = ctor.newInstance(getAppContext(),
							fingerprintPackage);
				}
				Object clist = Class.forName(
						"com.validity.fingerprint.vcs_stringarray")
						.getConstructor().newInstance();

				Log.i(logTag, "calling GetUserList()");

				Method getUserList = fp
						.getMethod(
								"GetUserList",
								String.class,
								Class.forName("com.validity.fingerprint.vcs_stringarray"));

				// GetUserList fills the string array object, whose strlist field is then read by
				// reflection.
				getUserList.invoke(fingerprintReader, fingerprintPackage,
						clist);

				Class<?> clistClass = Class
						.forName("com.validity.fingerprint.vcs_stringarray");
				Field f = clistClass.getField("strlist");
				String users[] = (String[]) f.get(clist);

				Log.i(logTag, "found " + users.length + " fingerprint users");

				// The first non-null entry becomes the user.
				for (int i = 0; i < users.length; i++) {
					if (users[i] != null) {
						this.fingerprintUser = users[i];
						Log.i(logTag, "using fingerprint user "
								+ this.fingerprintUser);
						break;
					}
				}
			}

			if (this.fingerprintUser != null) {
				Log.i(logTag, "fingerprint available");
				return true;
			}
			return false;
		} catch (ClassNotFoundException e) {
			Log.i(logTag, "ClassNotFoundException");
		} catch (SecurityException e) {
			Log.i(logTag, "SecurityException");
		} catch (NoSuchMethodException e) {
			Log.i(logTag, "NoSuchMethodException");
		} catch (IllegalArgumentException e) {
			Log.i(logTag, "IllegalArgumentException");
		} catch (InstantiationException e) {
			Log.i(logTag, "InstantiationException");
		} catch (IllegalAccessException e) {
			Log.i(logTag, "IllegalAccessException");
		} catch (InvocationTargetException e) {
			Log.i(logTag, "InvocationTargetException");
		} catch (ExceptionInInitializerError e) {
			Log.i(logTag, "ExceptionInInitializerError");
		} catch (NoSuchFieldException e) {
			Log.i(logTag, "NoSuchFieldException");
		}
		Log.i(logTag, "fingerprint not available");
		return false;
	}

	/**
	 * Returns the hex SHA-256 of the given name, used as a cache file name.
	 */
	@Override
	public final String hashFileName(String s) {
		String hash = "";
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return hash;
		}
		digest.reset();
		// The name is UTF-8 encoded and its bytes hashed. A missing algorithm or charset yields an
		// empty name.
		try {
			hash = hexEncode(new String(digest.digest(encodeUtf8(s).getBytes("ISO-8859-1")),
					"ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
		}
		return hash;
	}

	/**
	 * Marks an activity launch as pending for five seconds.
	 */
	public final void startCopyTimer() {
		// The flag is set before the timer is replaced. The new task fires after 5 seconds, unless
		// consumeCopyPending cancels it first.
		copyPending = true;
		cancelCopyTimer();
		copyTimer = new Timer();
		copyTimer.schedule(new ResetFlagTask(this), 5000L);
	}

	public final String decrypt(String data) {
		return decrypt(data, false, null);
	}

	/** @return the translated string resource, or a built-in fallback. */
	@Override
	public final String getTranslation(String name) {
		String value;
		int id = getResourceId(name, "string");
		// getIdentifier gives 0 for unknown names, so only positive ids are read.
		if (id > 0) {
			value = getResourceString(id);
		} else {
			value = "";
		}
		// Four messages have English fallbacks. Any other missing name is returned as it is, so
		// cancel without a resource gives "cancel".
		if (value.length() == 0) {
			if (name.equals("loginfailed")) {
				value = "Invalid email or password!";
			} else if (name.equals("unknownemailaddress")) {
				value = "Unknown email address.";
			} else if (name.equals("success")) {
				value = "Login successful.";
			} else if (name.equals("requestfailed")) {
				value = "Request failed!  Check your Internet connection.";
			} else {
				value = name;
			}
		}
		return value;
	}

	/**
	 * Returns false on an emulator running API level 9 or 10.
	 */
	public final boolean isHardwareSupported() {
		// Checked once per instance. Only API levels 9 and 10 ask the native library whether this
		// is an emulator, and any error leaves the answer true.
		if (!emulatorChecked) {
			fastHardwareSupported = true;
			try {
				if (Build.VERSION.SDK.equals("9")
						|| Build.VERSION.SDK.equals("10")) {
					if (loadNativeLib()) {
						if (jniisemulator()) {
							fastHardwareSupported = false;
						}
					}
				}
			} catch (Throwable e) {
			}
			emulatorChecked = true;
		}
		return fastHardwareSupported;
	}

	/** @return drawable resource ID. */
	public final int getDrawableId(String name) {
		return getResourceId(name, "drawable");
	}

	public final Handler getUiHandler() {
		// Returns a handler only when the current activity is the current main or browser
		// activity, and null otherwise.
		Activity activity = this.currentActivity;
		if (activity != null) {
			if (activity == AccountDialog.current) {
				return AccountDialog.current.handler;
			}
			if (activity == BrowserActivity.current) {
				return BrowserActivity.current.handler;
			}
		}
		return null;
	}

	/**
	 * Reads a setting, writing the defaults first. The login password and the reprompt pin are decrypted.
	 */
	@Override
	public final String getSetting(String key) {
		SharedPreferences settings = getPrefs();
		String value;
		if (settings != null) {
			// Missing defaults are written on first read. The rememberemail key stands for the
			// whole first group.
			if (!settings.contains("rememberemail")) {
				setSetting("rememberemail", "1");
				setSetting("defaultsiteaction", "launch");
				setSetting("showlaunchalert", "1");
			}
			if (!settings.contains("dofastdecryption")) {
				setSetting("dofastdecryption", "1");
			}
			if (!settings.contains("localdatalocation")) {
				setSetting("localdatalocation", "phonememory");
			}
			if (!settings.contains("launchto")) {
				setSetting("launchto", "lastpass");
			}
			if (!settings.contains("doicons")) {
				setSetting("doicons", "1");
			}
			if (!settings.contains("dobackground2")) {
				setSetting("dobackground2", "1");
			}
			if (!settings.contains("loginpwencrypted")) {
				setSetting("loginpwencrypted", "0");
			}
			if (!settings.contains("pincodeforrepromptencrypted")) {
				setSetting("pincodeforrepromptencrypted", "0");
			}
			value = settings.getString(key, "");
			// The nested read of the flag ends because its key differs. Flagged values are
			// decrypted with the local key.
			if (key.equals("loginpw") && getSetting("loginpwencrypted").equals("1")) {
				value = decryptLocal(value);
			}
			if (key.equals("pincodeforreprompt") && getSetting("pincodeforrepromptencrypted").equals("1")) {
				value = decryptLocal(value);
			}
		} else {
			// Without preferences, every setting reads as an empty string.
			value = "";
		}
		return value;
	}

	public final String encryptLocal(String s) {
		// Uses localKeyPrefix plus localKeySuffix rather than the session key, so values can be
		// read back without a login. UTF-8 encoding comes first, and decryptLocal undoes both
		// steps.
		return encrypt(encodeUtf8(s), false, localKeyPrefix + localKeySuffix);
	}

	public final boolean loadNativeLib() {
		try {
			// The library is loaded once per process. If the standard lookup fails, it is loaded
			// from the lib folder next to the files directory.
			if (!nativeLibLoaded) {
				try {
					System.loadLibrary("lastpass");
				} catch (UnsatisfiedLinkError ule) {
					System.load(getAppContext().getFilesDir().getAbsolutePath()
							+ "/../lib/liblastpass.so");
				}
				nativeLibLoaded = true;
			}
			// The self test runs on every call. Any failure makes the Java path permanent for the
			// process.
			if (jnitest().equals("success")) {
				return true;
			}
		} catch (Throwable e) {
		}
		fastDecryptState = 0;
		javaDecryptFallback = true;
		return false;
	}

	public final String decryptLocal(String s) {
		return decodeUtf8(decrypt(s, false, localKeyPrefix + localKeySuffix));
	}

	/**
	 * Clears the session and wipes the crypto keys.
	 */
	@Override
	public final void logout() {
		retryCount = -1;
		rsaPrivateKey = null;
		encryptedPrivateKey = null;
		privateKeyData = null;
		sessionFlag = false;
		sharesLoaded = false;
		clearCopyNotifications();
		offlineLogin = false;
		loggedIn = false;
		// updateState runs after loggedIn is cleared, so its logged-in branch is skipped.
		updateState();
		identityId = null;
		identityName = null;
		// The check file is deleted before username is cleared, because its file name derives from
		// the username.
		deleteFile(username + "_check");
		username = null;
		decryptCache.clear();

		if (fastDecryptState == 1) {
			try {
				if (loadNativeLib()) {
					// Clears the key held on the native side.
					jnisetkey(null);
				}
			} catch (Throwable e) {
				fastDecryptState = 0;
				javaDecryptFallback = true;
			}
		}

		aesKey = null;
		premium = false;
		enterprise = false;
		sharingEnabled = false;
		secureNotesEnabled = false;
		formFillsEnabled = false;
		identitiesEnabled = false;
		repromptAll = false;
		offlineDisabled = false;
		// Sent before sessionId and passwordHash are cleared, so post still attaches them to the
		// logout request.
		post(serverUrl + "logout.php?noredirect=1", (Hashtable) null, (AsyncRequest) null);
		sessionId = null;
		passwordHash = null;
		setSetting("wxsessid", "");
		trialExpiry = null;
		accountsSynced = false;
		accountsVersion = -1;
		VaultClient.current.accounts = new Vector<>();
		VaultClient.current.folderList = new Vector<>();
		// Zero makes the next reprompt always ask.
		lastActivityTime = 0L;
	}

	/**
	 * Check if the cache file exists.
	 */
	@Override
	public final boolean fileExists(String name) {
		// Uses the same hashed name as writeFile and readFile.
		String path = getDataFolder();
		if (path == null) {
			return false;
		}
		File f = new File(path, instance.hashFileName(normalizeUsername(name))
				+ ".xml");
		return f.exists();
	}

	public final Resources getResources() {
		// Null without an activity; getResourceString and getResourceId both check for that.
		return currentActivity != null ? currentActivity.getResources() : null;
	}

	/**
	 * Loads data from a cache file. Returns null if it is missing or cannot be decrypted.
	 */
	@Override
	public final String readFile(String name) {
		String decrypted = null;
		FileReader reader = null;
		try {
			String path = getDataFolder();
			if (path == null) {
				return null;
			}
			File f = new File(path, instance.hashFileName(normalizeUsername(name))
					+ ".xml");
			if (!f.exists()) {
				return null;
			}
			reader = new FileReader(f);
			StringBuffer xml = new StringBuffer();

			char[] buffer = new char[131071];
			int n = 0;
			while (n >= 0) {
				n = reader.read(buffer, 0, buffer.length);
				if (n >= 0) {
					xml.append(buffer, 0, n);
				}
			}
			reader.close();

			decrypted = xml.toString();
			// Base64 content carries the LPB64 prefix. Text without the prefix is used as it is.
			if (decrypted.length() >= 5
					&& decrypted.substring(0, 5).equals("LPB64")) {
				try {
					decrypted = Base64Coder.decode(decrypted
							.substring(5));
				} catch (Throwable e) {
					return null;
				}
			}
			// Each kind of file has an expected plaintext prefix: LPAV for the vault, and fixed
			// prefixes for icon and retry data. Check and private-key files have no prefix, so
			// they get only the base64 step.
			String check = "LPAV";
			// The suffix test compares indexOf with the length minus the suffix length; for the
			// name a_icons both are 1.
			if (name.indexOf("_icons") == name.length() - "_icons".length()) {
				check = "iconsversion=";
			} else if (name.indexOf("_retry") == name.length() - "_retry".length()) {
				check = "LastPassRetry<";
			} else if (name.indexOf("_check") == name.length() - "_check".length()) {
				check = "";
			} else if (name.indexOf("_privatekeyenc") == name.length() - "_privatekeyenc".length()) {
				check = "";
			}
			int checklen = check.length();

			if (checklen > 0) {
				// If the prefix is missing, the content is taken as raw ciphertext and decrypted
				// with the session key. If the prefix is still missing, null is returned.
				if (decrypted.length() < checklen || !decrypted.substring(0, checklen)
						.equals(check)) {
					decrypted = instance.decrypt(decrypted, true, null);
				}

				if (decrypted.length() < checklen || !decrypted.substring(0, checklen)
						.equals(check)) {
					decrypted = null;
				}
			}
		} catch (OutOfMemoryError e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return decrypted;
	}

	@Override
	public final void showToast(String message) {
		if (AccountDialog.current != null) {
			// The toast is shown on the main activity's handler. Nothing happens without one.
			AccountDialog.current.handler.post(new ToastRunnable(this, message));
		}
	}

	/**
	 * Opens the market page; shows an error if no activity can handle it.
	 */
	@Override
	public final void openMarket() {
		try {
			// openUrl throws ActivityNotFoundException when nothing handles the URL, and that
			// becomes an error message here.
			openUrl(VaultClient.current.serverUrl
					+ "android_market.php");
		} catch (ActivityNotFoundException e) {
			setError(getTranslation("upgradeerror"));
		}
	}

	@Override
	public final void openUrlOnUiThread(String urlToOpen) {
		if (AccountDialog.current != null) {
			AccountDialog.current.handler.post(new OpenUrlTask(this, urlToOpen));
		}
	}

	@Override
	public final String getEdition() {
		return "ANTE";
	}

	/**
	 * Shows a progress message when the main activity is up or an account is being created.
	 */
	@Override
	public final void showProgress(String message) {
		// Without the main activity, only the creating-account message is shown, through whichever
		// handler getUiHandler finds.
		if (AccountDialog.current != null
				|| message.equals(instance.getTranslation("creatingaccount"))) {
			Handler handler = getUiHandler();
			if (handler != null) {
				handler.post(new ShowProgressTask(message));
			}
		}
	}

	/**
	 * Dismisses the current progress dialog.
	 */
	@Override
	public final void dismissProgress() {
		if (progressDialog != null) {
			try {
				// Dismissing after the window is gone throws IllegalArgumentException, which is
				// ignored. The field is cleared so the next progress dialog starts fresh.
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			progressDialog = null;
		}
	}

	/**
	 * Delete a cache file. Return whether successful.
	 */
	@Override
	public final boolean deleteFile(String name) {
		String path = getDataFolder();
		if (path == null) {
			return false;
		}
		File f = new File(path, instance.hashFileName(normalizeUsername(name))
				+ ".xml");
		// False when the file is missing or deleting it fails.
		return f.exists() ? f.delete() : false;
	}

	@Override
	public final String getProductName() {
		return "lastpassforandroid";
	}

	@Override
	public final String urlEncode(String data) {
		String encoded = "";
		try {
			// Null gives an empty string. UTF-8 is always supported by Java, so the catch is never
			// taken.
			encoded = data == null ? "" : URLEncoder.encode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return encoded;
	}

	/**
	 * Asks the user to confirm the upgrade.
	 */
	@Override
	public final void confirmUpgrade() {
		ConfirmListener listener = new ConfirmListener(this);
		showConfirmDialog(
				VaultClient.current.getTranslation("confirmupgrade"),
				listener, null);
	}

	@Override
	public final String urlDecode(String data) {
		String decoded = "";
		try {
			decoded = data == null ? "" : URLDecoder.decode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return decoded;
	}

	/**
	 * Dismisses current modal.
	 */
	@Override
	public final void dismissModal() {
		// The field is cleared, so a second call does nothing.
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	/**
	 * Logs out an expired trial and shows the reprompt when it is enabled on activation.
	 */
	final void checkReprompt() {
		// Acts only when logged in, or when both the email and the password are remembered.
		if (LP.instance.loggedIn || !LP.instance.getSetting("loginuser").equals("")
				&& !LP.instance.getSetting("loginpw").equals("")) {
			if (LP.instance.loggedIn && LP.instance.trialExpiry != null) {
				// trialExpiry holds seconds; for example 1000 becomes 1000000 ms for comparison
				// with the current time.
				long expiry = Long.parseLong(LP.instance.trialExpiry) * 1000L;
				if (new Date().getTime() > expiry) {
					LP.instance.setError(LP.instance.getTranslation("trialexpired"));
					LP.instance.logout();
				}
			}
			// consumeCopyPending is called first, so the flag is cleared even when reprompting is
			// off. A launch of our own activity skips the reprompt.
			if (!LP.instance.consumeCopyPending()
					&& VaultClient.current.getSetting("passwordrepromptonactivate").equals("1")) {
				// An open reprompt is dismissed before a new one starts, so only one is shown.
				// repromptActive is then set again for the new dialog.
				if (repromptActive) {
					currentDialog.dismiss();
					repromptActive = false;
				}
				LP lp = LP.instance;
				repromptActive = true;
				lp.reprompt(new ResetFlagRunnable(lp), new TaskBackCallback(lp), true);
			}
		}
	}

	/**
	 * Writes the check file used for local login, or deletes it when auto logoff on close is set.
	 */
	@Override
	public final boolean rememberLocalLogin(String keyHex) {
		if (getSetting("autologoffclose").equals("1")) {
			deleteFile(username + "_check");
		} else if (keyHex != null) {
			String key = hexDecode(keyHex);
			// Builds the two-line content verifyLocalLogin expects: the hex session key and a
			// fixed phrase, each encrypted with the given key. The whole is then encrypted with
			// the local key.
			return writeFile(username + "_check", encryptLocal(encrypt(hexEncode(baseUrl), false, key)
					+ "\n" + encrypt("lastpass rocks", false, key)));
		}
		// Also false when the check file was deleted or no key was given.
		return false;
	}

	@Override
	public final void showBusy() {
		if (AccountDialog.current != null) {
			AccountDialog.current.handler.post(new BusyTask());
		}
	}

	/**
	 * Opens the url in a web browser.
	 */
	@Override
	public final void openUrl(String url) {
		if (url != null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Throws ActivityNotFoundException when no app handles the URL; openMarket and
			// launchAccount catch it.
			currentActivity.startActivity(browserIntent);
		}
	}

	public final float getDisplayDensity() {
		// Cached in a static field once an activity exists. Before that, 1.0 is returned without
		// caching, so later calls still read the real density.
		if (displayDensity == -1.0F) {
			if (currentActivity == null) {
				return 1.0F;
			}
			DisplayMetrics metrics = new DisplayMetrics();
			currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			displayDensity = metrics.density;
		}
		return displayDensity;
	}

	/**
	 * Generates a random key and requests the bookmarklets with it.
	 */
	public final void installBookmarklets() {
		if (random == null) {
			random = new SecureRandom();
		}
		String k = "";
		// 64 random hex digits are decoded into the random key.
		for (int i = 0; i < 64; i++) {
			k += hexDigits2.charAt(random.nextInt(hexDigits2.length()));
		}
		String randKey = hexDecode(k);
		String hash = makeBookmarkletHash(username, randKey);
		String unencryptedKeyEncrypted = makeBookmarkletKey(username, randKey);
		// The random key is encrypted with the session key, and the hex session key with the key
		// from makeBookmarkletKey. Both are sent with the hash.
		String randEncrypted0 = encrypt(VaultClient.encodeUtf8(randKey), false, null);
		String randEncrypted = encrypt(VaultClient.encodeUtf8(hexEncode(baseUrl)), false,
				unencryptedKeyEncrypted);
		Hashtable params = new Hashtable<>();
		params.put("iphone", "1");
		params.put("hash", hash);
		params.put("rand_std_encrypted", randEncrypted0);
		params.put("key_rand_encrypted", randEncrypted);

		showProgress(getTranslation("installingbookmarklets"));
		post(VaultClient.current.serverUrl + "bm.php", params, new FormFetchTask());
	}

	/**
	 * Whether site icons should be shown.
	 */
	@Override
	public final boolean shouldShowIcons() {
		// Embedded use never shows icons, whatever the setting says.
		return !embedded
				&& VaultClient.current.getSetting("doicons").equals("1");
	}

	/** Shows the message in a dialog with an OK button on the current activity. */
	public final void showMessage(String message) {
		if (AccountDialog.current != null) {
			// The dialog is built on the main activity's handler, with the current activity passed
			// in.
			AccountDialog.current.handler.post(new MessageDialogTask(message, getCurrentActivity()));
		}
	}
}
