package com.obdator.security;

/**
 * License manager interface
 */
public interface LicenseManager
{
    /**
     * Contract for license queries; status and message are plain strings.
     */
    public void setCallback(PasswordCallback callback);

    public String getLicenseStatus();

    public String getLicenseMessage();
}
