/*
 * Connects an Activity to the billing service and drives the purchase flow. checkPurchaseRequired
 * decides from the license state whether to start billing. Starting billing registers this object
 * with BillingDispatcher and waits for onBillingSupported. A buy click then sends a purchase
 * request, and onRequestPurchaseResponse marks the order pending and arms a three-minute timeout.
 * onPurchaseStateChange closes the progress dialog and timer, shows the result and clears the
 * pending flag. The listener and timer classes reach progressDialog, purchaseCompleted and
 * uiCallback through this object. progressDialog is guarded by lock in the click and response
 * paths.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.obdator.security.full.R;

import java.util.Timer;

public class BillingManager extends PurchaseObserver {
    BillingService billingService;
    /**
     * Null unless the activity implements BillingUiCallback.
     */
    BillingUiCallback uiCallback = null;
    /**
     * Null until billing support is known, and false after a failed check.
     */
    private Boolean billingSupported = null;
    ProgressDialog progressDialog = null;
    private Timer responseTimer = null;
    private Timer pollTimer = null;
    Object lock = new Object();
    /**
     * Set only by a PURCHASED state change. The dialogs and the timeout report it through
     * uiCallback.
     */
    boolean purchaseCompleted = false;
    Activity activity;

    public BillingManager(Activity activity, Handler handler, View buyButton) {
        super(activity, handler);
        this.activity = activity;
        if (this.activity instanceof BillingUiCallback) {
            this.uiCallback = (BillingUiCallback) this.activity;
        }
    }

    public void register() {
        BillingDispatcher.setObserver(this);
    }

    public void unregister() {
        BillingDispatcher.clearObserver(this);
    }

    public void dispose() {
        if (this.billingService != null) {
            this.billingService.unbind();
            this.billingService = null;
        }
    }

    /**
     * Returns true when no purchase is needed, when billing is supported, or while a support check
     * is pending. Returns false when the license state offers no purchase or billing is
     * unsupported.
     */
    public boolean checkPurchaseRequired() {
        boolean showPurchaseUi;
        boolean startingBilling = false;
        LicenseType licenseState = LicenseManager.getLicenseType(this.activity);
        // Paid license with more than 30 days left: nothing to offer
        if ((licenseState == LicenseType.Paid || licenseState == LicenseType.Complete) && LicenseManager.getDaysUntilExpire(this.activity).intValue() > 30) {
            return true;
        }
        // Paid or Complete with 30 or fewer days left is offered a renewal. Otherwise only
        // Expired, ExpiredShutdown, Trial and Free go on, and every other state returns false.
        showPurchaseUi = (licenseState == LicenseType.Paid || licenseState == LicenseType.Complete) && LicenseManager.getDaysUntilExpire(this.activity).intValue() <= 30;
        if (!showPurchaseUi && !(licenseState == LicenseType.Expired || licenseState == LicenseType.ExpiredShutdown || licenseState == LicenseType.Trial || licenseState == LicenseType.Free)) {
            return false;
        }
        if (this.billingSupported == null || !this.billingSupported.booleanValue()) {
            startingBilling = startBilling();
        }
        // The poll timer is created once; it refreshes the service at once and then every 18000000
        // ms, which is five hours.
        schedulePollTimeout(18000000);
        if (this.billingSupported == null || !this.billingSupported.booleanValue()) {
            // Example: for a Trial license on the first call, startBilling returns true while the
            // support answer is awaited, so this returns true.
            return startingBilling;
        }
        if (AppPreferences.getBooleanPreference(this.activity, "PREF_ORDER_RESPONSE_PENDING")) {
            Log.d("GuardApp", "Waiting on an order response");
        } else {
            Log.d("GuardApp", "Showing in-app purchase UI");
        }
        return true;
    }

    private boolean startBilling() {
        boolean checkLater = false;
        this.billingService = new BillingService();
        this.billingService.setContext(this.activity.getApplicationContext());
        // Registered before the support check so that the asynchronous answer reaches this
        // instance.
        BillingDispatcher.setObserver(this);
        if (this.billingService.checkBillingSupported()) {
            checkLater = true;
            Log.d("GuardApp", "In-app maybe billing supported, waiting for callback");
        } else {
            this.billingService.unbind();
            this.billingService = null;
            this.billingSupported = false;
            Log.d("GuardApp", "In-app billing not supported");
        }
        return checkLater;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing service is started first. If that fails, the result is dropped, so
        // handleActivityResult runs only with a bound service.
        if ((this.billingService != null || startBilling()) && !this.billingService.handleActivityResult(data, resultCode)) {
            Log.e("Failed to handle the purchase.");
        }
    }

    @Override // com.obdator.security.PurchaseObserver
    public void onBillingSupported(boolean supported) {
        Log.d("GuardApp", "billing supported: " + supported);
        // When billing is supported, the observer stays registered to receive purchase events.
        if (supported) {
            this.billingSupported = true;
            if (this.uiCallback != null) {
                this.uiCallback.onBillingSupportedChanged(supported);
                return;
            }
            return;
        }
        this.billingSupported = false;
        if (this.billingService != null) {
            this.billingService.unbind();
            this.billingService = null;
        }
        if (this.uiCallback != null) {
            this.uiCallback.onBillingSupportedChanged(supported);
        }
        // Unregistering stops further dispatcher events from reaching this manager once billing is
        // known to be unsupported.
        BillingDispatcher.clearObserver(this);
    }

    @Override // com.obdator.security.PurchaseObserver
    public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload, boolean valid) {
        Log.d("GuardApp", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
        // haveDialog records whether this UI started the purchase, since the progress dialog
        // exists only in that case.
        boolean haveDialog = false;
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
            this.progressDialog = null;
            haveDialog = true;
        }
        if (this.responseTimer != null) {
            this.responseTimer.cancel();
            this.responseTimer = null;
        }
        if (purchaseState == PurchaseState.PURCHASED) {
            showDialog(R.string.billing_purchase_successful_title, R.string.billing_purchase_successful_body);
            this.purchaseCompleted = true;
        } else if (purchaseState == PurchaseState.CANCELED && haveDialog) {
            // CANCELED shows a failure only for a purchase started here; REFUNDED and
            // ACTIVATION_FAILED show nothing.
            showDialog(R.string.billing_purchase_failed_title, R.string.billing_purchase_failed_body);
        }
        // Cleared in every case, so the timeout task does nothing when it fires.
        AppPreferences.setBooleanPreference(this.activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING", false);
    }

    void showDialog(int titleMessageId, int bodyMessageId) {
        AlertDialog dialog = new AlertDialog.Builder(this.activity).create();
        dialog.setTitle(this.activity.getResources().getString(titleMessageId));
        dialog.setMessage(this.activity.getResources().getString(bodyMessageId));
        // -1 is the positive button. Pressing it reports purchaseCompleted through
        // PurchaseDialogListener.
        dialog.setButton(-1, this.activity.getResources().getString(R.string.ok), new PurchaseDialogListener(this));
        dialog.show();
    }

    @Override // com.obdator.security.PurchaseObserver
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode) {
        synchronized (this.lock) {
            if (this.progressDialog != null) {
                this.progressDialog.cancel();
                this.progressDialog = null;
            }
        }
        switch (responseCode) {
            case RESULT_OK:
                Log.i("GuardApp", "purchase response: purchase was successfully sent to server");
                // The persisted flag outlives the activity, and PurchaseTimeoutTask checks it
                // 180000 ms, three minutes, later.
                AppPreferences.setBooleanPreference(this.activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING", true);
                if (AppPreferences.getBooleanPreference(this.activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING")) {
                    this.responseTimer = new Timer();
                    this.responseTimer.schedule(new PurchaseTimeoutTask(this), 180000L);
                    return;
                }
                return;
            case RESULT_ITEM_ALREADY_OWNED:
                // Reports the current purchaseCompleted, which stays false unless a PURCHASED
                // change came first.
                if (this.uiCallback != null) {
                    this.uiCallback.onPurchaseFinished(this.purchaseCompleted);
                    return;
                }
                return;
            case RESULT_USER_CANCELED:
                Log.i("User canceled this purchase");
                return;
            default:
                Log.e(String.format("Purchase failed. Response code: %s", responseCode));
                showDialog(R.string.billing_purchase_failed_title, R.string.billing_purchase_failed_body);
                return;
        }
    }

    @Override // com.obdator.security.PurchaseObserver
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, ResponseCode responseCode) {
        // No restore request here: billing v3 reads the purchases with GetPurchasesRequest
    }

    public void attachBuyButton(View buyButton) {
        buyButton.setOnClickListener(getBuyNowListener());
    }

    public View.OnClickListener getBuyNowListener() {
        // The build option chooses between an external store page and the in-app purchase request.
        if (BuildOptions.getBooleanBuildOption(this.activity, "customBuyNowButton")) {
            return getCustomBuyNowListener();
        }
        return getDefaultBuyListener();
    }

    private View.OnClickListener getCustomBuyNowListener() {
        return new MarketLinkListener(this);
    }

    private View.OnClickListener getDefaultBuyListener() {
        return new BuyClickListener(this);
    }

    private void schedulePollTimeout(int periodMillis) {
        // Later calls are ignored while the first timer exists, even if they pass a different
        // period.
        if (this.pollTimer == null) {
            this.pollTimer = new Timer();
            this.pollTimer.scheduleAtFixedRate(new PollTask(this), 0L, periodMillis);
        }
    }
}
