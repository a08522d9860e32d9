package com.dranenix;

import java.util.Hashtable;

/**
 * The values of the last submitted form, by field name.
 */
public final class FormSubmitTracker {
	private static Hashtable values = new Hashtable();

	public static void reset() {
		values.clear();
	}

	public static void add(String name, String value) {
		values.put(name, value);
	}
}
