/*
 * Fetches the owned in-app items from the billing service (API version 3, null continuation
 * token). It passes each purchase data string and its signature to service.handlePurchaseData. It
 * returns 0 on a RESULT_OK response and TimeSentinel.unsetTime otherwise. Runtime errors while
 * reading the bundle become BillingException.
 */
package com.obdator.security;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * A request for getting purchases for the logged in user.
 */
class GetPurchasesRequest extends BillingRequest
{

    final BillingService service;

    public GetPurchasesRequest( BillingService service )
    {
        super( service, -1 );
        this.service = service;
    }

    @Override
    protected long runRequest() throws RemoteException, BillingException
    {
        long requestId;

        //assumes signature and data arrays have equal length.
        Bundle bundle = BillingService.billingService.getPurchases( 3, service.getPackageName(), "inapp", null );
        try
        {
            ResponseCode responseCode = parseBundleResponse( bundle );

            if (ResponseCode.RESULT_OK == responseCode)
            {
                ResponseCode responseOk = ResponseCode.RESULT_OK;
                if (responseCode == responseOk)
                {
                    ArrayList<String> purchaseDataList = bundle.getStringArrayList(
                            "INAPP_PURCHASE_DATA_LIST" );
                    ArrayList<String> signatureList = bundle.getStringArrayList(
                            "INAPP_DATA_SIGNATURE_LIST" );
                    // Items are paired by index, so the signature list must be at least as long as
                    // the data list. A shorter or null list throws a RuntimeException, which is
                    // rewrapped as BillingException below.
                    for (int i = 0; i < purchaseDataList.size(); ++i)
                    {
                        String purchaseData = purchaseDataList.get( i );
                        String signature = signatureList.get( i );

                        service.handlePurchaseData( -1, purchaseData, signature );
                    }
                }
                requestId = 0L;
            }
            else
            {
                Log.e( String.format( "Error getting purchases from Google Play: %s", responseCode ) );
                requestId = TimeSentinel.unsetTime;
            }
        }
        catch (RuntimeException e)
        {
            throw new BillingException( service, e.getMessage() );
        }

        return requestId;
    }

    /**
     * Keeps the base behaviour, which clears the shared billing connection.
     */
    @Override
    protected void onRemoteException( RemoteException e )
    {
        super.onRemoteException( e );
    }
}
