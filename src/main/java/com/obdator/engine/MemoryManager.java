package com.obdator.engine;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Checked before memory-hungry work (parsing a package): when the system reports low memory,
 * garbage is collected first.
 */
class MemoryManager {

	private MemoryManager() {
	}

	static void checkMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(info);
			if (info.lowMemory) {
				Logging.w("Low memory, collecting garbage before scanning");
				System.gc();
			}
		}
	}
}
