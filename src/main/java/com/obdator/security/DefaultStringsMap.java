/*
 * Fallback string values, keyed by option name, used when a string build option is missing.
 */
package com.obdator.security;

import java.util.HashMap;

final class DefaultStringsMap extends HashMap
{
    DefaultStringsMap()
    {
        put( "accountCreationActivityTitle", "app_name" );
    }
}
