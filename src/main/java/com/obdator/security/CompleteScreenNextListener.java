/*
 * Click handler that starts the activity ConfiguratorCompleteScreen names as next and then
 * finishes that screen, so back does not return to it.
 */
package com.obdator.security;

import android.content.Intent;
import android.view.View;

class CompleteScreenNextListener implements View.OnClickListener {
    final ConfiguratorCompleteScreen screen;

    CompleteScreenNextListener(ConfiguratorCompleteScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(screen, screen.getNextActivityClass());
        screen.startActivity(i);
        screen.finish();
    }
}
