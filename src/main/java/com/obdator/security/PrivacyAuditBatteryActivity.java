/*
 * Shows battery readings and a list of apps ranked by their share of total battery drain.
 * BatteryState calls stateChanged while this activity is registered as its delegate, from onResume
 * until onPause. Each call shows an "updating" state at once, then a worker thread turns the drain
 * map into localSipperClass rows and posts them back through runOnUiThread, where refreshUI
 * installs a new EfficientAdapter and sizes the list to its rows. The first button opens a dialog
 * that follows the same two-step path for a current-usage snapshot through refreshDialog. The
 * static package manager set in onCreate is what localSipperClass uses to turn package names into
 * app labels.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class PrivacyAuditBatteryActivity extends BaseActivity implements BatteryState.BatteryWatcherDelegate {

	/**
	 * Static so that localSipperClass constructors running on the worker threads can reach it
	 * without an activity reference.
	 */
	private static PackageManager m_packageManager;
	private TextView m_statsText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.privacy_audit_battery );
		
		setupBreadCrumbs();
		setupButtonBar();
		setupStatusBar();
		
	    m_statsText = (TextView) findViewById(R.id.privacyAuditBatteryStatsText);
		// Must be set before any stateChanged call, because row construction reads it; otherwise
		// each lookup throws and the row keeps the raw package name.
		m_packageManager = getPackageManager();
	}
	
	protected void onPause() {
		// Clearing the delegate before pausing stops drain refreshes while the screen is not
		// shown; onResume registers it again.
		BatteryState.setDelegate(null);
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
		BatteryState.setDelegate(this);
	}
	
	/**
	 * Switches the screen to the updating state first, so old rows are not shown while the worker
	 * collects new figures; the worker itself touches no views.
	 */
	public void stateChanged() {
		// Refresh UI
		refreshUI(true, null, 0.0);
		
		// Get battery stats
		new Thread(){
			public void run() {
				final TreeMap<Double, String> sippers = BatteryStats.getStats_Sippers();
				final ArrayList<localSipperClass> sipperList;
				// A null map becomes an empty list, so the adapter shows zero rows rather than
				// holding null.
				if ( sippers == null ) {
					sipperList = new ArrayList<localSipperClass>(0);
				}
				else {
					sipperList = new ArrayList<localSipperClass>(sippers.size());
					// Rows follow the map's key order.
					for ( Map.Entry<Double, String> ent : sippers.entrySet() ) {
						// Each map key is a drain value and each value is a package name, so two
						// apps with exactly the same drain share one key and only one of them
						// appears here.
						sipperList.add(new localSipperClass( ent.getValue(), ent.getKey() ));
					}
				}
				// The total is the denominator for every row's percentage.
				final double totalDrain = BatteryStats.getStats_TotalPower();
				
				// Update UI
				PrivacyAuditBatteryActivity.this.runOnUiThread( new Runnable() {
					public void run() {
						refreshUI( false, sipperList, totalDrain );	
					}
				});
			}
		}.start();
	}
	
	@SuppressWarnings("unchecked")
	private void refreshUI( boolean updating, ArrayList<localSipperClass> sipperList, double totalDrain ) {
		// Without a battery, all six fields show the same no-battery text.
		if (BatteryState.isBatteryPresent()) {
			((TextView) findViewById(R.id.batteryMonitorCharge)).setText(BatteryState.getLevel());
			((TextView) findViewById(R.id.batteryMonitorHealth)).setText(BatteryState.getHealth());
			((TextView) findViewById(R.id.batteryMonitorStatus)).setText(BatteryState.getStatus());
			((TextView) findViewById(R.id.batteryMonitorTemperature)).setText(BatteryState.getTemperature());
			((TextView) findViewById(R.id.batteryMonitorType)).setText(BatteryState.getTechnology());
			((TextView) findViewById(R.id.batteryMonitorVoltage)).setText(BatteryState.getVoltage());
		} else {
			((TextView) findViewById(R.id.batteryMonitorCharge)).setText(R.string.battery_monitor_no_battery);
			((TextView) findViewById(R.id.batteryMonitorHealth)).setText(R.string.battery_monitor_no_battery);
			((TextView) findViewById(R.id.batteryMonitorStatus)).setText(R.string.battery_monitor_no_battery);
			((TextView) findViewById(R.id.batteryMonitorTemperature)).setText(R.string.battery_monitor_no_battery);
			((TextView) findViewById(R.id.batteryMonitorType)).setText(R.string.battery_monitor_no_battery);
			((TextView) findViewById(R.id.batteryMonitorVoltage)).setText(R.string.battery_monitor_no_battery);
		}
		
		ListView lv = (ListView) findViewById(R.id.SipperListView);
		if ( updating ) {
			// Removing the adapter and hiding the list keeps stale rows out of view until the
			// worker posts its result.
			lv.setAdapter(null);
			lv.setVisibility(View.GONE);
			m_statsText.setText(R.string.privacy_audit_battery_stats_updating);
		}
		else {
			m_statsText.setText(R.string.privacy_audit_battery_stats_subtitle);
			lv.setVisibility(View.VISIBLE);
			// The list is sized to its full content height, so every row is laid out at once and
			// scrolling is left to the scroll view that resizeListAndFlingToTop flings.
			lv.setAdapter(new EfficientAdapter(sipperList, totalDrain));
			resizeListAndFlingToTop( lv );
		}
	}
	
	/**
	 * Measures each row at a width no wider than the list and an unspecified height, then adds one
	 * divider between each pair of rows. Example: 3 rows of 40 px with 2 px dividers give 120 + 2
	 * × 2 = 124 px; with no rows, Math.max gives zero dividers and a height of 0.
	 */
	private void resizeListAndFlingToTop( ListView listView ) {
		ListAdapter adapter = listView.getAdapter(); 
	    if (adapter != null) {
	        int totalHeight = 0;
	        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	        for (int i = 0; i < adapter.getCount(); i++) {
	            // Passing null as the recycled view makes the adapter inflate a fresh row for each
	            // measurement.
	            View listItem = adapter.getView(i, null, listView);
	            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	            totalHeight += listItem.getMeasuredHeight();
	       }
	       ViewGroup.LayoutParams params = listView.getLayoutParams();
	       params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
	       listView.setLayoutParams(params);
	       listView.requestLayout();
	       ((ScrollView) findViewById(R.id.privacyAuditBatteryScrollView)).fling(100);
	   }
	}
	
	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs breadCrumbs = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
		breadCrumbs.setParameters(R.string.battery_monitor_title,
				R.string.back,
				R.drawable.ic_menu_back,     
				createActivityFinishListener() );
	}
	
	private void setupButtonBar() {
		CustomLayouts.ButtonBar buttonBar = (CustomLayouts.ButtonBar) findViewById(R.id.buttonBar);
		buttonBar.setParameters( 1,
								 R.string.privacy_audit_battery_current_usage_btn,
								 new View.OnClickListener() {
									public void onClick(View v) {
										showCurrentUsageStats();
							}} );
		
		// Slots 2 and 3 get no text and no listener.
		buttonBar.setParameters( 2,
								 0,
								 null );
		
		buttonBar.setParameters( 3,
								 0,
								 null );
		
		buttonBar.setParameters( 4,
								 R.string.help,
								 createHowDoesThisWorkAgainListener(this,
								 R.string.privacy_audit_batterymonitor_help_title,
								 R.string.privacy_audit_batterymonitor_help_text) );
	}

	private void setupStatusBar() {
		CustomLayouts.StatusBand statusBar = (CustomLayouts.StatusBand) findViewById(R.id.statusBand);
		statusBar.setParameters( R.drawable.statusinfo,
				R.string.battery_monitor,
				R.string.battery_monitor_status_description);
	}
	
	@SuppressWarnings("unchecked")
	private void showCurrentUsageStats() {
		// The dialog is built at once in the updating state; the worker then fills the same
		// inflated view, which both threads reach through the final batteryDialog reference.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View batteryDialog = getLayoutInflater().inflate(R.layout.privacy_audit_battery_dialog, null );
		refreshDialog(batteryDialog, true, null, 0.0);

		// Get battery stats
		new Thread(){
			public void run() {
				// Rows come from the instance fetched with true, while refreshDialog reads its
				// summary line from getInstance(false).
				BatteryStats.CurrentStats curStats = BatteryStats.CurrentStats.getInstance(true);
				final TreeMap<Double, String> sippers = curStats.viewSippers();
				final ArrayList<localSipperClass> sipperList;
				if ( sippers == null ) {
					sipperList = new ArrayList<localSipperClass>(0);
				}
				else {
					sipperList = new ArrayList<localSipperClass>(sippers.size());
					for ( Map.Entry<Double, String> ent : sippers.entrySet() ) {
						sipperList.add(new localSipperClass( ent.getValue(), ent.getKey() ));
					}
				}
				final double totalDrain = curStats.getTotalPower();
				
				// Update UI
				PrivacyAuditBatteryActivity.this.runOnUiThread( new Runnable() {
					public void run() {
						refreshDialog( batteryDialog, false, sipperList, totalDrain );	
					}
				});
			}
		}.start();

		// The dialog is shown right after the worker starts, so the worker's result may arrive
		// before or after it appears; in both cases it goes to the same view.
		alert.setView(batteryDialog);
		alert.setTitle(R.string.privacy_audit_battery_info);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}

	private void refreshDialog( View batteryDialog, boolean updating, ArrayList<localSipperClass> sipperList, double totalDrain ) {
		TextView statsText = (TextView) batteryDialog.findViewById(R.id.privacyAuditBatteryStatsText);
		ListView lv = (ListView) batteryDialog.findViewById(R.id.SipperListView);
		
		if ( updating ) {
			lv.setAdapter(null);
			lv.setVisibility(View.GONE);
			statsText.setText(R.string.privacy_audit_battery_stats_updating);
		}
		else {
			BatteryStats.CurrentStats curStats = BatteryStats.CurrentStats.getInstance(false);
			int stringId;
			if (curStats.getOnBattery()) {
				stringId = R.string.battery_fmt_running_on_battery;
			}
			else {
				stringId = R.string.battery_fmt_not_running_on_battery;
			}
			// The format string receives the elapsed milliseconds first and then the total in µAh.
			statsText.setText(getResources().getString( stringId, curStats.getMilliseconds(), curStats.getTotalPower_uAh()));
			lv.setVisibility(View.VISIBLE);
			lv.setAdapter(new EfficientAdapter(sipperList, totalDrain));
		}
	}
	
	/**
	 * Rows are display-only: isEnabled is false for every position, and getItem returns the
	 * position index rather than the row object.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private ArrayList<localSipperClass> m_sipperList = null;
		private double m_totalDrain = 0.0;
		
		public int getCount() {
			return ((m_sipperList==null)?0:m_sipperList.size());
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public boolean isEnabled( int position ) {
			return false;
		}
		
		public EfficientAdapter( ArrayList<localSipperClass> sipperList, double totalDrain ) {
			m_sipperList = sipperList;
			m_totalDrain = totalDrain;
		}
		
		private class ViewHolder {
			TextView sipperName;
			TextView sipperPercent;
			ProgressBar sipperBar;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	
			// A new row is inflated once and its child views are cached in a ViewHolder tag, so
			// recycled rows skip the lookups.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.privacy_audit_batlist_item, null);
	
				holder = new ViewHolder();
				holder.sipperName = (TextView) convertView.findViewById(R.id.sipper_name);
				holder.sipperPercent = (TextView) convertView.findViewById(R.id.sipper_percentOfMax);
				holder.sipperBar = (ProgressBar) convertView.findViewById(R.id.sipper_bar);
	
				convertView.setTag(holder);
			}
			 else {
				 holder = (ViewHolder) convertView.getTag();
			}
			
			// Any exception while filling the row is swallowed, and the row is returned unchanged.
			try {
				holder.sipperName.setText( m_sipperList.get(position).getName() );
				holder.sipperPercent.setText( m_sipperList.get(position).getPercentOfTotalStr( m_totalDrain ));
				// Example: a drain of 12.5 out of a total of 50 gives p = 25; a p of zero or less
				// hides the bar instead of drawing an empty one.
				final int p = m_sipperList.get(position).getPercentOfMaxInt( m_totalDrain );
				if ( p > 0 ) {
					holder.sipperBar.setVisibility(View.VISIBLE);
					holder.sipperBar.setProgress( p );
				}
				else
					holder.sipperBar.setVisibility(View.GONE);
			} catch (Exception e) {}
			return convertView;
		}
	}

	private class localSipperClass {
		private String mName;
		private double mDrain;

		private String getPercentOfTotalStr( double mTotalDrain ) {
			// Example: a drain of 3 out of 8 gives "37.50%"; String.format uses the default
			// locale, so the decimal separator can differ.
			return String.format( "%.2f", (100.0 * mDrain) / mTotalDrain ) + "%";
		}
		
		private int getPercentOfMaxInt( double mTotalDrain ) {
			// The cast truncates toward zero, so 37.5 becomes 37.
			return (int)((100.0 * mDrain) / mTotalDrain);
		}
		
		private String getName() {
			return mName;
		}

		/**
		 * The app label is looked up by package name; if the lookup throws or returns an empty
		 * label, the package name is shown instead. A null drain counts as 0.0.
		 */
		public localSipperClass( String name, Double drain ) {
			try {
				mName = (String) m_packageManager.getApplicationLabel(m_packageManager.getApplicationInfo(name, 0)).toString();
			} catch (Exception e) {
				mName = name;
			}
			if ( mName.length() < 1 ) {
				mName = name;
			}
			mDrain = (null==drain)?0.0:drain.doubleValue();
		}
	}
}
