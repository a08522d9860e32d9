/*
 * Device browser opened at the root-url extra and then moved to the local default folder. It
 * reports every folder as not synchronized and identifies itself as the LOCAL browser type.
 */
package com.obdator.security.sync;

import android.os.Bundle;

public class BrowseLocalActivity extends BrowseBaseDeviceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(getIntent().getStringExtra("root-url"));
		goToLocalDefaultFolder();
	}
	
	@Override
	protected boolean isFolderSynchronized(String folder) {
		return false;
	}
	
	@Override
	protected boolean isFolderSynchronized(String folder, String sharedSubfolder) {
		return false;
	}

	@Override
	protected BrowserType getBrowserType() {
		return BrowserType.LOCAL;
	}
}
