package com.obdator.security;

/**
 * Answer of a keycode lookup started from the welcome screen.
 */
public interface EulaCallback {
	void onKeycodeReceived(String keycode);
}
