/*
 * Reads the device's power profile through reflection on the platform's hidden
 * com.android.internal.os.PowerProfile class. The constructor builds the profile for the given
 * context, looks up its getters, and overwrites the static key strings with the class's POWER_*
 * constants, keeping the preset strings for any constant it cannot read. Because the keys are
 * static, constructing any reader changes them for every user. When reflection fails, the getters
 * return fixed fallbacks instead of throwing.
 */
package com.obdator.security;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class PowerProfileReader {
    /**
     * Preset key names, kept whenever the profile class does not supply its own constant.
     */
    public static String cpuIdleKey = "cpu.idle";
    public static String cpuActiveKey = "cpu.active";
    public static String gpsOnKey = "gps.on";
    public static String wifiOnKey = "wifi.on";
    public static String wifiActiveKey = "wifi.active";
    public static String screenOnKey = "screen.on";
    public static String screenFullKey = "screen.full";
    public static String radioOnKey = "radio.on";
    public static String radioActiveKey = "radio.active";
    public static String radioScanningKey = "radio.scanning";
    public static String bluetoothOnKey = "bluetooth.on";
    public static String bluetoothAtKey = "bluetooth.at";
    private Object powerProfile = null;
    private Method numSpeedStepsMethod = null;
    private Method averagePowerStepsMethod = null;
    private Method averagePowerMethod = null;

    public PowerProfileReader(Context context) {
        // Any failure stops the remaining steps. If a getter lookup fails, no key is refreshed,
        // and Method fields left null make the getters fall back.
        try {
            Class powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
            this.powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(context);
            this.numSpeedStepsMethod = powerProfileClass.getMethod("getNumSpeedSteps");
            this.averagePowerMethod = powerProfileClass.getMethod("getAveragePower", String.class);
            this.averagePowerStepsMethod = powerProfileClass.getMethod("getAveragePower", String.class, Integer.TYPE);
            cpuIdleKey = readPowerConstant(powerProfileClass, "POWER_CPU_IDLE", cpuIdleKey);
            cpuActiveKey = readPowerConstant(powerProfileClass, "POWER_CPU_ACTIVE", cpuActiveKey);
            gpsOnKey = readPowerConstant(powerProfileClass, "POWER_GPS_ON", gpsOnKey);
            wifiOnKey = readPowerConstant(powerProfileClass, "POWER_WIFI_ON", wifiOnKey);
            wifiActiveKey = readPowerConstant(powerProfileClass, "POWER_WIFI_ACTIVE", wifiActiveKey);
            screenOnKey = readPowerConstant(powerProfileClass, "POWER_SCREEN_ON", screenOnKey);
            screenFullKey = readPowerConstant(powerProfileClass, "POWER_SCREEN_FULL", screenFullKey);
            radioOnKey = readPowerConstant(powerProfileClass, "POWER_RADIO_ON", radioOnKey);
            radioActiveKey = readPowerConstant(powerProfileClass, "POWER_RADIO_ACTIVE", radioActiveKey);
            radioScanningKey = readPowerConstant(powerProfileClass, "POWER_RADIO_SCANNING", radioScanningKey);
            bluetoothOnKey = readPowerConstant(powerProfileClass, "POWER_BLUETOOTH_ON", bluetoothOnKey);
            bluetoothAtKey = readPowerConstant(powerProfileClass, "POWER_BLUETOOTH_AT_CMD", bluetoothAtKey);
        } catch (Exception e) {
            Logger.error("GuardApp", "PowerProfile exception on create", e);
        }
    }

    /**
     * Reads a public static field with a null receiver. A missing field, a wrong type or an access
     * error is logged and defaultValue is returned.
     */
    private static String readPowerConstant(Class klass, String fieldName, String defaultValue) {
        try {
            Field powerField = klass.getField(fieldName);
            return (String) powerField.get(null);
        } catch (Exception e) {
            Logger.error("GuardApp", "PowerProfile could not extract field: " + fieldName);
            return defaultValue;
        }
    }

    public int getSpeedStepCount() {
        try {
            return ((Integer) this.numSpeedStepsMethod.invoke(this.powerProfile, new Object[0])).intValue();
        } catch (Exception e) {
            // One speed step is assumed when the count cannot be read.
            return 1;
        }
    }

    public double getAveragePower(String powerReason) {
        try {
            return ((Double) this.averagePowerMethod.invoke(this.powerProfile, powerReason)).doubleValue();
        } catch (Exception e) {
            // Returns 0.0 when the call fails.
            return 0.0d;
        }
    }

    public double getAveragePowerAtSteps(String powerReason, int speedSteps) {
        try {
            // speedSteps is boxed to match the int parameter looked up in the constructor; any
            // failure yields 0.0.
            return ((Double) this.averagePowerStepsMethod.invoke(this.powerProfile, powerReason, Integer.valueOf(speedSteps))).doubleValue();
        } catch (Exception e) {
            return 0.0d;
        }
    }
}
