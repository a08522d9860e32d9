/*
 * Orders LPFormFill profiles by profilename, ignoring case, so "Home" and "home" compare equal.
 */
package com.dranenix.lpandroid;

import com.dranenix.LPFormFill;

import java.util.Comparator;

final class FormFillComparator implements Comparator {
    private LP activity;

    FormFillComparator(LP lp) {
        activity = lp;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        return ((LPFormFill)lhs).profilename.compareToIgnoreCase(((LPFormFill)rhs).profilename);
    }
}
