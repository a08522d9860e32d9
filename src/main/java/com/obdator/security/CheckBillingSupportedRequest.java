/*
 * Asks the connected billing service whether in-app billing (API version 3) is supported for this
 * package, then passes the answer to BillingDispatcher.notifyBillingSupported. Only RESULT_OK
 * counts as supported.
 */
package com.obdator.security;

import android.os.RemoteException;

/**
 * A request for checking for billing support
 */
class CheckBillingSupportedRequest extends BillingRequest
{

    final BillingService service;

    public CheckBillingSupportedRequest( BillingService service )
    {
        super( service, -1 );
        this.service = service;
    }

    @Override
    protected long runRequest() throws RemoteException
    {
        // run() only calls this while the connection is set, but this branch still reports false
        // if the connection is null.
        if (BillingService.billingService != null)
        {
            int response = BillingService.billingService.isBillingSupported( 3, service.getPackageName(), "inapp" );
            ResponseCode responseCode = ResponseCode.fromOrdinal( response );

            Log.v( "WebrootSecurity", "CheckBillingSupported response code: " + responseCode );
            if (ResponseCode.RESULT_OK == responseCode)
            {
                BillingDispatcher.notifyBillingSupported( true );
            }
            else
            {
                BillingDispatcher.notifyBillingSupported( false );
            }
        }
        else
        {
            Log.e( "No billing service connection, billing not supported" );
            BillingDispatcher.notifyBillingSupported( false );
        }
        // No request id applies here, so the unset sentinel is returned and becomes requestId.
        return TimeSentinel.unsetTime;
    }
}
