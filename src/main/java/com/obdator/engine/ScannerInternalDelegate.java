package com.obdator.engine;

import android.content.pm.ApplicationInfo;

import java.util.HashMap;

/**
 * Hook through which the scanner processes warning data for a file or app.
 */
public interface ScannerInternalDelegate {
	
	/**
	 * @param certs certificate name to certificate in base64
	 * @return the MD5 of the package file, or null to let the scanner hash it
	 */
	public String processWarnData(String packageName, ApplicationInfo appInfo, String fileHash, String manifest,
			HashMap<String, String> certs);
}
