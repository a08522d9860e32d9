package com.dranenix.lpandroid;

import com.dranenix.LPFormFill;

import java.util.Comparator;

final class FormFillComparator implements Comparator {
    private LastPassManager activity;

    FormFillComparator(LastPassManager lp) {
        activity = lp;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        return ((LPFormFill)lhs).profilename.compareToIgnoreCase(((LPFormFill)rhs).profilename);
    }
}
