/*
 * Settings screen that turns parental controls on or off, stored as the boolean
 * PREF_PARENTAL_CONTROLS_ENABLED in default shared preferences, where a missing value means off.
 * The toggle button first asks for a password through CheckPasswordAsyncTask, with this activity
 * receiving the answer in checkPasswordResult. A wrong answer re-prompts; a right one flips the
 * preference and refreshes. The direction of the flip is read from the button's current label, so
 * refreshUI must have set that label from the preference before a result arrives. The help link
 * opens a web page and shows a toast when no browser can handle it.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ParentalControlsSettingsActivity extends BaseActivity
    implements CheckPasswordAsyncTask.CheckPasswordResultDelegate
{
    private Button m_homeButton;
    private ImageView m_statusImage;
    private TextView m_statusText;
    /**
     * Its label doubles as state: checkPasswordResult reads it to decide whether to turn controls
     * on or off.
     */
    private Button m_toggleButton;
    private TableLayout m_topbox;
    private TextView m_help;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is only the initial background; refreshUI replaces it according to the enabled
        // state.
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient));
        setContentView(R.layout.parental_controls_settings);
        m_homeButton = (Button)findViewById(R.id.parentalControlsSettingsHome);
        m_statusImage = (ImageView)findViewById(R.id.parentalControlsSettingsStatusImage);
        m_statusText = (TextView)findViewById(R.id.parentalControlsSettingsStatusText);
        m_toggleButton = (Button)findViewById(R.id.toggleParentalControlsButton);
        m_help = (TextView)findViewById(R.id.parentalControlsSettingsHelp);


        m_homeButton
            .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

        m_toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result is delivered asynchronously to checkPasswordResult; nothing changes
                // until the password is confirmed.
                CheckPasswordAsyncTask.promptForPassword(ParentalControlsSettingsActivity.this,
                        ParentalControlsSettingsActivity.this, ParentalControlsSettingsActivity.this, true, false);
            }
        });


        m_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri u = Uri.parse("http://mobile.vendor.example/help/parental_controls.htm");
                i.setData(u);

                // ActivityNotFoundException is thrown when no installed app handles the view
                // intent.
                try
                {
                    startActivity(i);
                }
                catch(ActivityNotFoundException exception)
                {
                    Toast.makeText(getApplicationContext(), R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Running it here as well as in onResume sets the button label before any click can
        // happen.
        refreshUI();




        m_topbox = (TableLayout)findViewById(R.id.parentalControlsSettingsStatus);
        // bringToFront raises the status table above its sibling views in the same parent.
        m_topbox.bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }


    private void refreshUI() {
        // overallStateRed is never set here, so disabled gives the gray background and enabled
        // gives the default gradient.
        boolean overallStateRed = false;
        boolean overallStateYellow = false;

        boolean enabled = getParentalControlsPreference(this);

        if(enabled) {
            m_statusImage.setImageResource(R.drawable.statusgreen_sm);
            m_statusText.setText(R.string.parental_controls_status_ok);
            m_toggleButton.setText(R.string.turn_off);
        } else {
            m_statusText.setText(R.string.parental_controls_status_disabled);
            m_statusImage.setImageResource(R.drawable.statusyellow_sm);
            m_toggleButton.setText(R.string.turn_on);
            overallStateYellow = true;
        }

        if (overallStateRed)
        {
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient_red));
        }
        else if (overallStateYellow)
        {
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient_gray));
        }
        else
        {
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient));
        }

    }


    private static void setParentalControlsPreference(Context context, boolean value) {
        // verify new state is different before updating
        boolean modified = (value != getParentalControlsPreference(context));
        // The write is skipped when the value is unchanged; commit writes synchronously, so the
        // refreshUI that follows reads the new value.
        if (modified) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean("PREF_PARENTAL_CONTROLS_ENABLED", value).commit();
        }
    }

    private static boolean getParentalControlsPreference(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored value, controls count as disabled.
        return preferences.getBoolean("PREF_PARENTAL_CONTROLS_ENABLED", false);
    }

    @Override
    public void checkPasswordResult(boolean isCorrect) {
        if (!isCorrect) {
            Toast.makeText(this, getResources().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            // Each wrong attempt shows a toast and opens a fresh prompt with the same arguments.
            CheckPasswordAsyncTask.promptForPassword(this, this, this, true, false);
        }
        else
        {
            // The label is compared with the localized strings: "turn off" means controls are on,
            // so they are disabled, and vice versa. If neither string matches, nothing is written
            // but the screen still refreshes.
            if (m_toggleButton.getText().toString().compareTo(getString(R.string.turn_off)) == 0) {
                setParentalControlsPreference(this, false);
            } else if (m_toggleButton.getText().toString().compareTo(getString(R.string.turn_on)) == 0) {
                setParentalControlsPreference(this, true);
            }
            refreshUI();
        }
    }
}
