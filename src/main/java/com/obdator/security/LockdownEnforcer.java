package com.obdator.security;

import android.content.Context;

import com.obdator.engine.FactoryResetListener;
import com.obdator.engine.LockdownListener;

/**
 * Leads the engine's detections to the lost-device screens: another app in front during a
 * lockdown brings the lock screen back, and a factory reset being opened asks for the password.
 */
public class LockdownEnforcer implements LockdownListener, FactoryResetListener {

    private final Context m_context;

    public LockdownEnforcer(Context context) {
        m_context = context;
    }

    @Override
    public void onLockdownReinstate() {
        DeviceAdminHelper.lockDevice(m_context);
    }

    @Override
    public void factoryResetDetection() {
        DeviceAdminHelper.settingsBlockWithPasswordCheck(m_context, true);
    }
}
