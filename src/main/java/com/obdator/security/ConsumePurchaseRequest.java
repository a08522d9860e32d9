/*
 * Consumes a purchase by its token through the connected billing service (API version 3) and logs
 * whether the response was RESULT_OK. A null or empty token is only logged, and no call is made.
 * Failures do not reach callers: runRequest() returns -1 on every path and throws only
 * RemoteException, so run() still reports RESULT_SUCCESS.
 */
package com.obdator.security;

import android.os.RemoteException;

/**
 * A request to consume a purchase
 */
class ConsumePurchaseRequest extends BillingRequest
{

    final BillingService service;
    private String token = null;

    public ConsumePurchaseRequest( BillingService service, String token )
    {
        super( service, -1 );
        this.service = service;
        this.token = token;
    }

    @Override
    protected long runRequest() throws RemoteException
    {
        if (token != null && !token.isEmpty())
        {
            int response = BillingService.billingService.consumePurchase( 3, service.getPackageName(), token );
            ResponseCode responseCode = ResponseCode.fromOrdinal( response );
            if (responseCode != ResponseCode.RESULT_OK)
            {
                Log.e( String.format( "Could not consume purchase for token %s. Response code: %s", token, responseCode ) );
            }
            else
            {
                Log.i( String.format( "Consumed purchase for token %s", token ) );
            }
        }
        else
        {
            Log.e( "Cannot consume purchase.  Token is null or empty." );
        }

        return -1L;
    }
}
