/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, keyed by the
 * string constants declared below. Every method shares one lazily cached SharedPreferences
 * instance. init sets it from the first non-null context, and the getters and plain setters call
 * init themselves. The WithCheck setters get there through their getter call. Two-argument getters
 * fall back to per-key defaults from static tables, and the WithCheck setters compare against
 * those same defaults before writing. paFlushScanResults stores privacy-audit counts and
 * delimiter-joined package lists, which the pa getters read back and split.
 */
package com.obdator.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Central store for application settings
 */
public final class AppPreferences
{
    // Serialization
    private static final String serializationDelimiter = "+-+";
    
    // In-App Update
    public static final String PREF_IN_APP_UPGRADE = "PREF_IN_APP_UPGRADE";
	
    // EULA
    public static final String PREF_EULA_ACCEPTED = "eula.accepted.2";
    /**
     * The string values of these constants, not their names, are the keys written to storage, so
     * changing a value makes previously saved data unreachable under the new key. Because of its
     * entry in PREF_STRINGS, the two-argument getStringPreference returns PREF_EULA_DEFAULT for
     * this key while it is unset.
     */
    public static final String PREF_EULA = "eula";
    private static final String PREF_EULA_DEFAULT = "EULA is missing" ;

    public static final String PREF_UPGRADE = "PREF_UPGRADE";    
    public static final String PREF_VERSION_NAME = "PREF_VERSION_NAME";

    // Alarm Receiver
    public static final String PREF_ALARM_SECOND = "PREF_ALARM_SECOND";
    public static final String PREF_ALARM_MINUTE = "PREF_ALARM_MINUTE";
    /**
     * PREF_INTEGERS registers -1 for this key, so getIntPreference(context, PREF_ALARM_HOUR)
     * returns -1 when unset, while the second and minute keys fall back to 0.
     */
    public static final String PREF_ALARM_HOUR = "PREF_ALARM_HOUR";
    public static final String PREF_LAST_COMMAND_POLL ="PREF_LAST_COMMAND_POLL";
    public static final String PREF_LAST_DAILY_ALARM ="PREF_LAST_DAILY_ALARM";

    // Device Information

    public static final String PREF_C2DM_REGISTRATION_ID = "PREF_C2DM_REGISTRATION_ID";
    public static final String PREF_LICENSE_DEVICE_ID = "PREF_LICENSE_DEVICE_ID";
    public static final String PREF_LICENSE_EXPIRED_SHUTDOWN =  "PREF_LICENSE_EXPIRED_SHUTDOWN";
    public static final String PREF_LICENSE_INFO = "PREF_LICENSE_INFO";
    public static final String PREF_ORDER_RESPONSE_PENDING = "PREF_ORDER_RESPONSE_PENDING";
    public static final String PREF_DEVICE_PHONE_NUMBER = "PREF_DEVICE_PHONE_NUMBER";

    public static final String PREF_LICENSE_LAST_LICENSE_CHECK = "PREF_LICENSE_LAST_LICENSE_CHECK";
    public static final String PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE = "PREF_LICENSE_LAST_LICENSE_CHECK_FAILURE";

    public static final String PREF_ORDER_PAID_GRACE_PERIOD_START = "PREF_ORDER_PAID_GRACE_PERIOD_START";
	
    public static final String PREF_UNINSTALL_ATTEMPTED = "PREF_UNINSTALL_ATTEMPTED";

    
    // License Status
    public static final String PREF_ORDER_NOTIFICATION_PENDING = "PREF_ORDER_NOTIFICATION_PENDING";
    public static final String PREF_ORDER_NOTIFICATION_ITEM_ID = "PREF_ORDER_NOTIFICATION_ITEM_ID";    
    /**
     * Registered in PREF_INTEGERS with 1, so the two-argument int getter returns 1 for this key
     * until a value is stored.
     */
    public static final String PREF_ORDER_NOTIFICATION_TYPE = "PREF_ORDER_NOTIFICATION_TYPE";   
    public static final String PREF_ORDER_NOTIFICATION_ORDER_NUMBER = "PREF_ORDER_NOTIFICATION_ORDER_NUMBER"; 
    public static final String PREF_ORDER_NOTIFICATION_TIME= "PREF_ORDER_NOTIFICATION_TIME";

    // Quarantine
    public static final String PREF_ANTIVIRUS_ITEMS_QUARANTINED_SINCE_LAST_SCAN = "quarantine_count_since_last_scan";
    public static final String PREF_ANTIVIRUS_ITEMS_DETECTED_LAST_SCAN = "quarantine_items_detected_last_scan";
    public static final String PREF_ANTIVIRUS_LAST_SCAN = "last_scan";
    public static final String PREF_ANTIVIRUS_CURRENT_FILE_THREAT_COUNT = "CURRENT_FILE_THREAT_COUNT";
    public static final String PREF_ANTIVIRUS_CURRENT_APP_THREAT_COUNT = "CURRENT_APP_THREAT_COUNT";

    // Licensing
    public static final String PREF_LICENSE_SERVER_HOST = "PREF_LICENSE_SERVER_HOST";

    // Scanner
    public static final String PREF_ANTIVIRUS_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY = "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY";
    /**
     * Held as text and registered in PREF_STRINGS, so it must be read with the string accessors.
     * getIntPreference on this key would meet a stored String, catch the type error and return its
     * int default instead.
     */
    private static final String PREF_ANTIVIRUS_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY_DEFAULT = "168"; // 1 week
    public static final String PREF_ANTIVIRUS_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY = "PREF_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY";
    private static final String PREF_ANTIVIRUS_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY_DEFAULT = "24"; // 1 day
    public static final String PREF_ANTIVIRUS_LAST_DEF_UPDATE_FAILURE = "PREF_LAST_DEF_UPDATE_FAILURE";

    // Portal Service Host
    public static final String PREF_MOBILE_PORTAL_HOST = "PREF_MOBILE_PORTAL_HOST";
    public static final String PREF_MOBILE_PORTAL_SETUP_COMPLETE = "PREF_MOBILE_PORTAL_SETUP_COMPLETE";

    // Sync
    public static final String PREF_SYNC_SETTINGS_USEPIN = "PREF_SYNC_SETTINGS_USEPIN";
    public static final String PREF_SYNC_SETTINGS_PCODE = "PREF_SYNC_SETTINGS_PCODE";
    public static final String PREF_SYNC_SETTINGS_PCODEH = "PREF_SYNC_SETTINGS_PCODEH";
    public static final String PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED = "PREF_SYNC_SETTINGS_PCODEH_LAST_VERIFIED";
    public static final String PREF_SYNC_SETTINGS_WIFIONLY = "PREF_SYNC_SETTINGS_WIFIONLY";
    public static final String PREF_SYNC_LAST_FOLDER_CRAWL = "PREF_SYNC_LAST_FOLDER_CRAWL";
    public static final String PREF_SYNC_MY_DEVICE_LABEL = "PREF_SYNC_MY_DEVICE_LABEL";
    public static final String PREF_SYNC_CACHE_LAST_CLEANUP = "PREF_SYNC_CACHE_LAST_CLEANUP";

    // Notifications
    public static final String PREF_ONGOING_NOTIFICATION = "PREF_ONGOING_NOTIFICATION";

    // Configurator
    public static final String PREF_CONFIGURATOR_STARTED = "PREF_CONFIGURATOR_STARTED";
    public static final String PREF_CONFIGURATOR_COMPLETE = "PREF_CONFIGURATOR_COMPLETE";
    /**
     * Listed in PREF_BOOLEANS, so an unset master switch reads as true through the two-argument
     * boolean getter.
     */
    public static final String PREF_ACTIVE_PROTECTION_MASTER_SWITCH = "PREF_ACTIVE_PROTECTION_MASTER_SWITCH";
    
    // Device Administration
    public static final String PREF_DEVICE_ADMINISTRATION_ENABLED = "PREF_DEVICE_ADMINISTRATION_ENABLED";
    public static final String PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED = "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED";
    public static final String PREF_DEV_ADMIN_IN_LOCKDOWN = "PREF_DEV_ADMIN_IN_LOCKDOWN";
    public static final String PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN = "PREF_DEV_ADMIN_IN_SETTINGS_LOCKDOWN"; 
    public static final String PREF_DEV_ADMIN_TEMP_PASSWORD = "PREF_DEV_ADMIN_TEMP_PASSWORD";

    // User Data
    public static final String PREF_USER_DATA = "PREF_BROWSER_LASTPASS_ID";

    //Lost Device
    public static final String PREF_LOST_DEVICE_SIMCARD_SN = "PREF_LOST_DEVICE_SIMCARD_SN";
    public static final String PREF_LOST_DEVICE_WATCH_SIMCARD = "PREF_LOST_DEVICE_WATCH_SIMCARD";    
    /**
     * Also in PREF_BOOLEANS, so it reads true until something explicitly stores false.
     */
    public static final String PREF_LOST_DEVICE_PROTECTION_NEVER_ENABLED = "PREF_LOST_DEVICE_PROTECTION_NEVER_ENABLED";
    /**
     * The stored key begins with PREV_ rather than PREF_; the code reads and writes it by this
     * exact string.
     */
    public static final String PREF_LOST_DEVICE_PWD_PROTECT = "PREV_LOST_DEVICE_PWD_PROTECT";
    /**
     * These short key strings share one preferences file with every other key here, so any new
     * constant must use a value distinct from all of them.
     */
    public static final String PREF_LOST_DEVICE_IN_LOCKDOWN = "ild";
    public static final String PREF_LOST_DEVICE_IN_SCREAM = "is";
    public static final String PREF_LOST_DEVICE_START_REMOTE_WIPE = "rw";
    public static final String PREF_LOST_DEVICE_COMMAND_RECEIVED_FROM = "crf";
    public static final String PREF_LOST_DEVICE_SMS_TEXT = "PREF_LOST_DEVICE_SMS_TEXT";

    // Call Blocking
    public static final String PREF_CALL_BLOCKING_ENABLED = "PREF_CALL_BLOCKING_ENABLED";
    public static final String PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS = "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS";
    public static final String PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS = "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS";

    //Protection Shields
    public static final String PREF_ANTIVIRUS_SHIELDS_FILE_SYSTEM = "PREF_SHIELDS_FILE_SYSTEM";
    public static final String PREF_ANTIVIRUS_SHIELDS_INSTALL = "PREF_SHIELDS_INSTALL";
    public static final String PREF_ANTIVIRUS_SHIELDS_EXECUTION = "PREF_SHIELDS_EXECUTION";
    public static final String PREF_ANTIVIRUS_SHIELDS_DIALER = "PREF_SHIELDS_DIALER";
    public static final String PREF_SECURE_BROWSING_ENABLED = "PREF_SHIELDS_SECURE_BROWSING";
    public static final String PREF_LOST_DEVICE_ENABLED = "PREF_SHIELDS_LOST_PHONE";

    // Definitions
    public static final String PREF_DEFINITIONS_FILE_VERSION = "PREF_DEFINITIONS_FILE_VERSION";
    /**
     * The version defaults to the text "1" through PREF_STRINGS, not to the empty string other
     * unregistered string keys get.
     */
    private static final String PREF_DEFINITIONS_FILE_VERSION_DEFAULT = "1" ;
    public static final String PREF_DEFINITIONS_LAST_UPDATE = "PREF_DEFINITIONS_LAST_UPDATE";

    // Privacy Audits
    public static final String PREF_SETTINGS_AUDIT_LAST_SCAN = "PREF_SETTINGS_AUDIT_LAST_SCAN";
    public static final String PREF_SETTINGS_AUDIT_COUNT_TOTAL = "PREF_SETTINGS_AUDIT_COUNT_TOTAL";
    public static final String PREF_SETTINGS_AUDIT_COUNT_MESSAGES = "PREF_SETTINGS_AUDIT_COUNT_MESSAGES";
    public static final String PREF_SETTINGS_AUDIT_COUNT_MONEY = "PREF_SETTINGS_AUDIT_COUNT_MONEY";
    public static final String PREF_SETTINGS_AUDIT_COUNT_IDENTITY = "PREF_SETTINGS_AUDIT_COUNT_IDENTITY";
    public static final String PREF_SETTINGS_AUDIT_COUNT_LOCATION = "PREF_SETTINGS_AUDIT_COUNT_LOCATION";
    public static final String PREF_SETTINGS_AUDIT_KEEP_MESSAGES = "PREF_SETTINGS_AUDIT_KEEP_MESSAGES";
    public static final String PREF_SETTINGS_AUDIT_KEEP_MONEY = "PREF_SETTINGS_AUDIT_KEEP_MONEY";
    public static final String PREF_SETTINGS_AUDIT_KEEP_IDENTITY = "PREF_SETTINGS_AUDIT_KEEP_IDENTITY";
    public static final String PREF_SETTINGS_AUDIT_KEEP_LOCATION = "PREF_SETTINGS_AUDIT_KEEP_LOCATION";

    public static final String PARAM_SETTINGS_AUDIT_SUBITEM_TYPE = "PREF_SETTINGS_AUDIT_SUBITEM_TYPE";
    
    public static final String PREF_SETTINGS_AUDIT_UNKSRC_IGNORED = "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED";
    public static final String PREF_SETTINGS_AUDIT_USBDBG_IGNORED = "PREF_SETTINGS_AUDIT_USBDBG_IGNORED";
    public static final String PREF_SETTINGS_AUDIT_UNKSRC_ENABLED = "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED";
    public static final String PREF_SETTINGS_AUDIT_USBDBG_ENABLED = "PREF_SETTINGS_AUDIT_USBDBG_ENABLED";
    public static final String PREF_SETTINGS_AUDIT_KEEP_BATTERY = "PREF_SETTINGS_AUDIT_KEEP_BATTERY";

    public static final String PREF_DEV_ADMIN_IGNORED = "PREF_DEV_ADMIN_IGNORED";
    public static final String PREF_LOST_DEVICE_IGNORED = "PREF_LOST_DEVICE_IGNORED";
    public static final String PREF_LOST_DEVICE_PWD_PROTECT_IGNORED = "PREF_LOST_DEVICE_PWD_PROTECT_IGNORED";
    public static final String PREF_LOCK_SCREEN_IGNORED = "PREF_LOCK_SCREEN_IGNORED";
    // Parental Controls
    public static final String PREF_PARENTAL_CONTROLS_ENABLED = "PREF_PARENTAL_CONTROLS_ENABLED";

    /**
     * Per-key default tables used by the two-argument getters and the WithCheck setters. Any key
     * missing from them falls back to 0, 0L, "" or false.
     */
    private static final Map<String, Integer> PREF_INTEGERS;
    private static final Map<String, String> PREF_STRINGS;
    private static final Set<String> PREF_BOOLEANS;
    private static final Map<String, Long> PREF_LONGS;
    /**
     * Builds each table as a mutable local, publishes only an unmodifiable view of it, and only
     * then fills the local.
     */
    static
    {
        Map<String, Integer> prefIntegers = new HashMap<String, Integer>();
        Map<String, String> prefStrings = new HashMap<String, String>();
        Set<String> prefBooleans = new HashSet<String>();
        Map<String, Long> prefLongs = new HashMap<String, Long>();
        
        // The unmodifiable wrappers are live views over the local collections, so the entries
        // added below are visible through them even though they are added after wrapping.
        PREF_INTEGERS = Collections.unmodifiableMap(prefIntegers);
        PREF_BOOLEANS = Collections.unmodifiableSet(prefBooleans);
        PREF_STRINGS = Collections.unmodifiableMap(prefStrings);
        PREF_LONGS = Collections.unmodifiableMap(prefLongs);

        // Only two integer defaults exist, and PREF_LONGS gets no entries at all, so every long
        // key defaults to 0.
        prefIntegers.put(PREF_ORDER_NOTIFICATION_TYPE, 1);
        prefIntegers.put(PREF_ALARM_HOUR, -1);

        prefStrings.put(PREF_EULA, PREF_EULA_DEFAULT);
        prefStrings.put(PREF_ANTIVIRUS_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY, PREF_ANTIVIRUS_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY_DEFAULT);
        prefStrings.put(PREF_ANTIVIRUS_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY, PREF_ANTIVIRUS_SCAN_OPTIONS_DEF_UPDATE_FREQUENCY_DEFAULT);
        prefStrings.put(PREF_DEFINITIONS_FILE_VERSION, PREF_DEFINITIONS_FILE_VERSION_DEFAULT);

        // For booleans the default is membership: a key in this set defaults to true and any other
        // key to false.
        prefBooleans.add(PREF_ONGOING_NOTIFICATION);
        prefBooleans.add(PREF_LOST_DEVICE_PROTECTION_NEVER_ENABLED);
        prefBooleans.add(PREF_LOST_DEVICE_WATCH_SIMCARD);
        prefBooleans.add(PREF_CALL_BLOCKING_ENABLED);
        prefBooleans.add(PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS);
        prefBooleans.add(PREF_ACTIVE_PROTECTION_MASTER_SWITCH);
    }
    /**
     * Cached for the life of the process. It stays null until init receives a non-null context,
     * and it is never replaced afterwards.
     */
    private static SharedPreferences m_shared = null;

	/**
	* Save the results of a Privacy Audit scan
	*/
    public static void paFlushScanResults(Context context, int plTotal, HashSet<String> appsCanAccessMessages, HashSet<String> appsCanCostYouMoney, HashSet<String> appsCanReadIdentityInfo, HashSet<String> appsCanTrackYourLocation)
    {
       // Unlike the getters, this write path has no try/catch, so it depends on init having
       // produced a usable instance.
       init(context);
        
        // All counts, lists and the timestamp go through one editor, so the single commit at the
        // end stores them together.
        SharedPreferences.Editor pe = m_shared.edit();

        // save the total number of packages scanned
        pe.putInt(PREF_SETTINGS_AUDIT_COUNT_TOTAL, plTotal);
        
        // save the list of packages that can access messages
        pe.putInt(PREF_SETTINGS_AUDIT_COUNT_MESSAGES, appsCanAccessMessages.size());

        // save the list of packages that can cost you money
        pe.putInt(PREF_SETTINGS_AUDIT_COUNT_MONEY, appsCanCostYouMoney.size());

        // save the list of packages that can read personal info
        pe.putInt(PREF_SETTINGS_AUDIT_COUNT_IDENTITY, appsCanReadIdentityInfo.size());

        // save the list of packages that can track your location
        pe.putInt(PREF_SETTINGS_AUDIT_COUNT_LOCATION, appsCanTrackYourLocation.size());

        // Each set is flattened with serialize. The pa list getters reverse this with deserialize,
        // so package names containing the delimiter would split into extra entries when read back.
        pe.putString(PREF_SETTINGS_AUDIT_KEEP_MESSAGES, serialize(appsCanAccessMessages));
        pe.putString(PREF_SETTINGS_AUDIT_KEEP_MONEY, serialize(appsCanCostYouMoney));
        pe.putString(PREF_SETTINGS_AUDIT_KEEP_IDENTITY, serialize(appsCanReadIdentityInfo));
        pe.putString(PREF_SETTINGS_AUDIT_KEEP_LOCATION, serialize(appsCanTrackYourLocation));

        // Milliseconds since the epoch at the moment of saving. The long getter returns 0 for this
        // key before the first scan is flushed.
        pe.putLong(PREF_SETTINGS_AUDIT_LAST_SCAN, new Date().getTime());
        
        // commit writes synchronously. Its boolean result is not checked, so a failed write goes
        // unreported to the caller.
        pe.commit();
    }

	/**
	 * Return the number of scanned packages in the most recent scan
	 */
    public static int paGetCountScannedPackages(Context context)
    {
        // Each count getter passes an explicit 0 default, so before any flush every count reads 0.
        return getIntPreference(context, PREF_SETTINGS_AUDIT_COUNT_TOTAL, 0);
    }

	/**
	 * Return the number of packages that can access messages from the most recent scan
	 */
    public static int paGetCountAppsCanAccessMessages(Context context)
    {
        return getIntPreference(context, PREF_SETTINGS_AUDIT_COUNT_MESSAGES, 0);
    }

	/**
	 * Return the number of packages that can cost you money from the most recent scan
	 */
    public static int paGetCountAppsCanCostYouMoney(Context context)
    {
        return getIntPreference(context, PREF_SETTINGS_AUDIT_COUNT_MONEY, 0);
    }

	/**
	 * Return the number of packages that can read identity info from the most recent scan
	 */
    public static int paGetCountAppsCanReadIdentityInfo(Context context)
    {
        return getIntPreference(context, PREF_SETTINGS_AUDIT_COUNT_IDENTITY, 0);
    }

	/**
	 * Return the number of packages that can track your location from the most recent scan
	 */
    public static int paGetCountAppsCanTrackYourLocation(Context context)
    {
        return getIntPreference(context, PREF_SETTINGS_AUDIT_COUNT_LOCATION, 0);
    }

	/**
	 * Return the list of packages that can access messages
	 */
    public static String[] paGetAppsCanAccessMessages(Context context)
    {
        // With the "" default, deserialize returns a one-element array holding the empty string,
        // not an empty array. Callers see length 1 before the first scan, or when the saved set
        // was empty.
        return deserialize(getStringPreference(context, PREF_SETTINGS_AUDIT_KEEP_MESSAGES, ""));
    }

	/**
	 * Return the list of packages that can cost you money
	 */
    public static String[] paGetAppsCanCostYouMoney(Context context)
    {
        return deserialize(getStringPreference(context, PREF_SETTINGS_AUDIT_KEEP_MONEY, ""));
    }

	/**
	 * Return the list of packages that can read identity info
	 */
    public static String[] paGetAppsCanReadIdentityInfo(Context context)
    {
        return deserialize(getStringPreference(context, PREF_SETTINGS_AUDIT_KEEP_IDENTITY, ""));
    }

	/**
	 * Return the list of packages that can track your location
	 */
    public static String[] paGetAppsCanTrackYourLocation(Context context)
    {
        return deserialize(getStringPreference(context, PREF_SETTINGS_AUDIT_KEEP_LOCATION, ""));
    }

    /**
     * Convert a HashSet of strings to a single string so it can be saved to preferences.
     */
    public static String serialize(HashSet<String> input)
    {
        // Joins the items with the delimiter between them and none at the ends. For example, a set
        // holding "a" and "b" becomes "a+-+b" or "b+-+a", because HashSet iteration order is
        // unspecified.
        StringBuilder s = new StringBuilder();
        // A null set is treated like an empty one and yields "".
        if (input != null)
        {
            for (String item : input)
            {
                // Checking the builder length rather than a first-item flag means an empty-string
                // item at the front adds no delimiter, so it disappears on the way back.
                if (s.length() > 0)
                {
                    s.append(AppPreferences.serializationDelimiter);
                }
                s.append(item);
            }
        }
        return s.toString();
    }

    /**
     * Convert a string to an array of strings.
     */
    public static String[] deserialize(String input)
    {
        // Splits on the literal delimiter. Unquoted, "+-+" would be rejected as a regex because it
        // starts with a dangling '+'. For example, "a+-+b" gives ["a","b"]. String.split drops
        // trailing empty strings, so "a+-+" gives ["a"]. A null input throws.
        return input.split("\\Q" + AppPreferences.serializationDelimiter + "\\E"); // \Q and \E means replace special characters in what follows with their literal value
    }

    private AppPreferences()
    {
        // prevent instantiation
    }
    
    private static void init(Context context)
    {
        // Does nothing when the context is null or an instance is already cached, so only the
        // first non-null context ever decides which preferences are used.
        if(context != null && m_shared == null)
        {
            // Uses the application context, so the static field never keeps a reference to the
            // short-lived context the caller passed in.
            m_shared = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    /**
     * For example, PREF_CALL_BLOCKING_ENABLED yields true, while
     * PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS, which is not in the set, yields false.
     */
    private static boolean getBooleanDefault(String preferenceName)
    {
        return PREF_BOOLEANS.contains(preferenceName);
    }

    private static int getIntDefault(String preferenceName)
    {
        // Unboxes the registered default, or returns 0 when the key has no entry.
        Integer integer = PREF_INTEGERS.get(preferenceName);
        return (integer == null) ? 0 : integer;
    }

    private static long getLongDefault(String preferenceName)
    {
        Long longV = PREF_LONGS.get(preferenceName);
        // PREF_LONGS is empty, so in practice this always returns 0.
        return (null == longV) ? 0 : longV;
    }

    private static String getStringDefault(String preferenceName)
    {
        String def = PREF_STRINGS.get(preferenceName);
        // Unregistered keys default to the empty string, never null. getUserData relies on this
        // when it calls equalsIgnoreCase on the result.
        return (null == def) ? "" : def;
    }

    /**
     * Get the boolean preference value associated with key <code>key</code>. If
     * the preference has not been set previously then the specified default 
     * value is returned. This is to mimic the mechanism used in the Android
     * SharedPreferences class.
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue)
    {
        // Starts from the caller's default, so any failure below leaves that default as the
        // result.
        boolean settingValue = defaultValue;
        try{
            init(context);
            // The catch swallows every exception. That covers a null m_shared when init had no
            // context, and the ClassCastException SharedPreferences throws when the key holds
            // another type. Both cases return the default rather than failing.
            settingValue = m_shared.getBoolean(key, defaultValue);
        } catch(Exception e) {
        }
        
        return settingValue;
    }

    public static boolean getBooleanPreference(Context context, String key)
    {
        // Substitutes the registry default: true for keys in PREF_BOOLEANS, otherwise false.
        return getBooleanPreference(context, key, getBooleanDefault(key));
    }

    public static void setBooleanPreference(Context context, String key, boolean value)
    {
        init(context);
        // Writes unconditionally and synchronously, even when the value is unchanged.
        m_shared.edit().putBoolean(key, value).commit();
    }

    /**
     * Writes only when the value differs from what a read would return. It returns true if it
     * wrote. For example, on a fresh install setBooleanPreferenceWithCheck(context,
     * PREF_ONGOING_NOTIFICATION, true) returns false and stores nothing, because the unset key
     * already reads true, and preferenceExists stays false.
     */
    public static boolean setBooleanPreferenceWithCheck(Context context, String key, boolean value)
    {
        boolean apply = false;
        boolean defaultValue = getBooleanDefault(key);
        boolean currSettingValue = getBooleanPreference(context, key, defaultValue);

        if(currSettingValue != value)
        {
            // m_shared is used directly here. The getter call above has already run init.
            m_shared.edit().putBoolean(key, value).commit();
            apply = true;
        }
        return apply;
    }

    /**
     * Get the integer preference value associated with key <code>key</code>. If
     * the preference has not been set previously then the specified default 
     * value is returned. This is to mimic the mechanism used in the Android
     * SharedPreferences class.
     */
    public static int getIntPreference(Context context, String key, int defaultValue)
    {
        int settingValue = defaultValue;
        try{
            init(context);
            settingValue = m_shared.getInt(key, defaultValue);
        } catch(Exception e) {
        }
        
        return settingValue;
    }

    public static int getIntPreference(Context context, String key)
    {
        // For PREF_ALARM_HOUR this passes -1, for PREF_ORDER_NOTIFICATION_TYPE it passes 1, and
        // for any other key 0.
        return getIntPreference(context, key, getIntDefault(key));
    }

    public static void setIntPreference(Context context, String key, int value)
    {
        init(context);
        m_shared.edit().putInt(key, value).commit();
    }

    /**
     * Same compare-then-write rule as the boolean version. Storing 0 for an unset unregistered key
     * is a no-op that returns false.
     */
    public static boolean setIntPreferenceWithCheck(Context context, String key, int value)
    {
        boolean apply = false;
        int defaultValue = getIntDefault(key);
        int currSettingValue = getIntPreference(context, key, defaultValue);

        if(currSettingValue != value)
        {
            m_shared.edit().putInt(key, value).commit();
            apply = true;
        }
        return apply;
    }

    /**
     * A value stored with putInt under the same key is not read back as a long. SharedPreferences
     * throws on the type mismatch, and the caller's default is returned.
     */
    public static long getLongPreference(Context context, String key, long defaultValue)
    {
        long settingValue = defaultValue;
        try{
            init(context);
            settingValue = m_shared.getLong(key, defaultValue);
        } catch(Exception e) {
        }
        
        return settingValue;
    }

    public static long getLongPreference(Context context, String key)
    {
        return getLongPreference(context, key, getLongDefault(key));
    }

    public static void setLongPreference(Context context, String key, long value)
    {
        init(context);
        m_shared.edit().putLong(key, value).commit();
    }

    /**
     * Because every long default is 0, storing 0 under an unset key writes nothing and returns
     * false.
     */
    public static boolean setLongPreferenceWithCheck(Context context, String key, long value)
    {
        boolean apply = false;
        long defaultValue = getLongDefault(key);
        long currSettingValue = getLongPreference(context, key, defaultValue);

        if(currSettingValue != value)
        {
            m_shared.edit().putLong(key, value).commit();
            apply = true;
        }
        return apply;
    }

    /**
     * Get the string preference value associated with key <code>key</code>. If
     * the preference has not been set previously then the specified default 
     * value is returned. This is to mimic the mechanism used in the Android
     * SharedPreferences class.
     */
        public static String getStringPreference(Context context, String key, String defaultValue)
    {
        // Can return null when the caller passes null as the default and the key is unset. The
        // two-argument form avoids this by substituting "" or a registered default.
        String settingValue = defaultValue;
        try{
            init(context);
            settingValue = m_shared.getString(key, defaultValue);
        } catch(Exception e) {
        }
        
        return settingValue;
    }

    public static String getStringPreference(Context context, String key)
    {
        return getStringPreference(context, key, getStringDefault(key));
    }

    public static void setStringPreference(Context context, String key, String value)
    {
        init(context);
        m_shared.edit().putString(key, value).commit();
    }

    /**
     * value is the receiver of equals, so value must be non-null. A missing key compares against
     * the registry default, for example "168" for the scheduled-scan frequency.
     */
    public static boolean setStringPreferenceWithCheck(Context context, String key, String value)
    {
        boolean apply = false;
        String defaultValue = getStringDefault(key);
        String currSettingValue = getStringPreference(context, key, defaultValue);

        if(!value.equals(currSettingValue ))
        {
            m_shared.edit().putString(key, value).commit();
            apply = true;
        }
        return apply;
    }
    
    /**
     * After removal, the two-argument getters return the registry default again rather than the
     * last stored value.
     */
    public static void removePreference(Context context, String key)
    {
        init(context);
        m_shared.edit().remove(key).commit();
    }

    /**
     * Reports only keys actually stored. A key that merely has a registry default returns false.
     */
    public static boolean preferenceExists(Context context, String key)
    {
        init(context);
        return m_shared.contains(key);
    }

    /**
     * Helper method to encrypt the user data and store it in the preference associated
     *  with key <code>PREF_USER_DATA</code>. 
     */         
    public static void setUserData(Context context, String userId)
    {
        // Encrypts the UTF bytes of the id through the unshown Crypto helper, built with a fixed
        // constructor argument, and stores the returned Base64 text.
        Crypto crypto = new Crypto("LastPass");
        // getBytes uses the platform default charset, and decryptFromBase64 in getUserData must
        // decode with a matching one for the text to round-trip.
        String encoded = crypto.encryptAsBase64(userId.getBytes());
        setStringPreference(context, PREF_USER_DATA, encoded);
    }
    
    /**
     * Helper method to retrieve the decrypted user data from the preference associated
     *  with key <code>PREF_USER_DATA</code>. If the preference is empty then returns the empty string. 
     */     
    public static String getUserData(Context context)
    {
        String returnResults = "";
        // PREF_USER_DATA has no entry in PREF_STRINGS, so an unset value comes back as "" rather
        // than null.
        String fromPrefs = getStringPreference(context, PREF_USER_DATA);
        // Decryption is skipped for an empty value, so the result stays "" when no user data was
        // ever stored.
        if(!fromPrefs.equalsIgnoreCase(""))
        {
            // A new Crypto with the same constructor argument as setUserData is created, so
            // reading and writing use the same setup.
            Crypto crypto = new Crypto("LastPass");
            returnResults = crypto.decryptFromBase64(fromPrefs);
        }
        return returnResults;       
    }

}
