/*
 * Configurator screen shown before completion. onCreate records which extras the launching intent
 * carries and picks the paid or free wording. The Next button hands control to
 * LdpScreenNextListener, and requestDeviceAdmin asks the system to make WrDeviceAdminReceiver a
 * device administrator. When that request returns, onActivityResult starts m_next, or
 * ConfiguratorCompleteScreen when m_next is null, and finishes this screen. onResume narrows the
 * body and button frames to getXLargeWidth on extra-large displays.
 */
package com.obdator.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.security.full.R;

public class ConfiguratorLdpScreen extends BaseActivity {
	/**
	 * Set from the mere presence of the upgrade extra, not from its value; the same holds for
	 * ldpRequested and the ldp extra.
	 */
	boolean upgradeRequested = false;
	private boolean ldpRequested = false;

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
        iv.setVisibility(View.GONE);
        upgradeRequested = getIntent().hasExtra("upgrade");
        ldpRequested = getIntent().hasExtra("ldp");
        ((TextView) findViewById(R.id.header_text)).setText(R.string.configurator_paid_header);
        TextView tv = (TextView) findViewById(R.id.main_text);
        // The main text depends only on whether the license is paid or higher; the header and
        // footer are the same for everyone.
        if (LicenseManager.isLicensePaidOrGreater(this))
        {
        	tv.setText(R.string.configurator_paid_text);
        }
        else
        {
        	tv.setText(R.string.configurator_free_text);
        }
        ((TextView) findViewById(R.id.footer_text)).setText(R.string.configurator_paid_footer);
        Button but = (Button) findViewById(R.id.next_button);
        but.setVisibility(View.VISIBLE);
        // The Next button is the only way forward from this screen; its listener decides what
        // happens next.
        but.setOnClickListener(new LdpScreenNextListener(this));
	}

    /** The screen after the device-admin step, chosen by the Next button. */
    Intent m_next = null;

    /**
     * Uses request code 1. onActivityResult moves on to the next screen whatever the user
     * chose.
     */
    public void requestDeviceAdmin() {
    	// The device admin component is WrDeviceAdminReceiver, and the explanation string is shown
    	// on the system's activation page.
    	ComponentName deviceAdmin = new ComponentName(this, WrDeviceAdminReceiver.class);
    	Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
    	i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.ldp_device_admin_additional_info));
    	startActivityForResult(i, 1);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so declining device admin also continues.
		if (requestCode == 1) {
			// Falls back to ConfiguratorCompleteScreen when m_next was never set. finish removes
			// this screen, so Back from the next screen does not return here.
			startActivity(m_next != null ? m_next : new Intent(this, ConfiguratorCompleteScreen.class));
			finish();
		}
	}
}
