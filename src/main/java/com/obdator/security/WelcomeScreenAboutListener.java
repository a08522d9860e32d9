/*
 * Click handler that opens NewAboutActivity over the welcome screen, which is not finished and
 * stays underneath.
 */
package com.obdator.security;

import android.content.Intent;
import android.view.View;

class WelcomeScreenAboutListener implements View.OnClickListener {
    final ConfiguratorWelcomeScreen screen;

    WelcomeScreenAboutListener(ConfiguratorWelcomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(screen, NewAboutActivity.class);
        screen.startActivity(i);
    }
}
