/*
 * Shows an alert for one package matched to a definition and lets the user quarantine or ignore
 * it. onCreate wires the Ignore button, then setupAlert reads the definition id, display name and
 * package name from the launching intent, colours the screen by category and fills the threat
 * details box. Quarantine passes the package to NewAvProtectionActivity; Ignore can add it to the
 * ignore list, then closes the alert. Both handlers remove the matching item from the static
 * pendingAlerts list while holding pendingAlertsSync.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareIgnoreList;

import java.util.ArrayList;

public class InstallShieldAlertActivity extends WRBaseActivity {

    /**
     * Shared by every instance of this class; each access in this class holds pendingAlertsSync.
     * remove(Object) drops only the first element equal to the looked-up item.
     */
    static ArrayList<MalwareFoundItem> pendingAlerts = new ArrayList<MalwareFoundItem>();
    static Object pendingAlertsSync = new Object();

    private String m_definitionID, m_packageDisplayName, m_packageName;
    private CustomLayouts.ThreatDetailsBox m_threatDetailsBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_buttons[1].setOnClickListener(ignore);
        setupAlert();
    }

    @Override
    protected int getNumberOfVisibleStatusLines() {
        return 2;
    }

    @Override
    protected int getNumberOfVisibleButtons() {
        return 2;
    }

    @Override
    protected int getNumberOfVisibleCheckboxes() {
        return 1;
    }

    /**
     * With an empty body the back key does nothing, so within this class only the Ignore handler's
     * finish closes the alert.
     */
    @Override
    public void onBackPressed() {
        // block back button for install shield
    }

    private View.OnClickListener quarantineApps = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("WebrootSecurity", "User selected Quarantine option for IS");

            // If no found item matches the package, nothing is removed from pendingAlerts, but the
            // quarantine request is still sent.
            MalwareFoundItemApp appItem = MalwareFoundAppList.getByPackageName(InstallShieldAlertActivity.this, m_packageName);
            if (appItem != null) {
                synchronized (pendingAlertsSync) {
                    pendingAlerts.remove(appItem);
                }
            }

            // The target activity receives a one-element package list and an empty file list, so
            // only this package is quarantined.
            ArrayList<String> apps = new ArrayList<String>();
            apps.add(m_packageName);

            Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
            intent.putExtra("action", 2);
            intent.putExtra("packagesToQuarantine", apps);
            intent.putExtra("filesToQuarantine", new ArrayList<String>());
            // Unlike Ignore, this handler does not call finish, so the alert remains in the back
            // stack.
            startActivity(intent);
        }
    };

    private View.OnClickListener ignore = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i("WebrootSecurity", "User selected Ignore option for IS");

            MalwareFoundItemApp appItem = MalwareFoundAppList.getByPackageName(InstallShieldAlertActivity.this, m_packageName);
            if (appItem != null) {
                // Only a ticked checkbox persists the ignore and reports it; unticked, the alert
                // is dismissed for now without being added to the ignore list.
                if (m_checkboxes[0].isChecked()) {
                    MalwareIgnoreList.add(getApplicationContext(), appItem);

                    // report the ignore to the portal
                    MobilePortalActivities.threatIgnoredActivity(getApplicationContext(), appItem, appItem.getDefMetadata(InstallShieldAlertActivity.this).getCategory());
                }
                // remove the pending alert
                synchronized (pendingAlertsSync) {
                    pendingAlerts.remove(appItem);
                }
            }

            // Runs even when appItem is null, so the alert always closes.
            InstallShieldAlertActivity.this.finish();
        }
    };

    /**
     * Expects definitionId, packageDisplayName and packageName extras; an intent without extras
     * throws here.
     */
    private void setupAlert() {
        // get the params from the intent, and look up the definition metadata
        m_definitionID = getIntent().getExtras().getString("definitionId");
        m_packageDisplayName = getIntent().getExtras().getString("packageDisplayName");
        m_packageName = getIntent().getExtras().getString("packageName");
        // The definition id must resolve to metadata, because its category is read without a null
        // check.
        DefinitionMetadata md = getDefMetadata(getApplicationContext(), m_definitionID);
        DefinitionCategoryEnum category = md.getCategory();

        // PUA and PUAAdSDK get the yellow icon on a gray background; any other category, for
        // example a category that is neither of these, gets red on red.
        if (category == DefinitionCategoryEnum.PUA || category == DefinitionCategoryEnum.PUAAdSDK) {
            m_statusImage.setImageResource(R.drawable.statusyellow);
            getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
        }

        else {
            m_statusImage.setImageResource(R.drawable.statusred);
            getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
        }

        m_statusTitle.setText(R.string.alert_install_shield_status);
        m_statusLines[0].setText(R.string.alert_install_shield_line1);
        m_statusLines[1].setVisibility(View.GONE);

        // let's expand the threat details automatically
        TableRow row = (TableRow) findViewById(R.id.exThreatDetailsRow);
        row.setVisibility(View.VISIBLE);

        // show the details of the malware
        m_threatDetailsBox = (CustomLayouts.ThreatDetailsBox) findViewById(R.id.exThreatDetailsBox);
        m_threatDetailsBox.setParameters(m_packageDisplayName, NewMalwareItemDetailsBaseActivity.getMalwareName(getApplicationContext(), m_definitionID),
                getNameForCategory(getApplicationContext(), m_definitionID),
                NewMalwareItemDetailsBaseActivity.getDescriptionForCategory(getApplicationContext(), m_definitionID),
                showDetails);

        m_buttons[0].setText(R.string.alert_install_shield_button1);
        m_buttons[0].setOnClickListener(quarantineApps);
        m_buttons[0].setVisibility(View.VISIBLE);
        m_buttons[1].setText(R.string.alert_install_shield_button2);
        m_buttons[1].setVisibility(View.VISIBLE);
        m_checkboxes[0].setText(R.string.alert_install_shield_checkbox1);
        m_checkboxes[0].setVisibility(View.VISIBLE);
        // Reset on each setup so that, by default, Ignore dismisses this alert once rather than
        // adding the app to the ignore list.
        m_checkboxes[0].setChecked(false);
    }

}
