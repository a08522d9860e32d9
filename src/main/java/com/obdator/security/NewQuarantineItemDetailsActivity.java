/*
 * Shows one quarantined threat, taken from a static item set before launch, and lets the user
 * restore it or delete it. Restore hands the item to Quarantine.startRestore with this activity as
 * the RestoreDelegate. The delegate callbacks post Runnables to the handler; these re-enable the
 * restore button and then finish, show a failure dialog, or offer to turn the unknown-sources
 * setting back off. Restoring an installed app first needs the unknown-sources install setting,
 * and may detour through the system settings screen. installApp blocks its calling thread on
 * m_signal until the installer returns (request code 1) or the failure dialog is dismissed.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineItem;
import com.obdator.engine.RestoreDelegate;

import java.util.ArrayList;

public class NewQuarantineItemDetailsActivity extends NewMalwareItemDetailsBaseActivity implements RestoreDelegate
{
    /**
     * Static, so it must be set through setItem before the activity starts; the button handlers
     * and onCreate skip their work when it is null.
     */
    private static QuarantineItem m_item = null;
    /**
     * Set by restoreFailure before its dialog is posted, and cleared at the start of each restore.
     * restoreComplete uses it to decide whether to finish, and the failure dialog shows its
     * localized message.
     */
    Exception m_restoreFailure;
    /**
     * Becomes true once the user is sent to the application settings screen from a dialog. After a
     * successful restore it makes restoreComplete offer to switch the setting back off instead of
     * finishing.
     */
    boolean m_unknownSourcesDisabled = false;
    
    /**
     * Monitor and flag that release installApp. The flag is cleared before the installer starts,
     * then set with notify when request code 1 returns or when the failure dialog's OK is pressed.
     */
    Object m_signal = new Object();
    boolean m_signalled = false;
    Object m_scanSignal = new Object();
		
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
      
        m_topButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (m_item != null)
            	{
                    boolean installedApp = (m_item.getMalwareFoundType() == MalwareFoundType.InstalledApp);

                    // Files restore without the check. For an installed app, a false result means
                    // a dialog is now showing, and the restore waits for the user's choice there.
                    if (!installedApp || checkUnknownSourcesSetting())
            		    restore();
            	}
            }
        });
        
        m_bottomButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
	          	if (m_item != null)
	        	{
	          		// Deletes with no confirmation and closes the screen whatever delete returns.
	          		Quarantine.delete(m_item);
	           		
	          		finish();
	        	}	  
	        }
        });
      	
        m_topButton.setText(getText(R.string.quarantine_restore_item));
        m_bottomButton.setText(getText(R.string.quarantine_delete_item));
        
        if (m_item != null)
        {
            TextView catTextView = (TextView) findViewById(R.id.threatDetailCategory);
            catTextView.setVisibility(View.VISIBLE);
            catTextView.setText(WRBaseActivity.getNameForCategory(getApplicationContext(), m_item.getDefinitionID()));
            
        	setTitleAndDescription(this, m_item.getDefinitionID());
        	
            if (m_item.getMalwareFoundType() == MalwareFoundType.File)
            {
            	m_subTitle.setText(m_item.getOriginalFilePath());
            }
            else
            {
            	m_subTitle.setText(m_item.getPackageDisplayName() + "\n" + m_item.getPackageName());
            }
            
            if (m_item.getIcon() != null)
            {
                m_image.setImageDrawable(m_item.getIcon());
            }
            else
            {
                m_image.setImageResource(R.drawable.file);
            }
        }    
        
        setupBreadCrumbs();
        
        boolean restore = false;
        
        // Only on first creation, so a recreated activity (for example after rotation, when
        // savedInstanceState is non-null) does not start a second restore from the same launch
        // extra.
        if (savedInstanceState == null && getIntent().hasExtra("restore"))
        {
        	restore = true;
        }

        if (restore && m_item != null)
        {
            boolean installedApp = (m_item.getMalwareFoundType() == MalwareFoundType.InstalledApp);

            if (!installedApp || checkUnknownSourcesSetting()) {
                restore();
            }
    	}
   }
    
    private void setupBreadCrumbs()
    {
		CustomLayouts.BreadCrumbs breadCrumbs = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatDetailTopBand);
		breadCrumbs.setParameters(
								R.string.item_details_title,
								R.string.back,
								R.drawable.ic_menu_back,
								createActivityFinishListener() );
	}
    
    private void restore()
    {
		  Flurry.onEvent("Antivirus: User Initiated Restore");
		    
          // Stays disabled until restoreComplete or restoreFailure runs on the handler, so a
          // second tap cannot start another restore. Clearing m_restoreFailure keeps an earlier
          // failure from changing how the next completion is handled.
          m_topButton.setEnabled(false);
          m_restoreFailure = null;

          // startRestore takes a list; here it holds just the one item, and this activity is
          // passed as both context and delegate.
          ArrayList<QuarantineItem> toRestore = new ArrayList<QuarantineItem>();
          toRestore.add(m_item);
          
          Quarantine.startRestore(this, this, toRestore);
}

    
    /**
     * Called before this activity is started; the list screen sets it both for plain viewing and
     * for launches that carry the restore extra.
     */
    synchronized public static void setItem(QuarantineItem item)
    {
        m_item = item;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 is the package installer started by installApp, 2 is the settings
        // screen opened to enable unknown sources, and 3 is the settings screen opened after a
        // successful restore.
        switch (requestCode)
        {
        // Whatever the result code, this wakes the thread waiting in installApp.
        case 1:
        	synchronized (m_signal)
        	{
            	m_signalled = true;
            	m_signal.notify();
        	}
            
        	break;

        case 2:
          // Re-reads the setting. If it is still off, checkUnknownSourcesSetting shows its dialog
          // again instead of restoring.
          if (checkUnknownSourcesSetting())
          {
              Log.d("WebrootSecurity", "Unknown Sources now enabled");
              restore();
          }
          else
          {
              Log.d("WebrootSecurity", "Unknown Sources NOT enabled");
          }
        	
          break;
            
        case 3:
    	    // Returning from the lock-down detour ends the screen, as restoreComplete would
    	    // otherwise have done.
    	    finish();
    	    break;
        }
    }
  
    /**
     * Returns true only when installs from unknown sources are allowed or the setting is missing.
     * When the setting is off, it shows a dialog and returns false. For one network operator the
     * dialog offers only cancel, which closes the screen; otherwise it also offers a settings
     * button that leads to a retry through request code 2.
     */
    private boolean checkUnknownSourcesSetting()
    {
        boolean result = false;
        
        try
        {
            if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) != 0)
            {
                result = true;
            }
            else
            {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                
                // The operator name comparison ignores case; only that one operator gets the
                // cancel-only dialog.
                if (tm.getNetworkOperatorName().equalsIgnoreCase("AT&T"))
                {
                    Log.d("WebrootSecurity", "Installing from Unknown Sources not enabled on AT&T device");
                
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    
                    dlg.setTitle(R.string.restoring_att_disallows_nonmarket_app_install_title);
                    dlg.setMessage(R.string.restoring_att_disallows_nonmarket_app_install_message);
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                  
                    dlg.create().show();                
                }
                else
                {
                    Log.d("WebrootSecurity", "Installing from Unknown Sources not enabled.  User being prompted to enable setting.");
                    
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    
                    dlg.setTitle(R.string.restoring_nonmarket_app_installation_disabled_title);
                    dlg.setMessage(R.string.restoring_nonmarket_app_installation_disabled_message);
                    dlg.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.d("WebrootSecurity", "Going to Application Settings screen");
                            
                            // Prompt user to enable unknown sources option
                            m_unknownSourcesDisabled = true;
                            // Request code 2 makes onActivityResult check the setting again and
                            // restore if it is now on.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                            startActivityForResult(intent, 2);
                        }
                    });
                    dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.d("WebrootSecurity", "User cancelled restore");
                            finish();
                        }
                    });
                  
                    dlg.create().show();                
                }
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
            // A missing setting is treated as allowing the install, so the caller goes ahead with
            // the restore.
            result = true;
        }
        
        return result;
    }
    
    /**
     * Shown only after a successful restore that needed the settings detour. The settings button
     * uses request code 3, so returning from settings finishes the screen; "not now" finishes at
     * once.
     */
    private void promptToLockDownUnknownSourcesSetting()
    {
        Log.d("WebrootSecurity", "Restore successful, user prompted to reset Unknown Sources settings");
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        
        dlg.setTitle(R.string.restoring_success_title);
        dlg.setMessage(R.string.restoring_success_message);
        dlg.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.d("WebrootSecurity", "Going to Application Settings screen");
                
                // Prompt user to disable unknown sources option
                m_unknownSourcesDisabled = true;
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                startActivityForResult(intent, 3);
            }
        });
        dlg.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.d("WebrootSecurity", "User declined to reset Unknown Sources setting");

                finish();
            }
        });
      
        // show can throw if the activity is going away; the error is logged and the screen is left
        // as it is.
        try
        {
            dlg.create().show();    
        }
        catch (Exception e)
        {
        	Log.e("WebrootSecurity", "promptToLockDownUnknownSourcesSetting failed, AlertDialog exception due to user navigating away from activity", e);
        }
    }

    /**
     * Posted after a restore with no failures, or one where no failure was recorded.
     */
    private Runnable restoreComplete = new Runnable() 
    {
        public void run() 
        {
        	m_topButton.setEnabled(true);
            
            if (m_unknownSourcesDisabled)
            {
                promptToLockDownUnknownSourcesSetting();
            }
            else
            {
            	finish();
            }
        }
    };


    /**
     * Posted by restoreFailure. The message fills a format string with the item's display name for
     * an app, or its original path for a file, followed by m_restoreFailure's localized message.
     * For example, an app named X failing with message Y yields the application format filled with
     * X then Y.
     */
    private Runnable restoreFailure = new Runnable() 
    {
        public void run() 
        {
        	m_topButton.setEnabled(true);
            
        	AlertDialog alertDialog = new AlertDialog.Builder(NewQuarantineItemDetailsActivity.this).create();
        	alertDialog.setTitle(getResources().getString(R.string.restoring_failed_title));
        	
        	if (m_item.getMalwareFoundType() == MalwareFoundType.InstalledApp) 
        	{
        		alertDialog.setMessage(String.format(getResources().getString(R.string.restoring_failed_message_application), m_item.getPackageDisplayName(), m_restoreFailure.getLocalizedMessage()));
        	} else
        	{
        		alertDialog.setMessage(String.format(getResources().getString(R.string.restoring_failed_message_file), m_item.getOriginalFilePath(), m_restoreFailure.getLocalizedMessage()));
        	}
        	
        	alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			// Pressing OK also releases a thread waiting in installApp, so that wait ends
        			// after a failure too.
        			synchronized (m_signal)
        			{
        				m_signalled = true;
        				m_signal.notify();
        			}
        		}});
        	alertDialog.show();        	
        }
    };


    // -----------------------------------------------------------------------  
    // RestoreDelegate implementation
    // -----------------------------------------------------------------------  

    @Override
	public void restoreStart()
    {
	}

	@Override
	public void restoreProgressUpdate(MalwareFoundType itemType, String itemDescription, int progressPercent)
	{
	}

	@Override
	public void restoreComplete(int failures) 
	{
	    // Only a fully successful restore passes the item and its definition category to
	    // MobilePortalActivities.threatIgnoredActivity.
	    if (failures == 0) {
            MobilePortalActivities.threatIgnoredActivity(this, m_item, m_item.getDefMetadata(this).getCategory());
    	}

		// A failure dialog posted by restoreFailure stays up: the screen is not finished under it.
		if (failures == 0 || m_restoreFailure == null)
			getHandler().post(restoreComplete);
	}

	@Override
	public boolean restoreFailure(QuarantineItem item, Exception e) 
	{
		// Stored before posting so that the failure Runnable reads this exception when it runs on
		// the handler.
		m_restoreFailure = e;
		getHandler().post(restoreFailure);
		
		return true;
	}

	@Override
	public void installApp(String filePath, QuarantineItem quarantineItem) 
	{
		// Hands the package file to the system installer through a file URI with the
		// package-archive MIME type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("file://" + filePath);
		intent.setDataAndType(data, "application/vnd.android.package-archive");					
		// Cleared before launching, so a signal left over from an earlier install cannot end this
		// wait early.
		synchronized(m_signal)
		{
			m_signalled = false;
		}
		startActivityForResult(intent, 1);
		
    	try 
	    {
			synchronized(m_signal)
			{
				// Loops because wait can return without a notify. An interrupt ends the wait, and
				// the method returns as if the install had finished.
				while (!m_signalled)
				{
					m_signal.wait();
				}
			}
    	}
	    catch (InterruptedException e)
	    {
	    }
	}
}
