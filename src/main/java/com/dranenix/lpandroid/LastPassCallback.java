package com.dranenix.lpandroid;

import java.util.Vector;

/**
 * What the embedding program hears from LastPassMobile: the login result and the vault's
 * accounts and form fills.
 */
public interface LastPassCallback {
	void dataAvailable(Vector accounts, Vector formFills);

	void loginResponse(boolean success, String message);
}
