/*
 * Lists the license states the app distinguishes.
 */
package com.obdator.security;

public enum LicenseType {
	Free,
	Paid,
	Complete,
	Expired,
	ExpiredShutdown,
	Disabled,
	Trial,
}
