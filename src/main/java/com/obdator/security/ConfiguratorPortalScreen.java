/*
 * Static configurator screen that shows the header, main and footer text on the shared
 * configurator_screen layout. Its Next button goes to PortalScreenNextListener, and onResume
 * widens the body and button frames on extra-large displays, as the other configurator screens do.
 */
package com.obdator.security;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.security.full.R;

public class ConfiguratorPortalScreen extends BaseActivity {
  @Override
  protected void onResume() {
    super.onResume();

    if (IsXLargeDisplay(this)) {
      View frame = findViewById(R.id.body_frame);
      if (frame != null) {
        ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
        layoutParams.width = getXLargeWidth(this);

        frame.setLayoutParams(layoutParams);
      }
      frame = findViewById(R.id.button_frame);
      if (frame != null) {
        ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
        layoutParams.width = getXLargeWidth(this);

        frame.setLayoutParams(layoutParams);
      }
    }
  }

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.configurator_screen);

        ImageView iv = (ImageView) findViewById(R.id.configurator_icon);
        // The icon is hidden here, as on the LDP screen, while the complete screen shows its
        // status image.
        iv.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.header_text)).setText(R.string.configurator_ldp_header);
        ((TextView) findViewById(R.id.main_text)).setText(R.string.configurator_ldp_text);
        ((TextView) findViewById(R.id.footer_text)).setText(R.string.configurator_ldp_footer);
        Button but = (Button) findViewById(R.id.next_button);
        but.setVisibility(View.VISIBLE);
        // Navigation from this screen is entirely up to PortalScreenNextListener.
        but.setOnClickListener(new PortalScreenNextListener(this));
	}
}
