package com.obdator.security;

/**
 * Class for exceptions that will result in re-trying a license check.
 */
public class LicenseCheckException extends Exception
{
    /**
     * LicenseCheckTask records a failure timestamp when it catches this.
     */
    public LicenseCheckException(String detailMessage)
    {
        super(detailMessage);
    }
}
