// Part of the stand-in for the app store's in-app billing (v2): the states and answer codes the
// billing classes compare against.
package com.obdator.security;

public class BillingConsts
{
	/** State of an order as the store reports it. */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/** The store's answer to a request. */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ERROR
	}
}
