/*
 * Click handler that calls showCompleteScreen on the configurator completion screen it was created
 * with.
 */
package com.obdator.security;

import android.view.View;

class CompleteScreenSkipListener implements View.OnClickListener {
    final ConfiguratorCompleteScreen screen;

    CompleteScreenSkipListener(ConfiguratorCompleteScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.showCompleteScreen();
    }
}
