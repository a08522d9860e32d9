// Stand-in for the app store's in-app billing service (v2, and the members billing v3's requests
// use). The store cannot be reached, so billing answers unsupported, no purchase request is sent
// and no purchase data is taken.
package com.obdator.security;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.LinkedList;

public class BillingService extends Service
{
	private static final String TAG = "WebrootSecurity";

	/** The store's bound billing service: never bound here, so it stays null. */
	static IInAppBillingService billingService;

	/** Requests waiting for the bind; none is ever run, as the bind never happens. */
	static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

	/** A purchase request; the store's answer to it goes to BillingResponseHandler. */
	public class RequestPurchase
	{
	}

	/** A request for the orders already made with this account. */
	public class RestoreTransactions
	{
	}

	/** The app's context, whose package name the requests give. */
	public void setContext(Context context)
	{
		attachBaseContext(context);
	}

	/** Nothing binds to it: the store is never reached. */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** False: there is no store service to bind to. */
	boolean bindToBillingService()
	{
		Log.d(TAG, "In-app billing: no store service to bind to");
		return false;
	}

	/** False: the store's billing service is not there to ask. */
	public boolean checkBillingSupported()
	{
		Log.d(TAG, "In-app billing: no store service to bind to");
		return false;
	}

	/** False: without the store no purchase can be requested. */
	public boolean requestPurchase(String productId, String developerPayload)
	{
		Log.d(TAG, "In-app billing: purchase of " + productId + " not sent, no store service");
		return false;
	}

	/** False: no purchase was sent to the store, so there is no result to take. */
	public boolean handleActivityResult(Intent data, int resultCode)
	{
		return false;
	}

	/** Takes nothing: without the store no purchase data is verified or passed on. */
	void handlePurchaseData(int startId, String purchaseData, String signature)
	{
		Log.d(TAG, "In-app billing: purchase data not taken, no store service");
	}

	/** Nothing to ask: there is no store service for the purchases. */
	public void refresh()
	{
	}

	public void unbind()
	{
	}
}
