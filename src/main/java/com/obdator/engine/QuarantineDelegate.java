package com.obdator.engine;

/**
 * Receives progress, results and failures while found items are quarantined, and uninstalls
 * quarantined apps.
 */
public interface QuarantineDelegate {

	public void quarantineStart();

	/** Return true to delete the file, or uninstall the app, without a quarantine copy. */
	public boolean quarantineFailure(MalwareFoundItem item, Exception exception);

	public void quarantineProgressUpdate(MalwareFoundType malwareFoundType, String itemName, int progress);

	public void quarantineComplete(int numFailures);

	/** Called off the UI thread; returns once the uninstaller has finished. */
	public boolean uninstallApp(MalwareFoundItemApp app, QuarantineItem item);
}
