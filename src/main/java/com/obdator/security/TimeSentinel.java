/*
 * Holds -1 as a shared, mutable value for a time that has not been set.
 */
package com.obdator.security;

public class TimeSentinel {
	public static long unsetTime = -1l;
}
