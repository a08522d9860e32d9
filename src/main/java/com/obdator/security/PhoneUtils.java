package com.obdator.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * This class wraps some libphonenumber and telephony checking functions, adding checks for
 * Telephony capability.
 */
public final class PhoneUtils {

	private static final String TAG = "WebrootSecurity";

	/**
	 * This object is a utility class and shouldn't be instantiated.
	 */
	private PhoneUtils() { }

	/**
	 * The whole string must match: a 1–256 character local part, a domain label of up to 65
	 * characters that starts with a letter or digit, then one or more dot-separated labels of up
	 * to 26 characters each.
	 */
	private static final Pattern EMAIL_ADDRESS = Pattern.compile(
	"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	"\\@" +
	"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	"(" +
	"\\." +
	"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	")+"
	);

	/**
	 * Checks whether the given text looks like an email address.
	 * @param target The text to check.
	 * @return True if the text matches the email pattern, false otherwise or if it is null.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		boolean valid = false;
		try {
			// A null target throws inside matcher() and the method returns false.
			valid = EMAIL_ADDRESS.matcher(target).matches();
		} catch (NullPointerException e) {
		}
		return valid;
	}

	/**
	 * Determines whether the device supports telephony.
	 * 
	 * @param context A Context.
	 * @return True if the device supports telephony.
	 */
	public static boolean isDeviceTelephonyEnabled(Context context)
	{
		Log.d(TAG, "isDeviceTelephonyEnabled: " + 
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
		// The emulator product names count as telephony-capable even without the feature.
		return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || "google_sdk".equals( Build.PRODUCT ) || "sdk".equals( Build.PRODUCT ));
	}

	/**
	 * Determines whether a SIMCard is present in any phone
	 * 
	 * @param context A Context.
	 * @return True if a SIM card is present.
	 */
	public static boolean isSimCardPresent(Context context)
	{
		// Defaults to true. Only a GSM phone whose SIM state is SIM_STATE_ABSENT reports false;
		// any other phone type always reports true.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = manager.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM)
		{
			// then check for sim card
			if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
			{
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Gets the phone number of the device
	 * 
	 * @param c A Context.
	 * @return Return the phone number of the device.
	 */
	public static String getDevicePhoneNumber(Context c) 
	{
	    String retval = ""; 
	    TelephonyManager mTelephonyMgr; 
	    mTelephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE); 
	    if (mTelephonyMgr != null) {
	    	retval = mTelephonyMgr.getLine1Number(); 
	    	if (retval == null) {
	    		retval = "";
	    	} else {
	    		retval = PhoneUtils.normalizePhoneNumber(retval, getIsoCountryCode(c));
	    	}
	    }
	    // Compares references. It is true for the "" literal set above and for the "" returned by
	    // normalizePhoneNumber on a parse failure, because string literals are interned. A failed
	    // normalization therefore also falls back to the stored number.
	    if (retval == "") {
	    	// Some devices won't know their number, so use the stored number instead.
	    	retval = AppPreferences.getStringPreference(c,"PREF_DEVICE_PHONE_NUMBER");	
	    	Log.d(TAG,"Device does not know its number.  Using stored data.");
	    }
	    Log.d(TAG, "getDevicePhoneNumber: " + retval); 
		return retval;
	}
	
	/**
	 * Checks whether the given number is the phone number of the device
	 * 
	 * @param c A Context.
	 * @param telephone The target phone number to verify.
	 * @return Return whether or not the target number is the same as the devices phone number.
	 */
	public static boolean isDevicePhoneNumber(Context c, String telephone) 
	{
	    boolean result = false; 
	    if (telephone != null) {
		    String devicePhoneNumber = getDevicePhoneNumber(c); 
		    result = isNumberMatch(telephone, devicePhoneNumber);
	    }
		return result;
	}

	public static boolean isKindleFire()
	{
		return (Build.MANUFACTURER.equalsIgnoreCase("Amazon") && 
				(Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.equalsIgnoreCase("KFTT")));
	}
	
	/**
	 * Returns two-letter country code from the SIM card, or from the default locale if no SIM
	 * card is present.
	 * 
	 * @param context A Context.
	 * @return A two-letter, upper-cased country code
	 */
	public static String getIsoCountryCode(Context context)
	{
		String result = "";
		if (PhoneUtils.isSimCardPresent(context))
		{
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// derive the country code from the SIM card
		if (phoneMgr != null)
		{
			// The SIM gives a lower-case code; libphonenumber region codes are upper case. If
			// there is no TelephonyManager or the SIM gives no code, the locale is used.
			result = phoneMgr.getSimCountryIso().toUpperCase();
		}
		}
		if (result.length() == 0)
		{
			result = Locale.getDefault().getCountry().toUpperCase();
		}
		Log.d(TAG, "getIsoCountryCode: " + result);
		return result;
	}
	
	/**
	 * Formats the given phone number according to the local ISO country code.
	 * @param context A Context.
	 * @param phone The phone number.  This must be a valid phone number for the local area.
	 * @return A normalized phone number or blank if the number is invalid.
	 */
	public static String normalizePhoneNumber(Context context, String phone) 
	{
		String countryIsoCode = PhoneUtils.getIsoCountryCode(context);
		return normalizePhoneNumber(phone, countryIsoCode);
	}

	/**
	 * Formats the given phone number according to the given ISO country code.
	 * @param phone The phone number.  This must be a valid phone number in the given area.
	 * @param countryIsoCode The country code.
	 * @return A normalized phone number or blank if the number is invalid.
	 */
	public static String normalizePhoneNumber(String phone, String countryIsoCode) 
	{
		String retval = "";
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try
		{
			// Throws NumberParseException for text that cannot be parsed, and "" is returned then.
			// With an empty or unknown region, only numbers that start with "+" parse.
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, countryIsoCode);
			// The INTERNATIONAL format is "+", the country code, then groups of digits separated
			// by spaces. load and the matchers compare against this stored form.
			retval = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} 
		catch (NumberParseException e)
		{
			Log.w(TAG, "Invalid phone number: " + phone);
		}
		return retval;
	}
	
	/**
	 * Checks to see if the given phone number is valid for the local country code 
	 * @param context A Context.
	 * @param phone The phone number.
	 * @return True if the number is valid for the local area.
	 */
	public static boolean isValidNumber(Context context, String phone) 
	{
		return isValidNumber(phone, PhoneUtils.getIsoCountryCode(context));
	}

	/**
	 * Checks to see if the given phone number is valid for the given country code 
	 * @param phone The phone number.
	 * @param countryIsoCode The country code.
	 * @return True if the number is valid for the given country code.
	 */
	public static boolean isValidNumber(String phone, String countryIsoCode) 
	{
		boolean result = false;
		// Create phone util instance and check if phone number is valid.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try
		{
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, countryIsoCode);
			// Checks that the number is valid for its region. This is stricter than
			// isPossibleNumber, which checks only the length.
			result = phoneUtil.isValidNumber(phoneNumber);
		} 
		catch (NumberParseException e)
		{
			Log.w(TAG, "Invalid phone number: " + phone);
		}
		Log.d(TAG, "isValidNumber: " + result);
		return result;
	}

	/**
	 * Checks to see if the given phone number is possibly valid for the local area.
	 * @param context A Context.
	 * @param phone The target phone number to check.
	 * @return True if the phone number is possibly valid for the local area.
	 */
	public static boolean isPossibleNumber(Context context, String phone) 
	{
		return isPossibleNumber(phone, PhoneUtils.getIsoCountryCode(context));
	}

	/**
	 * Checks to see if the given phone number is possibly valid for the given country code 
	 * @param phone The phone number.
	 * @param countryIsoCode The country code.
	 * @return True if the number is possibly valid for the given country code.
	 */
	public static boolean isPossibleNumber(String phone, String countryIsoCode) 
	{
		boolean result = false;
		// Create phone util instance and check if phone number is possible.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try
		{
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, countryIsoCode);
			result = phoneUtil.isPossibleNumber(phoneNumber);
		} 
		catch (NumberParseException e)
		{
			Log.w(TAG, "Invalid phone number: " + phone);
		}
		Log.d(TAG, "isPossibleNumber: " + result);
		return result;
	}
	
	/**
	 * Compares two phone numbers and determines whether they match. 
	 * @param phone1 The first phone number.
	 * @param phone2 The second phone number.
	 * @return True if the phone numbers match.
	 */
	public static boolean isNumberMatch(String phone1, String phone2) 
	{
		boolean result = false;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// Text that cannot be parsed gives NOT_A_NUMBER, and the method returns false.
		PhoneNumberUtil.MatchType matchResult = phoneUtil.isNumberMatch(phone1, phone2);
		Log.d(TAG, "isNumberMatch(" + matchResult.toString() + ") - " + phone1 + " and " + phone2);
		
		switch(matchResult)
		{
		case EXACT_MATCH:
		case NSN_MATCH:
		// SHORT_NSN_MATCH also counts, so a number without a country code matches the same
		// national number with a country code.
		case SHORT_NSN_MATCH:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Cached for the life of the process. Later changes to telephony state are not seen.
	 */
	private static Boolean m_GSMCapabilityEnabled = null;

	/**
	 * Checks if GSM support is enabled, i.e. the device supports telephony and its phone type is
	 * GSM.  The result is cached after the first call.
	 * @param context A Context.
	 * @return True if GSM support is detected, otherwise false.
	 */
	public static boolean isGSMCapabilityEnabled(Context context) {
		if (m_GSMCapabilityEnabled == null) {
			if (isDeviceTelephonyEnabled(context)) {
				TelephonyManager m_tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				m_GSMCapabilityEnabled = (m_tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM);
			} else {
				m_GSMCapabilityEnabled = false;
			}
		}
		return m_GSMCapabilityEnabled;
	}

	/**
	 * Determines whether the SIM_LOCK feature is active.  This feature is only enabled for paid users, and its use 
	 * depends on whether the primary criterion, isGSMCapabilityEnabled(), is present.
	 * @param context A Context.
	 * @return True if the SIM_LOCK feature is active, false otherwise.
	 */
	public static boolean isSimLockCapabilityEnabled(Context context) {
		return (isGSMCapabilityEnabled(context) && LicenseManager.isLicensePaidOrGreater(context));
	}
	
	/**
	 * Starts a thread that compares the SIM card serial number with the stored one, retrying for up
	 * to a minute while the serial number reads blank.  If the SIM card changed while the watch SIM
	 * card option is on, the device is flagged as lost and the SIM lock is engaged.
	 * 
	 * @param context A Context.
	 */
	public static void checkSimCard(final Context context) {
		Thread checkSIMCardThread = new Thread(new Runnable() {

			@Override
			public void run() {
				PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
				// Keeps the CPU awake through up to a minute of retries. The finally block always
				// releases it.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.toString());
				wl.acquire();
				try {
					long timeStart = new Date().getTime();
					boolean sn_check_complete = false;
					// Each blank-serial retry sleeps 5 seconds, so there are about 12 passes
					// before the minute runs out. If time runs out or the thread is interrupted
					// while the serial is still blank, nothing is compared or stored.
					while (!sn_check_complete && (new Date().getTime() < (timeStart + (60 * 1000)))) {
						Log.d(TAG,"checkSimCard: ENTER");
						if (isGSMCapabilityEnabled(context)) {    
							TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
							String simSerialNumber = AppPreferences.getStringPreference(context, "PREF_LOST_DEVICE_SIMCARD_SN", "");
							String newSimSerialNumber = tm.getSimSerialNumber();
							if (newSimSerialNumber == null) newSimSerialNumber = "";
							// An empty stored serial also counts as a change when a serial is now
							// read.
							boolean sn_changed = !simSerialNumber.equalsIgnoreCase(newSimSerialNumber);
							if (sn_changed) Log.d(TAG,"SIM serial number changed: " + simSerialNumber + " -> " + newSimSerialNumber);
							int simState = tm.getSimState();
							boolean is_absent = (simState == TelephonyManager.SIM_STATE_ABSENT);
							if (is_absent) {
								Log.d(TAG,"SIM is absent");
							} else {
								Log.d(TAG,"SIM state: " + simState);						
								// Only a present SIM with a blank serial is retried. An absent SIM
								// goes on with "" as its serial.
								if (newSimSerialNumber.length() == 0) {
									// We read a blank SIM serial number.  Let's try again...
									try { Thread.sleep(5 * 1000); } catch (InterruptedException e) { break; }
									// Skips the completion flag so the loop runs again.
									continue;
								}
							}
							if (isSimLockCapabilityEnabled(context) && AppPreferences.getBooleanPreference(context, "PREF_LOST_DEVICE_WATCH_SIMCARD")) {
								if (sn_changed) {
									Log.e(TAG, "SIM card has been tampered with -- blocking the phone");
									LdpLog.addEntry(context,1,"SIMCARDLOCK");
									AppPreferences.setBooleanPreference(context, "ild", true);
									MobilePortalActivities.simLockEngaged(context);
								}
							}
							// The new serial is stored after the lock check, so the next run
							// compares against this SIM. An absent SIM clears the stored value.
							if (sn_changed) { 
								if (newSimSerialNumber.length() > 0) {
									AppPreferences.setStringPreference(context,"PREF_LOST_DEVICE_SIMCARD_SN",newSimSerialNumber);
								} else {
									AppPreferences.removePreference(context,"PREF_LOST_DEVICE_SIMCARD_SN");
								}
							}
						}
						// Reached after one full pass, or right away when GSM is not available.
						sn_check_complete = true;
					}
				} finally {
					wl.release();
				}
			}

		});
		checkSIMCardThread.start();
	}
}
