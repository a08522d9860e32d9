/*
 * Click handler for the LDP screen's next button: it picks the screen that follows, marks device
 * admin v2 as configured, and then asks the screen to request device admin.
 */
package com.obdator.security;

import android.content.Intent;
import android.view.View;

class LdpScreenNextListener implements View.OnClickListener {
    final ConfiguratorLdpScreen screen;

    LdpScreenNextListener(ConfiguratorLdpScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        // True when device admin is already on but the v2 setup was never recorded; only then is
        // isDeviceAdminUpgraded called.
        boolean newLicense = DeviceAdminHelper.isDeviceAdminEnabled(screen) &&
            !AppPreferences.getBooleanPreference(screen, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED");

        if (newLicense) {
            DeviceAdminHelper.isDeviceAdminUpgraded(screen);
        }

        // Calling isUpgradeNeeded here can use up a pending version change; an upgrade goes
        // straight to MainActivity after markComplete.
        if (ConfiguratorState.isUpgradeNeeded(screen) ||
            screen.upgradeRequested) {
            ConfiguratorState.markComplete(screen);
            screen.m_next = new Intent(screen, MainActivity.class);
        } else {
            screen.m_next = new Intent(screen,
                    ConfiguratorCompleteScreen.class);
        }

        AppPreferences.setBooleanPreference(screen,
                "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", true);
        
        // the next screen opens once the device-admin step has answered (onActivityResult)
        screen.requestDeviceAdmin();
    }
}
