/*
 * Shows the security hub: an antivirus box and a secure-browsing box, each with a callout badge,
 * under an overall status band. refreshUI merges counts from AppStateManager. Antivirus threats
 * make the state Red, other antivirus issues make it Yellow, and secure-browsing issues raise
 * Green to Yellow but never lower Red. A receiver registered in onResume and unregistered in
 * onPause re-runs refreshUI when the scan-state-changed broadcast arrives, so it listens only
 * while the screen is in the foreground.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

//---------------------------------------------------------------------
public class NewSecurityActivity extends BaseActivity
{
    //-----------------------------------------------------------------------------
    private class ScanStateChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intent or action and any other action are ignored; only the scan-state-changed
            // action triggers a refresh.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.obdator.security.action.SCAN_STATE_CHANGED"))
            {
                refreshUI();
            }
        }
    }
    /**
     * One instance lives for the whole activity, so the object unregistered in onPause is the same
     * one registered in onResume, as unregisterReceiver requires.
     */
    private final ScanStateChangedReceiver m_scanCompleteReceiver = new ScanStateChangedReceiver();

    //---------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_security_main);

        setupBreadCrumbs();
        setupArrowBoxes();
    }

    //---------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; onPause always follows onResume, so the
        // receiver is registered when this runs.
        unregisterReceiver(m_scanCompleteReceiver);
        super.onPause();
    }

    //---------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing before registering covers any broadcast that was sent while the screen was
        // paused and not listening.
        refreshUI();
        registerReceiver(m_scanCompleteReceiver, new IntentFilter("com.obdator.security.action.SCAN_STATE_CHANGED"));
    }

    //---------------------------------------------------------------------
    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs bc = (CustomLayouts.BreadCrumbs)findViewById(R.id.secTopBand);
        bc.setParameters(
                R.string.sec_bread_crumb,
                R.string.home,
                R.drawable.ic_menu_home,
                createActivityFinishListener()
            );
    }

    //---------------------------------------------------------------------
    private void refreshUI() {
        AppStateManager.AppState overallState = AppStateManager.AppState.Green;
        int statusImage = R.drawable.statusgreen;
        int statusString = R.string.sec_status_ok;

        CustomLayouts.CalloutBadge calloutBadge = (CustomLayouts.CalloutBadge)findViewById(R.id.secAvProtectionCalloutBadge);
        int antivirusIssuesCount = AppStateManager.getAntivirusIssuesCount(this);
        int antivirusThreatsCount = AppStateManager.getAntivirusThreatCount(this);
        // The threat count only matters when there are issues. E.g. 2 issues with 1 threat gives
        // Red and a red badge "2"; 2 issues with 0 threats gives Yellow and a yellow badge "2".
        if (antivirusIssuesCount > 0) {
            if (antivirusThreatsCount > 0) {
                overallState = AppStateManager.AppState.Red;
                calloutBadge.setColor(ButtonWithBadge.CalloutColor.Red);
            } else {
                overallState = AppStateManager.AppState.Yellow;
                calloutBadge.setColor(ButtonWithBadge.CalloutColor.Yellow);
            }
            calloutBadge.setText("" + antivirusIssuesCount);
            calloutBadge.setVisibility(View.VISIBLE);
        } else {
            calloutBadge.setVisibility(View.GONE);
        }

        // The same variable is reused for the second badge; the antivirus badge is already
        // configured.
        calloutBadge = (CustomLayouts.CalloutBadge)findViewById(R.id.secSecureBrowsingCalloutBadge);
        int secureWebBrowsingIssuesCount = AppStateManager.getSecureWebBrowsingIssuesCount(this);
        if (secureWebBrowsingIssuesCount > 0) {
            // Only Green is raised. E.g. antivirus threats plus 1 web issue stays Red, while the
            // web badge still shows a yellow "1".
            if (overallState == AppStateManager.AppState.Green) {
                overallState = AppStateManager.AppState.Yellow;
            }
            calloutBadge.setText("" + secureWebBrowsingIssuesCount);
            calloutBadge.setColor(ButtonWithBadge.CalloutColor.Yellow);
            calloutBadge.setVisibility(View.VISIBLE);
        } else {
            calloutBadge.setVisibility(View.GONE);
        }

        // Maps the merged state to the band's icon and message.
        switch (overallState) {
            case Green:
                statusImage = R.drawable.statusgreen;
                statusString = R.string.sec_status_ok;
                break;
            case Yellow:
                statusImage = R.drawable.statusyellow;
                statusString = R.string.sec_status_warning;
                break;
            case Red:
                statusImage = R.drawable.statusred;
                statusString = R.string.sec_status_critical;
                break;
        }
        CustomLayouts.StatusBand sb = (CustomLayouts.StatusBand)findViewById(R.id.secStatusBand);
        sb.setParameters(
                statusImage,
                R.string.sec_title,
                statusString
            );
    }

    //---------------------------------------------------------------------
    private void setupArrowBoxes() {
        // Each box opens its detail screen through the base class's start listener.
        CustomLayouts.ArrowBox arrowBox = (CustomLayouts.ArrowBox)findViewById(R.id.secAvProtectionBox);
        arrowBox.setParameters(
            R.string.sec_antivirus_box_title,
            R.string.sec_antivirus_box_detail,
            createActivityStartListener(NewAvProtectionActivity.class)
        );

        arrowBox = (CustomLayouts.ArrowBox)findViewById(R.id.secSecureBrowsingBox);
        arrowBox.setParameters(
            R.string.sec_secureweb_box_title,
            R.string.sec_secureweb_box_detail,
            createActivityStartListener(NewSecureBrowsingActivity.class)
        );
    }
}
