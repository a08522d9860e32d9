/*
 * Turns the engine's active-protection callbacks into alert screens. Install and execution
 * detections become an app alert intent carrying the package name, display name and definition id.
 * A file-system detection becomes one intent carrying every matched path, and a change to either
 * settings audit refreshes the status notification. Install detections share
 * InstallShieldAlertActivity's pending list with that activity under its lock, and the four
 * progress callbacks do nothing.
 */
package com.obdator.security;

import android.content.Context;
import android.content.Intent;

import com.obdator.engine.ActiveProtectionListener;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;

import java.util.ArrayList;

/**
 * Opens the shield alerts for the engine's detections; a change of a settings audit refreshes the
 * status notification. ScanService registers it while it runs.
 */
class ShieldAlertListener implements ActiveProtectionListener
{
	/**
	 * Context the alerts are started from, and passed to the notification refresh.
	 */
	private Context m_context;

	ShieldAlertListener(Context context)
	{
		m_context = context;
	}

	/**
	 * An app already waiting for the user's answer gets no second alert.
	 */
	@Override
	public void installShieldDetection(String packageName, String packageDisplayName, String definitionId)
	{
		// The lookup runs outside the lock. A package that is not in the found-app list gets no
		// alert.
		MalwareFoundItemApp appItem = MalwareFoundAppList.getByPackageName(m_context, packageName);
		// The contains check and the add are done under one lock, so two detections of the same
		// app cannot both pass the check.
		synchronized (InstallShieldAlertActivity.pendingAlertsSync)
		{
			if (appItem == null || InstallShieldAlertActivity.pendingAlerts.contains(appItem))
				return;
			InstallShieldAlertActivity.pendingAlerts.add(appItem);
		}
		// The alert is started after the lock is released, once the item is already marked
		// pending.
		showAppAlert(InstallShieldAlertActivity.class, packageName, packageDisplayName, definitionId);
	}

	@Override
	public void executionShieldDetection(String packageName, String packageDisplayName, String definitionId)
	{
		// Unlike the install path, this keeps no pending list, so each execution detection opens
		// an alert.
		showAppAlert(ExecutionShieldAlertActivity.class, packageName, packageDisplayName, definitionId);
	}

	@Override
	public void fileSystemShieldDetection(MalwareFoundItemFile[] files)
	{
		ArrayList<String> paths = new ArrayList<String>();
		for (MalwareFoundItemFile file : files)
			paths.add(file.getFilePath());

		Intent intent = new Intent(m_context, FileSystemShieldAlertActivity.class);
		// The first path also goes alone under path, while matches holds the whole list with the
		// first path included.
		intent.putExtra("path", paths.get(0));
		intent.putStringArrayListExtra("matches", paths);
		startAlert(intent);
	}

	private void showAppAlert(Class<?> alert, String packageName, String packageDisplayName, String definitionId)
	{
		Intent intent = new Intent(m_context, alert);
		intent.putExtra("packageName", packageName);
		intent.putExtra("packageDisplayName", packageDisplayName);
		intent.putExtra("definitionId", definitionId);
		startAlert(intent);
	}

	private void startAlert(Intent intent)
	{
		// the detections come from the shields' threads, outside any activity
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(intent);
	}

	/**
	 * isDisabled is not read here. Either value leads to the same refresh.
	 */
	@Override
	public void unknownSourcesShieldSettingChanged(boolean isDisabled)
	{
		WebrootNotificationManager.refreshNotification(m_context);
	}

	@Override
	public void usbDebugShieldSettingChanged(boolean isDisabled)
	{
		WebrootNotificationManager.refreshNotification(m_context);
	}

	/**
	 * The four progress callbacks are left empty, so scan progress never reaches the UI from here.
	 */
	@Override
	public void fileSystemShieldScanningMemoryCard(String file)
	{
	}

	@Override
	public void fileSystemShieldScanningMemoryCardComplete(String file)
	{
	}

	@Override
	public void installShieldScanComplete(String packageName, String file)
	{
	}

	@Override
	public void installShieldScanningPackage(String packageName, String file)
	{
	}
}
