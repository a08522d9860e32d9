/*
 * Holds a single mutable name string paired with a value string.
 */
package com.dranenix;

public final class NameValuePair
{
	public String value;
	public String name;
	
	public NameValuePair(String nam, String val)
	{
		value = val;
		name = nam;
	}
}
