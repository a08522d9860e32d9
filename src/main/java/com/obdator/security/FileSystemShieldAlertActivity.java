/*
 * Shows the file shield alert for flagged files, either as a detailed single-file alert or as a
 * combined count alert when several paths matched. onCreate turns the intent's "path" and
 * "matches" extras into m_paths, which the quarantine and ignore listeners then act on. setupAlert
 * picks the layout from the size of that list. onActivityResult chains alerts: each result it
 * receives pops the first remaining path and opens a new single-file alert for it, shrinking
 * m_paths as it goes. Colors and wording depend on the definition category for one file, or on the
 * app-wide antivirus and PUA counts for several.
 */
package com.obdator.security;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.MalwareFoundFileList;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.MalwareIgnoreList;

import java.util.ArrayList;

public class FileSystemShieldAlertActivity extends WRBaseActivity 
{	
	/**
	 * Path of the single flagged file; it starts empty, but onCreate replaces it with the "path"
	 * extra, which may be null when only "matches" is sent.
	 */
	private String m_path = "";
	private String m_packageDisplayName;
	private String m_definitionID;
	private CustomLayouts.ThreatDetailsBox m_threatDetailsBox;
	
	/**
	 * Paths that the quarantine and ignore actions cover; onActivityResult removes entries from
	 * its front, so those actions only see paths not yet handed off.
	 */
	private ArrayList<String> m_paths;
	static ArrayList<MalwareFoundItem> pendingAlerts = new ArrayList<MalwareFoundItem>();
	
	private OnClickListener quarantineFiles = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.i("WebrootSecurity", "User selected Quarantine option for FS");
			// The launch is skipped when there is no path to send; unlike ignore, this listener
			// leaves the alert open.
			if (m_paths != null && m_paths.size() > 0)
			{
				Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
				
				intent.putExtra("action", 2);
				intent.putExtra("packagesToQuarantine", new ArrayList<String>());
				intent.putExtra("filesToQuarantine", m_paths);
				
				startActivity(intent);
			}
		}
	};
	
	private OnClickListener viewScanResults = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.i("WebrootSecurity", "User selected Quarantine option for FS");

			Intent intent = new Intent(getApplicationContext(), NewAvProtectionActivity.class);
			
			// Action 3 is sent with no package or file lists, unlike the quarantine action 2.
			intent.putExtra("action", 3);
			
			startActivity(intent);
		}
	};
	
	private OnClickListener ignore = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.i("WebrootSecurity", "User selected Ignore option for FS");

			// Only a ticked checkbox records anything: each path still in the malware-found file
			// list goes to the permanent ignore list and is reported with its category, and paths
			// no longer in that list are skipped. With the box unticked, the alert just clears the
			// ongoing notification and closes.
			if (m_checkboxes[0].isChecked())
			{
				for (String path : m_paths)
				{
					MalwareFoundItemFile fileItem = MalwareFoundFileList.getByFilePath(FileSystemShieldAlertActivity.this, path);
					if (fileItem != null)
					{
						MalwareIgnoreList.add(getApplicationContext(), fileItem);
						MobilePortalActivities.threatIgnoredActivity(FileSystemShieldAlertActivity.this, fileItem, fileItem.getDefMetadata(FileSystemShieldAlertActivity.this).getCategory());
					}
				}
			}
			
			WebrootNotificationManager.clearOngoingNotificationThenRefresh(FileSystemShieldAlertActivity.this);
			
			finish();
		}
	};
	
	private OnClickListener showDetails = new OnClickListener()
	{
		public void onClick(View v)
		{
			ImageView arrowImage = (ImageView)findViewById(R.id.exArrow);
			LinearLayout detailsBox = (LinearLayout)findViewById(R.id.exDetailsBox);
			
			// Toggles the details between hidden and shown, with the arrow pointing up while they
			// are visible.
			if (detailsBox.getVisibility() == View.GONE)
			{
				detailsBox.setVisibility(View.VISIBLE);
				arrowImage.setImageResource(R.drawable.arrow_up);
			}
			else
			{
				detailsBox.setVisibility(View.GONE);
				arrowImage.setImageResource(R.drawable.arrow_down);
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	m_path = getIntent().getExtras().getString("path");
    	m_paths = getIntent().getExtras().getStringArrayList("matches");
    	// An alert for one file may carry only "path": that file is the one to quarantine or ignore.
    	if (m_paths == null && m_path != null)
    	{
    		m_paths = new ArrayList<String>();
    		m_paths.add(m_path);
    	}
    	
    	setupAlert();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (m_paths != null && m_paths.size() > 0)
    	{
    		// Example: with m_paths [a, b], the first result opens an alert for a and leaves [b];
    		// the next opens one for b and leaves []; after that, results start nothing.
    		String path = m_paths.remove(0);
			Intent intent = new Intent(this, FileSystemShieldAlertActivity.class);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Only "path" is passed, so the chained alert takes the single-file branch.
			intent.putExtra("path", path);  

			startActivityForResult(intent, requestCode);
    	}
    }

    @Override 
    protected void onDestroy() 
    {
    	super.onDestroy();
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
    	// Looked up before the branch but used only in the single-file case; when it is null,
    	// nothing beyond the red status is set.
    	MalwareFoundItemFile item = MalwareFoundFileList.getByFilePath(this, m_path);
    	
        // Red is the default; only the PUA checks below switch the alert to yellow on gray.
        m_statusImage.setImageResource(R.drawable.statusred);
        this.getWindow().setBackgroundDrawableResource(R.drawable.bggradient_red);
    	
    	// One path, or no list at all, gets the detailed alert; an empty list, like two or more
    	// paths, falls through to the combined alert.
    	if (m_paths == null || m_paths.size() == 1)
    	{
    		if (item != null)
    		{
    	        m_definitionID = item.getDefinitionID();
    	        // For files, the displayed name is the full file path.
    	        m_packageDisplayName = item.getFilePath();
    	        DefinitionCategoryEnum category = getDefMetadata(getApplicationContext(), m_definitionID).getCategory();
    	        
		        if (category == DefinitionCategoryEnum.PUA ||
		        	category == DefinitionCategoryEnum.PUAAdSDK) 
		        {
			        m_statusImage.setImageResource(R.drawable.statusyellow);
			        this.getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
				    m_statusLines[0].setText(R.string.alert_file_shield_line1_single);
		        }
		        else
		        {
		        	m_statusLines[0].setText(R.string.alert_file_shield_line1_single_threat);
		        }
    	    	
		        // File Shield alerts show an ignore and a quarantine option
		        
		        TableRow row = (TableRow)findViewById(R.id.exThreatDetailsRow);
		        row.setVisibility(View.VISIBLE);
		        
		        m_threatDetailsBox = (CustomLayouts.ThreatDetailsBox)findViewById(R.id.exThreatDetailsBox);
		        m_threatDetailsBox.setParameters(
		        		m_packageDisplayName,
		        		NewMalwareItemDetailsBaseActivity.getMalwareName(getApplicationContext(), m_definitionID),
		        		getNameForCategory(getApplicationContext(), m_definitionID),
		        		NewMalwareItemDetailsBaseActivity.getDescriptionForCategory(getApplicationContext(), m_definitionID),
		        		showDetails);
		        
    	        m_statusTitle.setText(R.string.alert_file_shield_status);
    	        m_statusLines[1].setVisibility(View.GONE);
    	
    	        m_buttons[0].setText(R.string.alert_file_shield_button1_single);
    	        m_buttons[0].setVisibility(View.VISIBLE);
    	        m_buttons[0].setOnClickListener(quarantineFiles);
    	        
    	        m_buttons[1].setText(R.string.alert_file_shield_button2);
    	        m_buttons[1].setVisibility(View.VISIBLE);
    	        m_buttons[1].setOnClickListener(ignore);
    	        
                m_checkboxes[0].setText(R.string.alert_file_shield_checkbox1_single);
                m_checkboxes[0].setChecked(false);
                m_checkboxes[0].setVisibility(View.VISIBLE);
    		}

    	}
    	else
    	{
	    	// When there are multiple files, we always show the combined Antivirus alert
	    	// 
	        int avThreatCount = AppStateManager.getAntivirusThreatCount(getApplicationContext());
	        int puaThreatCount = AppStateManager.getPUAThreatCount(getApplicationContext());
	        // The combined alert counts threats app-wide through AppStateManager rather than
	        // counting the paths in m_paths.
	        int totalThreatCount = avThreatCount + puaThreatCount;
	        
	        // When we have only pua's - the color is grey.  When we have any threats we change to red.
	        //
	        if (avThreatCount == 0 && puaThreatCount > 0)
	        {
        	    m_statusImage.setImageResource(R.drawable.statusyellow);
    	        this.getWindow().setBackgroundDrawableResource(R.drawable.bggradient_gray);
	        }
	        
	        // File Shield alerts show an ignore and a quarantine option
	        
	        m_statusTitle.setText(R.string.alert_file_shield_status);
	        Resources res = getResources();
	        // Example: 2 antivirus and 1 PUA threat keep red and use the threat wording with 3; 0
	        // antivirus and 3 PUA threats switch to yellow on gray and use the plain wording with
	        // 3.
	        if (avThreatCount > 0)
	        {
		        m_statusLines[0].setText(String.format(res.getString(R.string.alert_file_shield_line1_threat), totalThreatCount));
	        }
	        else
	        {
		        m_statusLines[0].setText(String.format(res.getString(R.string.alert_file_shield_line1), totalThreatCount));
	        }
	        m_statusLines[1].setVisibility(View.GONE);

	        // In the combined alert, button 1 opens the results and the ignore action moves to
	        // button 2.
	        m_buttons[1].setText(R.string.alert_file_shield_button_view_results);
	        m_buttons[1].setVisibility(View.VISIBLE);
	        m_buttons[1].setOnClickListener(viewScanResults);

	        m_buttons[0].setText(R.string.alert_file_shield_button1);
	        m_buttons[0].setVisibility(View.VISIBLE);
	        m_buttons[0].setOnClickListener(quarantineFiles);

	        m_buttons[2].setText(R.string.alert_file_shield_button2);
	        m_buttons[2].setVisibility(View.VISIBLE);
	        m_buttons[2].setOnClickListener(ignore);
	        
            // Unticked each time the alert is built, so ignoring adds nothing to the permanent
            // list unless the user ticks it again.
            m_checkboxes[0].setText(R.string.alert_file_shield_checkbox1);
            m_checkboxes[0].setChecked(false);
	        m_checkboxes[0].setVisibility(View.VISIBLE);
    	}
    }
};
