/*
 * Orders strings ignoring case through String.compareToIgnoreCase; each argument is cast to
 * String, so any other type throws ClassCastException.
 */
package com.dranenix.lpandroid;

import java.util.Comparator;

final class CaseInsensitiveComparator2 implements Comparator {
	private LP lastPass;
	
	CaseInsensitiveComparator2(LP lastPass1) {
		lastPass = lastPass1;
	}

	@Override
	public final int compare(Object o1n, Object o2n) {
		 String s1 = (String)o1n;
		 String s2 = (String)o2n;
		 return s1.compareToIgnoreCase(s2);
	}
}
