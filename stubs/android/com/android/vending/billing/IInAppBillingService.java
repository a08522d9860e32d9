// Stand-in for the app store's in-app billing service interface (v3), with only the calls billing
// v3's requests make. The store is never bound (BillingService.billingService stays null), so
// nothing implements it: no request reaches a store, billing counts as not supported and no
// purchase goes through.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
