/*
 * Names of boolean build options that default to true when the option is missing.
 */
package com.obdator.security;

import java.util.HashSet;

final class DefaultBooleansSet extends HashSet
{
    DefaultBooleansSet()
    {
        add( "allowInAppPurchase" );
        add( "useWebrootPortal" );
    }
}
