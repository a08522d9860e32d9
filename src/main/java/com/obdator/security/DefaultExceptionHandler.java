package com.obdator.security;

import android.content.Context;

/**
 * Process-wide handler for uncaught exceptions: logs the crash and reports it to analytics, then
 * hands it on to the handler that was in place before the first one of these was installed, so
 * that the process still ends as Android would end it.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context m_context;
	private final Thread.UncaughtExceptionHandler m_previous;

	public DefaultExceptionHandler(Context context) {
		m_context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Every activity installs a new one; chain past the earlier ones to the system handler.
		m_previous = current instanceof DefaultExceptionHandler ? ((DefaultExceptionHandler) current).m_previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("WebrootSecurity", "Uncaught exception in thread " + thread.getName() + " of " + m_context.getPackageName(), ex);
		Flurry.onError("UncaughtException", String.valueOf(ex.getMessage()), ex.getClass().getName());
		if (m_previous != null) {
			m_previous.uncaughtException(thread, ex);
		}
	}
}
