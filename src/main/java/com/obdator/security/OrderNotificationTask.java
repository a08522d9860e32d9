/*
 * Reports one order to the license server on a background thread, applies the paid or unpaid state
 * locally, and tells the active observer. If the submission fails or throws, the order is stored
 * in default shared preferences with a pending flag for a later retry, and the same local state is
 * applied anyway. The observer is called under the BillingDispatcher class lock, so it cannot be
 * cleared between the null check and the call.
 */
package com.obdator.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

final class OrderNotificationTask implements Runnable {
    final PurchaseState purchaseState;
    final Context context;
    final String orderNumber;
    final String itemId;
    final long time;
    final String developerPayload;

    OrderNotificationTask(PurchaseState purchaseState, Context context, String orderNumber, String itemId, long time, String developerPayload) {
        this.purchaseState = purchaseState;
        this.context = context;
        this.orderNumber = orderNumber;
        this.itemId = itemId;
        this.time = time;
        this.developerPayload = developerPayload;
    }

    public void run() {
        // Type 1 is sent for PURCHASED; every other state, including REFUNDED and
        // ACTIVATION_FAILED, is sent as 3.
        int type = this.purchaseState == PurchaseState.PURCHASED ? 1 : 3;
        boolean submitSuccess = false;
        try {
            Log.d("GuardApp", "Sending Order Notification");
            if (LicenseManager.orderNotification(this.context, this.orderNumber, type, this.itemId, this.time)) {
                if (this.purchaseState == PurchaseState.PURCHASED) {
                    // Starts the grace period that BillingDispatcher.isWithinGracePeriod measures
                    // from.
                    AppPreferences.setLongPreference(this.context, "PREF_ORDER_PAID_GRACE_PERIOD_START", new Date().getTime());
                    LicenseManager.makePaidVersionLocally(this.context);
                } else {
                    // Any state other than PURCHASED removes the grace start and the paid
                    // features.
                    AppPreferences.removePreference(this.context, "PREF_ORDER_PAID_GRACE_PERIOD_START");
                    LicenseManager.stripPaidFunctionalityLocally(this.context);
                }
                submitSuccess = true;
            } else {
                submitSuccess = false;
                Log.e("GuardApp", "Server error performing order notification.");
            }
        } catch (Exception e) {
            // An exception leaves submitSuccess false, so the retry path below runs.
            Log.e("GuardApp", "Exception performing order notification", e);
        }
        // Keep the notification for a later retry and apply its state locally meanwhile
        if (!submitSuccess) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_ORDER_NOTIFICATION_ORDER_NUMBER", this.orderNumber);
            editor.putString("PREF_ORDER_NOTIFICATION_ITEM_ID", this.itemId);
            editor.putInt("PREF_ORDER_NOTIFICATION_TYPE", type);
            editor.putLong("PREF_ORDER_NOTIFICATION_TIME", this.time);
            editor.putBoolean("PREF_ORDER_NOTIFICATION_PENDING", true);
            // commit writes synchronously, which blocks only this background thread.
            editor.commit();
            if (this.purchaseState == PurchaseState.PURCHASED) {
                AppPreferences.setLongPreference(this.context, "PREF_ORDER_PAID_GRACE_PERIOD_START", new Date().getTime());
                LicenseManager.makePaidVersionLocally(this.context);
            } else {
                AppPreferences.removePreference(this.context, "PREF_ORDER_PAID_GRACE_PERIOD_START");
                LicenseManager.stripPaidFunctionalityLocally(this.context);
            }
        }
        synchronized (BillingDispatcher.class) {
            if (BillingDispatcher.activeObserver != null) {
                // Quantity is always 1, and the valid flag carries whether the server accepted the
                // notification.
                BillingDispatcher.activeObserver.postPurchaseStateChange(this.purchaseState, this.itemId, 1, this.time, this.developerPayload, submitSuccess);
            }
        }
    }
}
