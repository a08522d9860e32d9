package com.obdator.security;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SingleInstallCheckReceiver extends BroadcastReceiver {

	private static final String SECURITY_ALREADY_INSTALLED = "SECURITY_ALREADY_INSTALLED";
	public static final String ACTION_REMOVE_SELF = "ACTION_REMOVE_SELF";
	private static final String TAG = "WebrootSecurity";

	private static SingleInstallCheckReceiver m_installationReceiver;
	private static Object m_monitor = new Object();

	private static boolean m_done = false;
	private static int m_visits = 0;
	private static String m_otherPackage = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (intent.getAction().equalsIgnoreCase(SECURITY_ALREADY_INSTALLED)) {
				String resultData = getResultData();
				String originator = intent.getExtras().getString("originator");
				if (resultData != null) {
					// another app has already answered the broadcast
					Log.d(TAG, "Incompatible App Found: " + resultData);
					abortBroadcast();
					m_otherPackage = resultData;
					setDone();
				} else if (originator.equalsIgnoreCase(context.getPackageName())) {
					// our own broadcast came back unanswered; count the first
					// visit and only finish on the next one
					if (m_visits > 0) {
						setDone();
					} else {
						m_visits++;
					}
				} else {
					// no one has answered yet, so declare ourselves as present
					setResultData(context.getPackageName());
				}
			} else if (intent.getAction().equalsIgnoreCase(ACTION_REMOVE_SELF)) {
				String packageName = intent.getExtras().getString("package");
				if (packageName.equalsIgnoreCase(context.getPackageName())) {
					uninstall(context.getApplicationContext(), context.getPackageName());
					abortBroadcast();
				}
			}
		}
	}

	public static synchronized boolean getDone() {
		return m_done;
	}

	private static synchronized void setDone() {
		m_visits = 0;
		m_installationReceiver = null;
		synchronized (m_monitor) {
			m_done = true;
			m_monitor.notify();
		}
	}

	public static String run(Context context) {
		SingleInstallCheckReceiver receiver;
		synchronized (SingleInstallCheckReceiver.class) {
			if (m_installationReceiver == null) {
				m_installationReceiver = new SingleInstallCheckReceiver();
			}
			receiver = m_installationReceiver;

			m_visits = 0;
			m_done = false;
			m_otherPackage = null;
		}

		Intent intent = new Intent(SECURITY_ALREADY_INSTALLED);
		// the receiver needs to know this broadcast came from us
		intent.putExtra("originator", context.getPackageName());
		intent.putExtra("visits", 0);

		context.sendOrderedBroadcast(intent, null, receiver, null, Activity.RESULT_OK, null, null);

		try {
			// wait for setDone() to notify, at most 10 seconds
			synchronized (m_monitor) {
				long deadline = System.currentTimeMillis() + 10000;
				long remaining = 10000;
				while (!m_done && remaining > 0) {
					m_monitor.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "Done with Single Install Scan");
		synchronized (m_monitor) {
			return m_otherPackage;
		}
	}

	private static void uninstall(Context context, String packageName) {
		// if the account is not set up, launch the uninstaller directly
		if (LicenseManager.accountSetupComplete(context)) {
			// the account is set up, so give up device administrator status first
            ComponentName deviceReceiver = new ComponentName(context, WrDeviceAdminReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.removeActiveAdmin(deviceReceiver);

			// then let the main activity handle the uninstallation request
			Intent intent = new Intent(context, MainActivity.class);
			intent.setAction("ACTION_UNINSTALLATION_REQUEST");
			intent.putExtra("existing", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			// launch the system uninstaller
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri data = Uri.fromParts("package", packageName, null);
			intent.setData(data);
			context.startActivity(intent);
		}
	}
}
