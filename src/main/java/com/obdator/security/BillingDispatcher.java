/*
 * Holds the one purchase observer that billing events are routed to, and forwards support,
 * purchase-page, response and order events to it when one is set. Order notifications run on a new
 * thread through OrderNotificationTask.
 */
package com.obdator.security;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class BillingDispatcher {
    /**
     * The notify and forward methods read this without locking. It is set and cleared under the
     * class lock, which OrderNotificationTask also takes.
     */
    static PurchaseObserver activeObserver;

    public static synchronized void setObserver(PurchaseObserver observer) {
        activeObserver = observer;
    }

    public static synchronized void clearObserver(PurchaseObserver observer) {
        // Clears only when the same instance asks, so an older manager cannot remove a newer one's
        // registration.
        if (activeObserver == observer) {
            activeObserver = null;
        }
    }

    public static void notifyBillingSupported(boolean supported) {
        if (activeObserver != null) {
            activeObserver.onBillingSupported(supported);
        }
    }

    public static void forwardIntent(PendingIntent pendingIntent, Intent intent) {
        if (activeObserver == null) {
            Log.d("GuardApp", "UI is not running");
        } else {
            activeObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    public static void sendOrderNotification(Context context, PurchaseState purchaseState, String itemId, String orderNumber, long time, String developerPayload) {
        // Returns at once; the server call and the preference writes happen on the new thread.
        new Thread(new OrderNotificationTask(purchaseState, context, orderNumber, itemId, time, developerPayload)).start();
    }

    public static void notifyResponse(Context context, ResponseCode responseCode) {
        if (activeObserver != null) {
            try {
                // No request object is passed, and a NullPointerException thrown by the observer
                // is swallowed.
                activeObserver.onRequestPurchaseResponse(null, responseCode);
            } catch (NullPointerException e) {
            }
        }
    }

    // Grace period of two days from the paid order
    public static boolean isWithinGracePeriod(Context context) {
        // Example: an order started 30 hours ago gives 108000000 ms elapsed, which is below
        // 172800000, so this returns true.
        return 172800000 > new Date().getTime() - AppPreferences.getLongPreference(context, "PREF_ORDER_PAID_GRACE_PERIOD_START");
    }
}
