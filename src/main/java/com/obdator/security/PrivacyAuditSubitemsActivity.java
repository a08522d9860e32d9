/*
 * Shows the installed apps in one audit category (messages, money, identity or location) or a
 * battery-drain list, chosen by the PREF_SETTINGS_AUDIT_SUBITEM_TYPE intent extra, and opens the
 * system app-details screen for a tapped row. A static scan task walks the installed packages with
 * their requested permissions and sorts the packages that are not whitelisted into four static
 * sets. It then saves counts, the serialized sets and a timestamp in default shared preferences.
 * When the app-details screen returns, a rescan runs only if the installed package count differs
 * from the saved total, and the activity finishes once that scan completes. init fills the static
 * fields pm, pkgList, batteryPage and sipperList, which the adapter and click handlers read, so it
 * runs before the adapter is attached.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrivacyAuditSubitemsActivity extends BaseActivity 
{
	/**
	 * Joins package names in serialize and is quoted as a literal in deserialize, so its plus
	 * signs never act as regex operators.
	 */
	private static final String serializationDelimiter = "+-+"; 

	/**
	 * Written by the scan's onPostExecute and read by PrivacyAuditRescan, so both sides must use
	 * this same key for the count check to work.
	 */
	private final static String PREF_SETTINGS_AUDIT_COUNT_TOTAL 	= "PREF_SETTINGS_AUDIT_COUNT_TOTAL";
	
	/**
	 * These statics are shared by every instance; init resets pm, pkgList and batteryPage on each
	 * creation.
	 */
	protected static PackageManager pm;
	protected static List<PackageInfo> pkgList = new ArrayList<PackageInfo>();
	private static boolean batteryPage = false;
	
	/**
	 * One battery-list row: the raw drain, the resolved package (null when not installed) and a
	 * display name that falls back to the raw package string.
	 */
	private static class localSipperClass{
		private String mName = null; 
		/**
		 * Static, so every row shares the one total set by CreateSipperList before any row is
		 * built; getDrain divides by it.
		 */
		private static double mTotalDrain = 0;
		private PackageInfo mPackageInfo = null;
		private double mDrain = 0;
		
		private static String doubleToString(double d){
			return String.format("%.2f", d);
		}

		private String readablePower(double power) {
			String ret;
			// Example: power 720 gives 200, above 100, so the result is "0.20mAh"; power 180 gives
			// 50 and shows as "50.00uAh".
			double uAh = power * 1000 / 3600;
			if (uAh > 100) {
				ret = doubleToString(uAh / 1000);
				ret += "mAh";
			} else {
				ret = doubleToString(uAh);
				ret += "uAh";
			}
			return ret;
		}
		
		private String getDrain(){
			// Example: drain 720 with total 3600 gives 20, shown as "0.20mAh (20.00%)".
			double percent = mDrain / mTotalDrain * 100;
			return readablePower(mDrain)  + " (" + doubleToString(percent) + "%)";
		}
		
		public localSipperClass(String pkg, Double drain){
			mName = pkg;
			// A null drain counts as zero.
			mDrain = (drain == null)?0:((double)drain);

			try{
				mPackageInfo = pm.getPackageInfo(mName, 0);
				// If reading the label throws, mName keeps the raw package string; an empty label
				// also falls back to it below.
				try{mName = pm.getApplicationLabel(mPackageInfo.applicationInfo).toString();}catch(Exception ee){}
				if(mName.length()<1)mName = pkg;
			}catch(PackageManager.NameNotFoundException nne){
				// A null package info later hides the row's detail button and makes a tap do
				// nothing.
				mPackageInfo = null;
			}
		}
	};
	
	private static ArrayList<localSipperClass> sipperList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.privacy_audit_subitems);
		init();
		
		final ListView lv = (ListView)findViewById(R.id.ListView01);
		lv.setAdapter(new EfficientAdapter(getApplicationContext()));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
        		String pkgName = "";
        		if(batteryPage){
        			// arg2 is the clicked position; a battery row with no package info leaves
        			// pkgName empty, which itemClicked ignores.
        			localSipperClass sipper = sipperList.get(arg2);
        			if(sipper.mPackageInfo != null)
        				pkgName = sipper.mPackageInfo.packageName;
        		}else{
        			pkgName = pkgList.get(arg2).packageName;
        		}
        		itemClicked(pkgName);
				
			}});
		// Grows the list to its full content height so it scrolls with the surrounding ScrollView
		// instead of by itself.
		// Waits for the first layout so the list width is known when rows are measured.
		lv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the resize runs once and does not fire again on the layout it
				// triggers itself.
				lv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				resizeListAndFlingToTop(lv);
			}
		});
	}
	
	private class cbOnRescan implements VoidCallbackInterface{
		@Override
		public void callBackOnFinish() {
			finish();
		}
	}
	
	private cbOnRescan cb = null; 		
	private void ReScan(){
		// The callback is created once and reused for every rescan.
		if(cb == null)cb = new cbOnRescan(); 
		PrivacyAuditRescan(getApplicationContext(), cb);		
	}
	
	private static final int APP_DETAILS_RESULT = 1878934; 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Comes back from the app-details screen, where the user may have removed the app; the
		// activity finishes only if the rescan actually runs.
		if (requestCode == APP_DETAILS_RESULT)
			ReScan();
	}
	
	/**
	 * Sums the measured height of every row plus the dividers between them. Example: 3 rows of 60
	 * px with 2 px dividers give 180 + 2*2 = 184.
	 */
	private void resizeListAndFlingToTop(ListView listView){
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter != null) {

			int totalHeight = 0;
			// AT_MOST with the list's current width lets each row wrap its text as it would on
			// screen; the height is left unspecified so each row reports its full height.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

			for (int i = 0; i < listAdapter.getCount(); i++) {
				
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

				totalHeight += listItem.getMeasuredHeight();
			}

			android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
			
			ScrollView sv = (ScrollView)findViewById(R.id.privacyAuditScrollView);			
			// Starts a fling with velocity 100 on the enclosing scroll view once the list has its
			// new height.
			sv.fling(100);
			
		}
	}
	
	private void init()
	{
		pm = getPackageManager();
		// Cleared on every creation because the list is static and would otherwise keep rows from
		// an earlier screen.
		pkgList.clear();
		batteryPage = false;
		String s = getIntent().getStringExtra("PREF_SETTINGS_AUDIT_SUBITEM_TYPE");
		
		if(s == null){
			Toast.makeText(getApplicationContext(), "Don't pass null to me", Toast.LENGTH_SHORT).show();
			// finish only schedules the close; onCreate still goes on to build the list with the
			// cleared package list.
			finish();
		}else{
			
			// Starts empty so the battery and unknown-type branches add no package rows.
			String[] sPkgList = new String[0];
			
			if(s.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_MESSAGES")){
				setupBreadCrumbs(R.string.appinspector_subitems_messages_title);
				setupStatusBar(0, R.string.privacy_audit_settings_can_access_messages_text);				
				sPkgList = AppPreferences.paGetAppsCanAccessMessages(getApplicationContext());				
			}else if(s.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_MONEY")){
				setupBreadCrumbs(R.string.appinspector_subitems_money_title);
				setupStatusBar(0, R.string.privacy_audit_settings_can_cost_you_money_text);				
				sPkgList = AppPreferences.paGetAppsCanCostYouMoney(getApplicationContext());
			}else if(s.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_IDENTITY")){
				setupBreadCrumbs(R.string.appinspector_subitems_identity_title);
				setupStatusBar(0, R.string.privacy_audit_settings_can_read_identity_info_text);				
				sPkgList = AppPreferences.paGetAppsCanReadIdentityInfo(getApplicationContext());
			}else if(s.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_LOCATION")){
				setupBreadCrumbs(R.string.appinspector_subitems_location_title);
				setupStatusBar(0, R.string.privacy_audit_settings_can_track_your_location_text);				
				sPkgList = AppPreferences.paGetAppsCanTrackYourLocation(getApplicationContext());
			}else if(s.equalsIgnoreCase("PREF_SETTINGS_AUDIT_KEEP_BATTERY")){
				setupBreadCrumbs(R.string.appinspector_subitems_battery_title);
				setupStatusBar(0, R.string.privacy_audit_battery_info_text);				
				batteryPage = true;
				// The battery page reads sipperList instead of pkgList; no other branch rebuilds
				// it.
				sipperList = CreateSipperList();
			}else{
				setupStatusBar(R.string.error, R.string.error);
			}
			
			if(sPkgList.length>0){
				for(String pkg: sPkgList){
					try{
						// Packages that are no longer installed are skipped, so the list can be
						// shorter than the stored set.
						pkgList.add(pm.getPackageInfo(pkg, 0));
					}catch(PackageManager.NameNotFoundException nnf){/* ignore if not found */}
				}
			}
		}
	}
	
	private static ArrayList<localSipperClass> CreateSipperList(){
		// Rows follow the returned map's key order, one row per entry; a null map yields an empty
		// list.
		TreeMap<Double, String> sippers = BatteryStats.getStats_SippersAboveThreshold();
		// Set before the rows are built so every row's percentage uses this total.
		localSipperClass.mTotalDrain = BatteryStats.getStats_TotalPower();
		ArrayList<localSipperClass> v;
		
		if(sippers == null){
			v = new ArrayList<PrivacyAuditSubitemsActivity.localSipperClass>(0);
		}else{
			v = new ArrayList<PrivacyAuditSubitemsActivity.localSipperClass>(sippers.size());
			
			for (Map.Entry<Double, String> ent : sippers.entrySet()) {
				v.add(new localSipperClass(ent.getValue(), ent.getKey()));
	  	    }
		}
		return v;
	}
	
	private void setupBreadCrumbs(int titleResId)
	{
		CustomLayouts.BreadCrumbs bcs = (CustomLayouts.BreadCrumbs)findViewById(R.id.topBand);
		bcs.setParameters(titleResId, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
	}

	private void setupStatusBar(int titleResId, int descResId)
	{
		CustomLayouts.StatusBand cst = (CustomLayouts.StatusBand)findViewById(R.id.statusBand);
		cst.setParameters(R.drawable.statusinfo, titleResId, descResId);
	}
	
	protected void itemClicked(String pkgName){
		// An empty name (a battery row without package info) does nothing.
		if(pkgName.length()>0){
			try{
          		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      			Uri u = Uri.parse("package:" +pkgName);
      			i.setData(u);
				startActivityForResult(i, APP_DETAILS_RESULT);			
			}catch(Exception e){
	      		try{
	      			Intent i = new Intent(Intent.ACTION_VIEW);
	      			i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
	      			i.putExtra("pkg", pkgName);
	      			i.putExtra("com.android.settings.ApplicationPkgName", pkgName);
	      			startActivityForResult(i, APP_DETAILS_RESULT);
	      		}catch(ActivityNotFoundException anf){ /* ignore if sequence fails */ }				
			}
		}
	}
	
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			if(batteryPage)
				return sipperList.size();
			else	
				return pkgList.size();
		}
		public Object getItem(int position) {
			// The position itself stands in for the item; getView reads the static lists directly.
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			// A new row is inflated only when no recycled view is given; its child views are
			// cached in a ViewHolder tag to avoid repeated lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.privacy_audit_applist_item, null);
				holder = new ViewHolder();
				holder.appIcon = (ImageView)convertView.findViewById(R.id.app_icon);
				holder.appName = (TextView)convertView.findViewById(R.id.app_name);
				holder.appDesc = (TextView)convertView.findViewById(R.id.app_desc);
				holder.moreInfo = (Button)convertView.findViewById(R.id.more_info_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(batteryPage){
				final localSipperClass sipper = sipperList.get(position);
				holder.appName.setText(sipper.mName);
				holder.appDesc.setText(" " + sipper.getDrain()); 
				if(sipper.mPackageInfo == null){
					holder.appIcon.setImageResource(R.drawable.default_app_icon);
					// Recycled rows may show a hidden button, so the other branches set it back to
					// VISIBLE.
					holder.moreInfo.setVisibility(View.GONE);
				}else{
					if (sipper.mPackageInfo.applicationInfo == null) {
						holder.appIcon.setImageResource(R.drawable.default_app_icon);
					}else{
						holder.appIcon.setImageDrawable(pm.getApplicationIcon(sipper.mPackageInfo.applicationInfo));
					}
					
					holder.moreInfo.setVisibility(View.VISIBLE);
					// The listener is reassigned on every bind because the row view may be reused
					// for another position.
					holder.moreInfo.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
		            		itemClicked(sipper.mPackageInfo.packageName);
						}
					});
					
				}
			}else{
				holder.appIcon.setImageDrawable(pm.getApplicationIcon(pkgList.get(position).applicationInfo));
				holder.appName.setText(pm.getApplicationLabel(pkgList.get(position).applicationInfo));
				holder.appDesc.setText("version " + pkgList.get(position).versionName);
				holder.moreInfo.setVisibility(View.VISIBLE);
				holder.moreInfo.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
	            		itemClicked(pkgList.get(position).packageName);
					}
				});
				
				
			}
			return convertView;
		}
		private class ViewHolder {
			TextView appName;
			TextView appDesc;
			ImageView appIcon;
			Button moreInfo;  
		}
		
	}
	
	/**
	 * Filled by the scan task in the background and read in its onPostExecute; each scan clears
	 * them first.
	 */
	private static HashSet<String> appsCanAccessMessages = new HashSet<String>();
	private static HashSet<String> appsCanCostYouMoney = new HashSet<String>();
	private static HashSet<String> appsCanReadIdentityInfo = new HashSet<String>();
	private static HashSet<String> appsCanTrackYourLocation = new HashSet<String>();
	
	interface VoidCallbackInterface {
		void callBackOnFinish();
	}
	
	public static void PrivacyAuditRescan(Context context, VoidCallbackInterface cb){
		boolean runScan = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Zero before any scan has saved a total, so the first call always scans unless no
		// packages are installed.
		int count = settings.getInt(PREF_SETTINGS_AUDIT_COUNT_TOTAL, 0);
		List<PackageInfo> packageList = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
		// rescan only when the number of installed packages changed
		if(packageList.size() != count)runScan = true;
		
		if(runScan){
			// When the count matches, no task runs and the callback is never called.
			PrivacyAuditRescanTask t = new PrivacyAuditRescanTask(context, cb);
			t.execute();
		}
	}
	
	/**
	 * Collects package names per permission category off the main thread and saves the results on
	 * the main thread after the scan finishes.
	 */
	private static class PrivacyAuditScanTaskPrim extends AsyncTask<Void, String, Void> {
		private List<PackageInfo> packageList = null;
		private String myself = "undefined";
		private Context context = null; 
		
		PrivacyAuditScanTaskPrim(Context c){
			context = c;
			if(c != null)
				packageList = c.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			appsCanAccessMessages.clear();
			appsCanCostYouMoney.clear();
			appsCanReadIdentityInfo.clear();
			appsCanTrackYourLocation.clear();
			
			// With no context the sets stay empty, and onPostExecute then saves nothing.
			if(context != null){
				myself = context.getPackageName();
				
				// Any exception while checking a package skips that package only.
				for(int curPackage = 0; curPackage<packageList.size(); curPackage++){
					try{
							PackageInfo pkg = packageList.get(curPackage);
	
							// This app's own package is never classified.
							if(!myself.equals(pkg.packageName)){
									ApplicationInfo app = pkg.applicationInfo;
									
									// A package is added to a set at most once, however many
									// matching permissions it requests, since the sets are
									// HashSets.
									if(!whiteListed(app))
									{
										if(pkg.requestedPermissions != null)
											for(int curPerm=0; curPerm<pkg.requestedPermissions.length; curPerm++){
												
												if(canAccessMessages(pkg.requestedPermissions[curPerm]))
													appsCanAccessMessages.add(app.packageName);
												
												if(canCostYouMoney(pkg.requestedPermissions[curPerm]))
													appsCanCostYouMoney.add(app.packageName);
												
												if(canReadIdentityInfo(pkg.requestedPermissions[curPerm]))
													appsCanReadIdentityInfo.add(app.packageName);
												
												if(canTrackYourLocation(pkg.requestedPermissions[curPerm]))
													appsCanTrackYourLocation.add(app.packageName);
							
		
											} // for
									}  //if !whitelisted
									// Reported for each package other than this app, whitelisted
									// or not.
									publishProgress(app.packageName);
							} // if !this app
				
					}catch(Exception e){
					}
				} // for
			}  // if context != null
			return null;
		} // doInBackground
		
		@Override
		protected void onPostExecute(Void result) { // save data for later
			super.onPostExecute(result);
			if(context != null){
				SharedPreferences.Editor pe = PreferenceManager.getDefaultSharedPreferences(context).edit();
				// The full installed count, including this app and whitelisted packages, so it
				// matches the size compared in PrivacyAuditRescan.
				int total = packageList.size();
				
				pe.putInt(PREF_SETTINGS_AUDIT_COUNT_TOTAL		, total);
				pe.putInt("PREF_SETTINGS_AUDIT_COUNT_MESSAGES"	, appsCanAccessMessages.size());
				pe.putInt("PREF_SETTINGS_AUDIT_COUNT_MONEY"		, appsCanCostYouMoney.size());
				pe.putInt("PREF_SETTINGS_AUDIT_COUNT_IDENTITY"	, appsCanReadIdentityInfo.size());
				pe.putInt("PREF_SETTINGS_AUDIT_COUNT_LOCATION"	, appsCanTrackYourLocation.size());			
			
				pe.putString("PREF_SETTINGS_AUDIT_KEEP_MESSAGES"	, serialize(appsCanAccessMessages));
				pe.putString("PREF_SETTINGS_AUDIT_KEEP_MONEY"		, serialize(appsCanCostYouMoney));
				pe.putString("PREF_SETTINGS_AUDIT_KEEP_IDENTITY"	, serialize(appsCanReadIdentityInfo));
				pe.putString("PREF_SETTINGS_AUDIT_KEEP_LOCATION"	, serialize(appsCanTrackYourLocation));			
				pe.putLong("PREF_SETTINGS_AUDIT_LAST_SCAN"			, new Date().getTime());
				// commit writes synchronously before any rescan callback runs.
				pe.commit();
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////
		private static boolean whiteListed(ApplicationInfo app)
		{
			// A null app and any app whose source directory lies under /system/ count as
			// whitelisted.
			boolean rv = true; // default to too safe
			if(app == null)rv = true;
			else if(app.sourceDir.startsWith("/system/"))rv = true;
			else{
				String pkgName = app.packageName;
				rv = false;
				// A null package name is not whitelisted.
				if(pkgName == null)return rv;
				// One fixed package is always whitelisted; otherwise the LicenseManager check
				// decides.
				if(pkgName.equals("com.android.vending"))rv = true;
				else rv = LicenseManager.isWebrootPackageName(pkgName);
			}
			
			return rv;
		}
		
		///////////////////////////////////////////////////////////////////////////////////////
		private boolean canAccessMessages(String android_permission){
			
			boolean rv = false;
			
			// All permission checks in this class compare case-insensitively.
			if(android_permission.equalsIgnoreCase(android.Manifest.permission.READ_SMS)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.RECEIVE_MMS)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.RECEIVE_SMS)){
				rv = true;
			}
			
			return rv;
		}
		
		///////////////////////////////////////////////////////////////////////////////////////
		private boolean canCostYouMoney(String android_permission){
			boolean rv = false;
			
			if(android_permission.equalsIgnoreCase(android.Manifest.permission.SEND_SMS)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.CALL_PHONE)){
				rv = true;
			}
			return rv;
		}
		
		private boolean canReadIdentityInfo(String android_permission){
			boolean rv = false;
			
			if(android_permission.equalsIgnoreCase(android.Manifest.permission.GET_ACCOUNTS)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase("android.permission.READ_OWNER_DATA")){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.READ_PHONE_STATE)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.USE_CREDENTIALS)){
				rv = true;
			}
			
			return rv;
		}
		
		private boolean canTrackYourLocation(String android_permission){
			boolean rv = false;
			
			if(android_permission.equalsIgnoreCase(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.ACCESS_FINE_LOCATION)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.ACCESS_MOCK_LOCATION)){
				rv = true;
			}else if(android_permission.equalsIgnoreCase(android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)){
				rv = true;
			}
			
			return rv;
		}

	} // class PrivacyAuditScanTaskPrim
	
	private static class PrivacyAuditRescanTask extends PrivacyAuditScanTaskPrim{
		VoidCallbackInterface cb = null;
		
		PrivacyAuditRescanTask(Context c, VoidCallbackInterface _cb){
			super(c);
			cb = _cb;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The results are saved before the callback, so whatever it triggers sees the new
			// preferences.
			super.onPostExecute(result);
			if(cb != null){
				cb.callBackOnFinish();
			}
			// Cleared so the callback cannot run again through this task.
			cb = null;
		}
	}
	
	/**
	 * A null or empty set gives an empty string; order follows HashSet iteration, so {"a","b"} may
	 * become "a+-+b" or "b+-+a".
	 */
	public static String serialize(HashSet<String> hs){
		StringBuilder sb = new StringBuilder();
		
		if(hs != null)
			for(String s: hs){
				if(sb.length()>0)sb.append(serializationDelimiter);
				sb.append(s);
			}
		
		return sb.toString();
	}
	public static String[] deserialize(String s){
		// An empty input yields a one-element array holding an empty string, not an empty array.
		return s.split("\\Q"+serializationDelimiter+"\\E");
	}
}
