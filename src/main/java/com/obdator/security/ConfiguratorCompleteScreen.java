/*
 * Final configurator screen, drawn on the shared configurator_screen layout. onCreate shows an
 * activation prompt with Activate and Skip buttons when LicenseManager reports a Trial license,
 * and a completion message with Done otherwise. showCompleteScreen also sets
 * PREF_CONFIGURATOR_COMPLETE to true, so the setup counts as finished once the completion view has
 * been shown, whether directly, through onBack or through the listeners. onResume widens the body
 * and button frames to getXLargeWidth on extra-large displays.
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

public class ConfiguratorCompleteScreen extends ConfiguratorBaseScreen {

	@Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the widths are applied again each time
        // the screen returns.
        if (IsXLargeDisplay(this)) {
            View r = findViewById(R.id.body_frame);
            if (r != null) {
                ViewGroup.LayoutParams lp = r.getLayoutParams();
                lp.width = getXLargeWidth(this);
                r.setLayoutParams(lp);
            }
            View q = findViewById(R.id.button_frame);
            if (q != null) {
                ViewGroup.LayoutParams lp = q.getLayoutParams();
                lp.width = getXLargeWidth(this);
                q.setLayoutParams(lp);
            }
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.configurator_screen);
        ImageView iv = (ImageView) findViewById(R.id.configurator_icon);
        iv.setImageResource(R.drawable.status_complete);
        LicenseType ls = LicenseManager.getLicenseType(this);
        // Only a Trial license leads to the activation prompt; any other type goes straight to
        // completion.
        if (ls == LicenseType.Trial) {
            showActivateScreen();
        } else {
            showCompleteScreen();
        }
	}

    @Override
    protected void onBack() {
        // A back press shows the completion view, which also records the configurator as complete.
        showCompleteScreen();
    }

    private void showActivateScreen() {
        ((TextView) findViewById(R.id.header_text)).setText(R.string.configurator_key_activate_header);
        ((TextView) findViewById(R.id.main_text)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.footer_text)).setText(getString(R.string.configurator_key_activate_text,
            LicenseManager.getDaysUntilExpire(this)));
        // The footer above embeds the number of days until the license expires. Activate and Skip
        // hand control to CompleteScreenMenuListener and CompleteScreenSkipListener.
        Button but = (Button) findViewById(R.id.activate_button);
        but.setText(R.string.configurator_key_activate_btn);
        but.setVisibility(View.VISIBLE);
        but.setOnClickListener(new CompleteScreenMenuListener(this));
        but = (Button) findViewById(R.id.next_button);
        but.setText(R.string.configurator_key_skip_btn);
        but.setVisibility(View.VISIBLE);
        but.setOnClickListener(new CompleteScreenSkipListener(this));
    }

    final void showCompleteScreen() {
        ((TextView) findViewById(R.id.header_text)).setText(R.string.configurator_complete_header);
        ((TextView) findViewById(R.id.main_text)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.footer_text)).setText(R.string.configurator_complete_footer);
        // Hides the Activate button that showActivateScreen may have shown, and reuses next_button
        // as Done.
        findViewById(R.id.activate_button).setVisibility(View.GONE);
        Button next_btn = (Button) findViewById(R.id.next_button);
        next_btn.setText(R.string.done);
        next_btn.setVisibility(View.VISIBLE);
        next_btn.setOnClickListener(new CompleteScreenNextListener(this));
        // Setting this flag here ties completion to this view being shown rather than to the Done
        // press.
        AppPreferences.setBooleanPreference(this, "PREF_CONFIGURATOR_COMPLETE", true);
    }
}
