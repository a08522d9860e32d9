package com.obdator.security.sync;

import android.os.Bundle;

import java.io.File;

/*
 * Browser rooted at the device file system root.
 */
public class BrowseDeviceActivity extends BrowseBaseDeviceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// File.separator is the file system root, so browsing starts at the top of the device.
		initialize(File.separator);
	}

	@Override
	protected BrowserType getBrowserType() {
		return BrowserType.DEVICE;
	}

}
