/*
 * Checkbox preference that, on each bind, sets 19 dip text on the first TextView found by
 * following first children down from the row view.
 */
package com.obdator.security;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WrCheckBoxPreference extends CheckBoxPreference {
    public WrCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        adjustTextSize(view);
    }

    protected void adjustTextSize(View view) {

        if(view instanceof ViewGroup){
            ViewGroup grp = (ViewGroup) view;
            // Only the first child is followed, so a TextView in a later child is untouched; an
            // empty group ends the search.
            if(grp.getChildCount() > 0) {
                adjustTextSize(grp.getChildAt(0));
            }
        }
        else if (view instanceof TextView) {
            TextView t = (TextView)view;
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);
        }
    }
}
