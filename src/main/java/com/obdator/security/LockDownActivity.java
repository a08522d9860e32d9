/*
 * Shows the lock screen and keeps it in front. onCreate sets up the window, one unlock button and
 * an emergency dial button, and records the instance in a static field so close() can finish it
 * from elsewhere. onResume rereads the lost-device preferences every time it runs, so the message,
 * a pending wipe and the alarm follow the latest commands. Unlocking goes through
 * CheckPasswordAsyncTask, whose answer arrives in checkPasswordResult. A wrong password prompts
 * again; a right one clears the lockdown preferences and the device password, stops the alarm and
 * finishes. Back and several hardware keys are swallowed.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

/**
 * The lost-device lock screen. Shows the message sent with the lock command, sounds the alarm while
 * a scream is pending, starts a pending remote wipe, and unlocks with the account password.
 */
public class LockDownActivity extends WRBaseActivity implements CheckPasswordAsyncTask.CheckPasswordResultDelegate {

    /**
     * Holds only the most recently created instance, and is cleared by close() and by that
     * instance's onDestroy.
     */
    private static LockDownActivity m_lockDownActivity = null;

    private Ringtone m_alarm = null;
    /**
     * True while a password prompt may be showing, so onDestroy knows to dismiss it.
     */
    private boolean m_passwordDialogActive = false;

    /**
     * Closes the lock screen if it is showing; the lockdown preferences stay as they are.
     */
    public static void close() {
        if (m_lockDownActivity != null) {
            m_lockDownActivity.finish();
            m_lockDownActivity = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 14 and later, the screen shows above the keyguard and stays on while locked.
        if (Build.VERSION.SDK_INT > 13) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        m_statusImage.setImageResource(R.drawable.statusred);
        m_statusTitle.setText(R.string.lockdown_status);
        m_statusLines[0].setText(R.string.lockdown_line1);

        m_buttons[0].setText(R.string.lockdown_unlock_button);
        m_buttons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before prompting so that onDestroy dismisses the dialog if the screen goes
                // away in the meantime.
                m_passwordDialogActive = true;
                CheckPasswordAsyncTask.promptForPassword(LockDownActivity.this, LockDownActivity.this, null, true, false);
            }
        });

        Button emergency = (Button) findViewById(R.id.btnEmergency);
        emergency.setText(R.string.lockdown_emergency_call);
        emergency.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // An empty "tel:" opens the dialer with no number filled in; when there is no
                    // dialer, a toast explains instead.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(LockDownActivity.this, R.string.lockdown_no_emergency_dialer, Toast.LENGTH_LONG).show();
                }
            }
        });

        m_lockDownActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The message of the lock (or text) command, under its header
        String message = AppPreferences.getStringPreference(this, AppPreferences.PREF_LOST_DEVICE_SMS_TEXT);
        // An empty string counts as no message, which is what a successful unlock stores.
        if (message != null && message.length() > 0) {
            m_statusLines[1].setText(getString(R.string.lockdown_message_header) + "\n" + message);
            m_statusLines[1].setVisibility(View.VISIBLE);
        } else {
            m_statusLines[1].setVisibility(View.GONE);
        }

        if (AppPreferences.getBooleanPreference(this, AppPreferences.PREF_LOST_DEVICE_START_REMOTE_WIPE)) {
            // Cleared before wiping so that a later resume doesn't start the wipe again.
            AppPreferences.setBooleanPreference(this, AppPreferences.PREF_LOST_DEVICE_START_REMOTE_WIPE, false);
            DeviceAdminHelper.wipe(this);
        }

        if (AppPreferences.getBooleanPreference(this, AppPreferences.PREF_LOST_DEVICE_IN_SCREAM)) {
            startAlarm();
        }
    }

    /**
     * Plays the alarm sound at full alarm volume until the device is unlocked.
     */
    private void startAlarm() {
        // onResume calls this on every resume, and an alarm that is already playing is left as it
        // is.
        if (m_alarm != null && m_alarm.isPlaying()) {
            return;
        }
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio != null) {
            // Flag 0 raises the volume without showing the volume panel.
            audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Falls back to the ringtone when no default alarm sound is set.
        if (sound == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        m_alarm = RingtoneManager.getRingtone(this, sound);
        // getRingtone returns null when the sound can't be loaded, and then nothing plays.
        if (m_alarm != null) {
            m_alarm.setStreamType(AudioManager.STREAM_ALARM);
            m_alarm.play();
        }
    }

    private void stopAlarm() {
        if (m_alarm != null) {
            m_alarm.stop();
            m_alarm = null;
        }
    }

    @Override
    public void checkPasswordResult(boolean result) {
        // The prompt repeats until the right password is given, and m_passwordDialogActive stays
        // true meanwhile.
        if (!result) {
            Toast.makeText(this, R.string.password_incorrect, Toast.LENGTH_SHORT).show();
            CheckPasswordAsyncTask.promptForPassword(this, this, null, false, false);
        } else {
            m_passwordDialogActive = false;
            // The owner unlocked: lockdown, scream and the message end here.
            AppPreferences.setBooleanPreference(this, AppPreferences.PREF_LOST_DEVICE_IN_LOCKDOWN, false);
            AppPreferences.setBooleanPreference(this, AppPreferences.PREF_LOST_DEVICE_IN_SCREAM, false);
            AppPreferences.setBooleanPreference(this, "PREF_DEV_ADMIN_IN_LOCKDOWN", false);
            AppPreferences.setStringPreference(this, AppPreferences.PREF_LOST_DEVICE_SMS_TEXT, "");
            DeviceAdminHelper.clearPassword(this);
            stopAlarm();
            finish();
        }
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
        return 2;
    }

    @Override
    protected int getLayout() {
        return R.layout.lockdown;
    }

    @Override
    public void onBackPressed() {
        // The lock screen can't be left with Back.
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes these keys so they never reach the default handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (m_passwordDialogActive) {
            CheckPasswordAsyncTask.dismissPasswordDialog();
        }
        stopAlarm();
        // A newer instance may already own the static field, so only this instance's own entry is
        // cleared.
        if (m_lockDownActivity == this) {
            m_lockDownActivity = null;
        }
        super.onDestroy();
    }
}
