// Stand-in for the analytics SDK's FlurryAgent (not on Maven Central): takes the calls the app
// makes and records and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent
{
	private FlurryAgent() {}

	public static void setReportLocation(boolean reportLocation) {}

	public static void onStartSession(Context context, String apiKey) {}

	public static void onEndSession(Context context) {}

	public static void onError(String errorId, String message, String errorClass) {}

	public static void onEvent(String eventName) {}

	public static void onEvent(String eventName, Map<?, ?> parameters) {}

	public static void onPageView() {}
}
