package com.obdator.engine;

import android.content.Context;

import java.util.ArrayList;

/**
 * public class LockdownWatcher
 *
 * Provides lockdown listener interface
 *
 */
public class LockdownWatcher {
    // Lockdown related (see LockdownListener API)
    private static ArrayList<LockdownListener> m_listeners = new ArrayList<LockdownListener>();

    /**
     * add listener interested in lockdown reinstate
     *
     * @param listener
     */
    public static void addListener(LockdownListener listener) {
        synchronized (m_listeners) {
            // Duplicates, by equals, are ignored, so a listener is called once per notification.
            if (m_listeners.indexOf(listener) < 0) {
                m_listeners.add(listener);
            }
        }
    }

    /**
     * remove listener interested in lockdown reinstate
     *
     * @param listener
     */
    public static void removeListener(LockdownListener listener) {
        synchronized (m_listeners) {
            m_listeners.remove(listener);
        }
    }

    /**
     * Callbacks run on the caller's thread while the list lock is held. A listener that throws is
     * logged and removed, so later notifications leave it out.
     */
    protected static void tellListenersAboutLockdownReinstate(Context context) {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++) {
                try {
                    LockdownListener listener = m_listeners.get(i);
                    listener.onLockdownReinstate();
                } catch (Exception e) // bad listener
                {
                    Logging.e("Bad lockdown listener encountered", e);
                    m_listeners.remove(i);
                    i--;
                }
            }
        }
    }
}
