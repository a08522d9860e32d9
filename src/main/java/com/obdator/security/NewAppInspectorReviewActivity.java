/*
 * Shows how many installed apps fall into each of four permission-risk categories, plus a
 * battery-usage count, and lets the user drill into any category that has entries. Counts are read
 * afresh on every resume: four from stored scan results in AppPreferences and one from the size of
 * the list returned by BatteryStats.getStats_SippersAboveThreshold(). Returning from a detail
 * screen therefore shows current numbers. Each arrow button starts PrivacyAuditSubitemsActivity
 * with a string extra naming the category to list. onCreate must have stored the button fields
 * before refreshUI uses them, which the activity lifecycle ensures because onCreate runs before
 * onResume.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NewAppInspectorReviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_app_inspector_review);

        setupBreadCrumbs();
        setupButtonBar();
        setupStatusBar();

        // remember pointers to the buttons for the review items

        m_buttonForMessages = (Button) findViewById(R.id.canAccessMessagesDetailsArrow);
        m_buttonForMoney = (Button) findViewById(R.id.canCostYouMoneyDetailsArrow);
        m_buttonForIdentity = (Button) findViewById(R.id.canReadIdentityInfoDetailsArrow);
        m_buttonForLocation = (Button) findViewById(R.id.canTrackYourLocationDetailsArrow);
        m_buttonForBattery = (Button) findViewById(R.id.batteryInfoDetailsArrow);

        // setup the onclick even handlers for the button arrows...

        m_buttonForMessages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                // The five handlers differ only in this value, which PrivacyAuditSubitemsActivity
                // receives under the "PREF_SETTINGS_AUDIT_SUBITEM_TYPE" key to decide which list
                // to show.
                intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_MESSAGES");
                startActivity(intent);
            }
        });
        m_buttonForMoney.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_MONEY");
                startActivity(intent);
            }
        });
        m_buttonForIdentity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_IDENTITY");
                startActivity(intent);
            }
        });
        m_buttonForLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_LOCATION");
                startActivity(intent);
            }
        });
        m_buttonForBattery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrivacyAuditSubitemsActivity.class);
                intent.putExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE", "PREF_SETTINGS_AUDIT_KEEP_BATTERY");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing here rather than in onCreate makes the counts and arrows track changes made
        // while this screen was in the background.
        refreshUI();
    }

    /**
     * Writes a count into the TextView with the given id and colours it by value. For example, 3
     * shows as "3" in red, and 0 shows as "0" in black. A negative value would also show in black.
     */
    private void refreshCount(int id, int count) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(String.valueOf(count));
        tv.setTextColor(count > 0 ? Color.RED : Color.BLACK);
    }

    /**
     * Kept as fields so refreshUI can toggle their visibility on each resume without looking them
     * up again.
     */
    private Button m_buttonForMessages;
    private Button m_buttonForMoney;
    private Button m_buttonForIdentity;
    private Button m_buttonForLocation;
    private Button m_buttonForBattery;

    /**
     * Reads all five counts first, then updates the text and arrow visibility from the same
     * values, so a label and its arrow always agree within one refresh.
     */
    private void refreshUI() {

        // populate the UI with results from the prefs

        int paCanAccessMessagesCount = AppPreferences.paGetCountAppsCanAccessMessages(this);
        int paCanCostYouMoneyCount = AppPreferences.paGetCountAppsCanCostYouMoney(this);
        int paCanReadIdentityInfoCount = AppPreferences.paGetCountAppsCanReadIdentityInfo(this);
        int paCanTrackYourLocationCount = AppPreferences.paGetCountAppsCanTrackYourLocation(this);
        // The battery row counts the entries in the BatteryStats list rather than a stored
        // preference, so it can change without a new app scan.
        int paBatteryInfoCount = BatteryStats.getStats_SippersAboveThreshold().size();

        refreshCount(R.id.canAccessMessagesCount, paCanAccessMessagesCount);
        refreshCount(R.id.canCostYouMoneyCount, paCanCostYouMoneyCount);
        refreshCount(R.id.canReadIdentityInfoCount, paCanReadIdentityInfoCount);
        refreshCount(R.id.canTrackYourLocationCount, paCanTrackYourLocationCount);
        refreshCount(R.id.batteryInfoCount, paBatteryInfoCount);

        // also update the arrow buttons so they either show up or are invisible...

        m_buttonForMessages.setVisibility(paCanAccessMessagesCount > 0 ? View.VISIBLE : View.INVISIBLE);
        // As with the messages arrow, INVISIBLE rather than GONE hides the arrow but keeps its
        // space, so rows stay aligned. An arrow is hidden whenever its count is zero, so the user
        // cannot open an empty list.
        m_buttonForMoney.setVisibility(paCanCostYouMoneyCount > 0 ? View.VISIBLE : View.INVISIBLE);
        m_buttonForIdentity.setVisibility(paCanReadIdentityInfoCount > 0 ? View.VISIBLE : View.INVISIBLE);
        m_buttonForLocation.setVisibility(paCanTrackYourLocationCount > 0 ? View.VISIBLE : View.INVISIBLE);
        m_buttonForBattery.setVisibility(paBatteryInfoCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    // setup callback functions used by the CustomLayouts that populate the top level UI

    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs bc = (CustomLayouts.BreadCrumbs) findViewById(R.id.ainReviewTopBand);
        bc.setParameters(R.string.appinspector_review_title, R.string.back, R.drawable.ic_menu_back,
                         createActivityFinishListener());
    }
    
    /**
     * Slots 1 to 3 get a zero label and no listener, leaving only slot 4 as a help button that
     * shows this screen's review-apps help text.
     */
    private void setupButtonBar() {
        CustomLayouts.ButtonBar bb = (CustomLayouts.ButtonBar)findViewById(R.id.ainReviewButtonBar);
        bb.setParameters(1, 0, null);
        bb.setParameters(2, 0, null);
        bb.setParameters(3, 0, null);

        Activity context = this;
        bb.setParameters(4, R.string.help,
                         createHowDoesThisWorkAgainListener(context,
                                                            R.string.privacy_audit_reviewapps_help_title,
                                                            R.string.privacy_audit_reviewapps_help_text));
    }

    /**
     * Unlike the scan screen, this band sets a description string as well as the title.
     */
    private void setupStatusBar() {
        CustomLayouts.StatusBand sb = (CustomLayouts.StatusBand) findViewById(R.id.ainStatusBand);
        sb.setParameters(R.drawable.statusinfo, R.string.appinspector_review_status_title,
                         R.string.appinspector_review_status_description);
    }
}
