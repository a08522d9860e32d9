/*
 * Each public method maps one kind of event to an activity type id, lays out its parameters in a
 * fixed order and then calls addActivity. addActivity builds a JSON object whose "params" holds
 * the account email, password hash, device id, the type id, the current UTC date and the
 * parameters as a string array, and queues it with MobilePortalMessages. Apps send name, package
 * name and category; files send path and category, so the same type id can carry two or three
 * parameters.
 */
package com.obdator.security;

import android.content.Context;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.QuarantineItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Reports what happened on the device to the portal's activity log: each call queues one
 * add-activity message (function 1) with the activity type, its UTC date and its parameters.
 * Nothing is sent before the portal account is set up.
 */
public class MobilePortalActivities
{
	private static final String TAG = "WebrootSecurity";

	/**
	 * These numbers are sent as activityTypeId exactly as written.
	 */
	public static final int ACTIVITY_SCAN_DETECTION = 1;
	public static final int ACTIVITY_SCAN_COMPLETED = 2;
	public static final int ACTIVITY_THREAT_QUARANTINED = 3;
	public static final int ACTIVITY_THREAT_IGNORED = 4;
	public static final int ACTIVITY_EXECUTION_SHIELD_DETECTION = 5;
	public static final int ACTIVITY_LDP_LOCK = 6;
	public static final int ACTIVITY_LDP_WIPE = 7;
	public static final int ACTIVITY_LDP_SCREAM = 8;
	public static final int ACTIVITY_LDP_LOCATE = 9;
	public static final int ACTIVITY_SIM_LOCK = 10;
	public static final int ACTIVITY_TEXT_BLOCKED = 11;
	public static final int ACTIVITY_CALL_BLOCKED = 12;
	public static final int ACTIVITY_WEBSITE_BLOCKED = 13;

	private MobilePortalActivities()
	{
	}

	public static void scanDetectionActivity(Context context, String name, String packageName, DefinitionCategoryEnum category)
	{
		// The parameters are the display name, the package name and the category name.
		addActivity(context, ACTIVITY_SCAN_DETECTION, name, packageName, categoryName(category));
	}

	public static void scanDetectionActivity(Context context, String filePath, DefinitionCategoryEnum category)
	{
		addActivity(context, ACTIVITY_SCAN_DETECTION, filePath, categoryName(category));
	}

	public static void scanCompletedActivity(Context context, Date completed, int threatsFound, int appsScanned, int filesScanned)
	{
		// Sends the completion date and then the counts as strings; for example, 2 threats in 40
		// apps and 100 files gives [date, "2", "40", "100"].
		addActivity(context, ACTIVITY_SCAN_COMPLETED, MobilePortal.dateToUtcString(completed),
				String.valueOf(threatsFound), String.valueOf(appsScanned), String.valueOf(filesScanned));
	}

	/**
	 * A file has no package name: pass null.
	 */
	public static void threatQuarantinedActivity(Context context, String name, String packageName, DefinitionCategoryEnum category)
	{
		// Null selects the file layout of two parameters instead of three.
		if (packageName == null)
			addActivity(context, ACTIVITY_THREAT_QUARANTINED, name, categoryName(category));
		else
			addActivity(context, ACTIVITY_THREAT_QUARANTINED, name, packageName, categoryName(category));
	}

	public static void threatIgnoredActivity(Context context, MalwareFoundItem item, DefinitionCategoryEnum category)
	{
		// Any other kind of MalwareFoundItem reports nothing.
		if (item instanceof MalwareFoundItemApp)
		{
			MalwareFoundItemApp app = (MalwareFoundItemApp) item;
			addActivity(context, ACTIVITY_THREAT_IGNORED, app.getDisplayName(), app.getPackageName(), categoryName(category));
		}
		else if (item instanceof MalwareFoundItemFile)
		{
			addActivity(context, ACTIVITY_THREAT_IGNORED, ((MalwareFoundItemFile) item).getFilePath(), categoryName(category));
		}
	}

	public static void threatIgnoredActivity(Context context, QuarantineItem item, DefinitionCategoryEnum category)
	{
		// A null or empty package name marks a quarantined file, which is reported by its original
		// path.
		if (item.getPackageName() != null && item.getPackageName().length() > 0)
			addActivity(context, ACTIVITY_THREAT_IGNORED, item.getPackageDisplayName(), item.getPackageName(), categoryName(category));
		else
			addActivity(context, ACTIVITY_THREAT_IGNORED, item.getOriginalFilePath(), categoryName(category));
	}

	public static void executionShieldDetectionActivity(Context context, String name, String packageName, DefinitionCategoryEnum category)
	{
		addActivity(context, ACTIVITY_EXECUTION_SHIELD_DETECTION, name, packageName, categoryName(category));
	}

	/**
	 * "from" is the sender's number, or the name of a parameter string such as
	 * activity_ldp_param_portal.
	 */
	public static void ldpLockReceived(Context context, String from)
	{
		// The single parameter is from as given, with no check or formatting.
		addActivity(context, ACTIVITY_LDP_LOCK, from);
	}

	public static void ldpWipeReceived(Context context, String from)
	{
		addActivity(context, ACTIVITY_LDP_WIPE, from);
	}

	public static void ldpScreamReceived(Context context, String from)
	{
		addActivity(context, ACTIVITY_LDP_SCREAM, from);
	}

	public static void ldpLocateReceived(Context context, String from)
	{
		addActivity(context, ACTIVITY_LDP_LOCATE, from);
	}

	public static void simLockEngaged(Context context)
	{
		// With no parameters, an empty activityParameters array is sent.
		addActivity(context, ACTIVITY_SIM_LOCK);
	}

	public static void textMessageBlocked(Context context, String from)
	{
		addActivity(context, ACTIVITY_TEXT_BLOCKED, from);
	}

	public static void callBlocked(Context context, String from)
	{
		addActivity(context, ACTIVITY_CALL_BLOCKED, from);
	}

	public static void websiteBlocked(Context context, String url)
	{
		addActivity(context, ACTIVITY_WEBSITE_BLOCKED, url);
	}

	private static String categoryName(DefinitionCategoryEnum category)
	{
		// A null category is reported as "Unclassified".
		return category == null ? DefinitionCategoryEnum.Unclassified.name() : category.name();
	}

	private static void addActivity(Context context, int activityTypeId, String... parameters)
	{
		// Before set-up the event is dropped, not queued for later.
		if (!MobilePortal.accountSetupComplete(context))
			return;

		JSONObject activity = new JSONObject();
		JSONObject params = new JSONObject();
		try
		{
			// Every message carries the account credentials and the device id.
			params.put("email", LicenseManager.getAccountUserName(context));
			params.put("passwordHash", LicenseManager.getPasswordHash(context));
			params.put("uniqueDeviceId", LicenseManager.getUniqueDeviceId(context));
			params.put("activityTypeId", activityTypeId);
			// The time of queuing, which for a finished scan can differ from the completion date
			// in the parameters.
			params.put("activityDate", MobilePortal.getCurrentUtcDateString());
			JSONArray values = new JSONArray();
			// Null parameters become empty strings so that each value keeps its position; for
			// example, a null package name gives [name, "", category].
			for (String parameter : parameters)
				values.put(parameter == null ? "" : parameter);
			params.put("activityParameters", values);
			activity.put("params", params);
		}
		catch (JSONException e)
		{
			// The exception is only logged, and the message is queued in any case with whatever
			// was built before the failure.
			Log.e(TAG, "addActivity - JSONException: ", e);
		}
		MobilePortalMessages.addMessage(context, MobilePortalMessage.MOBILE_PORTAL_ACTIVITY_MSG, activity);
	}
}
