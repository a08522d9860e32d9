/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obdator.security;

class UnusedHolder {
}
