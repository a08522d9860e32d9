/*
 * Builds the identity and privacy hub screen, where three arrow boxes open the
 * lost-device-protection, call/text blocking and App Inspector screens, under a status band that
 * summarises their warnings. onCreate inflates the layout and binds the breadcrumbs and boxes
 * once. onResume then recomputes the warning badges and the band, and hides boxes that build
 * options, the license type or missing telephony rule out. The view setup must run before any
 * refresh because each refresh looks up those views by id.
 */
package com.obdator.security;

import android.os.Bundle;
import android.view.View;

import com.obdator.security.AppStateManager.AppState;
import com.obdator.security.ButtonWithBadge.CalloutColor;
import com.obdator.security.CustomLayouts.ArrowBox;
import com.obdator.security.CustomLayouts.BreadCrumbs;
import com.obdator.security.CustomLayouts.CalloutBadge;
import com.obdator.security.CustomLayouts.StatusBand;

public class NewIdAndPrivacyActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the setup helpers run, since each of them casts views
        // found by id in it.
        setContentView(R.layout.new_id_and_privacy_main);
        
        setupBreadCrumbs();
        setupArrowBoxes();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Refreshing on every resume lets counts changed in a child screen show up when the user
        // comes back here.
        refreshUI();
    }
    
    private void refreshUI()
    {
        // Badges are computed before the hiding below, because updateStatus sets badges VISIBLE
        // and would otherwise re-show a badge whose feature is hidden.
        updateStatus();
        
        //Some items can be hidden due to build options
        if (BuildOptions.getBooleanBuildOption(this, "hideFeatureLDP")) {
            // Nothing here sets these views back to VISIBLE, so once hidden they stay hidden for
            // the life of this activity.
            findViewById(R.id.inpLdpBox).setVisibility(View.GONE);
            findViewById(R.id.inpLdpCalloutBadge).setVisibility(View.GONE);
        }        
        if (BuildOptions.getBooleanBuildOption(this, "hideFeatureCallSMSBlock")) {
            findViewById(R.id.inpCallBlockingBox).setVisibility(View.GONE);
            findViewById(R.id.inpCallBlockingCalloutBadge).setVisibility(View.GONE);
        }
        
        //App Inspector can be hidden based on license state
        switch(LicenseManager.getLicenseType(this))
        {
            // These three license types show the box, but its callout badge is not turned on here,
            // because updateStatus always hides it.
            case Paid:
            case Complete:
            case Trial:
                findViewById(R.id.inpAppInspectorBox).setVisibility(View.VISIBLE);
                break;
            default:
                findViewById(R.id.inpAppInspectorBox).setVisibility(View.GONE);
                findViewById(R.id.inpAppInspectorCalloutBadge).setVisibility(View.GONE);
                break;
        }
        
        //Hide Call/Text blocking related items if telephony is not supported
        if (!PhoneUtils.isDeviceTelephonyEnabled(this)) {
            // The call blocking box is hidden if either the build option or the lack of telephony
            // applies, so either check alone is enough.
            findViewById(R.id.inpCallBlockingBox).setVisibility(View.GONE);
            findViewById(R.id.inpCallBlockingCalloutBadge).setVisibility(View.GONE);
        }
    }
    
    private void setupBreadCrumbs()
    {
        BreadCrumbs bc = (BreadCrumbs) findViewById(R.id.inpTopBand);
        bc.setParameters(R.string.idnprivacy_bread_crumb, R.string.home, R.drawable.ic_menu_home, createActivityFinishListener()); 
    }

    private void updateStatus()
    {
        // Green is the default and only changes when a feature reports at least one issue; a count
        // of zero or less keeps it.
        AppState stateAPP = AppState.Green;
        int icon = R.drawable.statusgreen;
        int status = R.string.idnprivacy_status_ok;
        
        CalloutBadge ldpBadge = (CalloutBadge) findViewById(R.id.inpLdpCalloutBadge);
        // For example, two lost-device issues make the state Yellow and show a yellow badge
        // reading "2", even if the call/text count is zero.
        int ldpWarnings = AppStateManager.getLostDeviceProtectionIssuesCount(this);
        if (ldpWarnings > 0)
        {
            stateAPP = AppState.Yellow;
            // The integer is turned into a string so the badge gets text rather than an int that
            // would be read as a resource id.
            ldpBadge.setText(ldpWarnings+"");
            ldpBadge.setColor(CalloutColor.Yellow);
            ldpBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            ldpBadge.setVisibility(View.GONE);
        }
        
        CalloutBadge smsBadge = (CalloutBadge) findViewById(R.id.inpCallBlockingCalloutBadge);
        int smsWarnings = AppStateManager.getCallTextBlockingIssuesCount(this);
        if (smsWarnings > 0)
        {
            // Either count alone is enough for Yellow, and a second nonzero count leaves it Yellow
            // rather than raising it further.
            stateAPP = AppState.Yellow;
            smsBadge.setText(smsWarnings+"");
            smsBadge.setColor(CalloutColor.Yellow);
            smsBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            smsBadge.setVisibility(View.GONE);
        }
        
        //App Inspector callout is always kept hidden here
        CalloutBadge appInspectBadge = (CalloutBadge) findViewById(R.id.inpAppInspectorCalloutBadge);
        appInspectBadge.setVisibility(View.GONE);

        // The chosen state selects a matching pair of band icon and status text.
        switch(stateAPP)
        {
            case Red:
                icon = R.drawable.statusred;
                status = R.string.idnprivacy_status_critical;
                break;
            case Yellow:
                icon = R.drawable.statusyellow;
                status = R.string.idnprivacy_status_warning;
                break;
            case Green:
                icon = R.drawable.statusgreen;
                status = R.string.idnprivacy_status_ok;
                break;
        }
        
        StatusBand sb = (StatusBand) findViewById(R.id.inpStatusBand);
        sb.setParameters(icon, R.string.idnprivacy_title, status);
    }
    
    private void setupArrowBoxes()
    {
        // Each box opens its own screen through a listener from the base activity, whatever its
        // later visibility.
        ArrowBox ab1 = (ArrowBox) findViewById(R.id.inpLdpBox);
        ab1.setParameters(R.string.idnprivacy_ldp_box_title,    
                          R.string.idnprivacy_ldp_box_detail,
                          createActivityStartListener(NewLdpActivity.class));
                
        ArrowBox ab2 = (ArrowBox) findViewById(R.id.inpCallBlockingBox);
        ab2.setParameters(R.string.idnprivacy_smsblocking_box_title,   
                          R.string.idnprivacy_smsblocking_box_detail,
                          createActivityStartListener(NewCallBlockingActivity.class));
        
        ArrowBox ab3 = (ArrowBox) findViewById(R.id.inpAppInspectorBox);
        ab3.setParameters(R.string.idnprivacy_appinspector_box_title,     
                          R.string.idnprivacy_appinspector_box_detail,
                          createActivityStartListener(NewAppInspectorActivity.class));
    }
}
