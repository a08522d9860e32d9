/*
 * Thread that asks the license verifier for a status and hands it to an optional callback. A
 * not-connected error or a network error reaches the callback as NetworkError and any other
 * exception as Exception, while a null or empty status calls nothing.
 */
package com.obdator.security;

import android.content.Context;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkNotConnected;

/**
 * Thread to run license check in background
 */
final class LicenseCheckThread extends Thread
{
    final Context context;
    /**
     * Passed unchanged to verifyLicense.
     */
    final boolean forceCheck;
    final LicenseCheckCallback callback;

    LicenseCheckThread(Context context, boolean forceCheck, LicenseCheckCallback callback)
    {
        this.context = context;
        this.forceCheck = forceCheck;
        this.callback = callback;
    }

    public void run()
    {
        try
        {
            String responseLicenseStatus = LicenseUtils.getLicenseVerifier(context).verifyLicense(forceCheck);

            // For a null or empty status the callback is never called, so a caller that waits for
            // it gets no answer.
            if ((responseLicenseStatus != null) && (responseLicenseStatus.length() > 0))
            {
                if (callback != null)
                {
                    callback.onResult(responseLicenseStatus);
                }
            }
        }
        catch (WRLicenseManagerNetworkNotConnected e)
        {
            if (callback != null)
            {
                callback.onResult("NetworkError");
            }
        }
        catch (WRLicenseManagerNetworkError e)
        {
            if (callback != null)
            {
                callback.onResult("NetworkError");
            }
        }
        catch (Exception e)
        {
            if (callback != null)
            {
                callback.onResult("Exception");
            }
        }
    }
}
