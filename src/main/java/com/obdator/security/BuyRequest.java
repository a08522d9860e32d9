/*
 * Buy request for one in-app sku. runRequest() asks the connected billing service for a buy intent
 * (API version 3, type inapp), checks the bundle's response code and BUY_INTENT, and passes the
 * pending intent to BillingDispatcher.forwardIntent. It then returns the bundle's REQUEST_ID. Each
 * failure ends as a BillingException, which BillingRequest.run() reports as
 * RESULT_ALREADY_PURCHASED.
 */
package com.obdator.security;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * A request for a buy operation
 */
class BuyRequest extends BillingRequest
{

    final BillingService service;
    public final String developerPayload;
    public final String sku;

    public BuyRequest( BillingService service, String sku, String developerPayload )
    {
        super( service, -1 );
        this.service = service;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    @Override
    protected long runRequest() throws RemoteException, BillingException
    {
        Bundle bundle = BillingService.billingService.getBuyIntent( 3, service.getPackageName(),
                sku, "inapp", developerPayload );
        try
        {
            ResponseCode responseCode = parseBundleResponse( bundle );
            if (ResponseCode.RESULT_OK != responseCode)
            {
                throw new BillingException( service, String.format( "Failed to receive pending buy intent: %s", responseCode ) );
            }

            PendingIntent pendingIntent = bundle.getParcelable( "BUY_INTENT" );
            if (pendingIntent == null)
            {
                throw new BillingException( service, "NULL pending intent received from billing" );
            }

            Intent intent = new Intent();
            BillingDispatcher.forwardIntent( pendingIntent, intent );
            // When the bundle holds no REQUEST_ID, TimeSentinel.unsetTime is returned and stored
            // as requestId.
            long requestId = bundle.getLong( "REQUEST_ID",
                    TimeSentinel.unsetTime );
            return requestId;
        }
        catch (RuntimeException e)
        {
            // RuntimeExceptions, such as an unexpected response code type from
            // parseBundleResponse, are rewrapped so run() handles them like any other
            // BillingException.
            throw new BillingException( service, e.getMessage() );
        }
    }
}
