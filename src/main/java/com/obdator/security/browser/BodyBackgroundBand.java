/*
 * A RelativeLayout that inflates the background_body_band layout into itself when built from XML,
 * so the inflated views become its own children.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class BodyBackgroundBand extends RelativeLayout {

	public BodyBackgroundBand(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(ResourceIds.background_body_band, this);
	}

}
