package com.obdator.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obdator.security.sync.SyncActivity;

//-----------------------------------------------------------------------------
public class NewSyncActivity extends Activity
{
    //-----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards straight to SyncActivity and finishes, so this activity shows no screen and
        // is not left on the back stack.
        startActivity(new Intent(getApplicationContext(), SyncActivity.class));
        finish();
    }
}
