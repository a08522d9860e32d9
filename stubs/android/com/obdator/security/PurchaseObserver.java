// Part of the stand-in for the app store's in-app billing (v2): the base of the screen-side
// observer that BillingResponseHandler reports to; results go to the screen's thread.
package com.obdator.security;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

public abstract class PurchaseObserver
{
	private static final String TAG = "WebrootSecurity";

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload, boolean orderNotificationSuccessful);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	/** Opens the store's buy page. */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting buy page", e);
		}
	}

	/** Hands a purchase result, which arrives on a worker thread, to the screen's thread. */
	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload,
			final boolean orderNotificationSuccessful)
	{
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload,
						orderNotificationSuccessful);
			}
		});
	}
}
