/*
 * Click handler that records lost-phone setup as done and moves the wizard on to the LDP screen,
 * the completion screen or MainActivity.
 */
package com.obdator.security;

import android.content.Intent;
import android.view.View;


class PortalScreenNextListener implements View.OnClickListener {
    final ConfiguratorPortalScreen screen;

    PortalScreenNextListener(ConfiguratorPortalScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        AppPreferences.setBooleanPreference(screen, "PREF_SHIELDS_LOST_PHONE", true);

        // Without device admin support the LDP screen is skipped; a running scan with no upgrade
        // pending shows the completion screen, otherwise setup is marked complete and MainActivity
        // opens.
        if (DeviceAdminHelper.supportsDeviceAdmin()) {
            Intent i = new Intent(screen,
                ConfiguratorLdpScreen.class);
            screen.startActivity(i);
            screen.finish();
        } else if (!ConfiguratorState.isUpgradeNeeded(screen) && ScanService.isActive()) {
            Intent i = new Intent(screen, ConfiguratorCompleteScreen.class);
            screen.startActivity(i);
            screen.finish();
        } else {
            ConfiguratorState.markComplete(screen);
            Intent i = new Intent(screen, MainActivity.class);
            screen.startActivity(i);
            screen.finish();
        }
    }
}
