/*
 * Holds package-wide mutable static state for one sync: enabled and locked flags, message, token,
 * start and end times, byte counts and timeout.
 */
package com.dranenix;

final class SyncState {
    static boolean enabled = false;
    private static boolean locked = false;

    static String message = "";
    static String token = "";
    static long startTime = 0;
    static long endTime = 0;
    static long bytesRead = 0;
    static long bytesWritten = 0;

    static long timeoutMillis = 10000;  // 10 seconds.
}
