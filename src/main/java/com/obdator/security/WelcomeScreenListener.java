/*
 * Click handler that stores acceptance in the private "eula" preferences before calling the
 * welcome screen's checkPhoneNumberAndStart.
 */
package com.obdator.security;

import android.app.Activity;
import android.view.View;

class WelcomeScreenListener implements View.OnClickListener {
    final ConfiguratorWelcomeScreen screen;

    WelcomeScreenListener(ConfiguratorWelcomeScreen screen) {
        this.screen = screen;
    }
    
    @Override
    public void onClick(View v) {
        // Agreeing accepts the EULA.
        Eula.accept(screen.getSharedPreferences("eula", Activity.MODE_PRIVATE));
        screen.checkPhoneNumberAndStart();
    }
}
