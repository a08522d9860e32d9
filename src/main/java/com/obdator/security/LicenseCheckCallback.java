package com.obdator.security;

/**
 * Callback interface for verifyLicense
 */
public interface LicenseCheckCallback
{
    /**
     * Called on completion of license verification
     * @param status    License status, or "NetworkError" / "Exception" on failure
     */
    public void onResult(String status);
}
