package com.obdator.security;

import android.content.Context;

class DeviceAdminRunnable implements Runnable {
    final WrDeviceAdminReceiver receiver;
    final Context context;

    DeviceAdminRunnable(WrDeviceAdminReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    /**
     * Waits 100 ms before locking the device; an interrupt just cuts the wait short. The lock uses
     * the application context.
     */
    public void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        DeviceAdminHelper.lockDevice(this.context.getApplicationContext());
    }
}
