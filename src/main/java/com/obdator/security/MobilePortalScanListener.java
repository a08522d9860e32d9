/*
 * Reports the results of a finished scan to the portal. Only scanComplete acts: it hands the
 * counts to a new thread whose runnable records a detection activity for each stored malware app
 * and file, then a completion activity dated from the last_scan preference, sends a Flurry event
 * when any detection exists, and finally checks the portal alerts. The other callbacks do nothing,
 * and defUpdateFailed returns true.
 */
package com.obdator.security;

import android.content.Context;

import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundFileList;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.ScannerListener;

import java.util.Date;
import java.util.HashMap;

public class MobilePortalScanListener implements ScannerListener
{
	private Context m_context;
	
	MobilePortalScanListener(Context context)
	{
		m_context = context;
	}
	
	@Override
	public void scanStarting() 
	{
		
	}
	
	@Override
	public void scanProgressUpdate(com.obdator.engine.ScannerListener.ScanProgressEventType eventType,
			int percentComplete, String itemBeingScanned) 
	{

	}
	
	@Override
	public void scanComplete(int threatsFound, int appsScanned, int filesScanned) 
	{
		ScanCompleteRunnable r = new ScanCompleteRunnable(threatsFound, appsScanned, filesScanned);
		// Reporting runs on its own thread, so the scanner's callback returns without waiting for
		// the portal calls.
		new Thread(r).start();
	}
	
	@Override
	public boolean defUpdateFailed(Exception defUpdateFailure) 
	{
		return true;
	}
	
	@Override
	public void packageScanned(String packageName, boolean malwareFound,
			String browserKey) 
	{
		
	}
	
	@Override
	public void fileScanned(String filePath, boolean malwareFound,
			String browserKey) 
	{
		
	}
	private class ScanCompleteRunnable implements Runnable
	{
		private int m_threatsFound;
		private int m_appsScanned;
		private int m_filesScanned;
		
		public ScanCompleteRunnable(int threatsFound, int appsScanned, int filesScanned)
		{
			m_threatsFound = threatsFound;
			m_appsScanned = appsScanned;
			m_filesScanned = filesScanned;
		}
		
		@Override
		public void run() 
		{
			// The list size is read from storage on each pass, so the loop follows the stored
			// lists rather than the threatsFound count.
			for (int i = 0; i < com.obdator.engine.MalwareFoundAppList.size(m_context); i++)
			{
				MalwareFoundItemApp itm = MalwareFoundAppList.get(m_context, i);
				MobilePortalActivities.scanDetectionActivity(
						m_context, 
						itm.getDisplayName(), 
						itm.getPackageName(), 
						itm.getDefMetadata(m_context).getCategory());
			}
			
			for (int i = 0; i < com.obdator.engine.MalwareFoundFileList.size(m_context); i++)
			{
				MalwareFoundItemFile itm = MalwareFoundFileList.get(m_context, i);
				MobilePortalActivities.scanDetectionActivity(
						m_context,
						itm.getFilePath(), 
						itm.getDefMetadata(m_context).getCategory());
			}
	
			MobilePortalActivities.scanCompletedActivity(
					m_context, 
					new Date(AppPreferences.getLongPreference(m_context, "last_scan")), 
					m_threatsFound, m_appsScanned, m_filesScanned);
			
			// The Flurry event carries both detection counts as strings and is sent only when at
			// least one list is non-empty.
			if (MalwareFoundAppList.size(m_context) > 0 || MalwareFoundFileList.size(m_context) > 0)
			{
				HashMap<String,String> params = new HashMap<String,String>();
		        params.put("appDetectionCount", String.valueOf(MalwareFoundAppList.size(m_context)));
		        params.put("fileDetectionCount", String.valueOf(MalwareFoundFileList.size(m_context)));
		        Flurry.onEvent("Antivirus: Scan Had Detections", params);				
			}
			
			// Alerts are checked last, after every detection and the completion have been
			// recorded.
			MobilePortalAlerts.checkAndUpdatePortalAlerts(m_context);

		}
	};
}
