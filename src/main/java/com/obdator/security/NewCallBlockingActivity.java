/*
 * Drives a settings screen with three on/off switches, each tied to a boolean preference that
 * controls call or SMS blocking. On each resume, refreshUI copies the stored preference values
 * into the toggle buttons, so the switches reflect settings changed elsewhere. A tap reads the
 * button's current checked state and writes it back with
 * AppPreferences.setBooleanPreferenceWithCheck. The screen is redrawn only when that call returns
 * true. The button bar links to the block list and block log screens and to a help dialog.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

public class NewCallBlockingActivity extends BaseActivity {

    // define the toggle buttons we manipulate

    private ToggleButton m_blockSpecifiedToggleButton = null;
    /**
     * These stay null until setupToggleBoxes runs in onCreate. refreshUI and the click handlers
     * dereference them, so that setup must precede any refresh.
     */
    private ToggleButton m_blockUnidentifiedToggleButton = null;
    private ToggleButton m_blockMaliciousSmsButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_call_blocking_main);

        setupBreadCrumbs();
        setupToggleBoxes();
        setupButtonBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reading preferences here keeps the toggles correct after returning from the list or
        // log screens or from another app.
        refreshUI();
    }

    /**
     * The status band is redrawn first, then each toggle is set from its own preference key. The
     * keys match the ones the click handlers write, so a write followed by a refresh shows the
     * stored value.
     */
    private void refreshUI() {
        updateStatus();
        m_blockSpecifiedToggleButton.setChecked(AppPreferences.getBooleanPreference(this, "PREF_CALL_BLOCKING_ENABLED"));
        m_blockUnidentifiedToggleButton.setChecked(AppPreferences.getBooleanPreference(this, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS"));
        m_blockMaliciousSmsButton.setChecked(AppPreferences.getBooleanPreference(this, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS"));
    }

    // setup callback functions used by the CustomLayouts that populate the top level UI

    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs bc = (CustomLayouts.BreadCrumbs) findViewById(R.id.ctbTopBand);
        bc.setParameters(R.string.smsblocking_bread_crumb, R.string.back, R.drawable.ic_menu_back,
                         createActivityFinishListener());
    }

    /**
     * The icon is always the info drawable, so the status band looks the same whatever the toggles
     * are set to.
     */
    private void updateStatus() {
        int icon = R.drawable.statusinfo;

        CustomLayouts.StatusBand sb = (CustomLayouts.StatusBand) findViewById(R.id.ctbStatusBand);
        sb.setParameters(icon, R.string.smsblocking_title, null);
    }

    private void setupToggleBoxes() {
        CustomLayouts.ToggleBox tb = (CustomLayouts.ToggleBox) findViewById(R.id.ctbBlockSpecifiedBox);
        // All three ToggleBoxes contain a button with the same id, R.id.tbToggleButton. The lookup
        // is scoped to tb so each field gets the button inside its own box; an activity-wide
        // lookup would return the same button for all three.
        m_blockSpecifiedToggleButton = (ToggleButton) tb.findViewById(R.id.tbToggleButton);
        tb.setParameters(R.string.smsblocking_caller_blocking_box_title,
                         R.string.smsblocking_caller_blocking_box_detail,
                         new View.OnClickListener() {
                             public void onClick(View v) {
                                 // Reads the checked state at click time and stores it under the
                                 // enabling key. refreshUI is called only when
                                 // setBooleanPreferenceWithCheck returns true, and nothing is
                                 // redrawn otherwise.
                                 if (AppPreferences.setBooleanPreferenceWithCheck(getApplicationContext(), "PREF_CALL_BLOCKING_ENABLED",
                                                                                  m_blockSpecifiedToggleButton.isChecked())) {
                                     refreshUI();
                                 }
                             }
                         });

        tb = (CustomLayouts.ToggleBox) findViewById(R.id.ctbBlockUnidentifiedBox);
        m_blockUnidentifiedToggleButton = (ToggleButton) tb.findViewById(R.id.tbToggleButton);
        tb.setParameters(R.string.smsblocking_block_unidentified_box_title,
                         R.string.smsblocking_block_unidentified_box_detail,
                         new View.OnClickListener() {
                             public void onClick(View v) {
                                 if (AppPreferences.setBooleanPreferenceWithCheck(getApplicationContext(),
                                                                                  "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS",
                                                                                  m_blockUnidentifiedToggleButton.isChecked())) {
                                     refreshUI();
                                 }
                             }
                         });

        tb = (CustomLayouts.ToggleBox) findViewById(R.id.ctbBlockMaliciousSmsBox);
        m_blockMaliciousSmsButton = (ToggleButton) tb.findViewById(R.id.tbToggleButton);
        tb.setParameters(R.string.smsblocking_block_malicious_sms_links,
                         R.string.smsblocking_block_malicious_sms_links_description,
                         new View.OnClickListener() {
                             public void onClick(View v) {
                                 if (AppPreferences.setBooleanPreferenceWithCheck(getApplicationContext(),
                                                                                  "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS",
                                                                                  m_blockMaliciousSmsButton.isChecked())) {
                                     refreshUI();
                                 }
                             }
                         });
    }

    private void setupButtonBar() {
        CustomLayouts.ButtonBar bb = (CustomLayouts.ButtonBar)findViewById(R.id.ctbButtonBar);
        // Slots 1 and 2 open the block list and block log activities, and slot 3 is left empty
        // with a zero label and no listener.
        bb.setParameters(1, R.string.smsblocking_btn_list, createActivityStartListener(CallBlockListActivity.class));
        bb.setParameters(2, R.string.smsblocking_btn_log, createActivityStartListener(BlockLogActivity.class));
        bb.setParameters(3, 0, null);

        Activity context = this;
        bb.setParameters(4, R.string.smsblocking_btn_help,
                         createHowDoesThisWorkAgainListener(context,
                                                            R.string.call_blocking_settings_how_does_this_work_again_title,
                                                            R.string.call_blocking_settings_how_does_this_work_again));
    }
}
