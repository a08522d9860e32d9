/*
 * Drives the in-app upgrade purchase for an Activity, reacting to billing responses with progress,
 * result and timeout dialogs. configureUpgradeTrialFunctionality decides from the license whether
 * an upgrade applies and starts a BillingService support check; the upgrade button's listener then
 * requests a purchase and shows a progress dialog. Responses arrive through onBillingSupported,
 * onRequestPurchaseResponse and onPurchaseStateChange, which share the progress dialog, a
 * three-minute timeout timer and the PREF_ORDER_RESPONSE_PENDING preference, and report back when
 * the Activity implements BillingCallbacks. onStart and onStop register with
 * BillingResponseHandler, and onDestroy unbinds the service.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class BillingPurchaseObserver extends PurchaseObserver {
	private static final String TAG = "WebrootSecurity";

	/**
	 * Optional hooks, used only when the Activity itself implements them.
	 */
	public static interface BillingCallbacks
	{
		public void onBillingSupportedChange(boolean supported);
		public void onRefreshUI(boolean upgradeCompleted);
	}

	protected Activity m_activity;
	protected BillingService m_billingService;
	protected BillingCallbacks m_billingCallbacks = null;
	protected View m_upgradeButton;
	/**
	 * Tri-state: null before any check, false once support is denied, true after the support
	 * callback confirms it.
	 */
	protected Boolean m_billingSupported = null;
	/**
	 * Set when a purchase request is sent and cleared on a response, state change or timeout;
	 * while it is non-null the upgrade listener ignores further clicks.
	 */
	protected ProgressDialog m_billingProgressDialog = null;
	/**
	 * Lock for the progress dialog, shared by the click handler, the response handler and the
	 * timer thread.
	 */
	protected Object m_billingSync = new Object();
	protected Timer m_billingTimeout;
	/**
	 * Becomes true once a PURCHASED state is seen; it suppresses the timeout dialog and is passed
	 * to onRefreshUI.
	 */
	private boolean m_purchaseCompleted = false;

	public BillingPurchaseObserver(Activity activity, Handler handler, View upgradeButton) {
		super(activity, handler);

		m_activity = activity;
		if (m_activity instanceof BillingCallbacks) {
			m_billingCallbacks = (BillingCallbacks) m_activity;
		}
		m_upgradeButton = upgradeButton;
	}

	public void onStart() {
		// Pairs with onStop, so responses reach this observer only while the Activity is started.
		BillingResponseHandler.register(this);
	}

	public void onStop() {
		BillingResponseHandler.unregister(this);
	}

	/**
	 * Releases the service connection created by configureUpgradeTrialFunctionality, if there is
	 * one.
	 */
	public void onDestroy() {
		if (m_billingService != null) {
			m_billingService.unbind();
			m_billingService = null;
		}
	}

	/**
	 * Returns true when the upgrade UI should be usable. A Paid or Complete license with more than
	 * 30 days left needs no billing (45 days returns true at once); 30 days or fewer, or an
	 * Expired, ExpiredShutdown, Trial or Free license, goes through the billing check, and any
	 * other type returns false.
	 */
	public boolean configureUpgradeTrialFunctionality() {
		boolean result = false;  // outcome of evaluating all cases below

		LicenseType type = LicenseManager.getLicenseType(m_activity);
		if ((type == LicenseType.Paid || type == LicenseType.Complete) 
				&& LicenseManager.getDaysUntilExpire(m_activity) > 30) {
			result = true;
		}
		else if (((type == LicenseType.Paid || type == LicenseType.Complete)
				&& LicenseManager.getDaysUntilExpire(m_activity) <= 30) 
				|| type == LicenseType.Expired
				|| type == LicenseType.ExpiredShutdown
				|| type == LicenseType.Trial || type == LicenseType.Free) {
			// see if we need to check to see if in-app purchase is supported?
			if (m_billingSupported == null || m_billingSupported.booleanValue() == false) {
				// Each call while support is unknown or denied builds a fresh BillingService and
				// registers again; the real answer comes later through onBillingSupported.
				m_billingService = new BillingService();
				m_billingService.setContext(m_activity.getApplicationContext());
				BillingResponseHandler.register(this);
				// A false return means the request could not even be sent, so the service is
				// released and support is recorded as false without waiting for a callback.
				if (!m_billingService.checkBillingSupported()) {
					m_billingService.unbind();
					m_billingService = null;
					m_billingSupported = Boolean.valueOf(false);
					result = false;
					Log.d(TAG, "In-app billing not supported");
				} else {
					// the real true/false value arrives with the callback
					Log.d(TAG, "In-app maybe billing supported, waiting for callback");
					result = true;
				}
			}
			// if explicitly told that in-app purchase is supported
			if (m_billingSupported != null && m_billingSupported.booleanValue() == true) { 
				// The pending-order flag only changes the log message; the result is true either
				// way.
				if (AppPreferences.getBooleanPreference(m_activity, "PREF_ORDER_RESPONSE_PENDING")) {
					Log.d(TAG, "Waiting on an order response");
				} else {
					Log.d(TAG, "Showing in-app purchase UI");
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * When supported, keeps the service bound for purchases; when denied, unbinds it and
	 * unregisters, so no further responses reach this observer.
	 */
	@SuppressWarnings("deprecation")
	public void onBillingSupported(boolean supported) {
		Log.d(TAG, "billing supported: " + supported);
		if (supported) {
			m_billingSupported = Boolean.valueOf(true);

			if (m_billingCallbacks != null)
				m_billingCallbacks.onBillingSupportedChange(supported);
		}
		else {
			m_billingSupported = Boolean.valueOf(false);
			if (m_billingService != null) {
				m_billingService.unbind();
				m_billingService = null;
			}
			if (m_billingCallbacks != null)
				m_billingCallbacks.onBillingSupportedChange(supported);
			BillingResponseHandler.unregister(this);
		}
	}

	/**
	 * Any state change first removes the progress dialog and cancels the timeout, so the timer
	 * cannot later report a timeout for an answered request.
	 */
	public void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload, boolean orderNotificationSuccessful) {
		Log.d(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
		boolean progressDialogWasShowing = false;
		if (m_billingProgressDialog != null) {
			progressDialogWasShowing = true;
			m_billingProgressDialog.cancel();
			m_billingProgressDialog = null;
		}
		if (m_billingTimeout != null) {
			m_billingTimeout.cancel();
			m_billingTimeout = null;
		}
		// m_purchaseCompleted is set after show() but before the user can tap OK, so onRefreshUI
		// receives true.
		if (purchaseState == PurchaseState.PURCHASED) {
			AlertDialog alertDialog = (new AlertDialog.Builder(m_activity)).create();
			alertDialog.setTitle(m_activity.getResources().getString(R.string.billing_purchase_successful_title));
			alertDialog.setMessage(m_activity.getResources().getString(R.string.billing_purchase_successful_body));
			alertDialog.setButton(m_activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (m_billingCallbacks != null) {
						m_billingCallbacks.onRefreshUI(m_purchaseCompleted);
					}
				}
			});
			alertDialog.show();
			m_purchaseCompleted = true;
		}
		else if (purchaseState == PurchaseState.CANCELED && progressDialogWasShowing) {
			// A cancellation is reported only when this session's progress dialog was showing, so
			// one that arrives with no request pending stays silent.
			AlertDialog alertDialog = (new AlertDialog.Builder(m_activity)).create();
			alertDialog.setTitle(m_activity.getResources().getString(R.string.billing_purchase_failed_title));
			alertDialog.setMessage(m_activity.getResources().getString(R.string.billing_purchase_failed_body));
			alertDialog.setButton(m_activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (m_billingCallbacks != null) {
						m_billingCallbacks.onRefreshUI(m_purchaseCompleted);
					}
				}
			});
			alertDialog.show();
		}
		// always reset this to false here just in case it happened to be set for some reason
		AppPreferences.setBooleanPreference(m_activity.getApplicationContext(),
				"PREF_ORDER_RESPONSE_PENDING",
				false);
	}

	/**
	 * RESULT_OK only means the request reached the server; the outcome arrives later through
	 * onPurchaseStateChange, so the pending flag is stored and a timeout armed. Other codes close
	 * the progress dialog at once.
	 */
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK) {
			Log.i(TAG, "purchase response: purchase was successfully sent to server");
			AppPreferences.setBooleanPreference(
					m_activity.getApplicationContext(),
					"PREF_ORDER_RESPONSE_PENDING",
					true);
			if (AppPreferences.getBooleanPreference(
					m_activity.getApplicationContext(),
					"PREF_ORDER_RESPONSE_PENDING")) {
				// When the timer fires it checks the flag again; onPurchaseStateChange clears the
				// flag and cancels the timer, so a timely answer prevents the timeout dialog.
				m_billingTimeout = new Timer();
				m_billingTimeout.schedule(new TimerTask() {

					@Override
					public void run() {
						if (AppPreferences.getBooleanPreference(
								m_activity.getApplicationContext(),
								"PREF_ORDER_RESPONSE_PENDING")) {
							// The dialog is cancelled under the lock from the timer thread, while
							// the alert is built through runOnUiThread because views must be
							// touched on the UI thread.
							synchronized(m_billingSync) {
								if (m_billingProgressDialog != null) {
									m_billingProgressDialog.cancel();
									m_billingProgressDialog = null;
								}
							}
							m_activity.runOnUiThread(new Runnable() {
								public void run() {
									// A purchase completed between the timer firing and this
									// runnable running suppresses the timeout dialog.
									if (!m_purchaseCompleted) {
										AlertDialog alertDialog = (new AlertDialog.Builder(m_activity)).create();
										alertDialog.setTitle(m_activity.getResources().getString(R.string.billing_purchase_timeout_title));
										alertDialog.setMessage(m_activity.getResources().getString(R.string.billing_purchase_timeout_body));
										alertDialog.setButton(m_activity.getResources().getString(R.string.ok),
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
											}
										});
										alertDialog.show();
										if (m_billingCallbacks != null) {
											m_billingCallbacks.onRefreshUI(m_purchaseCompleted);
										}
									}
								}
							});
						}
					}
				}, 180000L); // we wait for at most 3 minutes
			}
		} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			synchronized(m_billingSync) {
				if (m_billingProgressDialog != null) {
					m_billingProgressDialog.cancel();
					m_billingProgressDialog = null;
				}
			}
			Log.i(TAG, "purchase response: user canceled purchase");
		} else {
			synchronized(m_billingSync) {
				if (m_billingProgressDialog != null) {
					m_billingProgressDialog.cancel();
					m_billingProgressDialog = null;
				}
			}
			Log.i(TAG, "purchase response: purchase failed");
		}
	}

	/**
	 * Only logs the outcome; it changes no state.
	 */
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK) {
			Log.d(TAG, "completed RestoreTransactions request");
		} else {
			Log.d(TAG, "RestoreTransactions error: " + responseCode);
		}
	}

	public void setupUpgradeButton(View upgradeButton) {
		upgradeButton.setOnClickListener(createUpgradeListener());
	}

	/**
	 * The customBuyNowButton build option replaces in-app billing with a browser redirect to an
	 * external store page.
	 */
	public View.OnClickListener createUpgradeListener() {
		if(BuildOptions.getBooleanBuildOption(m_activity, "customBuyNowButton")){			
			return createCustomUrlRedirector();
		}
		else {
			return createUpgradeListenerPrim();
		}
	}
	
	/**
	 * Opens the fixed store page in a browser; when no app can handle it, the
	 * ActivityNotFoundException becomes a short toast.
	 */
	private View.OnClickListener createCustomUrlRedirector(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW); 
				Uri u = Uri.parse("http://www.androidpit.de/de/android/market/apps/app/com.obdator.security.full/Security-Antivirus-Premier");
				i.setData(u);  
				try {
					m_activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(m_activity, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		};		
	}

	/**
	 * Relies on m_billingService having been created by configureUpgradeTrialFunctionality;
	 * holding m_billingSync makes the dialog check and assignment atomic with the timer and
	 * response paths.
	 */
	private View.OnClickListener createUpgradeListenerPrim() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				synchronized(m_billingSync) {
					// A showing progress dialog means a request is already in flight, so repeat
					// taps are ignored.
					if (m_billingProgressDialog != null) {
						return;
					}

					String sku = LicenseManager.getProductPurchaseSku(m_activity);
					Log.d(TAG, "SKU=" + sku);
					boolean purchaseRequested =
							m_billingService.requestPurchase(sku, null);
					// The progress dialog is indeterminate and not cancelable, so it stays until a
					// response, a state change or the timeout removes it.
					if (purchaseRequested) {
						m_billingProgressDialog = ProgressDialog.show(m_activity, null,
								m_activity.getResources().getString(R.string.billing_completing_purchase),
								true, false);
					}
					else {
						// A refused request shows the not-supported alert, whose single button
						// only dismisses it.
						AlertDialog alertDialog = (new AlertDialog.Builder(m_activity)).create();
						alertDialog.setTitle(m_activity.getResources().getString(R.string.billing_not_supported_title));
						alertDialog.setMessage(m_activity.getResources().getString(R.string.billing_not_supported_body));
						alertDialog.setButton(m_activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					}
				}
			}
		};
	}
}
