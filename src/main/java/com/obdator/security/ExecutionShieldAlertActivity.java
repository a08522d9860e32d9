/*
 * Shows a blocking alert for an installed app flagged by execution shield, lets the user
 * quarantine or ignore it, and closes itself once the app is no longer in the malware-found list.
 * onCreate and onNewIntent take the definition ID from the incoming intent, while setupAlert reads
 * the package name and display name through getIntent. That is why onNewIntent calls setIntent
 * before setupAlert next runs. setupAlert runs from both onCreate and onResume. m_packageName
 * carries the last alerted package between runs so that a repeated alert is not reported twice.
 * Both button listeners finish the activity after acting.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TableRow;

import com.obdator.engine.ActiveProtection;
import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareIgnoreList;
import com.obdator.engine.TemporaryMalwareIgnoreList;

import java.util.ArrayList;

public class ExecutionShieldAlertActivity extends WRBaseActivity 
{
	/**
	 * Package of the app currently shown; null until the first setupAlert, then compared
	 * case-insensitively against each new intent's package to decide whether to report a new
	 * detection.
	 */
	private String m_packageName;
	
	private String m_definitionID;
	
	/**
	 * Hands the single package to NewAvProtectionActivity with action 2 and an empty file list,
	 * then calls ActiveProtection.allowExecution(false) and closes the alert.
	 */
	private OnClickListener quarantineApps = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.i("WebrootSecurity", "User selected Quarantine option for ES");
			ArrayList<String> apps = new ArrayList<String>();
			apps.add(m_packageName);
			
			Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
			
			intent.putExtra("action", 2);
			intent.putExtra("packagesToQuarantine", apps);
			intent.putExtra("filesToQuarantine", new ArrayList<String>());
			
			startActivity(intent);
			
			ActiveProtection.allowExecution(false);
			finish();
		}
	};
	
	private OnClickListener ignore = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.i("WebrootSecurity", "User selected Ignore option for ES");
			
			MalwareFoundItemApp appItem = MalwareFoundAppList.getByPackageName(ExecutionShieldAlertActivity.this, m_packageName);
			// When the package is no longer in the malware-found list, nothing is recorded and
			// allowExecution is not called, but the alert still closes.
			if (appItem != null)
			{
				// A ticked checkbox adds the app to the persistent ignore list and reports it with
				// the definition's category; otherwise only the package name goes to the temporary
				// ignore list.
				if (m_checkboxes[0].isChecked())
				{
					MalwareIgnoreList.add(getApplicationContext(), appItem);
					MobilePortalActivities.threatIgnoredActivity(getApplicationContext(), appItem, appItem.getDefMetadata(ExecutionShieldAlertActivity.this).getCategory());
				}
				else
				{
					TemporaryMalwareIgnoreList.add(getApplicationContext(), appItem.getPackageName());
				}
				
				ActiveProtection.allowExecution(true);
			}
			finish();
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	Bundle extras = getIntent().getExtras();
    	m_definitionID = extras.getString("definitionId");

    	m_buttons[1].setOnClickListener(ignore);
    	
    	setupAlert();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// The listener and the whole alert are re-applied on each resume, which also picks up an
    	// intent delivered through onNewIntent.
    	m_buttons[1].setOnClickListener(ignore);
    	
    	setupAlert();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	
    	Bundle extras = intent.getExtras();
    	m_definitionID = extras.getString("definitionId");
    	
    	// setupAlert reads packageName and packageDisplayName through getIntent, so the new intent
    	// must replace the old one before onResume runs setupAlert again.
    	setIntent(intent);
    }    
    
    @Override
    protected int getNumberOfVisibleStatusLines()
    {
    	return 2;
    }
    
	@Override
	protected int getNumberOfVisibleButtons() 
	{
		return 2;
	}
    
    @Override
    protected int getNumberOfVisibleCheckboxes()
    {
    	return 1;
    }
    
    @Override 
    public void onBackPressed() 
    {
    	// Do nothing (we don't want the user to be able to dismiss the alert window using
    	// the hardware back button).
    }
    
    @SuppressWarnings("deprecation")
	private void setupAlert()
    {
        DefinitionCategoryEnum category = getDefMetadata(getApplicationContext(), m_definitionID).getCategory();
         
        // The PUA and PUAAdSDK categories get the yellow icon on a gray background; every other
        // category gets red.
        if (category == DefinitionCategoryEnum.PUA ||
        	category == DefinitionCategoryEnum.PUAAdSDK) 
        {
	        m_statusImage.setImageResource(R.drawable.statusyellow);
	        this.getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);	
        }
        else
        {
	        m_statusImage.setImageResource(R.drawable.statusred);
	        this.getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
    	            	
        }
    	
    	String newPackageName = getIntent().getExtras().getString("packageName");
    	String packageDisplayName = getIntent().getExtras().getString("packageDisplayName");
    	
    	// Avoid double logging (from repeated messages) when an alert still exists from previous message
    	//
    	if (null == m_packageName || !m_packageName.equalsIgnoreCase(newPackageName))
    	{
        	MobilePortalActivities.executionShieldDetectionActivity(getApplicationContext(), packageDisplayName, newPackageName, category);
    	}
    	// Updated only after the check, so the comparison always sees the previous alert's
    	// package: a first alert for com.a logs because the field is null, a second for COM.A does
    	// not, and a later one for com.b logs again.
    	m_packageName = newPackageName;
    	
        m_statusTitle.setText(R.string.alert_execution_shield_status);
        m_statusLines[0].setText(R.string.alert_execution_shield_line1);
        m_statusLines[1].setVisibility(View.GONE);
        
        m_buttons[0].setText(R.string.alert_execution_shield_button1);
        m_buttons[0].setOnClickListener(quarantineApps);
        m_buttons[0].setVisibility(View.VISIBLE);

        m_buttons[1].setText(R.string.alert_execution_shield_button2);
        m_buttons[1].setVisibility(View.VISIBLE);

        m_checkboxes[0].setText(R.string.alert_execution_shield_checkbox1);
        m_checkboxes[0].setVisibility(View.VISIBLE);
        // Unticked on every setup so that a choice made for one alert does not carry over into
        // Ignore for the next.
        m_checkboxes[0].setChecked(false);
        
        TableRow row = (TableRow)findViewById(R.id.exThreatDetailsRow);
        row.setVisibility(View.VISIBLE);
        
        CustomLayouts.ThreatDetailsBox box = (CustomLayouts.ThreatDetailsBox)findViewById(R.id.exThreatDetailsBox);
        box.setParameters(
        		packageDisplayName,
        		NewMalwareItemDetailsBaseActivity.getMalwareName(getApplicationContext(), m_definitionID),
        		getNameForCategory(getApplicationContext(), m_definitionID),
        		NewMalwareItemDetailsBaseActivity.getDescriptionForCategory(getApplicationContext(), m_definitionID),
        		showDetails);
        
        // Checked last, after the views are filled, so an app that has left the malware-found list
        // closes the alert on the next create or resume.
        MalwareFoundItemApp appToRemove = MalwareFoundAppList.getByPackageName(this, m_packageName);
        if (appToRemove == null)
        {
        	// This app is not in the MalwareFound list
        	// Remove ourselves from the display because we no longer have anything to show
        	//
        	finish();
        }
    }
};
