package com.obdator.engine;

import android.content.pm.ApplicationInfo;

/**
 * Hook through which the scanner processes warning data for a file or app.
 */
public interface ScannerInternalDelegate {
	
	public String processWarnData(String filePath, ApplicationInfo appInfo, String appPackage, String processId);
}
