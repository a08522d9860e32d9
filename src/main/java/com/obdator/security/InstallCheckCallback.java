/*
 * Receives the package name returned by the install check, or null.
 */
package com.obdator.security;

public interface InstallCheckCallback
{
	public void onPackageChosen(String inPackage);
}
