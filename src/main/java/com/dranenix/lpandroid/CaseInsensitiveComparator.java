/*
 * Orders String elements alphabetically ignoring case. A non-String element throws
 * ClassCastException, and a null element throws NullPointerException.
 */
package com.dranenix.lpandroid;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {
    private AccountDialog owner;

    CaseInsensitiveComparator(AccountDialog owner) {
        super();
        this.owner = owner;
    }

    public int compare(Object e1, Object e2) {
        return ((String) e1).compareToIgnoreCase(((String) e2));
    }
}
