// Stand-in for the app store's in-app billing service (v2). The store cannot be reached, so
// billing answers unsupported and no purchase request is sent.
package com.obdator.security;

import android.content.Context;

public class BillingService
{
	private static final String TAG = "WebrootSecurity";

	/** A purchase request; the store's answer to it goes to BillingResponseHandler. */
	public class RequestPurchase
	{
	}

	/** A request for the orders already made with this account. */
	public class RestoreTransactions
	{
	}

	/** Nothing to keep: there is no store service to bind to. */
	public void setContext(Context context)
	{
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

	public void unbind()
	{
	}
}
