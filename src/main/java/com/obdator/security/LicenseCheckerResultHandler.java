/*
 * Receives the market license checker's answer, writes it to the static licensed, retryNeeded and
 * errorCode fields of LicenseUtils, and then destroys and clears the shared checker.
 */
package com.obdator.security;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;

/**
 * LicenseChecker result handler
 */
class LicenseCheckerResultHandler implements LicenseCheckerCallback
{
    public void allow()
    {
        Logger.debug("LicenseChecker response: licensed");
        storeResult(true, false, null);
    }

    public void dontAllow()
    {
        Logger.debug("LicenseChecker response: NOT licensed");
        storeResult(false, false, null);
    }

    public void retry(int reason)
    {
        Logger.debug("LicenseChecker received retry response: " + reason);
        // The retry reason is not kept; the result is stored as the RETRY error code with
        // retryNeeded set.
        storeResult(false, true, ApplicationErrorCode.RETRY);
    }

    public void applicationError(ApplicationErrorCode errorCode)
    {
        Logger.warn("License checker not working: " + errorCode);
        storeResult(false, true, errorCode);
    }

    private void storeResult(boolean licensed, boolean retry, ApplicationErrorCode error)
    {
        LicenseUtils.licensed = licensed;
        LicenseUtils.retryNeeded = retry;
        LicenseUtils.errorCode = error;
        // The null check makes a second callback harmless once the checker has been cleared.
        if (LicenseUtils.licenseChecker != null)
        {
            LicenseUtils.licenseChecker.onDestroy();
            LicenseUtils.licenseChecker = null;
        }
    }
}
