package com.obdator.security;

/**
 * Host of the Change Password dialog: its message, prefill and result callback
 */
public interface PasswordChangeHost
{
    /**
     * Contract for license queries; status and message are plain strings.
     */
    public void setCallback(PasswordCallback callback);

    public String getLicenseStatus();

    public String getLicenseMessage();
}
