package com.obdator.security;

/**
 * Class for exceptions that stop a background retry from happening.
 */
public class LicenseErrorException extends Exception
{
    /**
     * LicenseCheckTask posts a licensing error notification when it catches this.
     */
    public LicenseErrorException(String detailMessage)
    {
        super(detailMessage);
    }
}
