/*
 * Shared base for billing requests. execute() calls run(), which calls the subclass's runRequest()
 * only while the static BillingService.billingService connection is set, and stores the returned
 * value in requestId. A BillingException becomes RESULT_ALREADY_PURCHASED. A RemoteException
 * clears the shared connection through onRemoteException(). When run() fails, execute() asks the
 * service to bind; if that returns true, it adds the request to BillingService.pendingRequests and
 * reports success. The two parse helpers turn a RESPONSE_CODE extra, Integer or Long, into a
 * ResponseCode and treat a missing code as OK.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Base class for in-app billing requests sent to Google Play.
 */
abstract class BillingRequest
{

    /**
     * Holds the startId given at construction; the subclasses in this package all pass -1.
     */
    private final int code;
    /** Holds the value returned by runRequest() when this request was run. */
    protected long requestId;
    final BillingService service;

    public BillingRequest( BillingService service, int startId )
    {
        this.service = ( service );
        this.code = startId;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Runs the request.  If it fails and the billing service can be bound, the request is queued
     * for a retry and success is reported.
     */
    public BillingResult execute()
    {
        BillingResult result = run();
        if (result == BillingResult.RESULT_FAILURE)
        {
            // If binding returns true, the caller sees RESULT_SUCCESS although runRequest() has
            // not completed, and the request waits in pendingRequests. If binding returns false,
            // RESULT_FAILURE is returned unchanged.
            boolean retry = service.bindToBillingService();
            if (retry)
            {
                BillingService.pendingRequests.add( this );
                result = BillingResult.RESULT_SUCCESS;
            }
        }
        return result;
    }

    /**
     * Runs the request if the billing service is connected.
     */
    public BillingResult run()
    {
        BillingResult result = BillingResult.RESULT_FAILURE;
        // With no connection, runRequest() is never called and RESULT_FAILURE comes back, which
        // makes execute() try to bind.
        if (BillingService.billingService != null)
        {
            try
            {
                requestId = runRequest();
                result = BillingResult.RESULT_SUCCESS;
            }
            catch (BillingException exception)
            {
                Log.e( exception.getMessage() );
                // Every BillingException lands here, including a non-OK buy response or a null buy
                // intent from BuyRequest, and all of them are reported as
                // RESULT_ALREADY_PURCHASED.
                result = BillingResult.RESULT_ALREADY_PURCHASED;
            }
            catch (RemoteException e)
            {
                // The result stays RESULT_FAILURE, so execute() tries binding after
                // onRemoteException() has dropped the connection.
                onRemoteException( e );
            }
        }
        return result;
    }

    protected abstract long runRequest() throws RemoteException, BillingException;

    protected void onRemoteException( RemoteException e )
    {
        Log.d( "WebrootSecurity", "remote billing service crashed" );
        // Clearing the shared static reference makes every later run() return RESULT_FAILURE
        // without calling runRequest().
        BillingService.billingService = null;
    }

    protected ResponseCode parseBundleResponse( Bundle bundle )
    {
        ResponseCode code;

        // A missing code counts as OK. Integer and Long values map through
        // ResponseCode.fromOrdinal. Any other type throws RuntimeException, which BuyRequest and
        // GetPurchasesRequest rewrap as BillingException.
        Object resultObj = bundle.get( "RESPONSE_CODE" );
        if (resultObj == null)
        {
            Log.d( "Unexpected type for bundle response code. Treating as OK" );
            code = ResponseCode.RESULT_OK;

        }
        else if (resultObj instanceof Integer)
        {
            code = ResponseCode.fromOrdinal( (Integer) resultObj );

        }
        else if (resultObj instanceof Long)
        {
            // The Long is unboxed and then narrowed to int; for example, 7L becomes 7 before the
            // lookup.
            code = ResponseCode.fromOrdinal( (int) (long) (Long) resultObj );

        }
        else
        {
            String message = String.format( "Unexpected type for bundle response code: %s",
                    resultObj.getClass().getName() );
            Log.e( message );
            throw new RuntimeException( message );
        }

        return code;
    }

    protected ResponseCode parseIntentResponse( Intent intent )
    {
        ResponseCode code;
        // Uses the same mapping as parseBundleResponse but reads the intent's extras.
        // PurchaseResultRequest's constructor catches any RuntimeException raised here.
        Bundle extras = intent.getExtras();
        Object resultObj = extras.get( "RESPONSE_CODE" );
        if (resultObj == null)
        {
            Log.e( "Intent with no response code, assuming OK (known issue)" );
            code = ResponseCode.RESULT_OK;

        }
        else if (resultObj instanceof Integer)
        {
            code = ResponseCode.fromOrdinal( (Integer) resultObj );

        }
        else if (resultObj instanceof Long)
        {
            code = ResponseCode.fromOrdinal( (int) (long) (Long) resultObj );

        }
        else
        {
            String message = String.format( "Unexpected type for intent response code: %s",
                    resultObj.getClass().getName() );
            Log.e( message );
            throw new RuntimeException( message );
        }

        return code;
    }
}
