/*
 * Callback contract for scan lifecycle events: start, progress by phase, per-package and per-file
 * results with any definition name, definition-update failures, and totals.
 */
package com.obdator.engine;

public interface ScannerListener {
	
	/**
	 * Phases passed to scanProgressUpdate alongside a progress value and message.
	 */
	public enum ScanProgressEventType {UpdatingDefs, ScanningInstalledApps, ScanningFiles, ScanCanceled};
		
	public boolean defUpdateFailed(Exception e);
	
	public void fileScanned(String filePath, boolean isKnownMalware, String definitionName);
	
	public void packageScanned(String packageName, boolean isKnownMalware, String definitionName);
	
	public void scanComplete(int numPackagesScanned, int numMalware, int numFilesScanned);
	
	public void scanProgressUpdate(ScanProgressEventType eventType, int progress, String progressMessage);
	
	public void scanStarting();
	
}
