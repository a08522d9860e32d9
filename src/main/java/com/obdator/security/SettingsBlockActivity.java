/*
 * Puts a full-screen block in front of settings, or a factory reset, that stays until the password
 * checks out through CheckPasswordAsyncTask or the user leaves for the home screen. onCreate sets
 * up the window, the unlock and cancel buttons and the status text, then stores the instance in a
 * static field so close() can finish it from elsewhere. Key presses in the listed set and Back are
 * swallowed while the block shows. m_passwordDialogActive links the button, the password callback
 * and onDestroy, so an open prompt is dismissed if the activity goes away first.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class SettingsBlockActivity extends WRBaseActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {

    private boolean m_isFactoryReset = false;
    private boolean m_passwordDialogActive = false;

	private Button m_emergencyCallButton;

	/**
	 * Set at the end of onCreate, so close() finishes whichever instance last completed onCreate
	 * and then clears the reference.
	 */
	private static SettingsBlockActivity m_settingsBlockActivity = null;

    public static void close() {
        if (m_settingsBlockActivity != null) {
            m_settingsBlockActivity.finish();
            m_settingsBlockActivity = null;
        }
    }

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);

        // Only on API 14 and above, the window shows over the lock screen, dismisses the keyguard
        // and keeps the screen on; with the lockdown preference set, the device admin password is
        // cleared first.
        if (Build.VERSION.SDK_INT > 13) {
            if (AppPreferences.getBooleanPreference(this, "PREF_DEV_ADMIN_IN_LOCKDOWN")) {
                DeviceAdminHelper.clearPassword(this);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // m_buttons comes from the base activity; button 0 opens the password prompt and marks the
        // dialog active for onDestroy.
        m_buttons[0].setText(getString(R.string.lockdown_unlock_button));
        m_buttons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_passwordDialogActive = true;
                // The first prompt passes true as its fourth argument, while retries from
                // checkPasswordResult pass false.
                CheckPasswordAsyncTask.promptForPassword(SettingsBlockActivity.this, SettingsBlockActivity.this, null, true, false);
            }
        });

        // 0 is View.VISIBLE, so the cancel button is shown although getNumberOfVisibleButtons
        // reports 1.
        m_buttons[1].setVisibility(0);
        m_buttons[1].setText(getString(R.string.cancel));
        //exit button
        m_buttons[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //close settings if they press cancel
                Intent startMain = new Intent(android.content.Intent.ACTION_MAIN);
                startMain.addCategory(android.content.Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Home is started before this activity finishes, so the user lands on the home
                // screen rather than the blocked settings.
                startActivity(startMain);

                SettingsBlockActivity.this.finish();
            }

        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra reads as false, which selects the device admin message below.
            m_isFactoryReset = extras.getBoolean("FACTORY_RESET");
        }

        //If this is a factory reset, change text, otherwise just ask for Device Admin password
        m_statusImage.setImageResource(R.drawable.statusyellow);
        m_statusTitle.setText(R.string.password_required_header);
        if (m_isFactoryReset) {
            m_statusLines[0].setText(R.string.factory_reset_password_required);
        } else {
            m_statusLines[0].setText(R.string.device_admin_password_required);
        }

        m_emergencyCallButton = (Button) findViewById(R.id.btnEmergency);
        m_emergencyCallButton.setVisibility(View.GONE);

        // Stored last, so close() never sees a half-built instance.
        m_settingsBlockActivity = this;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean shouldResetAlarmsAndLogFlurry() {
        return false;
    }

    @Override
    protected int getNumberOfVisibleButtons() {
        return 1;
    }

    @Override
    protected int getNumberOfVisibleStatusLines() {
        return 1;
    }

    @Override
    protected int getLayout() {
        return R.layout.lockdown;
    }

    /**
     * Empty on purpose: Back must not finish the block.
     */
    @Override
    public void onBackPressed() {
        // do not call the super class or we may close this activity
    }

    // Block certain keystrokes if we are showing lockscreen
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes both down and up events for these keys, so neither this activity
        // nor the base class acts on them.
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_EXPLORER:
            case KeyEvent.KEYCODE_ENVELOPE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_NOTIFICATION:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // make the check password task prompt use this callback
    @Override
    public void checkPasswordResult(boolean result) {
        // A wrong password shows a toast and reopens the prompt, so the loop lasts until the
        // password matches or the activity is destroyed.
        if (result == false) {
            Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            CheckPasswordAsyncTask.promptForPassword(this, this, null, false, false);
        } else {
            // The flag is cleared before finish() so onDestroy does not dismiss a dialog that has
            // already closed.
            m_passwordDialogActive = false;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the prompt only while one is marked open, so it does not outlive this
        // activity.
        if (m_passwordDialogActive) {
            CheckPasswordAsyncTask.dismissPasswordDialog();
        }
        super.onDestroy();
    }
}
