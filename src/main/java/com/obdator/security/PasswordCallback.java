package com.obdator.security;

/**
 * Outcome of a password change, handed on to whoever asked for the change.
 */
public enum PasswordCallback {
	statusSuccess,
	statusFailure,
	statusCanceled
}
