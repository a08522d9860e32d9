/*
 * Runs the paid-configuration setup screen: it fills in the header, body and footer text, then
 * waits for the next button. The click handler picks the following screen and stores it in m_next,
 * updates preferences and asks the system to add the app as a device administrator. When that
 * request returns, onActivityResult starts the stored screen and finishes this one. onResume
 * widens two frames on extra-large displays.
 */
package com.obdator.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ConfiguratorPaidScreen extends BaseActivity {

	// request codes
	private static final int REQUEST_CODE_ENABLE_ADMIN = 1;
	
	// flags
	private boolean m_upgrade = false;
	/**
	 * Set in onCreate from whether the "ldp" extra is present, whatever its value; when true, the
	 * click handler leaves PREV_LOST_DEVICE_PWD_PROTECT untouched.
	 */
	private boolean m_ldp = false;
	/**
	 * Written by the click handler before the admin request and read in onActivityResult; if it is
	 * still null there, ConfiguratorCompleteScreen is started instead.
	 */
	private Intent m_next = null;
	
	@Override
	protected void onResume() {

		super.onResume();

		// adjust layout to fill screen width on large screen devices
        if ( IsXLargeDisplay(this) )
    	{
			View view = (View)findViewById(R.id.body_frame);
			// Each frame is resized only if the layout contains it, so a missing view is skipped
			// rather than dereferenced.
			if ( view != null )
			{
	    		ViewGroup.LayoutParams params = view.getLayoutParams();
	    		// LayoutParams widths are in pixels, so both frames get a fixed 500-pixel width
	    		// whatever the screen density.
	    		params.width = 500;
				view.setLayoutParams(params);    						
			}

			view = (View)findViewById(R.id.button_frame);
			if ( view != null )
			{
	    		ViewGroup.LayoutParams params = view.getLayoutParams();
	    		params.width = 500;
				view.setLayoutParams(params);    						
			}
    	}    	    	    	
	}
		
      
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.configurator_screen);

        // hide icon
        ImageView iconImageView = (ImageView) findViewById(R.id.configurator_icon);
        iconImageView.setVisibility(View.GONE);      
        
        // is this an upgrade?
        m_upgrade = getIntent().hasExtra("upgrade");
        
        // is LDP currently enabled?
        m_ldp = getIntent().hasExtra("ldp");
        
        TextView headerTextView = (TextView) findViewById(R.id.header_text);
        headerTextView.setText(R.string.configurator_paid_header);
        
        TextView mainTextView = (TextView) findViewById(R.id.main_text);
        mainTextView.setText(R.string.configurator_paid_text);
        
        TextView footerTextView = (TextView) findViewById(R.id.footer_text);
        footerTextView.setText(R.string.configurator_paid_footer);
        
        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setVisibility(Button.VISIBLE);
        
        nextButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
        		// device admin enabled but not yet configured for V2: disable it first
            	if(DeviceAdminHelper.isDeviceAdminEnabled(ConfiguratorPaidScreen.this)
                		&& !AppPreferences.getBooleanPreference(ConfiguratorPaidScreen.this, 
                				"PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED") )
                {           		
            		// An active admin without the V2 flag is turned off here, before the flag is
            		// set and a fresh add-admin request is sent below.
            		DeviceAdminHelper.disableDeviceAdministrator(ConfiguratorPaidScreen.this);
            	}        		
        		
        		Intent intent;
        		
        		// Either the stored upgrade state or the "upgrade" extra marks configuration
        		// complete now and leads to MainActivity. Otherwise the complete screen follows,
        		// which does not mark completion here.
        		if (  Configurator.isUpgrade(ConfiguratorPaidScreen.this) || m_upgrade )
            	{	
            		// next step: configurator complete
            		Configurator.configuratorComplete(ConfiguratorPaidScreen.this);
            		
            		// next step: main screen
            		intent = new Intent(ConfiguratorPaidScreen.this, MainActivity.class);
            	}
            	else
            	{
            		// next step: display "scan in progress" screen
            		intent = new Intent(ConfiguratorPaidScreen.this, ConfiguratorCompleteScreen.class);
            	} 
        		
        		// Stored rather than started, because the screen change waits for the admin
        		// request's result.
        		m_next = intent;
            	
        		// enable local features if LDP isn't already enabled
        		if ( !m_ldp )
        		{
        			AppPreferences.setBooleanPreference(ConfiguratorPaidScreen.this, "PREV_LOST_DEVICE_PWD_PROTECT", true);
        		}
        		
        		// enable device administrator
        		AppPreferences.setBooleanPreference(ConfiguratorPaidScreen.this, "PREF_DEVICE_ADMINISTRATOR_V2_CONFIGURED", true);
        		// the next screen opens once the device-admin step has answered (onActivityResult)
        		enableDeviceAdministrator();
        	}
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Only the request code is checked, so the next screen opens whether the user accepted or
    	// cancelled the admin request.
    	if ( requestCode == REQUEST_CODE_ENABLE_ADMIN )
    	{
    		ConfiguratorPaidScreen.this.startActivity(m_next != null ? m_next
    				: new Intent(ConfiguratorPaidScreen.this, ConfiguratorCompleteScreen.class));
    		// Finishing removes this screen from the back stack once the next one starts.
    		ConfiguratorPaidScreen.this.finish();
    	}
    }

    /**
     * Sends the system add-device-admin request for WrDeviceAdminReceiver, with an explanation
     * string shown to the user. Its answer arrives in onActivityResult under
     * REQUEST_CODE_ENABLE_ADMIN.
     */
    public void enableDeviceAdministrator()
    {
    	ComponentName devAdminReceiver = new ComponentName(this,
    			WrDeviceAdminReceiver.class);	
    	
    	Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    	// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity to the
    	// front instead of creating another one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminReceiver);
    	intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.ldp_device_admin_additional_info));
    	startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);       	
    }
    
    
}
