/*
 * Receives true when the package was gone within the wait, else false.
 */
package com.obdator.security;

public interface UninstallCallback 
{
	public void onUninstallFinished(Boolean result);
}
