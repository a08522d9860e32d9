/*
 * Click handler that calls openMenu on the configurator completion screen it was created with.
 */
package com.obdator.security;

import android.view.View;

class CompleteScreenMenuListener implements View.OnClickListener {
    final ConfiguratorCompleteScreen screen;

    CompleteScreenMenuListener(ConfiguratorCompleteScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.openMenu();
    }
}
