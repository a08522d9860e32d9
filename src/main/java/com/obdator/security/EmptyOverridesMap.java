/*
 * Empty HashMap subtype that BuildOptions wraps as an unmodifiable map.
 */
package com.obdator.security;

import java.util.HashMap;

final class EmptyOverridesMap extends HashMap
{
}
