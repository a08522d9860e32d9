/*
 * Shows either the malware ignore list, with ignored apps and ignored files as two sections, or
 * the website ignore list, which is chosen when the launching intent carries the "urlIgnoreList"
 * extra. Both modes use one sectioned adapter. onCreate picks the mode once and builds only that
 * mode's section adapters. refreshList reloads them from MalwareIgnoreList or UrlIgnoreList on
 * every resume and whenever a details screen returns. Tapping a row stores its item in a static
 * field of the matching details activity and starts that activity. The context and options menus
 * remove one entry or clear the whole list, then refresh.
 */
package com.obdator.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdator.engine.MalwareIgnoreItemApp;
import com.obdator.engine.MalwareIgnoreItemFile;
import com.obdator.engine.MalwareIgnoreList;
import com.obdator.engine.UrlIgnoreItem;
import com.obdator.engine.UrlIgnoreList;
import com.obdator.security.full.R;

import java.util.ArrayList;

public class NewIgnoreListViewActivity extends BaseActivity {
	
	private ListView listView;
	/**
	 * Positions in this adapter count section header rows as well as items; onContextItemSelected
	 * treats position 0 as a header.
	 */
	SeparatedListAdapter listAdapter;
	private NewIgnoreListViewAppAdapter ignoredAppsAdapter;
	private NewIgnoreListViewFileAdapter ignoredFilesAdapter;
	private NewIgnoreListViewUrlAdapter ignoredUrlsAdapter;
	private TextView emptyText;
	/**
	 * Only the lists for the current mode are created in onCreate; the other mode's lists and
	 * adapters stay null.
	 */
	private ArrayList<IgnoreListViewItemApp> ignoredApps = null;
	private ArrayList<IgnoreListViewItemFile> ignoredFiles = null;
	private ArrayList<IgnoreListViewItemUrl> ignoredUrls = null;
	/**
	 * Fixed in onCreate; refreshList and the clear-all branches test it so they never touch the
	 * null adapters or the wrong store.
	 */
	private boolean urlMode = false;
	private int titleRes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.threat_listview_activity);

        listView = (ListView) findViewById (R.id.threatListView);
		emptyText = (TextView) findViewById( R.id.threatEmptyText );
		
        listAdapter = new SeparatedListAdapter( this );

		if (getIntent() != null && getIntent().getExtras() != null) {
            // Only the presence of the key matters, not its value; with no intent or no extras the
            // screen stays in malware mode.
            urlMode = getIntent().getExtras().containsKey( "urlIgnoreList" );
		}

        if (!urlMode) {
            ignoredApps = new ArrayList<IgnoreListViewItemApp>();
            ignoredFiles = new ArrayList<IgnoreListViewItemFile>();

            // Each adapter is backed by its list; refreshList refills them through the adapter's
            // clear and add, not through the lists directly.
            ignoredAppsAdapter = new NewIgnoreListViewAppAdapter( this, R.layout.threat_listview_item, ignoredApps );
            ignoredFilesAdapter = new NewIgnoreListViewFileAdapter( this, R.layout.threat_listview_item, ignoredFiles );

            listAdapter.addSection( getString( R.string.ignored_apps ), ignoredAppsAdapter );
            listAdapter.addSection( getString( R.string.ignored_files ), ignoredFilesAdapter );

            titleRes = R.string.malware_ignore_list_title;
        } else {
            ignoredUrls = new ArrayList<IgnoreListViewItemUrl>();

            ignoredUrlsAdapter = new NewIgnoreListViewUrlAdapter( this, R.layout.threat_listview_item, ignoredUrls );

            listAdapter.addSection( getString( R.string.ignored_websites ), ignoredUrlsAdapter );

            titleRes = R.string.url_ignore_list_title;
        }

        listView.setAdapter( listAdapter );

		listView.setOnItemClickListener( new IgnoreListItemClickListener( this ) );

		// refreshList shows this text in place of the list when the current mode's store has no
		// entries.
		emptyText.setText( R.string.empty_ignore_list );

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		setupBreadCrumbs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume picks up removals made while another screen was on top.
		refreshList();
	}

	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs panel = (CustomLayouts.BreadCrumbs) findViewById( R.id.threatTopBand );
		panel.setParameters( titleRes, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener() );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Details screens are started with request code 1; whatever they return, the list is
		// reloaded because they may have removed the shown item.
		refreshList();
	}

	/**
	 * The arrow button's tag holds the row's wrapper item, and an exact class match on it picks
	 * the details screen. The item is handed over through that screen's static setter rather than
	 * the intent, so the setter must run before startActivityForResult.
	 */
	public void onButtonClickHandler( View view ) {
		
		Button targetButton = (Button) view;
		if( targetButton != null )
		{
			Object targetObj = targetButton.getTag();
	
			if(targetObj.getClass() == IgnoreListViewItemApp.class){
				NewIgnoreAppDetailsActivity.setItem(((IgnoreListViewItemApp)targetObj).getItem() );
				Intent detailsIntent = new Intent( getApplicationContext(), NewIgnoreAppDetailsActivity.class );
				startActivityForResult( detailsIntent, 1 );
			} else if(targetObj.getClass() == IgnoreListViewItemFile.class){
				NewIgnoreFileDetailsActivity.setIgnoredFile( ((IgnoreListViewItemFile)targetObj).getItem() );
				Intent detailsIntent = new Intent( getApplicationContext(), NewIgnoreFileDetailsActivity.class );
				startActivityForResult( detailsIntent, 1 );
			} else if(targetObj.getClass() == IgnoreListViewItemUrl.class){
				NewIgnoreUrlDetailsActivity.setIgnoredUrl( ((IgnoreListViewItemUrl)targetObj).getItem() );
				Intent detailsIntent = new Intent( getApplicationContext(), NewIgnoreUrlDetailsActivity.class );
				startActivityForResult( detailsIntent, 1 );
			}
		}
	}
	
    /**
     * A tap on the row layout is routed to the arrow button inside it, so both use the same
     * tag-based dispatch.
     */
    public void onLayoutClickHandler( View view ) {
    	onButtonClickHandler( (Button) view.findViewById( R.id.threatArrowButton ) );
    }	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(getText(R.string.ignore_selected_text));
		// Item id 1 means remove one entry and id 2 means clear all; onContextItemSelected and
		// onOptionsItemSelected share this numbering.
		menu.add(0, 1, 0, R.string.delete_ignore_list_item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// This is the row's position in the sectioned adapter, headers included.
		int nIndex = info.position;

		if (nIndex == 0) {
			// user pressed context menu on header item
			return false;
		}
		Object targetObj = listAdapter.getItem(nIndex);

		// Each remove branch refreshes at once, so the rows never show an entry that is no longer
		// stored.
		if( item.getItemId() == 1 ) {
			
			if(targetObj.getClass() == IgnoreListViewItemApp.class){
				MalwareIgnoreItemApp selectedApp = ((IgnoreListViewItemApp)targetObj).getItem();
				MalwareIgnoreList.removeApp( getApplicationContext(), selectedApp );  
				refreshList();
				return true;
			} else if(targetObj.getClass() == IgnoreListViewItemFile.class){
				MalwareIgnoreItemFile selectedFile = ((IgnoreListViewItemFile)targetObj).getItem();
				MalwareIgnoreList.removeFile( getApplicationContext(), selectedFile );  
				refreshList();
				return true;
			} else if(targetObj.getClass() == IgnoreListViewItemUrl.class){
				UrlIgnoreItem selectedUrl = ((IgnoreListViewItemUrl)targetObj).getItem();
				// Websites are removed by their URL string, while apps and files are removed by
				// their item object.
				UrlIgnoreList.remove( getApplicationContext(), selectedUrl.getUrl() );  
				refreshList();
				return true;
			}

		} else if( item.getItemId() == 2 ){ 
			if (!urlMode) {
				MalwareIgnoreList.clear( getApplicationContext() );
			} else {
				UrlIgnoreList.clear( getApplicationContext() );
			}
			refreshList();
			return true;
		}

		return false;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Clear all is added first, so it is listed before remove; both get numeric and letter
		// shortcuts.
		MenuItem clearAll = menu.add( 0, 2, 0, R.string.clear_ignore_list );
		
		MenuItem item = menu.add( 0, 1, 0, R.string.delete_ignore_list_item );
		item.setIcon( R.drawable.ic_menu_delete );
		clearAll.setIcon(R.drawable.ic_menu_clear);
		item.setShortcut( '0', 'd' );
		clearAll.setShortcut( '1', 'c' );

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// getSelectedItemPosition returns -1 (INVALID_POSITION) when no row has focus. The test ">
		// 0" therefore hides remove both then and on the first header at position 0, for example
		// with no selection (-1) or with the header selected (0).
		int selectedItemIndex = listView.getSelectedItemPosition();

		MenuItem item = menu.findItem( 1 );
		item.setVisible( selectedItemIndex > 0 );

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Reaching the remove branch relies on onPrepareOptionsMenu having shown item 1 only for a
		// selected position above 0.
		int selectedItemIndex = listView.getSelectedItemPosition();

		if( item.getItemId() == 1 ) {

			Object targetObj = listAdapter.getItem(selectedItemIndex);

			if(targetObj.getClass() == IgnoreListViewItemApp.class){
				MalwareIgnoreItemApp selectedApp = ((IgnoreListViewItemApp)targetObj).getItem();
				MalwareIgnoreList.removeApp( getApplicationContext(), selectedApp );  
				refreshList();
				return true;
			} else if(targetObj.getClass() == IgnoreListViewItemFile.class){
				MalwareIgnoreItemFile selectedFile = ((IgnoreListViewItemFile)targetObj).getItem();
				MalwareIgnoreList.removeFile( getApplicationContext(), selectedFile );  
				refreshList();
				return true;
			} else if(targetObj.getClass() == IgnoreListViewItemUrl.class){
				UrlIgnoreItem selectedUrl = ((IgnoreListViewItemUrl)targetObj).getItem();
				UrlIgnoreList.remove( getApplicationContext(), selectedUrl.getUrl() );  
				refreshList();
				return true;
			}

		} else if( item.getItemId() == 2 ){ 
			if (!urlMode) {
				MalwareIgnoreList.clear( getApplicationContext() );
			} else {
				UrlIgnoreList.clear( getApplicationContext() );
			}
			refreshList();
			return true;
		}

		return false;
	}

	/**
	 * Empties the section adapters, refills them by index from the store, and then switches
	 * between the empty text and the list. For example, 2 apps and 0 files show the list with 2
	 * app rows, while 0 apps and 0 files hide the list and show the empty text.
	 */
	private void refreshList() {

		if (!urlMode) {
			// Clear both lists
			ignoredAppsAdapter.clear();
			ignoredFilesAdapter.clear();

			// Add all ignored apps
			for (int i = 0; i < MalwareIgnoreList.getAppCount(getApplicationContext()); ++i) {
				ignoredAppsAdapter.add(new IgnoreListViewItemApp(MalwareIgnoreList.getApp(getApplicationContext(), i)));
			}

			// Add all ignored files
			for (int i = 0; i < MalwareIgnoreList.getFileCount(getApplicationContext()); ++i) {
				ignoredFilesAdapter.add(new IgnoreListViewItemFile(MalwareIgnoreList.getFile(getApplicationContext(), i)));
			}

			// The empty text appears only when both sections are empty; one ignored file is enough
			// to keep the list visible.
			if (MalwareIgnoreList.getAppCount(getApplicationContext()) == 0 && MalwareIgnoreList.getFileCount(getApplicationContext()) == 0) {
				emptyText.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		} else {
			ignoredUrlsAdapter.clear();

			for (int i = 0; i < UrlIgnoreList.size(getApplicationContext()); ++i) {
				ignoredUrlsAdapter.add(new IgnoreListViewItemUrl(UrlIgnoreList.get(getApplicationContext(), i)));
			}

			if (UrlIgnoreList.size(getApplicationContext()) == 0) {
				emptyText.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

		// Notifying the outer adapter after the section adapters are refilled lets the ListView
		// redraw the headers and rows together.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * A tap on a row opens the details of its item, like a tap on the row's arrow.
	 */
	static class IgnoreListItemClickListener implements AdapterView.OnItemClickListener {
		private final NewIgnoreListViewActivity m_activity;

		IgnoreListItemClickListener(NewIgnoreListViewActivity activity) {
			m_activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked view is the row layout, so this click takes the same path as
			// onLayoutClickHandler.
			m_activity.onLayoutClickHandler(view);
		}
	}
}
