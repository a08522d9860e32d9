/*
 * Shows the secure-browsing screen: a status band and callout badge driven by the secure-browsing
 * issue count from AppStateManager, a toggle bound to the PREF_SHIELDS_SECURE_BROWSING preference,
 * and a button bar. onCreate wires the widgets once. onResume calls refreshUI, so the status,
 * badge and toggle are re-read from the preference and issue count whenever the screen comes back
 * to the foreground. On API levels above 15 with neither stock browser package installed, the
 * toggle is hidden and its box does nothing on click. Otherwise a tap writes the toggle state to
 * the preference and refreshes the screen.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.obdator.engine.Scanner;

//---------------------------------------------------------------------
public class NewSecureBrowsingActivity extends BaseActivity
{
    /**
     * Assigned in setupToggleBoxes; refreshUI and the click listener dereference it, so
     * setupToggleBoxes must run in onCreate before the first onResume.
     */
    private ToggleButton m_blockKnownThreatsToggleButton = null;

    //---------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the setup helpers, because each one finds its views by id
        // in it.
        setContentView(R.layout.new_secure_browsing_main);

        setupBreadCrumbs();
        setupToggleBoxes();
        setupButtonBar();
    }

    //---------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so preference or issue changes made in other screens, such as the
        // ignored-websites list opened from the button bar, show up on return.
        refreshUI();
    }

    //---------------------------------------------------------------------
    private void refreshUI() {
        updateStatus();
        // The checked state always follows the stored preference rather than whatever the toggle
        // showed before.
        m_blockKnownThreatsToggleButton.setChecked(AppPreferences.getBooleanPreference(
                this, "PREF_SHIELDS_SECURE_BROWSING"));
    }

    //---------------------------------------------------------------------
    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs bc = (CustomLayouts.BreadCrumbs)findViewById(R.id.secbTopBand);
        bc.setParameters(
            R.string.secureweb_bread_crumb,
            R.string.back,
            R.drawable.ic_menu_back,
            createActivityFinishListener()
        );
    }

    //---------------------------------------------------------------------
    private void updateStatus() {
        // Defaults are Green; nothing below ever produces Red, so only Green or Yellow reach the
        // switch.
        AppStateManager.AppState overallState = AppStateManager.AppState.Green;
        int statusImage = R.drawable.statusgreen;
        int statusString = R.string.secureweb_status_ok;

        CustomLayouts.CalloutBadge calloutBadge = (CustomLayouts.CalloutBadge)findViewById(R.id.secbBlockKnownThreatsCalloutBadge);
        int secureWebBrowsingIssuesCount = AppStateManager.getSecureWebBrowsingIssuesCount(this);
        // Any positive count turns the state Yellow and shows the count on a yellow badge, e.g. 3
        // issues gives badge "3"; zero hides the badge with GONE so it takes no layout space.
        if (secureWebBrowsingIssuesCount > 0) {
            overallState = AppStateManager.AppState.Yellow;
            calloutBadge.setText("" + secureWebBrowsingIssuesCount);
            calloutBadge.setColor(ButtonWithBadge.CalloutColor.Yellow);
            calloutBadge.setVisibility(View.VISIBLE);
        } else {
            calloutBadge.setVisibility(View.GONE);
        }

        switch (overallState) {
            case Green:
                statusImage = R.drawable.statusgreen;
                statusString = R.string.secureweb_status_ok;
                break;
            case Yellow:
                statusImage = R.drawable.statusyellow;
                statusString = R.string.secureweb_status_warning;
                break;
            case Red:
                statusImage = R.drawable.statusred;
                statusString = R.string.secureweb_status_critical;
                break;
        }
        CustomLayouts.StatusBand sb = (CustomLayouts.StatusBand)findViewById(R.id.secbStatusBand);
        sb.setParameters(
            statusImage,
            R.string.secureweb_title,
            statusString
        );
    }

    //---------------------------------------------------------------------
    private static boolean isStockBrowserInstalled(Context context) {
        boolean installed = false;
        // Either package is enough; both checks always run and neither resets the flag.
        if (Scanner.packageInstalled(context, "com.android.browser")) {
            installed = true;
        }
        if (Scanner.packageInstalled(context, "com.google.android.browser")) {
            installed = true;
        }
        return installed;
    }

    //---------------------------------------------------------------------
    private void setupToggleBoxes() {
        CustomLayouts.ToggleBox toggleBox = (CustomLayouts.ToggleBox)findViewById(R.id.secbBlockKnownThreatsBox);
        m_blockKnownThreatsToggleButton = (ToggleButton)toggleBox.findViewById(R.id.tbToggleButton);

        // On SDK 16 and above without a stock browser, the toggle is hidden and the box shows the
        // disabled detail text with a no-op listener. On SDK 15 and below the toggle is shown
        // whatever browsers are installed.
        if (Build.VERSION.SDK_INT > 15 && !isStockBrowserInstalled(this)) {
            m_blockKnownThreatsToggleButton.setVisibility(View.GONE);
            toggleBox.setParameters(
                R.string.secureweb_block_threats_box_title,
                R.string.secureweb_block_threats_box_detail_disabled,
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                    }
                }
            );
        } else {
            toggleBox.setParameters(
                R.string.secureweb_block_threats_box_title,
                R.string.secureweb_block_threats_box_detail,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // isChecked is read after the tap has flipped the toggle, so the new state
                        // is what gets stored. When the write reports false no refresh happens
                        // here, and the next onResume re-reads the preference.
                        boolean setItToggledState =
                                AppPreferences.setBooleanPreferenceWithCheck(getApplicationContext(),
                                        "PREF_SHIELDS_SECURE_BROWSING",
                                        m_blockKnownThreatsToggleButton.isChecked());
                        if (setItToggledState) {
                            // The preferences update was successful, update the UI
                            refreshUI();
                        }
                    }
                }
            );
        }
    }

    //---------------------------------------------------------------------
    private void setupButtonBar() {
        CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar)findViewById(R.id.secbButtonBar);
        // Slot 1 opens the ignore-list screen with the extra urlIgnoreList set to true. There is
        // no onActivityResult here, so the screen updates on return through onResume.
        buttonBar.setParameters(
            1,
            R.string.secureweb_btn_ignored_websites,
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), NewIgnoreListViewActivity.class);
                    intent.putExtra("urlIgnoreList", true);
                    startActivityForResult(intent, 1);
                }
            }
        );

        // Slots 2 and 3 get resource 0 and a null listener, so they carry no label or action.
        buttonBar.setParameters(2, 0, null);
        buttonBar.setParameters(3, 0, null);

        // Slot 4 shows the help dialog built by the base class from the given title and body
        // strings.
        buttonBar.setParameters(
            4,
            R.string.secureweb_btn_help,
            createHowDoesThisWorkAgainListener(NewSecureBrowsingActivity.this,
                    R.string.secure_browsing_settings_how_does_this_work_again_title,
                    R.string.secure_browsing_settings_how_does_this_work_again)
        );
    }
}
