/*
 * Shows the details of one malware scan hit and lets the user remove or ignore it, returning a
 * result code to the launching activity. The item arrives through the static m_item, which setItem
 * fills before launch, not through the intent. Removing a file returns RESULT_QUARANTINE for the
 * caller to handle, while removing an app starts quarantine here. Quarantine calls back into
 * uninstallApp, which opens the system uninstall screen and blocks on m_uninstallSignal until
 * onActivityResult wakes it. It then checks whether the package is gone and finishes with a
 * success or failure code.
 */
package com.obdator.security;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.MalwareIgnoreList;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineDelegate;
import com.obdator.engine.QuarantineItem;

import java.util.ArrayList;

public class NewScanResultsItemDetailsActivity extends NewMalwareItemDetailsBaseActivity implements QuarantineDelegate
{
	/**
	 * Static hand-off slot read in onCreate and both button handlers; it is cleared when app
	 * quarantine starts, so later taps do nothing.
	 */
	private static MalwareFoundItem m_item = null;
	/**
	 * Monitor shared by uninstallApp, which waits on it, and onActivityResult, which notifies it.
	 */
	private static Object m_uninstallSignal = new Object();
	private CheckBox m_checkBox;
	
	public static final int RESULT_QUARANTINE = 1;
	public static final int RESULT_IGNORE = 2;
	
	// The app could not be uninstalled for some reason
	public static final int RESULT_QUARANTINED_APP_FAILURE = 3; 
	
	// The app was successfully uninstalled
	public static final int RESULT_QUARANTINED_APP_SUCCESS = 4; 

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		m_checkBox = (CheckBox)findViewById( R.id.threatDetailCheckbox );
		
		m_topButton.setText( getText( R.string.av_results_remove_item ));
		m_topButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( m_item != null )
				{
					// App items are quarantined here; file items go back to the caller with
					// RESULT_QUARANTINE.
					if ( m_item instanceof MalwareFoundItemApp )
					{
						Flurry.onEvent( "Antivirus: User Initiated Quarantine" );
						ArrayList<MalwareFoundItem> toQuarantine = new ArrayList<MalwareFoundItem>();
						// getItem is read before m_item is nulled, so the list holds the item.
						toQuarantine.add( getItem() );
						m_item = null;
						Quarantine.startQuarantine( NewScanResultsItemDetailsActivity.this, NewScanResultsItemDetailsActivity.this, toQuarantine );
					}
					else
					{
						Intent intent = getIntent();
						setResult( RESULT_QUARANTINE, intent );
						finish();
					}
				}
			}
		});

		m_bottomButton.setText( getText( R.string.av_results_ignore_item ));
		m_bottomButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( m_item != null )
				{
					// Only a checked box adds the item to the persistent ignore list and reports
					// it; either way the caller receives RESULT_IGNORE.
					if ( m_checkBox.isChecked() )
					{
						MalwareIgnoreList.add( getApplication(), m_item );
						
						//Report the ignored threat to the mobile portal.
						MobilePortalActivities.threatIgnoredActivity( getApplicationContext(), m_item, m_item.getDefMetadata( NewScanResultsItemDetailsActivity.this ).getCategory() );
					}
					Intent intent = getIntent();
					setResult( RESULT_IGNORE, intent );
					finish();
				}
			}
		});
		
		m_checkBox.setVisibility( View.VISIBLE );
		m_checkBox.setText( R.string.scan_results_always_ignore_caption );

		// With no item set, the screen shows only the buttons and breadcrumbs.
		if ( m_item != null )
		{
			setTitleAndDescription( this, m_item.getDefinitionID() );

			TextView catTextView = (TextView)findViewById( R.id.threatDetailCategory );
			catTextView.setVisibility( View.VISIBLE );
			catTextView.setText( WRBaseActivity.getNameForCategory( getApplicationContext(), m_item.getDefinitionID()) );

			if ( m_item.getMalwareFoundType() == MalwareFoundType.File )
			{
				MalwareFoundItemFile file = (MalwareFoundItemFile)m_item;
				m_subTitle.setText( file.getFilePath() );
				m_image.setImageResource( R.drawable.file );
			}
			else
			{
				// Every type other than File is cast to an app item.
				MalwareFoundItemApp app = (MalwareFoundItemApp)m_item;
				m_subTitle.setText( app.getDisplayName() + "\n" + app.getPackageName() );
				// Falls back to the file icon when the app has no icon.
				if ( app.getIcon() != null )
				{
					m_image.setImageDrawable( app.getIcon() );
				}
				else
				{
					m_image.setImageResource( R.drawable.file );
				}
			}
		}
		
		setupBreadCrumbs();
	}

	private void setupBreadCrumbs()
	{
		((CustomLayouts.BreadCrumbs)findViewById( R.id.threatDetailTopBand )).setParameters( R.string.item_details_title, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener() );
	}
	
	/**
	 * Synchronized on the class, although onCreate and the click handlers read the field directly.
	 */
	public synchronized static void setItem( MalwareFoundItem item )
	{
		m_item = item;
	}
	
	public synchronized static MalwareFoundItem getItem()
	{
		return m_item;
	}
	
	private boolean packageStillInstalled( String packageName )
	{
		//Determine if this item is still installed
		PackageInfo installedPackageInfo = null;
		try
		{
			// Flags 0 asks only for basic package info; whether the lookup throws is all that
			// matters here.
			installedPackageInfo = getPackageManager().getPackageInfo( packageName, 0 );
		}
		catch ( PackageManager.NameNotFoundException e )
		{	
			//This package doesn't exist!
		}

		//Return result
		return ( installedPackageInfo != null );
	}
	
	@Override
	public void quarantineStart( ) { }

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Wakes a waiting uninstallApp when the uninstall screen returns, for any request code and
		// result code.
		synchronized( m_uninstallSignal )
		{
			m_uninstallSignal.notify();
		}
	}

	@Override
	public boolean quarantineFailure( MalwareFoundItem item, Exception exception )
	{
		return false;
	}
	
	@Override
	public void quarantineProgressUpdate( MalwareFoundType itemType, String itemDescription, int progressPercent ) { }
	
	@Override
	public void quarantineComplete( int failures ) { }
	
	/**
	 * Returns true only when the package is no longer installed after the uninstall step.
	 */
	@Override
	public boolean uninstallApp( final MalwareFoundItemApp app, QuarantineItem quarantineItem )
	{
		//Uninstall the quarantined app
		Log.d( "WebrootSecurity", String.format( "Uninstalling app %s(%s)", app.getDisplayName(), app.getPackageName() ) );

		//Now initiate a uninstall.

		String packageName = app.getPackageName();

		// If the package is already gone, no uninstall screen is shown and the outcome counts as
		// success.
		boolean packageInstalled = packageStillInstalled( packageName );
		if ( packageInstalled )
		{
			Intent intent = new Intent( Intent.ACTION_DELETE );
			Uri data = Uri.fromParts( "package", packageName, null );
			intent.setData( data );
			// The result code is never inspected; success is judged by checking the package again
			// below.
			startActivityForResult( intent, 1 );
			Log.d( "WebrootSecurity", "Waiting for an uninstall activity signal..." );
			try
			{
				synchronized( m_uninstallSignal )
				{
					// Blocks until onActivityResult, which is delivered on the UI thread, calls
					// notify, so this method must run off the UI thread; an interrupt also ends
					// the wait.
					m_uninstallSignal.wait();
				}
			}
			catch (InterruptedException e)
			{
				//Do Nothing
			}
			Log.d( "WebrootSecurity", "Done waiting for the uninstall activity signal. Continue..." );
		}

		packageInstalled = packageStillInstalled( packageName );
		if ( packageInstalled )
		{
			//Delete the quarantine item.
			Log.d( "WebrootSecurity", String.format( "Uninstall failed (or user cancelled uninstall) for app %s (%s)", app.getDisplayName(), app.getPackageName() ) );
			// The app is still installed, so its quarantine record is deleted if one was passed
			// in.
			if ( quarantineItem != null )
			{
				Quarantine.delete( quarantineItem );
			}
			// setResult and finish are posted to the handler because this method runs off the UI
			// thread.
			getHandler().post( new Runnable() {
				@Override
				public void run( ) {
					Intent intent = getIntent();
					setResult( RESULT_QUARANTINED_APP_FAILURE, intent );
					finish();
				}
			});
			return false;
		}
		else
		{
			Log.d( "WebrootSecurity", String.format( "Uninstall succeeeded for app %s (%s)", app.getDisplayName(), app.getPackageName() ) );
			
			//Report the quarantined threat to the mobile portal.
			MobilePortalActivities.threatQuarantinedActivity( this, app.getDisplayName(), app.getPackageName(), app.getDefMetadata( this ).getCategory() );
			
			getHandler().post( new Runnable() {
				@Override
				public void run( ) {
					Intent intent = getIntent();
					setResult( RESULT_QUARANTINED_APP_SUCCESS, intent );
					finish();
				}
			});
			return true;
		}
	}
}
