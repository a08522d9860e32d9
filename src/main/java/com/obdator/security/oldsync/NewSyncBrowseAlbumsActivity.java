package com.obdator.security.oldsync;

import android.os.Bundle;

import com.obdator.security.BaseActivity;

public class NewSyncBrowseAlbumsActivity extends BaseActivity {

    // Closes immediately; this screen has no content of its own.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run even though the screen closes straight away.
        super.onCreate(savedInstanceState);
        finish();
    }
}
