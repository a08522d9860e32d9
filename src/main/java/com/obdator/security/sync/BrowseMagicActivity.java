/*
 * Device browser rooted at the root-url extra that treats every folder as synchronized. It ignores
 * synchronized-flag updates and reports the current folder as not syncable.
 */
package com.obdator.security.sync;

import android.os.Bundle;

public class BrowseMagicActivity extends BrowseBaseDeviceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(getIntent().getStringExtra("root-url"));		
	}

	@Override
	protected boolean isFolderSynchronized(String folder) {
		return true;
	}

	@Override
	protected boolean isFolderSynchronized(String folder, String sharedSubfolder) {
		return true;
	}

	@Override protected void updateSynchronizedFlag(String chars, String chars2) {
		// override -- unnecessary in this activity
	} 

	@Override
	protected boolean isSyncableFolder() {
		return false;
	}
}
