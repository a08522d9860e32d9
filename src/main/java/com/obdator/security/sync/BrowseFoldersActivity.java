/*
 * Lets the user choose a paste destination folder and hands it back to the calling activity. The
 * flag-based startActivityForResult gathers the local and remote paste containers. It then either
 * opens the browser straight on external storage or shows a picker dialog, and both routes end in
 * the path-based overload that builds the intent. Inside the browser, Paste writes the chosen
 * folder into the launching intent and finishes with RESULT_OK, while Cancel finishes with no
 * result.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdator.security.CustomLayouts;
import com.obdator.security.Log;
import com.obdator.security.R;

import java.util.HashMap;
import java.util.Map;

/*
 * Folder browser used to pick a paste destination
 */
public class BrowseFoldersActivity extends BrowseBaseActivity {
	public static final String BROWSE_FOLDER_ROOT = "folder-root";
	/**
	 * Caller data stored in the launch intent; because Paste writes its result into that same
	 * intent, this array comes back unchanged to the caller's onActivityResult.
	 */
	public static final String BROWSE_FOLDER_PASSTHRU = "folder-passthru";
	public static final String BROWSE_FOLDER_RESULT = "folder-result";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupButtonBar();
		String root = getIntent().getStringExtra(BROWSE_FOLDER_ROOT);
				
		// The value passed here is the BROWSE_FOLDER_ROOT extra, which the path-based launcher
		// fills from its name argument, not from root-url.
		initialize(root);		//Does call to fill the list with default folder contents
	}
	
	@Override
	protected boolean isFolderSynchronized(String folder) {	// n/a to this activity type
		return false;
	}
	
	@Override
	protected void updateSynchronizedFlag(String url, String rPath) {// n/a to this activity type
	}
	
	/*
	 * Type of browse activity we are -- used for custom screen content
	 */
	@Override
	protected BrowserType getBrowserType() {
		return BrowserType.FOLDERS;
	}

	private void setupButtonBar() {
		CustomLayouts.ButtonBar bb = (CustomLayouts.ButtonBar)findViewById(R.id.browseFoldersButtonBar);
		bb.setParameters(1, R.string.sync_menu_btn_paste, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = getIntent();
				// A remote folder has an rpath, which is returned as is; a local folder has none,
				// so its browse path is returned with a trailing slash added.
				String temp = getCurrentRPath(); 
				if (temp == null) {
					i.putExtra(BROWSE_FOLDER_RESULT, addTrailingSlash(getCurrentBrowsePath()));
				}
				else {
					i.putExtra(BROWSE_FOLDER_RESULT, temp);					
				}
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});

		bb.setParameters(2, R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Slots 3 and 4 are given no label and no listener.
		bb.setParameters(3, 0, null);
		bb.setParameters(4, 0, null);
				
		bb.setVisibility(View.VISIBLE);
		return;
	}

	public static void startActivityForResult (final Activity activity, final int callbackRequestCode, final String [] passThru, boolean includeLocal, boolean includeRemote) {
		final int callback = callbackRequestCode;
		final String [] pass = passThru;
		HashMap <String, String> locals = SyncActivity.getLocalPasteContainers(); 
		HashMap <String, String> remotes = SyncActivity.getRemotePasteContainers();
		
		int localsCount = 0;
		int remotesCount = 0;
		
		if (includeLocal == true) {
			localsCount = locals.size();			
		}
		
		if (includeRemote == true) {
			remotesCount = remotes.size();			
		}
		
		// Example: includeLocal true, includeRemote false and one local container give counts 1
		// and 0, so the picker is skipped. The browser then opens on the external storage root,
		// whatever path that container maps to.
		if (localsCount == 1 && remotesCount == 0) {	// just launch the main one we have by default (assume it's local)
			String root = SyncUtils.getExternalStorageRoot();
			startActivityForResult(activity, callbackRequestCode, passThru, root, root);			
			return;
		}
		
		// The names and paths arrays share an index, so a dialog click at row n pairs display name
		// n with path n. Locals come first, and each group follows HashMap iteration order; with
		// both counts zero the dialog shows an empty list.
		String [] names = new String [localsCount + remotesCount];
		String [] paths = new String [localsCount + remotesCount];
		int index = 0;
		
		if (localsCount > 0) {
			for (Map.Entry<String, String> e: locals.entrySet()) {
				names[index] = e.getKey();
				paths[index] = e.getValue();
				index++;
			}
		}
		if (remotesCount > 0) {
			for (Map.Entry<String, String> e: remotes.entrySet()) {
				names[index] = e.getKey();
				paths[index] = e.getValue();
				index++;
			}						
		}
		
		showPickContainerDialog(activity, callback, pass, names, paths);
	}
		
	public static void startActivityForResult (Activity activity, int callbackRequestCode, String [] passThru, String path, String name) {
		Intent intent = new Intent(activity.getApplicationContext(), BrowseFoldersActivity.class);
		intent.putExtra("root-name", activity.getString(R.string.sync_select_folder));
		intent.putExtra("root-url", path);
		intent.putExtra(BROWSE_FOLDER_ROOT, name);
		// Only paths that are not local files also get a root-rpath extra.
		if (SyncUtils.isLocalFile(path) == false) {
			intent.putExtra("root-rpath", path);
		}
		
		intent.putExtra(BROWSE_FOLDER_PASSTHRU, passThru);
		
		// A failure to start is logged and swallowed, so the caller then receives no
		// onActivityResult for this request.
		try {
			activity.startActivityForResult(intent, callbackRequestCode);
		}
		catch (Exception e) {
			Log.e("Failed to start an activity for Folder Browse");
		}
		return;
	}

	/*
	 * Lets the user pick a local or remote paste location, then opens the folder browser on it
	 */
	public static void showPickContainerDialog(final Activity activity, final int callbackRequestCode, final String [] passThru, final String[] dropdowns, final String[] values) {
		ListView modeList = new ListView(activity);
		final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.sync_select_paste_location)
			.setView(modeList).create();
		// dropdowns holds the names to display
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, dropdowns);
		modeList.setAdapter(adapter);

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The clicked row's path and display name launch the browser, and the dialog is
				// dismissed afterwards.
				startActivityForResult(activity, callbackRequestCode, passThru, values[arg2], dropdowns[arg2]);
				dialog.dismiss();
			} 
		});
		dialog.show();	
		return;
	}

}
