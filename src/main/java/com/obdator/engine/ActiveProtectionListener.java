/*
 * Callback interface for shield events raised by ActiveProtection; a listener whose method throws
 * any Exception is logged and dropped from the registered list during that notification.
 */
package com.obdator.engine;

public interface ActiveProtectionListener {
	public void executionShieldDetection(String packageName, String threatType, String file);
	public void fileSystemShieldDetection(MalwareFoundItemFile[] files);
	public void fileSystemShieldScanningMemoryCard(String file);
	public void fileSystemShieldScanningMemoryCardComplete(String file);
	public void installShieldDetection(String packageName, String threatType, String threatName);
	public void installShieldScanComplete(String packageName, String file);
	public void installShieldScanningPackage(String packageName, String file);
	public void unknownSourcesShieldSettingChanged(boolean isDisabled);
	public void usbDebugShieldSettingChanged(boolean isDisabled);
}
