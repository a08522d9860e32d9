package com.obdator.security;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * A wrapper for getting notified about the response of a
 * Android Market transaction.
 */
public class BillingResponseHandler
{
	private static final String 	TAG = "WebrootSecurity";
	private static PurchaseObserver sPurchaseObserver;
	 
	/**
	 * Registers an observer that is called when messages are received from
	 * Android Market.
	 *
	 * @param observer the observer
	 */
	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}
	
	/**
	 * Unregisters a previously registered observer.
	 *
	 * @param observer the previously registered observer.
	 */
	public static synchronized void unregister(PurchaseObserver observer)
	{
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}
	
	/**
	 * This is called in response to a call to checkBillingSupported.  This
	 * passes the support response to the appropriate handler.
	 *
	 * @param supported true if in-app billing is supported, false otherwise
	 */
	public static void checkBillingSupportedResponse(boolean supported)
	{
		if (sPurchaseObserver != null)
			sPurchaseObserver.onBillingSupported(supported);
	}

	/**
	 * This is called in response to a call to the in-app Buy Page
	 * notification.  This passes the pending intent to the appropriate
	 * handler.
	 *
	 * @param pendingIntent The pending intent from the Market application as to how to
	 * launch the buy page screen
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		if (sPurchaseObserver == null)
			Log.d(TAG, "UI is not running");
		else
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	/**
	 * This is called in response to a call to purchase_state_changed messages
	 * received over the wire.  This passes the messages
	 * to the appropriate handler.
	 *
	 * @param purchaseState
	 * @param productId
	 * @param orderId
	 * @param purchaseTime
	 * @param developerPayload
	 */
	public static void purchaseResponse(final Context context, final PurchaseState purchaseState,
			final String productId, final String orderId, final long purchaseTime,
			final String developerPayload) {
		new Thread(new Runnable() {
			public void run() {
				int notificationType;
				if (purchaseState == PurchaseState.PURCHASED)
					notificationType = 1;
				else
					notificationType = 3;

				boolean orderSuccess = false;

				try {
					Log.d(TAG, "Sending Order Notification");
					orderSuccess = LicenseManager.orderNotification(context, orderId,
							notificationType, productId, purchaseTime);

					if (orderSuccess) {
						if (purchaseState == PurchaseState.PURCHASED) {
							AppPreferences.setLongPreference(context,
									"PREF_ORDER_PAID_GRACE_PERIOD_START",
									new Date().getTime());
							LicenseManager.makePaidVersionLocally(context);
						} else {
							AppPreferences.removePreference(context,
									"PREF_ORDER_PAID_GRACE_PERIOD_START");
							LicenseManager.stripPaidFunctionalityLocally(context);
						}
					} else {
						Log.e(TAG, "Server error performing order notification.");
					}
				} catch (LicenseManager.WRLicenseManagerNetworkError e) {
					Log.e(TAG, "Network error performing order notification", e);
				}

				if (!orderSuccess) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefsEdit = prefs.edit();

					prefsEdit.putString("PREF_ORDER_NOTIFICATION_ORDER_NUMBER",
							orderId);
					prefsEdit.putString("PREF_ORDER_NOTIFICATION_ITEM_ID", productId);
					prefsEdit.putInt("PREF_ORDER_NOTIFICATION_TYPE", notificationType);
					prefsEdit.putLong("PREF_ORDER_NOTIFICATION_TIME", purchaseTime);
					prefsEdit.putBoolean("PREF_ORDER_NOTIFICATION_PENDING", true);
					prefsEdit.commit();

					if (purchaseState == PurchaseState.PURCHASED) {
						LicenseManager.makePaidVersionLocally(context);
					} else {
						AppPreferences.removePreference(context,
								"PREF_ORDER_PAID_GRACE_PERIOD_START");
						LicenseManager.stripPaidFunctionalityLocally(context);
					}
				}

				synchronized (BillingResponseHandler.class) {
					if (sPurchaseObserver != null) {
						sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1,
								purchaseTime, developerPayload, orderSuccess);
					}
				}
			}
		}).start();
	}

	/**
	 * This is called in response to a purchase request.  This passes the
	 * request and its responseCode to the observer.
	 *
	 * @param request The request object that includes the request Id of the request
	 * that had been initiated.
	 * @param responseCode The status of the request (Success, Failure etc).
	 */
	public static void responseCodeReceived(Context context, BillingService.RequestPurchase request,
			ResponseCode responseCode)
	{
		if (sPurchaseObserver != null)
		{
			try
			{
				// Wait ten seconds before passing on the result.
				Thread.sleep(10000);
			}
			catch (InterruptedException e) {}
			
			try
			{
				sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
			}
			catch (NullPointerException e)
			{
				// Ignored: the observer was unregistered in the meantime
			}
		}
	}

	/**
	 * This is called in response to a restore transactions request.  This
	 * passes the request and its responseCode back to the UI to update the
	 * status of the requests.
	 *
	 * @param request The request object that includes the request Id of the request
	 * that had been initiated.
	 * @param responseCode The status of the request (Success, Failure etc).
	 */
	public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request,
			ResponseCode responseCode)
	{
		if (sPurchaseObserver != null)
		{
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
	
	/**
	 * Returns false once the two day grace period after a paid order has expired.
	 * @return true while within the grace period
	 */
	public static boolean isWithinGrace(Context context)
	{
		long pref_grace_period_start = AppPreferences.getLongPreference(context,
				"PREF_ORDER_PAID_GRACE_PERIOD_START");
		Date now = new Date();
		long delta = now.getTime() - pref_grace_period_start;
		long deltaInHours = ( (delta/1000) / 60) / 60;
		if (2 * 24 > deltaInHours)
			return true;
		else
			return false;
	}
}
