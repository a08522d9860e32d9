/*
 * Single-method callback that receives a web request's response text, or null.
 */
package com.obdator.security;

public interface WebRequestCallback {
    void onResult(String response);
}
