/*
 * Callback contract for restoring quarantined items, reporting start, per-item progress, app
 * installs, failures and the final restored count.
 */
package com.obdator.engine;

public interface RestoreDelegate {
	
	public void installApp(String filePath, QuarantineItem item);
	
	public void restoreStart();
	
	public void restoreProgressUpdate(MalwareFoundType malwareFoundType, String itemName, int progress);
	
	public void restoreComplete(int numRestored);
	
	public boolean restoreFailure(QuarantineItem qItem, Exception exception);
}
