/*
 * Processes the result of the purchase flow activity. The constructor reads the response code,
 * purchase data and signature from the returned intent. runRequest() passes complete data to
 * service.handlePurchaseData and logs the other outcomes. On every path it sends the final
 * response code to BillingDispatcher.notifyResponse.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Intent;

/**
 * A request to process a purchase result
 */
class PurchaseResultRequest extends BillingRequest
{

    final BillingService service;
    private String purchaseData = null;
    private String signature = null;
    private int resultCode = 0;
    private ResponseCode responseCode = ResponseCode.RESULT_ERROR;

    public PurchaseResultRequest( BillingService service, Intent data, int resultCode )
    {
        super( service, -1 );
        this.service = service;

        // If parseIntentResponse throws, the fields keep their defaults. resultCode 0 equals
        // Activity.RESULT_CANCELED, so runRequest() logs a cancelled flow and reports
        // RESULT_ERROR.
        try
        {
            this.responseCode = parseIntentResponse( data );
            this.purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
            this.signature = data.getStringExtra( "INAPP_DATA_SIGNATURE" );

            this.resultCode = resultCode;
        }
        catch (RuntimeException e)
        {

        }
    }

    @Override
    protected long runRequest()
    {
        if (this.resultCode == Activity.RESULT_OK && responseCode == ResponseCode.RESULT_OK)
        {
            if (purchaseData != null && signature != null)
            {
                Log.i( "Purchase was successful!" );
                service.handlePurchaseData( -1, purchaseData, signature );
            }
            else
            {
                Log.e( "Null data in purchase activity result." );
                // Missing data lowers the reported code to RESULT_ERROR, even though both the
                // activity result and the billing response were OK.
                responseCode = ResponseCode.RESULT_ERROR;
            }
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            // The activity returned OK but the billing code was not RESULT_OK; that code is passed
            // on unchanged.
            Log.d( String.format( "Purchase flow succeeded, but billing failed. Result code: %s", resultCode ) );
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            Log.d( "Purchase flow was cancelled." );
        }
        else
        {
            Log.d( String.format( "Purchase failed.  Result code: %s", resultCode ) );
        }

        BillingDispatcher.notifyResponse( service, responseCode );

        return -1L;
    }
}
