/*
 * Tracks the device battery through one receiver for the sticky battery-changed broadcast,
 * formatting each reading into display strings kept in static fields. A caller passes a delegate
 * to setDelegate, which registers the receiver with that delegate as the Context on first use.
 * Every broadcast then refreshes the fields through onReceive and notifies the current delegate.
 * The outer static getters read those fields, so they return empty strings and false until the
 * first broadcast arrives. Passing null unregisters the receiver from the Context it was
 * registered with and clears the delegate.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryState {
	private static final String TAG="AppMonitor";
	
	/**
	 * Called on the main thread after each battery broadcast has updated the cached values, and
	 * again at once when a new delegate replaces an existing one.
	 */
	public interface BatteryWatcherDelegate {
		public void stateChanged();
	}

	/**
	 * Keeps all state in static fields: the one registered instance in m_self, the formatted
	 * readings, and the localized labels used to build them.
	 */
	private static class BatteryChangedReceiver extends BroadcastReceiver {
		private static BatteryChangedReceiver m_self = null;
		private static boolean m_batteryPresent = false;
		private static int m_batteryIconId = 0;
		private static String m_batteryStatus = "";
		private static String m_batteryHealth = "";
		private static String m_batteryLevel = "";
		private static String m_batteryScale = "";
		private static String m_batteryPlugType = "";
		private static String m_batteryVoltage = "";
		private static String m_batteryTemperature = "";
		private static String m_batteryTechnology = "";
		/**
		 * Localized labels stay null until extractResources runs on the first broadcast, so every
		 * format helper depends on that call coming first.
		 */
		private static String m_battery_health_good;
		private static String m_battery_health_dead;
		private static String m_battery_health_over_voltage;
		private static String m_battery_health_overheated;
		private static String m_battery_health_failed;
		private static String m_battery_health_unknown;
		private static String m_battery_plug_ac;
		private static String m_battery_plug_usb;
		private static String m_battery_plug_none;
		private static String m_battery_status_charging;
		private static String m_battery_status_discharging;
		private static String m_battery_status_full;
		private static String m_battery_status_not_charging;
		private static String m_battery_status_unknown;
		static BatteryWatcherDelegate m_delegate = null;
		private static Context m_registeredContext = null;
		
		/**
		 * Guards extractResources so the labels are read only once per process; a later locale
		 * change does not reload them.
		 */
		private static boolean mResourcesExtracted = false;

		/**
		 * Exceptions thrown by the delegate are swallowed so a failing listener cannot abort
		 * onReceive.
		 */
		private void stateChanged() { 
			try {
				if (m_delegate != null) {
					m_delegate.stateChanged();
				}
			}
			catch (Exception e) {
			}
		}

		/**
		 * A non-null delegate must also be a Context; otherwise the cast throws ClassCastException
		 * after m_delegate has already been assigned, and the catch below only logs it.
		 */
		public static void setDelegate(BatteryWatcherDelegate delegate) {
			try {
				if (delegate == null) {
					// The receiver is unregistered from the Context it was registered with, which
					// may differ from the current delegate.
					Context context = m_registeredContext;
					// clear the previous delegate and unregister the broadcast receiver
					m_delegate = delegate;
					// When nothing was registered the unregister call is skipped, so passing null
					// twice does nothing further.
					if (m_self != null && context != null)
						context.unregisterReceiver(m_self);
					m_self = null;
					m_registeredContext = null;
				}
				else {
					// initialize the delegate
					m_delegate = delegate;

					// register the broadcast receiver
					Context context = (Context)m_delegate;
					// Only the first non-null delegate registers; later ones reuse the
					// registration on the first Context and get an immediate callback with the
					// cached readings instead of waiting for the next broadcast.
					if (m_self == null) {
						m_self = new BatteryChangedReceiver();
						// Because battery-changed is a sticky broadcast, the system delivers the
						// current state to onReceive soon after registering, so the fields fill
						// without waiting for a change.
						context.registerReceiver(m_self, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
						m_registeredContext = context;
					}
					// there was a previous delegate, so just set this one up
					else
						m_self.stateChanged();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Exception occurred while setting battery watcher delegate");
			}
		}

		/**
		 * Labels must be loaded before formatting, since the status, health and plug helpers
		 * return label fields that would otherwise still be null.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// extract any resources
			extractResources(context);
			// set the intent data fields
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			// Each missing integer extra comes back as -1; level, scale and voltage turn that into
			// an empty string.
			int level  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale  = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			String technology  = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			int iconId = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, -1);

			// battery must be present
			m_batteryPresent = true;
			m_batteryIconId = iconId;
			m_batteryStatus = batteryStatus(status);
			m_batteryHealth = batteryHealth(health);
			m_batteryLevel = batteryLevel(level);
			m_batteryScale = batteryScale(scale);
			m_batteryPlugType = batteryPlug(plugType);
			m_batteryVoltage = batteryVoltage(voltage);
			m_batteryTemperature = batteryTemperature(temperature);
			m_batteryTechnology = batteryTechnology(technology);

			// let the activity know that the battery state changed
			stateChanged();
		}

		/**
		 * Both BATTERY_HEALTH_UNKNOWN and any unlisted or missing (-1) code map to the unknown
		 * label.
		 */
		private static String batteryHealth(int health) {
			String result = m_battery_health_unknown;
			switch (health) {
			case BatteryManager.BATTERY_HEALTH_GOOD:
				result = m_battery_health_good;
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				result = m_battery_health_dead;
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				result = m_battery_health_over_voltage;
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				result = m_battery_health_overheated;
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				result = m_battery_health_failed;
				break;
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			default:
				result = m_battery_health_unknown;
				break;
			}
			return result;
		}

		/**
		 * Tests plug bits rather than equality, so AC wins when both AC and USB bits are set; a
		 * missing extra (-1) has every bit set and also reads as AC, while 0 reads as none.
		 */
		private static String batteryPlug(int plugType) {
			String result = "";
			if ((plugType & BatteryManager.BATTERY_PLUGGED_AC) > 0) {
				result = m_battery_plug_ac;
			}
			else if ((plugType & BatteryManager.BATTERY_PLUGGED_USB) > 0) {
				result = m_battery_plug_usb;
			}
			else {
				result = m_battery_plug_none;
			}
			return result;
		}

		/**
		 * Any code outside the four known states, including -1, gets the same unknown label as
		 * BATTERY_STATUS_UNKNOWN.
		 */
		private static String batteryStatus(int status) {
			String result = "";
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				result = m_battery_status_charging;
			}
			else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
				result = m_battery_status_discharging;
			}
			else if (status == BatteryManager.BATTERY_STATUS_FULL) {
				result = m_battery_status_full;
			}
			else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				result = m_battery_status_not_charging;
			}
			else if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
				result = m_battery_status_unknown;
			}
			else {
				result = m_battery_status_unknown;
			}
			return result;
		}

		/**
		 * The extra is in tenths of a degree Celsius: 311 gives 31.1C, and 31.1*9/5+32 = 87.98
		 * prints as 88F. A missing extra (-1) is not filtered and prints as 32F (-0.1C); the
		 * default locale sets the decimal separator.
		 */
		private static String batteryTemperature(int temperature) {
			double celsius = ((double)temperature / 10.0);
			double fahrenheit = (((celsius*9.0)/5.0)+32);
			// result in the format: 88F (31.1C)
			String result = String.format("%.0fF (%.1fC)", fahrenheit, celsius);
			return result;
		}

		/**
		 * Appends % to the raw level without dividing by scale, e.g. 57 gives "57%", and -1 gives
		 * an empty string.
		 */
		private static String batteryLevel(int level) {
			String result = "";
			if (level > -1)
				result = Integer.toString(level) + "%";
			return result;
		}

		private static String batteryScale(int scale) {
			String result = "";
			if (scale > -1)
				result = Integer.toString(scale);
			return result;
		}

		/**
		 * The voltage extra is in millivolts, e.g. 4123 gives "4123mV".
		 */
		private static String batteryVoltage(int voltage) {
			String result = "";
			if (voltage > -1)
				result = Integer.toString(voltage) + "mV";
			return result;
		}

		/**
		 * Null becomes an empty string, so the technology getter never returns null.
		 */
		private static String batteryTechnology(String technology) {
			String result = "";
			if (technology == null)
				result = "";
			else
				result = technology;
			return result;
		}

		/**
		 * True only after at least one broadcast and when the plug label equals the none label;
		 * m_batteryPresent is checked first, so the still-null m_battery_plug_none is never
		 * dereferenced before the labels load.
		 */
		private static boolean isRunningOnBattery() {
			boolean result = false;
			if (m_batteryPresent && m_battery_plug_none.equalsIgnoreCase(m_batteryPlugType))
				result = true;
			return result;
		}
		
		/**
		 * Falls back to defaultValue when the lookup throws or returns an empty string, so every
		 * label is non-empty.
		 */
		private static String extractResource(Context context, int resourceId, String defaultValue) {
			String result = "";
			try {
				result = context.getString(resourceId);
			}
			catch (Exception e) {
			}
			if (result.length() <= 0) {
				result = defaultValue;
			}
			return result;
		}

		private static void extractResources(Context context) {
			if (!mResourcesExtracted) {
				m_battery_health_good = extractResource(context, R.string.battery_health_good, "good");
				m_battery_health_dead = extractResource(context, R.string.battery_health_dead, "dead");
				m_battery_health_over_voltage = extractResource(context, R.string.battery_health_over_voltage, "over voltage");
				m_battery_health_overheated = extractResource(context, R.string.battery_health_overheated, "overheated");
				m_battery_health_failed = extractResource(context, R.string.battery_health_failed, "failed");
				m_battery_health_unknown = extractResource(context, R.string.battery_health_unknown, "unknown");
				m_battery_plug_ac = extractResource(context, R.string.battery_plug_ac, "AC");
				m_battery_plug_usb = extractResource(context, R.string.battery_plug_usb, "USB");
				m_battery_plug_none = extractResource(context, R.string.battery_plug_none, "none");
				m_battery_status_charging = extractResource(context, R.string.battery_status_charging, "charging");
				m_battery_status_discharging = extractResource(context, R.string.battery_status_discharging, "discharging");
				m_battery_status_full = extractResource(context, R.string.battery_status_full, "full");
				m_battery_status_not_charging = extractResource(context, R.string.battery_status_not_charging, "not charging");
				m_battery_status_unknown = extractResource(context, R.string.battery_status_unknown, "unknown");
			}
			mResourcesExtracted = true;
		}
	}

	public static void setDelegate(BatteryWatcherDelegate delegate) {
		BatteryChangedReceiver.setDelegate(delegate);
	}

	/**
	 * False until the first broadcast arrives, and never reset to false, even after unregistering.
	 */
	public static boolean isBatteryPresent() {
		return BatteryChangedReceiver.m_batteryPresent;
	}

	public static int getIconId() {
		return BatteryChangedReceiver.m_batteryIconId;
	}

	public static String getStatus() {
		return BatteryChangedReceiver.m_batteryStatus;
	}

	public static String getHealth() {
		return BatteryChangedReceiver.m_batteryHealth;
	}

	public static String getLevel() {
		return BatteryChangedReceiver.m_batteryLevel;
	}

	public static String getScale() {
		return BatteryChangedReceiver.m_batteryScale;
	}

	public static String getPlugType() {
		return BatteryChangedReceiver.m_batteryPlugType;
	}

	public static String getVoltage() {
		return BatteryChangedReceiver.m_batteryVoltage;
	}

	public static String getTemperature() {
		return BatteryChangedReceiver.m_batteryTemperature;
	}

	public static String getTechnology() {
		return BatteryChangedReceiver.m_batteryTechnology;
	}

	/**
	 * False before the first broadcast, whatever the actual power source.
	 */
	public static boolean isRunningOnBattery() {
		return BatteryChangedReceiver.isRunningOnBattery();
	}

}
