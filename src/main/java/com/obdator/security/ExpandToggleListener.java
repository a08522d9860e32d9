/*
 * Click handler for the status screen that toggles an expandable details box between shown and
 * hidden and swaps the arrow icon to match.
 */
package com.obdator.security;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdator.security.full.R;

class ExpandToggleListener implements View.OnClickListener {
    final StatusActivity screen;

    ExpandToggleListener(StatusActivity activity) {
        this.screen = activity;
    }

    public void onClick(View v) {
        ImageView arrow = (ImageView) this.screen.findViewById(R.id.exArrow);
        LinearLayout detailsBox = (LinearLayout) this.screen.findViewById(R.id.exDetailsBox);
        // Only GONE counts as collapsed; a box left INVISIBLE is treated as open, so a click hides
        // it with GONE and sets the arrow down.
        if (detailsBox.getVisibility() == View.GONE) {
            detailsBox.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.arrow_up);
        } else {
            detailsBox.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.arrow_down);
        }
    }
}
