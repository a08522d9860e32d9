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
        // Admin is active but the v2 setup is not yet recorded, so it is reconfigured once. This
        // check must run before the flag is set below.
        boolean newLicense = DeviceAdminHelper.isDeviceAdminEnabled(screen) &&
            !AppPreferences.getBooleanPreference(screen, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED");

        if (newLicense) {
            DeviceAdminHelper.isDeviceAdminUpgraded(screen);
        }

        // isUpgradeNeeded may store the new version name as a side effect.
        if (ConfiguratorState.isUpgradeNeeded(screen) ||
            screen.upgradeRequested) {
            ConfiguratorState.markComplete(screen);
            Intent intent = new Intent(screen, MainActivity.class);
            screen.startActivity(intent);
        } else {
            Intent i = new Intent(screen,
                    ConfiguratorCompleteScreen.class);
            screen.startActivity(i);
        }

        // Set on every path, so routeToNextScreen stops sending users back to this screen.
        AppPreferences.setBooleanPreference(screen,
                "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", true);
        
        screen.requestDeviceAdmin();
        screen.finish();
    }
}
