/*
 * Estimates battery drain per app and per hardware component on Android. It reads the platform's
 * hidden battery statistics and power profile through reflection and keeps a seven-day history of
 * the results in app preferences. A refresh builds a fresh BatteryStatsWrapper snapshot, then
 * processAppUsage and processMiscUsage turn times and byte counts into power figures from
 * PowerProfile averages, all passing through addEntryPrim, which keeps the running total and
 * maximum used for percentages. CurrentStats holds the latest refresh, while PersistentStats adds
 * saved refreshes into daily slots, serializes them and answers the getStats_ queries. initialize
 * must run before any refresh or save has an effect, and PowerConnectedReceiver calls initialize,
 * refresh and save in that order.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class BatteryStats {

  // ***
  // *** PUBLIC DATA STURCTURES, ENUMERATIONS ETC
  // ***
  public static int STATS_TOTAL = 0;
  /**
   * Stats-type selectors passed to every platform query as "which". These defaults, STATS_TOTAL
   * included, are overwritten with the platform's values by BatteryStatsWrapper's static block
   * when that class first loads, so values read before then are the defaults.
   */
  public static int STATS_LAST = 1;
  public static int STATS_CURRENT = 2;
  public static int STATS_UNPLUGGED = 3;
  private static final String TAG = "WebrootSecurity";
  private static final boolean DEBUG = false;

  // ***
  // *** PRIVATE STATIC DATA
  // ***
  private static Context mContext = null;
  private static PowerProfile mPowerProfile = null;
  /**
   * Singleton set once by initialize; its presence is what initialized() reports and what gates
   * refreshes and saves.
   */
  private static BatteryStats mSelf = null;

  /**
   * Obviously, this shouldn't change during the course of processing stats.
   */
  private int mStatsType;
  
  /**
   * The maximum power drain from a given sipper must be maintained for future percentage display calculations. 
   */
  private double mMaxPower;
  
  /**
   * The total power drain must be maintained for future percentage display calculations. 
   */
  private double mTotalPower;
  
  /**
   * Snapshot of the platform statistics, null until the first public refreshStats, which replaces
   * it on each call so every processing method reads one snapshot per refresh.
   */
  private static BatteryStatsWrapper mStats = null; 
  /**
   * Sum of Wi-Fi running time already charged to apps in the current refresh; addWiFiUsage
   * subtracts it from the global figure so the same time is not counted twice.
   */
  private static long mAppWifiRunningMs = 0;
  /**
   * Summary figures from the latest refresh, copied into CurrentStats through the synchronized
   * getters below.
   */
  private static double m_recentTotalPower_uAh = 0;
  private static boolean m_recentOnBattery = false;
  private static long m_recentMilliseconds = 0;

  /**
   * Reached only through initialize. Besides setting the shared context and power profile, it
   * loads the stored history so PersistentStats has a map before any save adds to it.
   */
  private BatteryStats(Context context) {
	  
	  // Default stats type until refreshStats(int) sets one; mMaxPower and mTotalPower are zeroed
	  // at each refresh, so the 1.0 here matters only before the first.
	  mStatsType = STATS_UNPLUGGED; 
	  mMaxPower = 1.0;
	  mTotalPower = 0.0;
	  
    mContext = context;
    mPowerProfile = new PowerProfile(context);
    loadStatistics(); // <- Important. If this obj exists then we are responsible for keeping our
                      // statistics up-to-date.
    Log.v(TAG, "BatteryStats helper class created");
  }

  // ***
  // *** LIFECYCLE METHODS
  // ***

  public static boolean initialized() {
    return null != mSelf;
  }

  /**
   * A null context is ignored, and calls after the first keep the existing instance and its
   * context.
   */
  public static void initialize(Context context) {
    if (null != context) {
      if (!initialized()) {
        mSelf = new BatteryStats(context);
      }
    }
  }

  // ***
  // *** STATISTICS PERSISTANCE/ACQUISITION METHODS
  // ***

  private static void saveStatistics(List<BatterySipper> sippers) {
    // Skipped until initialize has run, since PersistentStats needs the context and the loaded
    // map.
    if (initialized()) {
      PersistentStats.save(sippers);
    }
  }

  private static void loadStatistics() {
    PersistentStats.load();
  }

  /**
   * These readers report the persisted multi-day history, not the latest refresh; CurrentStats
   * serves the latter.
   */
  public static TreeMap<Double, String> getStats_Sippers() {
    return PersistentStats.viewSippers();
  }
  
  // Get a treemap containing ONLY significant sippers.
  public static TreeMap<Double, String> getStats_SippersAboveThreshold() {
      return PersistentStats.viewSippersAboveThreshold();
    }

  public static double getStats_MaxPower() {
    return PersistentStats.viewMaxPower();
  }

  public static double getStats_TotalPower() {
    return PersistentStats.viewTotalPower();
  }

  public static boolean getStatsChanged() {
    return PersistentStats.statsChanged();
  }

  /**
   * Returns a blended cost per byte of network traffic. Wi-Fi is assumed to run at 1,000,000 bits
   * per second and mobile at the rate measured from radio data uptime, or 200,000 when that uptime
   * is zero. Each profile average is divided by 3600 and then by the bytes per second. The result
   * weights both costs by traffic: 1,000 mobile and 3,000 Wi-Fi bytes give (1000 times mobile cost
   * plus 3000 times Wi-Fi cost) divided by 4000. With no traffic it returns 0.
   */
  private double getAverageDataCost() {
    final int WIFI_BPS = 1000000;
    final double WIFI_POWER = mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ACTIVE) / 3600.0;
    final double MOBILE_POWER = mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) / 3600.0;
    final long mobileData = mStats.getMobileTcpBytesReceived(mStatsType) + mStats.getMobileTcpBytesSent(mStatsType);
    // Total traffic includes mobile traffic, so the difference is taken as Wi-Fi traffic.
    final long wifiData = mStats.getTotalTcpBytesReceived(mStatsType) + mStats.getTotalTcpBytesSent(mStatsType) - mobileData;
    final long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000;
    // Bytes times 8 gives bits, and times 1000 over milliseconds gives bits per second: 1,000,000
    // mobile bytes over 100,000 ms gives 80,000 bps, which is 10,000 bytes per second in the cost
    // below.
    final long mobileBps = radioDataUptimeMs != 0 ? 8 * 1000 * mobileData / radioDataUptimeMs : 200000;

    double mobileCostPerByte = MOBILE_POWER / (mobileBps / 8);
    double wifiCostPerByte = WIFI_POWER / (WIFI_BPS / 8);
    if (wifiData + mobileData != 0) {
      return (mobileData * mobileCostPerByte + wifiData * wifiCostPerByte) / (mobileData + wifiData);
    } else {
      return 0;
    }
  }

  // ***
  // *** processAppUsage proc && helper methods
  // ***
  private void processAppUsage(List<BatterySipper> sippers) {
    // For each uid in the snapshot, sums CPU power per process weighted by time at each CPU speed,
    // network cost from getAverageDataCost, Wi-Fi running time and sensor use. It adds one APP
    // entry per uid, labelled with its highest-draining process name, and skips uids whose total
    // is exactly zero. It also accumulates mAppWifiRunningMs, so it must run before
    // processMiscUsage.
    final SensorManager sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
    final int which = mStatsType;
    final int speedSteps = mPowerProfile.getNumSpeedSteps();
    // Profile power per CPU speed step is read once and reused for every process;
    // cpuSpeedStepTimes is scratch space refilled for each process.
    final double[] powerCpuNormal = new double[speedSteps];
    final long[] cpuSpeedStepTimes = new long[speedSteps];
    for (int p = 0; p < speedSteps; p++) {
      powerCpuNormal[p] = mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_ACTIVE, p);
    }
    final double averageCostPerByte = getAverageDataCost();

    // Battery realtime for the chosen stats type, used as the reference time for the Wi-Fi and
    // sensor timer queries.
    long uSecTime = mStats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, which);
    final SparseArray<?> uidStats = mStats.getUidStats();
    // A missing uid table gives zero iterations and so no app entries.
    final int NU = uidStats == null ? 0 : uidStats.size();
    for (int iu = 0; iu < NU; iu++) {
      final Object u = uidStats.valueAt(iu);

      double power = 0;
      String packageWithHighestDrain = null;
      double highestDrain = 0;
      int packageWithHighestDrainUid = 0;
      final Map<String, ?> processStats = mStats.uid_getProcessStats(u);

      long cpuTime = 0;
      long cpuFgTime = 0;
      long gpsTime = 0;
      
      if (processStats.size() > 0) {
        for (Map.Entry<String, ?> ent : processStats.entrySet()) {
          final Object ps = ent.getValue();
          final long userTime = mStats.proc_getUserTime(ps, which);
          final long systemTime = mStats.proc_getSystemTime(ps, which);
          final long foregroundTime = mStats.proc_getForegroundTime(ps, which);
          cpuFgTime += foregroundTime * 10; // convert to millis
          final long tmpCpuTime = (userTime + systemTime) * 10; // convert to millis
          int totalTimeAtSpeeds = 0;
          // Get the total first
          for (int step = 0; step < speedSteps; step++) {
            cpuSpeedStepTimes[step] = mStats.proc_getTimeAtCpuSpeedStep(ps, step, which);
            totalTimeAtSpeeds += cpuSpeedStepTimes[step];
          }
          // With no speed-step time recorded the divisor is forced to 1, so every ratio is 0 and
          // the process adds no CPU power instead of dividing by zero.
          if (totalTimeAtSpeeds == 0) totalTimeAtSpeeds = 1;
          // Then compute the ratio of time spent at each speed
          double processPower = 0;
          // Splits the process CPU time across speed steps by each step's share of recorded time.
          // Example: step times 30 and 10 give ratios 0.75 and 0.25; with 2,000 ms of CPU and step
          // powers 100 and 200, processPower is 0.75*2000*100 + 0.25*2000*200 = 250,000, which
          // becomes 250 after the later division by 1000.
          for (int step = 0; step < speedSteps; step++) {
            double ratio = (double)cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
            processPower += ratio * tmpCpuTime * powerCpuNormal[step];
          }
          cpuTime += tmpCpuTime;
          power += processPower;
          
          // Picks the label in iteration order. The first process is taken, and a label starting
          // with "*" is replaced by the next process whatever its drain. After that, a process
          // replaces the label only if it drains more and its name does not start with "*". For
          // "*a" at 50, "b" at 10 and "c" at 30 the label ends as "c".
          if (packageWithHighestDrain == null || packageWithHighestDrain.startsWith("*")) {
            highestDrain = processPower;
            packageWithHighestDrain = ent.getKey();
            packageWithHighestDrainUid = mStats.uid_getUid(u);
          } else if (highestDrain < processPower && !ent.getKey().startsWith("*")) {
            highestDrain = processPower;
            packageWithHighestDrain = ent.getKey();
            packageWithHighestDrainUid = mStats.uid_getUid(u);
          }
        }
      }

      if (cpuFgTime > cpuTime) {
        cpuTime = cpuFgTime; // Statistics may not have been gathered yet.
      }

      // Divide power by 1,000 to convert milliAmp-millisecs to milliAmp-secs.
      power /= 1000;

      // Traffic is charged at the blended per-byte cost, whichever network the uid used.
      long tcpBytesReceived = mStats.uid_getTcpBytesReceived(u, mStatsType);
      long tcpBytesSent = mStats.uid_getTcpBytesSent(u, mStatsType);
      double cost = (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;
      power += cost;

      // Add cost of WiFi running time.
      long wifiRunningTimeMs = mStats.uid_getWifiRunningTime(u, uSecTime, which) / 1000;
      // Recorded so addWiFiUsage can leave this time out of the shared Wi-Fi entry.
      mAppWifiRunningMs += wifiRunningTimeMs;
      // Running milliseconds times the Wi-Fi-on average, divided by 1000, lands on the same scale
      // as the CPU figure.
      power += (wifiRunningTimeMs * mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON)) / 1000;

      // Process sensor usage.
      final Map<Integer, ?> sensorStats = mStats.uid_getSensorStats(u);
      for (Map.Entry<Integer, ?> sensorEntry : sensorStats.entrySet()) {
        final Object sensor = sensorEntry.getValue();
        // The handle is matched against the platform GPS constant; other handles are looked up in
        // SensorManager, and an unknown sensor gets multiplier 0 and adds nothing. gpsTime keeps
        // only the last GPS entry's time.
        int sensorType = mStats.sensor_getHandle(sensor);
        long sensorTime = mStats.sensor_getSensorTotalTime(sensor, uSecTime, which);
        double multiplier = 0;
        if (sensorType == mStats.sensor_GPS) {
          multiplier = mPowerProfile.getAveragePower(PowerProfile.POWER_GPS_ON);
          gpsTime = sensorTime;
        } else {
          Sensor sensorData = sensorManager.getDefaultSensor(sensorType);
          if (sensorData != null) {
            multiplier = sensorData.getPower();
          }
        }
        power += (multiplier * sensorTime) / 1000;
      }

      // Only exactly zero power means no entry; tiny drains still enter and are folded into Misc
      // later.
      if (power != 0) {
        // The label is null when the uid had no process stats.
        addAppEntry(sippers, packageWithHighestDrain, power, cpuTime, gpsTime, cpuFgTime, packageWithHighestDrainUid);
      }
    }
  }

  // ***
  // *** Adds the non-application usage categories.
  // ***
  private void processMiscUsage(List<BatterySipper> sippers) {
    // Elapsed realtime is converted to microseconds before asking the snapshot for battery
    // realtime, which every misc helper uses as its reference time.
    long uSecTime = SystemClock.elapsedRealtime() * 1000;
    final long uSecNow = mStats.computeBatteryRealtime(uSecTime, mStatsType);

    // Each helper adds one entry, even with zero power; the Wi-Fi helper relies on processAppUsage
    // having already filled mAppWifiRunningMs.
    addPhoneUsage(sippers, uSecNow);
    addScreenUsage(sippers, uSecNow);
    addWiFiUsage(sippers, uSecNow);
    addBluetoothUsage(sippers, uSecNow);
    addIdleUsage(sippers, uSecNow); // Not including cellular idle power
    addRadioUsage(sippers, uSecNow);
  }

  private void addPhoneUsage(List<BatterySipper> sippers, final long uSecNow) {
    // Call time in milliseconds times the radio-active average, divided by 1000.
    long phoneOnTimeMs = mStats.getPhoneOnTime(uSecNow, mStatsType) / 1000;
    double phoneOnPower = mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) * phoneOnTimeMs / 1000;
    addMiscEntry(sippers, BatterySipper.DrainType.PHONE, phoneOnTimeMs, phoneOnPower);
  }

  /**
   * Screen power is a base term, on-time times the screen-on average, plus a brightness term per
   * bin; the sum is divided by 1000 once at the end.
   */
  private void addScreenUsage(List<BatterySipper> sippers, final long uSecNow) {
    double power = 0;
    long screenOnTimeMs = mStats.getScreenOnTime(uSecNow, mStatsType) / 1000;
    power += screenOnTimeMs * mPowerProfile.getAveragePower(PowerProfile.POWER_SCREEN_ON);
    final double screenFullPower = mPowerProfile.getAveragePower(PowerProfile.POWER_SCREEN_FULL);
    for (int i = 0; i < BatteryStatsWrapper.NUM_SCREEN_BRIGHTNESS_BINS; i++) {
      // Each bin is charged at its midpoint share of full brightness: with 5 bins the factors for
      // bins 0 to 4 are 0.1, 0.3, 0.5, 0.7 and 0.9 of screen.full.
      double screenBinPower = screenFullPower * (i + 0.5f) / BatteryStatsWrapper.NUM_SCREEN_BRIGHTNESS_BINS;
      long brightnessTime = mStats.getScreenBrightnessTime(i, uSecNow, mStatsType) / 1000;
      power += screenBinPower * brightnessTime;
    }
    power /= 1000; // To seconds
    addMiscEntry(sippers, BatterySipper.DrainType.SCREEN, screenOnTimeMs, power);
  }

  /**
   * Cell standby power is the time in each signal-strength bin at that bin's radio-on average,
   * plus scanning time at the scanning average. Times are cut to whole seconds before multiplying,
   * so 1,999 ms counts as 1 second.
   */
  private void addRadioUsage(List<BatterySipper> sippers, final long uSecNow) {
	  double power = 0;
	  final int BINS = BatteryStatsWrapper.NUM_SIGNAL_STRENGTH_BINS;
	  long signalTimeMs = 0;
	  for (int i = 0; i < BINS; i++) {
            long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i, uSecNow, mStatsType) / 1000;
	    power += (strengthTimeMs/1000) * mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ON, i);
	    signalTimeMs += strengthTimeMs;
	  }
	  // Two integer divisions take the scanning time from microseconds to whole seconds.
	  power += (mStats.getPhoneSignalScanningTime(uSecNow, mStatsType) / 1000 / 1000) * mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_SCANNING);
	  BatterySipper bs = addMiscEntry(sippers, BatterySipper.DrainType.CELL, signalTimeMs, power);
	  // The no-coverage share is bin 0's time over all binned time: 6,000 ms in bin 0 out of
	  // 60,000 ms gives 10.0. With no binned time the field stays 0.
	  if (signalTimeMs != 0) {
	    bs.m_noCoveragePercent = (mStats.getPhoneSignalStrengthTime(0, uSecNow, mStatsType) / 1000)*100.0
	    		                 /signalTimeMs;
	  }
	}
 
  /**
   * The Wi-Fi entry gets the global running time minus the time already charged to apps, floored
   * at zero so a larger app total cannot give negative time or power.
   */
  private void addWiFiUsage(List<BatterySipper> sippers, final long uSecNow) {
    long onTimeMs = mStats.getWifiOnTime(uSecNow, mStatsType) / 1000;
    long runningTimeMs = mStats.getGlobalWifiRunningTime(uSecNow, mStatsType) / 1000;
    runningTimeMs -= mAppWifiRunningMs;
    if (runningTimeMs < 0) runningTimeMs = 0;
    double wifiPower = (0 * onTimeMs * mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON) + runningTimeMs
        * mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON)) / 1000;
    addMiscEntry(sippers, BatterySipper.DrainType.WIFI, runningTimeMs, wifiPower);
  }

  private void addIdleUsage(List<BatterySipper> sippers, final long uSecNow) {
    // Idle time is battery realtime minus screen-on time; both are in microseconds, so the
    // difference is divided by 1000 for milliseconds.
    long idleTimeMs = (uSecNow - mStats.getScreenOnTime(uSecNow, mStatsType)) / 1000;
    double idlePower = (idleTimeMs * mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_IDLE)) / 1000;
    addMiscEntry(sippers, BatterySipper.DrainType.IDLE, idleTimeMs, idlePower);
  }

  private void addBluetoothUsage(List<BatterySipper> sippers, final long uSecNow) {
    long btOnTimeMs = mStats.getBluetoothOnTime(uSecNow, mStatsType) / 1000;
    double btPower = btOnTimeMs * mPowerProfile.getAveragePower(PowerProfile.POWER_BLUETOOTH_ON) / 1000;
    // Each ping is charged one at-command average, on the same divided-by-1000 scale as the
    // on-time term.
    int btPingCount = mStats.getBluetoothPingCount();
    btPower += (btPingCount * mPowerProfile.getAveragePower(PowerProfile.POWER_BLUETOOTH_AT_CMD)) / 1000;
    addMiscEntry(sippers, BatterySipper.DrainType.BLUETOOTH, btOnTimeMs, btPower);
  }

  // ***
  // *** PUBLIC ACCESS POINT
  // *** 
  public synchronized static List<BatterySipper> refreshStats() {
    // Returns an empty list when initialize has not run. Otherwise a new wrapper is built first,
    // so the snapshot is fresh and its static block has replaced the STATS_* defaults before
    // STATS_UNPLUGGED is read as the argument. Being synchronized on the class, it shares one lock
    // with the m_recent getters.
    List<BatterySipper> retValue = new ArrayList<BatterySipper>();
    if (initialized()) {
      mStats = new BatteryStatsWrapper(); // Force refresh statistics
      retValue = mSelf.refreshStats(STATS_UNPLUGGED); // <--- Hard-coded for now, might not want this
    }
    return retValue;
  }
  
  /**
   * Uses the same class lock as the public refreshStats, so it cannot read while a refresh is
   * writing these values.
   */
  private synchronized static double getRecentTotalPower_uAh() {
    return m_recentTotalPower_uAh;
  }
  
  private synchronized static boolean getRecentOnBattery() {
    return m_recentOnBattery;
  }
  
  private synchronized static long getRecentMilliseconds() {
    return m_recentMilliseconds;
  }
  
  // ***
  // *** MAIN METHOD FOR GETTING A LIST OF PROCESSED SIPPERS. 
  // ***
  private List<BatterySipper> refreshStats(int which) {

    // Accepts a setting for which stats type to use. 
    if (    which == STATS_TOTAL
         || which == STATS_LAST
         || which == STATS_CURRENT
         || which == STATS_UNPLUGGED )
    {
      // An unrecognized value leaves the previous stats type in place.
      mStatsType = which;
    }
    
    // Clear last run's summary statistics.
    mMaxPower = 0;
    // Zeroed here because every addEntryPrim call during this refresh adds into them.
    mTotalPower = 0;
    
    final List<BatterySipper> sippers = new ArrayList<BatterySipper>();
      mAppWifiRunningMs = 0; // Needs to be cleared out as processAppUsage calls will update this.

      // App entries must come first, because the misc pass subtracts the Wi-Fi time they
      // accumulate.
      processAppUsage(sippers); // Adds an entry for each significant drain.
      processMiscUsage(sippers); // Add misc usage entries.
      
      // Update some recent summary stats
      m_recentMilliseconds = mStats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, mStatsType) / 1000;
      m_recentTotalPower_uAh = powerInMicroAmpHours(mTotalPower);
      m_recentOnBattery = mStats.isOnBattery();
      
      double miscPercentOfTotal = 0;
      double miscPercentOfMax = 0;

      // Sorts by power, largest first, through BatterySipper.compareTo; removals below keep that
      // order.
      Collections.sort(sippers);
      
      // Iterate through the list of sippers created above. Do Percentage and Renaming calculations
      final Iterator<BatterySipper> iterator = sippers.iterator();
      while (iterator.hasNext()) {
    	final BatterySipper sipper = iterator.next();
    	// Percent of the refresh total. With a total of 0 every entry gets 0 and, being under 0.1,
    	// is moved into Misc.
    	sipper.m_percentOfTotal = mTotalPower > 0? (sipper.m_power/mTotalPower)*100 : 0;

        // Exclude statistics less than .1% of the total.
        if (sipper.m_percentOfTotal < 0.1) {
       	  // Small entries are removed, and their shares of total and of max are summed for the
       	  // Misc entry. Example: a total of 1,000 and an entry of 0.5 give 0.05 percent, so the
       	  // entry is removed and 0.05 goes to Misc.
       	  miscPercentOfMax += mMaxPower > 0? (sipper.m_power*100/mMaxPower) : 0;
     	  miscPercentOfTotal += sipper.m_percentOfTotal;
          iterator.remove();
          continue;
        }

        // Percent of the largest entry: 250 against a maximum of 500 gives 50.
        sipper.m_percentOfMax = mMaxPower > 0? (sipper.m_power*100/mMaxPower) : 0;
        
        // Replaces each non-app entry's placeholder label with a display name. App entries keep
        // their process label, except that uid 0 and two process names get fixed names.
        switch (sipper.m_drainType) {
          case IDLE: sipper.m_name = (  sipper.m_name = "Phone Idle"      ); break;
          case CELL: sipper.m_name = (  sipper.m_name = "Cell Standby"    ); break;
          case PHONE: sipper.m_name = ( sipper.m_name = "Phone"           ); break;
          case WIFI: sipper.m_name = (  sipper.m_name = "WiFi"            ); break;
          case BLUETOOTH: sipper.m_name = ( sipper.m_name = "Bluetooth"   ); break;
          case SCREEN: sipper.m_name = (    sipper.m_name = "Display"     ); break;
          case APP:
            if (sipper.m_uid == 0) {
              sipper.m_name = "Android OS";
            } else if ("mediaserver".equals(sipper.m_name)) {
              sipper.m_name = "Mediaserver";
            } else if ("system".equals(sipper.m_name)) {
              sipper.m_name = "Android System";
            }
            break;
        }
      } // End iteration through sippers adding percentage info.

      // "Misc" entry encompasses all small drains. 
      BatterySipper sipper = addEntryPrim(sippers, "Misc usage", BatterySipper.DrainType.MISC, 0, 0, 0, 0, 0, 0);
      // Misc is added last with power 0, so it changes neither total nor maximum. Its percentages
      // are the sums gathered from removed entries, and PersistentStats.save and CurrentStats skip
      // it by its MISC drain type.
      sipper.m_percentOfTotal = miscPercentOfTotal;
      sipper.m_percentOfMax = miscPercentOfMax;
    return sippers;
  }

  /**
   * Resource lookup with fallback: the default is used when there is no context, when getString
   * throws, or when it returns null.
   */
  private static String getStringById(int resId, String defaultValue) {
    String result = null;
    if (null == mContext) {
      result = defaultValue;
    } else {
      try {
        result = mContext.getString(resId);
      } catch (Exception e) {
      }
      if (result == null) {
        result = defaultValue;
      }
    }
    return result;
  }

  /**
   * Formats a duration. Minutes appear only above 60 seconds and hours only above 60 minutes.
   * Example: 3,725,000 ms gives 3,725 s, which is 62 min and 5 s, then 1 h and 2 min, so the
   * fallback format gives "1h 2m 5s"; exactly 60,000 ms stays "60s".
   */
  private static String fmtMilliseconds(long ms) {
    String s1;
    long s = ms / 1000;
    if (s > 60) {
      long m = s / 60;
      s -= m * 60;
      if (m > 60) {
        long h = m / 60;
        m -= h * 60;
        s1 = String.format(getStringById(R.string.battery_fmt_time_hms, "%dh %dm %ds"), h, m, s);
      } else {
        s1 = String.format(getStringById(R.string.battery_fmt_time_ms, "%dm %ds"), m, s);
      }
    } else {
      s1 = String.format(getStringById(R.string.battery_fmt_time_s, "%ds"), s);
    }
    return s1;
  }

  /**
   * Multiplies by 1000 and divides by 3600 seconds per hour: 36 gives 10.
   */
  private double powerInMicroAmpHours(double power) {
    return (1000 * power) / (3600);
  }

  /**
   * Two decimal places; a null becomes "0.00".
   */
  private static String doubleToString(Double d) {
    return String.format("%.2f", (d == null? 0.0 : d));
  }
 
  
  // ***
  // *** HELPER CALLS FOR ENTRY PROCESSING
  // ***
  private BatterySipper addEntryPrim(
    List<BatterySipper> sippers,
    String label,
    BatterySipper.DrainType drainType,
    double power, long usageTime,
    long cpuTime, long gpsTime,
    long cpuFgTime, int uid
  ) {
	// Every entry passes through here, which keeps mTotalPower and mMaxPower in step with the list
	// for the percentage pass.
	if (power > mMaxPower) mMaxPower = power;
	mTotalPower += power;
    BatterySipper bs
      = new BatterySipper(label, drainType, power, usageTime, cpuTime, gpsTime, cpuFgTime, uid);
    sippers.add(bs);
    return bs;
  }
  /**
   * Non-app entries carry the label "miscEntry" until the rename pass in refreshStats replaces it.
   */
  private BatterySipper addMiscEntry(List<BatterySipper> sippers, BatterySipper.DrainType drainType, long time, double power) {
    return addEntryPrim(sippers, "miscEntry", drainType, power, time, 0, 0, 0, 0);
  }
  /**
   * App entries carry no usage time, only CPU, GPS and foreground times.
   */
  private BatterySipper addAppEntry(List<BatterySipper> sippers, String label, double power, long cpuTime, long gpsTime, long cpuFgTime, int uid) {
    return addEntryPrim(sippers, label, BatterySipper.DrainType.APP, power, 0, cpuTime, gpsTime, cpuFgTime, uid);
  }

  // ***
  // *** Public data type to account for summary statistics and Sipper list.
  // ***
  
  /**
   * Puts the name under the key, moved up by the smallest step past any key already taken, so
   * that names with equal keys each keep an entry.
   */
  private static void putUnderOwnKey(TreeMap<Double, String> map, double key, String name) {
    // Example: two names with key 5.0 leave the second at the next double above 5.0, so both stay
    // in the map. At Double.MAX_VALUE the loop stops and the later name takes the slot.
    while (map.containsKey(key) && key < Double.MAX_VALUE) {
      key = Math.nextUp(key);
    }
    map.put(key, name);
  }

  /**
   * Holds the list from the most recent refresh and the summary values copied with it; viewSippers
   * and the getters read this copy.
   */
  public static class CurrentStats {
	  private static CurrentStats m_singleton = null;
	  private List<BatterySipper> m_sippers = new ArrayList<BatterySipper>(); 
	  private double m_viewTotalPower = 0;
	  private double m_viewMaxPower = 0;
	  private double m_totalPower_uAh = 0;
	  private boolean m_onBattery = false;
	  private long m_milliseconds = 0;
	  
	  /**
	   * Created lazily on the first call; refresh false returns the last copy, which stays empty
	   * until a call passes true.
	   */
	  public static CurrentStats getInstance(boolean refresh) {
		  if (null == m_singleton) {
			  m_singleton = new CurrentStats();
		  }
		  if (refresh) {
			  m_singleton.refreshStats();
		  }
		  return m_singleton;
	  }
	  
	  private CurrentStats() {
	  }
	  
	  /**
	   * The summary values are read right after the list, each getter taking the class lock
	   * separately.
	   */
	  private void refreshStats() {
		  m_sippers = BatteryStats.refreshStats();
		  m_totalPower_uAh = BatteryStats.getRecentTotalPower_uAh();
		  m_onBattery = BatteryStats.getRecentOnBattery();
		  m_milliseconds = BatteryStats.getRecentMilliseconds();
	  }

	  /**
	   * Builds a power-to-name map, largest first, skipping the MISC entry, and recomputes the
	   * view total and maximum that getTotalPower and viewSippers use.
	   */
	  private TreeMap<Double, String> getBigSippersPrim()
	  {
	    TreeMap<Double, String> retValue = new TreeMap<Double, String>(Collections.reverseOrder());
	    m_viewTotalPower = 0;
	    m_viewMaxPower = 0;
	    for (BatterySipper pair : m_sippers) {
	      if (pair.m_drainType != BatterySipper.DrainType.MISC) {
	        m_viewTotalPower += pair.m_power;
	        if (pair.m_power > m_viewMaxPower) {
	        	m_viewMaxPower = pair.m_power;
	        }
	        putUnderOwnKey(retValue, pair.m_power, pair.m_name);
	      }
	    }
	    return retValue;
	  }

	  /**
	   * The 12 largest entries always stay. Any later entry is dropped when below 0.005 percent of
	   * the view total, a fraction of .00005: with a total of 100,000, a thirteenth entry of 4
	   * gives 0.00004 and is removed.
	   */
	  public final synchronized TreeMap<Double, String> viewSippers() {
	    int minCount = 12;
	    TreeMap<Double, String> result = getBigSippersPrim();
	    Iterator<?> it = result.entrySet().iterator();
	    while(it.hasNext()) {
	      @SuppressWarnings("unchecked")

	      final Map.Entry<Double, String> pairs = (Map.Entry<Double, String>) it.next();
	      if (--minCount < 0) {
	        if (pairs.getKey()/(m_viewTotalPower) < .00005) {
	          it.remove();
	        }
	      }
	    }
	    return result;
	  }
	  
	  /**
	   * Reflects the last viewSippers call rather than the refresh itself, since only
	   * getBigSippersPrim sets it.
	   */
	  public synchronized double getTotalPower() {
		  return m_viewTotalPower;
	  }
	  
	  public synchronized String getTotalPower_uAh() {
		  // Rounded to a whole number: 12.6 becomes "13uAh".
		  return String.format("%.0fuAh", m_totalPower_uAh);
	  }
	  
	  public synchronized boolean getOnBattery() {
		  return m_onBattery;
	  }
	  
	  /**
	   * The battery realtime of the last refresh, formatted by fmtMilliseconds.
	   */
	  public synchronized String getMilliseconds() {
		  return BatteryStats.fmtMilliseconds(m_milliseconds);
	  }
  }
  
  // ***
  // *** Data structure for holding and managing persistent statistics
  // ***
  private static class PersistentStats {
    /**
     * The stored value is the day-stamp entry followed by one entry per name. Each entry ends with
     * SERIALIZATION_DELIMITER and the daily values are joined by DATA_DELIMITER, for example
     * token_timeStamp=N+-+Display=0.00;0.00;1.25;0.00;0.00;0.00;12.50+-+.
     */
    private static final String DATA_DELIMITER = ";";
    private static final String TIME_STAMP_TOKEN = "token_timeStamp";
    private static final String SERIALIZATION_DELIMITER = "+-+";
    /**
     * m_timeStamp marks the last flush or load and is what statsChanged compares; m_dayStamp marks
     * the start of the current day slot and drives shifting.
     */
    private static long m_timeStamp = 0;
    private static long m_timeStampRequested = 0;
    private static long m_dayStamp = 0;
    /**
     * Per name, MAX_DAYS_TO_STORE daily totals, oldest first and today last; null until load runs.
     */
    private static HashMap<String, Double[]> m_bigSippers = null;
    private static double m_viewTotalPower = 0;
    private static double m_viewMaxPower = 0;


    private static final long DAY_IN_MILLISECONDS = (24 * 60 * 60 * 1000);
    private static final int MAX_DAYS_TO_STORE = 7;
    private static final int MAX_NUMBER_TO_STORE = 30;

    /**
     * Ages the history, then writes the top entries to preferences. When at least one whole day
     * has passed since m_dayStamp, each array shifts left by that many days and zero-fills the
     * end: with days = 2, [a,b,c,d,e,f,g] becomes [c,d,e,f,g,0,0]. A shift of 7 or more days
     * clears every slot.
     */
    private static void flushData() {
      long curTime = new Date().getTime();
      // If the stored data is over a day old, shift one day's data out of it for each whole day.
      if (m_dayStamp > 0) {
        // The days are counted from the last shift, not from the last flush.
        long days = (curTime - m_dayStamp) / DAY_IN_MILLISECONDS;
        if (days > 0) {
          // Advancing by whole days keeps the partial day: 30 hours after the stamp shifts once
          // and leaves 6 hours counting toward the next shift.
          m_dayStamp += days * DAY_IN_MILLISECONDS;
          for (Double[] value : m_bigSippers.values()) {
            int len = value.length;
            for (int i = 0; i < len; ++i) {
              value[i] = i + days < len ? value[(int) (i + days)] : 0.0;
            }
          }
        }
      } else {
        // A first flush with no stored stamp starts the day clock now, without shifting.
        m_dayStamp = curTime;
      }

      // Serialize the data to the preferences.
      TreeMap<Double, String> sortedMap = getBigSippersPrim(MAX_NUMBER_TO_STORE, false);
      StringBuilder sb = new StringBuilder();
      // The stamp entry is written first, which is where load looks for it.
      sb.append(TIME_STAMP_TOKEN).append("=").append(m_dayStamp).append(SERIALIZATION_DELIMITER);
      for (String key : sortedMap.values()) {
        Double[] values = m_bigSippers.get(key);
        if (values != null && values.length > 0) {
          sb.append(key).append("=");
          for (int i=0; i < values.length; ++i) {
            if (i > 0) {
              sb.append(DATA_DELIMITER);
            }
            sb.append(BatteryStats.doubleToString(values[i]));
          }
          sb.append(SERIALIZATION_DELIMITER);
        }
      }
      // Advancing m_timeStamp makes the next statsChanged call report true.
      m_timeStamp = curTime;
      AppPreferences.setStringPreference(
        mContext,
        "PREF_BIG_SIPPERS",
        sb.toString()
      );
    }

    private static void wipe() {
      AppPreferences.removePreference(
          mContext,
          "PREF_BIG_SIPPERS"
        );
    }

    /**
     * Rebuilds the map from the stored string, replacing what was in memory, then recomputes the
     * view totals. Only the first item with "=" after its first character is checked for the stamp
     * token; every later item, and a first item without the token, becomes a name entry. Items
     * with no "=" or a leading "=" are skipped, so an empty preference gives an empty map and
     * stamps of 0.
     */
    public synchronized static void load() {
      final String[] list
      = AppPreferences.getStringPreference(
          mContext,
          "PREF_BIG_SIPPERS"
        ).split("\\Q" + SERIALIZATION_DELIMITER + "\\E");
      int count = 0;
      long timeStamp = 0;
      HashMap<String, Double[]> map = new HashMap<String, Double[]>();
      for (String item : list) {
        int i = item.indexOf("=");
        if (i > 0) {
          if ((0 == count++) && item.substring(0, i).equalsIgnoreCase(TIME_STAMP_TOKEN)) {
            timeStamp = 0;
            try {
              // An unparsable stamp stays 0, so the next flush restarts the day clock and
              // statsChanged reports a change.
              timeStamp = Long.parseLong(item.substring(i+1, item.length()));
            } catch (Exception ex) {
            }
          } else {
            map.put(
                item.substring(0, i),
                extractDoubles(item.substring(i+1, item.length()))
              );
          }
        }
      }
      m_bigSippers = map;
      m_timeStamp = timeStamp;
      // The loaded stamp serves as both values; flushData later advances m_dayStamp on its own.
      m_dayStamp = timeStamp;
      updateView();
    }

    
    /**
     * Adds each non-MISC sipper's power to its name's slot for today, then ages and writes the
     * history and recomputes the view. It is reached through saveStatistics, which requires
     * initialize, and with it load, to have run so the map exists.
     */
    public synchronized static void save(List<BatterySipper> sippers) {
      for (BatterySipper pair : sippers) {
        if (pair.m_drainType != BatterySipper.DrainType.MISC) {
          save(pair.m_name, pair.m_power);
        }
      }
      flushData();
      updateView();
    }

    /**
     * Null names or powers and negative powers are ignored; a name seen for the first time gets an
     * array of zeros.
     */
    private static void save(String name, Double power) {
      if (name == null || power == null || power < 0) {
        return;
      }
      Double[] values = m_bigSippers.get(name);
      if (values == null || values.length < 1) {
        values = new Double[MAX_DAYS_TO_STORE];
        for (int i = 0; i < values.length; ++i) {
          values[i] = 0.0;
        }
      }
      
      // Today is the last slot, so repeated saves within a day accumulate there.
      values[values.length-1] = values[values.length-1] + power;
      m_bigSippers.put(name, values);
    }

    
    /**
     * Always returns MAX_DAYS_TO_STORE values: missing or unparsable parts become 0.0 and extra
     * parts are ignored, so "1.50;x" gives [1.5, 0, 0, 0, 0, 0, 0].
     */
    private static Double[] extractDoubles(String s) {
      String[] list = s.split("\\Q" + DATA_DELIMITER + "\\E");
      Double[] data = new Double[MAX_DAYS_TO_STORE];
      for(int i=0; i<MAX_DAYS_TO_STORE; ++i) {
        data[i] = 0.0;
        try {
          if (i < list.length) {
            data[i] = Double.parseDouble(list[i]);
          }
        } catch (Exception ex) {
        }
      }
      return data;
    }

    
    /**
     * Returns names keyed by their summed daily totals, largest first, with a negative maxCount
     * meaning 1000. With updateViewStats, the view total and maximum are recomputed over all
     * names, including any later cut by maxCount. The map is empty when nothing has been loaded.
     */
    private static TreeMap<Double, String> getBigSippersPrim(
        int maxCount,
        boolean updateViewStats)
    {
      if (maxCount < 0) {
        maxCount = 1000;
      }

      if (updateViewStats) {
        m_viewTotalPower = 0;
        m_viewMaxPower = 0;
      }
      TreeMap<Double, String> retValue = new TreeMap<Double, String>(Collections.reverseOrder());
      if (null != m_bigSippers) {
        Iterator<?> it = m_bigSippers.entrySet().iterator();
        // Every entry is summed and sorted by its summed days; the largest maxCount are kept.
        while (it.hasNext()) {
          @SuppressWarnings("unchecked")
          final Map.Entry<String, Double[]> pairs = (Map.Entry<String, Double[]>) it.next();
          double sum = 0;

          for (Double d : pairs.getValue()) {
            if (d == null) {
              d = 0.0;
            }
            sum += d;
          }

          if (updateViewStats) {
            m_viewTotalPower += sum;
            if (sum > m_viewMaxPower) {
              m_viewMaxPower = sum;
            }
          }
          
          putUnderOwnKey(retValue, sum, pairs.getKey());
        }
        // In reverse order the last key is the smallest, so trimming starts from the bottom.
        while (retValue.size() > maxCount) {
          retValue.remove(retValue.lastKey());
        }
      }
      return retValue;
    }

    private static void updateView() {
      getBigSippersPrim(-1, true);
    }

    /**
     * Same rule as CurrentStats.viewSippers: the 12 largest names always stay, and later ones are
     * dropped below 0.005 percent of the view total. That total comes from the last updateView,
     * which runs on every load and save.
     */
    public final synchronized static TreeMap<Double, String> viewSippers() {
      int minCount = 12;
      TreeMap<Double, String> result = getBigSippersPrim(-1, false);
      Iterator<?> it = result.entrySet().iterator();
      while(it.hasNext()) {
        @SuppressWarnings("unchecked")

        final Map.Entry<Double, String> pairs = (Map.Entry<Double, String>) it.next();
        if (--minCount < 0) {
          if (pairs.getKey()/(m_viewTotalPower) < .00005) {
            it.remove();
          }
        }
      }
      return result;
    }
    
    /**
     * Keeps only names at or above 0.5 percent of the view total: with a total of 2,000, a name at
     * 9 gives 0.0045 and is removed. With a zero total the division gives infinity or NaN, neither
     * of which compares below the threshold, so nothing is removed.
     */
    public final synchronized static TreeMap<Double, String> viewSippersAboveThreshold() {
        TreeMap<Double, String> result = getBigSippersPrim(-1, false);
        Iterator<?> it = result.entrySet().iterator();
        while(it.hasNext()) {
          @SuppressWarnings("unchecked")

          final Map.Entry<Double, String> pairs = (Map.Entry<Double, String>) it.next();
          if ((pairs.getKey()/(m_viewTotalPower) < .005)) {
            it.remove();
          }
        }
        return result;
      }

    
    public final synchronized static double viewMaxPower() {
      return m_viewMaxPower;
    }

    public final synchronized static double viewTotalPower() {
      return m_viewTotalPower;
    }

    /**
     * True whenever m_timeStamp is 0, or when a flush or load has moved it past the value recorded
     * at the previous call. Each call records the current stamp, so a second call with no flush in
     * between returns false unless the stamp is 0.
     */
    public synchronized static boolean statsChanged() {
        boolean bRetVal
          = (m_timeStamp == 0) || (m_timeStampRequested < m_timeStamp);
        m_timeStampRequested = m_timeStamp;
        return bRetVal;
      }
  }

  // ***
  // *** Reflection wrapper around the hidden battery stats classes. 
  // *** 
  private static class BatteryStatsWrapper {

    // ***
    // *** Values and methods of the hidden BatteryStats classes, loaded via reflection.
    // *** We load up those pieces of the BatteryStats class that we need. 
    // ***
    public static int NUM_SIGNAL_STRENGTH_BINS = 5;
    /**
     * Bin counts used by the screen and radio loops; the defaults stand when the platform class or
     * field cannot be read.
     */
    public static int NUM_SCREEN_BRIGHTNESS_BINS = 5;

    /**
     * The rebuilt platform statistics object that the instance-level calls run on. It stays null
     * if construction fails, and each accessor then returns its default.
     */
    private Object me = null;
    private Method isOnBatteryMethod = null;
    private Method getMobileTcpBytesReceivedMethod = null;
    private Method getMobileTcpBytesSentMethod = null;
    private Method getTotalTcpBytesReceivedMethod = null;
    private Method getTotalTcpBytesSentMethod = null;
    private Method getRadioDataUptimeMethod = null;
    private Method computeBatteryRealtimeMethod = null;
    private Method getPhoneOnTimeMethod = null;
    private Method getScreenOnTimeMethod = null;
    private Method getWifiOnTimeMethod = null;
    private Method getGlobalWifiRunningTimeMethod = null;
    private Method getBluetoothOnTimeMethod = null;
    private Method getScreenBrightnessTimeMethod = null;
    private Method getPhoneSignalStrengthTimeMethod = null;
    private Method getPhoneSignalScanningTimeMethod = null;
    private Method getBluetoothPingCountMethod = null;
    private Method getUidStatsMethod = null;

    /**
     * The per-uid, per-process and per-sensor methods are invoked on objects taken from the uid
     * table, not on me.
     */
    private Method uid_getUidMethod = null;
    private Method uid_getProcessStatsMethod = null;
    private Method uid_getSensorStatsMethod = null;
    private Method uid_getTcpBytesReceivedMethod = null;
    private Method uid_getTcpBytesSentMethod = null;
    private Method uid_getWifiRunningTimeMethod = null;

    private Method proc_getUserTimeMethod = null;
    private Method proc_getSystemTimeMethod = null;
    private Method proc_getForegroundTimeMethod = null;
    private Method proc_getTimeAtCpuSpeedStepMethod = null;

    public int sensor_GPS = -10000; // Read from BatteryStats.Uid.Sensor.GPS, if it exists.
    private Method sensor_getHandleMethod = null;
    private Method sensor_getSensorTimeMethod = null;
    private Method timer_getTotalTimeLockedMethod = null;

    // Pick up the platform's constants, keeping the defaults where they can't be read.
    static {
      // getClassByName returns null when the class is absent; getStaticIntField then fails inside
      // its try and keeps each default.
      Class<?> bs = getClassByName("android.os.BatteryStats");
      NUM_SIGNAL_STRENGTH_BINS = getStaticIntField(bs, "NUM_SIGNAL_STRENGTH_BINS", NUM_SIGNAL_STRENGTH_BINS);
      NUM_SCREEN_BRIGHTNESS_BINS = getStaticIntField(bs, "NUM_SCREEN_BRIGHTNESS_BINS", NUM_SCREEN_BRIGHTNESS_BINS);
      BatteryStats.STATS_TOTAL = getStaticIntField(bs, "STATS_TOTAL", BatteryStats.STATS_TOTAL);
      BatteryStats.STATS_LAST = getStaticIntField(bs, "STATS_LAST", BatteryStats.STATS_LAST);
      BatteryStats.STATS_CURRENT = getStaticIntField(bs, "STATS_CURRENT", BatteryStats.STATS_CURRENT);
      BatteryStats.STATS_UNPLUGGED = getStaticIntField(bs, "STATS_UNPLUGGED", BatteryStats.STATS_UNPLUGGED);
    }

    /**
     * Builds a private copy of the platform statistics. It asks the battery stats service for its
     * serialized statistics, unmarshals the bytes into a Parcel and recreates the implementation
     * object through its CREATOR. It then resolves each needed method by name and parameter types.
     * Any failure along the way is logged and leaves the remaining fields null.
     */
    public BatteryStatsWrapper() {
      try {
        Class<?> batteryStatsServiceClass = Class.forName("com.android.server.am.BatteryStatsService");
        // public static IBatteryStats getService()
        Method getService = batteryStatsServiceClass.getMethod("getService");
        Object bs = getService.invoke(null);

        Class<?> batteryStatsClass = Class.forName("com.android.internal.app.IBatteryStats");
        // byte[] getStatistics() throws RemoteException
        Method getStatistics = batteryStatsClass.getMethod("getStatistics");
        byte[] data = (byte[])getStatistics.invoke(bs);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // Unmarshalling leaves the read position at the end, so it is reset to 0 before the
        // creator reads.
        parcel.setDataPosition(0);
        final String batteryStatsImplName = "com.android.internal.os.BatteryStatsImpl";
        @SuppressWarnings("unchecked")
        Class<Parcelable> batteryStatsImplClass = (Class<Parcelable>) Class.forName(batteryStatsImplName);
        Field creatorField = batteryStatsImplClass.getField("CREATOR");
        @SuppressWarnings("unchecked")
        Parcelable.Creator<?> creator = (Parcelable.Creator<Parcelable>) creatorField.get(null);
        Object bsImpl = creator.createFromParcel(parcel);
        parcel.recycle();
        if (bsImpl != null) {
          me = bsImpl; 
          isOnBatteryMethod = getMethodByName(batteryStatsImplClass, "isOnBattery");
          getMobileTcpBytesReceivedMethod = getMethodByName(batteryStatsImplClass, "getMobileTcpBytesReceived", int.class);
          getMobileTcpBytesSentMethod = getMethodByName(batteryStatsImplClass, "getMobileTcpBytesSent", int.class);
          getTotalTcpBytesReceivedMethod = getMethodByName(batteryStatsImplClass, "getTotalTcpBytesReceived", int.class);
          getTotalTcpBytesSentMethod = getMethodByName(batteryStatsImplClass, "getTotalTcpBytesSent", int.class);
          getRadioDataUptimeMethod = getMethodByName(batteryStatsImplClass, "getRadioDataUptime");
          computeBatteryRealtimeMethod = getMethodByName(batteryStatsImplClass, "computeBatteryRealtime", long.class, int.class);
          getPhoneOnTimeMethod = getMethodByName(batteryStatsImplClass, "getPhoneOnTime", long.class, int.class);
          getScreenOnTimeMethod = getMethodByName(batteryStatsImplClass, "getScreenOnTime", long.class, int.class);
          getWifiOnTimeMethod = getMethodByName(batteryStatsImplClass, "getWifiOnTime", long.class, int.class);
          // Two method names are tried: the quiet lookup for getGlobalWifiRunningTime first, then
          // getWifiRunningTime if that returned null.
          getGlobalWifiRunningTimeMethod = getMethodByName_MayFail(batteryStatsImplClass, "getGlobalWifiRunningTime", long.class, int.class);
          if (getGlobalWifiRunningTimeMethod == null) {
            getGlobalWifiRunningTimeMethod = getMethodByName(batteryStatsImplClass, "getWifiRunningTime", long.class, int.class);
          }
          getBluetoothOnTimeMethod = getMethodByName(batteryStatsImplClass, "getBluetoothOnTime", long.class, int.class);
          getScreenBrightnessTimeMethod = getMethodByName(batteryStatsImplClass, "getScreenBrightnessTime", int.class, long.class, int.class);
          getPhoneSignalStrengthTimeMethod = getMethodByName(batteryStatsImplClass, "getPhoneSignalStrengthTime", int.class, long.class, int.class);
          getPhoneSignalScanningTimeMethod = getMethodByName(batteryStatsImplClass, "getPhoneSignalScanningTime", long.class, int.class);
          getBluetoothPingCountMethod = getMethodByName(batteryStatsImplClass, "getBluetoothPingCount");
          getUidStatsMethod = getMethodByName(batteryStatsImplClass, "getUidStats");

          Class<?> uid = Class.forName("com.android.internal.os.BatteryStatsImpl$Uid");
          uid_getUidMethod = getMethodByName(uid, "getUid");
          uid_getProcessStatsMethod = getMethodByName(uid, "getProcessStats");
          uid_getSensorStatsMethod = getMethodByName(uid, "getSensorStats");
          uid_getTcpBytesReceivedMethod = getMethodByName(uid, "getTcpBytesReceived", int.class);
          uid_getTcpBytesSentMethod = getMethodByName(uid, "getTcpBytesSent", int.class);
          uid_getWifiRunningTimeMethod = getMethodByName_MayFail(uid, "getWifiRunningTime", long.class, int.class);

          Class<?> proc = Class.forName("android.os.BatteryStats$Uid$Proc");
          proc_getUserTimeMethod = getMethodByName(proc, "getUserTime", int.class);
          proc_getSystemTimeMethod = getMethodByName(proc, "getSystemTime", int.class);
          proc_getForegroundTimeMethod = getMethodByName(proc, "getForegroundTime", int.class);
          proc_getTimeAtCpuSpeedStepMethod = getMethodByName(proc, "getTimeAtCpuSpeedStep", int.class, int.class);

          Class<?> sensor = Class.forName("android.os.BatteryStats$Uid$Sensor");
          sensor_getHandleMethod = getMethodByName(sensor, "getHandle");
          sensor_getSensorTimeMethod = getMethodByName(sensor, "getSensorTime");
          // The GPS sensor constant from the platform, keeping the previous value if the field
          // cannot be read.
          sensor_GPS = getStaticIntField(sensor,"GPS", sensor_GPS);
          
          Class<?> timer = Class.forName("android.os.BatteryStats$Timer");
          timer_getTotalTimeLockedMethod = getMethodByName(timer, "getTotalTimeLocked", long.class, int.class);
        }
      } catch (Exception any) {
        Log.e(TAG, "Exception creating BatteryStatsWrapper!", any);
      }
    }

    /**
     * The same lookup as getMethodByName, for methods that may be absent; a failure is logged at
     * debug level and returns null.
     */
    private static Method getMethodByName_MayFail(Class<?> c, String methodName, Class<?> ...parameterTypes) {
      if (null != c) {
        try {
          return c.getMethod(methodName, parameterTypes);
        } catch (Exception ex) {
          Log.d(TAG, "Expected failure hooking up: " + c.getName() + "." + methodName + ": " + ex.getClass().getName());
        }
      }
      return null;
    }
    /**
     * Class.getMethod finds public methods only, inherited ones included. Returns null when the
     * class is null or the lookup fails, and the accessor using that method then returns its
     * default.
     */
    private static Method getMethodByName(Class<?> c, String methodName, Class<?> ...parameterTypes) {
      if (null != c) {
        try {
          return c.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException ex) {
          Log.e(TAG, "NoSuchMethod exception hooking up: " + c.getName() + "." + methodName);
        } catch (Exception ex) {
          Log.e(TAG, "Generic exception hooking up: " + c.getName() + "." + methodName, ex);
        }
      }
      return null;
    }

    private static Class<?> getClassByName(String name) {
      Class<?> c = null;
      try {
        c = Class.forName(name);
      } catch (ClassNotFoundException ex) {
      }
      return c;
    }

    /**
     * Any failure, including a null class, returns the default.
     */
    private static int getStaticIntField(Class<?> c, String fieldName, int defaultValue) {
      int retValue = defaultValue;
      try {
        retValue = c.getField(fieldName).getInt(null);
      } catch (Exception ex) {
      }
      return retValue;
    }

    // ***
    // *** Public call interface
    // ***
    public boolean isOnBattery() {
      // Each accessor below invokes its resolved method and unboxes the result. A null method, a
      // failed invoke or an unexpected type is caught and the default (false, 0 or null) is
      // returned, so callers get zero instead of an exception.
      boolean retValue = false;
      try {
        retValue = (Boolean)isOnBatteryMethod.invoke(me);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getMobileTcpBytesReceived(int which) {
      long retValue = 0;
      try {
        retValue = (Long)getMobileTcpBytesReceivedMethod.invoke(me, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getMobileTcpBytesSent(int which) {
      long retValue = 0;
      try {
        retValue = (Long)getMobileTcpBytesSentMethod.invoke(me, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getTotalTcpBytesReceived(int which) {
      long retValue = 0;
      try {
        retValue = (Long)getTotalTcpBytesReceivedMethod.invoke(me, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getTotalTcpBytesSent(int which) {
      long retValue = 0;
      try {
        retValue = (Long)getTotalTcpBytesSentMethod.invoke(me, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getRadioDataUptime() {
      long retValue = 0;
      try {
        retValue = (Long)getRadioDataUptimeMethod.invoke(me);
      } catch(Exception e) {
      }
      return retValue;
    }
    /**
     * Callers pass elapsed realtime in microseconds; the result is the reference time the other
     * timer queries receive.
     */
    public long computeBatteryRealtime(long curTime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)computeBatteryRealtimeMethod.invoke(me, curTime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getPhoneOnTime(long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getPhoneOnTimeMethod.invoke(me, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getScreenOnTime(long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getScreenOnTimeMethod.invoke(me, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getWifiOnTime(long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getWifiOnTimeMethod.invoke(me, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getGlobalWifiRunningTime(long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getGlobalWifiRunningTimeMethod.invoke(me, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getBluetoothOnTime(long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getBluetoothOnTimeMethod.invoke(me, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getScreenBrightnessTime(int strengthBin, long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getScreenBrightnessTimeMethod.invoke(me, strengthBin, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getPhoneSignalStrengthTimeMethod.invoke(me, strengthBin, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)getPhoneSignalScanningTimeMethod.invoke(me, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public int getBluetoothPingCount() {
      int retValue = 0;
      try {
        retValue = (Integer)getBluetoothPingCountMethod.invoke(me);
      } catch(Exception e) {
      }
      return retValue;
    }
    /**
     * Returns null on failure, which processAppUsage treats as no uids.
     */
    public SparseArray<?> getUidStats() {
      SparseArray<?> retValue = null;
      try {
        retValue = (SparseArray<?>)getUidStatsMethod.invoke(me);
      } catch(Exception e) {
      }
      return retValue;
    }
    /**
     * The uid-level accessors use a value from the uid table as the receiver.
     */
    public int uid_getUid(Object uid) {
      int retValue = 0;
      try {
        retValue = (Integer)uid_getUidMethod.invoke(uid);
      } catch(Exception e) {
      }
      return retValue;
    }
    /**
     * Returns null on failure.
     */
    public Map<String, ?> uid_getProcessStats(Object uid) {
      Map<String, ?> retValue = null;
      try {
        retValue = (Map<String, ?>)uid_getProcessStatsMethod.invoke(uid);
      } catch(Exception e) {
      }
      return retValue;
    }
    public Map<Integer, ?> uid_getSensorStats(Object uid) {
      Map<Integer, ?> retValue = null;
      try {
        retValue = (Map<Integer, ?>)uid_getSensorStatsMethod.invoke(uid);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long uid_getTcpBytesReceived(Object uid, int which) {
      long retValue = 0;
      try {
        retValue = (Long)uid_getTcpBytesReceivedMethod.invoke(uid, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long uid_getTcpBytesSent(Object uid, int which) {
      long retValue = 0;
      try {
        retValue = (Long)uid_getTcpBytesSentMethod.invoke(uid, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long uid_getWifiRunningTime(Object uid, long batteryRealtime, int which) {
      long retValue = 0;
      try {
        retValue = (Long)uid_getWifiRunningTimeMethod.invoke(uid, batteryRealtime, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long proc_getUserTime(Object proc, int which) {
      long retValue = 0;
      try {
        retValue = (Long)proc_getUserTimeMethod.invoke(proc, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long proc_getSystemTime(Object proc, int which) {
      long retValue = 0;
      try {
        retValue = (Long)proc_getSystemTimeMethod.invoke(proc, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long proc_getForegroundTime(Object proc, int which) {
      long retValue = 0;
      try {
        retValue = (Long)proc_getForegroundTimeMethod.invoke(proc, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public long proc_getTimeAtCpuSpeedStep(Object proc, int speedStep, int which) {
      long retValue = 0;
      try {
        retValue = (Long)proc_getTimeAtCpuSpeedStepMethod.invoke(proc, speedStep, which);
      } catch(Exception e) {
      }
      return retValue;
    }
    public int sensor_getHandle(Object sensor) {
      int retValue = 0;
      try {
        retValue = (Integer)sensor_getHandleMethod.invoke(sensor);
      } catch(Exception e) {
      }
      return retValue;
    }
    /**
     * Two reflective steps: fetch the sensor's timer object, then its total time for the reference
     * time and stats type, divided by 1000. A failure in either step returns 0.
     */
    public long sensor_getSensorTotalTime(Object sensor, long batteryRealtime, int which) {
      long retValue = 0;
      try {
        Object timer = sensor_getSensorTimeMethod.invoke(sensor);
        retValue = (Long)timer_getTotalTimeLockedMethod.invoke(timer, batteryRealtime, which);
        retValue = retValue/1000;
      } catch(Exception e) {
      }
      return retValue;
    }
  }
  
  // ***
  // *** PowerProfile wrapper class 
  // *** (No Destroy/Free/DeAllocate method.)
  // *** 
  private static class PowerProfile {
    // ***
    // *** CONSTANTS, PUBLIC METHODS
    // ***
    public static String POWER_CPU_IDLE = "cpu.idle";
    /**
     * Profile key names. Each time a PowerProfile is constructed, these defaults are replaced with
     * the platform's field values where those can be read.
     */
    public static String POWER_CPU_ACTIVE = "cpu.active";
    public static String POWER_GPS_ON = "gps.on";
    public static String POWER_WIFI_ON = "wifi.on";
    public static String POWER_WIFI_ACTIVE = "wifi.active";
    public static String POWER_SCREEN_ON = "screen.on";
    public static String POWER_SCREEN_FULL = "screen.full";
    public static String POWER_RADIO_ON = "radio.on";
    public static String POWER_RADIO_ACTIVE = "radio.active";
    public static String POWER_RADIO_SCANNING = "radio.scanning";
    public static String POWER_BLUETOOTH_ON = "bluetooth.on";
    public static String POWER_BLUETOOTH_AT_CMD = "bluetooth.at";

    /**
     * The platform profile instance; if construction failed it stays null and every query returns
     * its default.
     */
    private Object me = null;
    private Method getNumSpeedStepsMethod = null;
    private Method getAveragePowerExMethod = null;
    private Method getAveragePowerMethod = null;
    
    /**
     * Builds the platform profile for this context and resolves its methods before reading the key
     * constants. If the class is missing, the keys keep their defaults and the queries return
     * defaults.
     */
    public PowerProfile(Context context) {
      try {
        Class<?> myClass = Class.forName("com.android.internal.os.PowerProfile");
        me = myClass.getConstructor(Context.class).newInstance(context);

        getNumSpeedStepsMethod = myClass.getMethod("getNumSpeedSteps");
        getAveragePowerMethod = myClass.getMethod("getAveragePower", String.class);
        getAveragePowerExMethod = myClass.getMethod("getAveragePower", String.class, int.class);
        
        POWER_CPU_IDLE = getStaticStringField(myClass,"POWER_CPU_IDLE", POWER_CPU_IDLE);
        POWER_CPU_ACTIVE = getStaticStringField(myClass,"POWER_CPU_ACTIVE", POWER_CPU_ACTIVE);
        POWER_GPS_ON = getStaticStringField(myClass,"POWER_GPS_ON", POWER_GPS_ON);
        POWER_WIFI_ON = getStaticStringField(myClass,"POWER_WIFI_ON", POWER_WIFI_ON);
        POWER_WIFI_ACTIVE = getStaticStringField(myClass,"POWER_WIFI_ACTIVE", POWER_WIFI_ACTIVE);
        POWER_SCREEN_ON = getStaticStringField(myClass,"POWER_SCREEN_ON", POWER_SCREEN_ON);
        POWER_SCREEN_FULL = getStaticStringField(myClass,"POWER_SCREEN_FULL", POWER_SCREEN_FULL);
        POWER_RADIO_ON = getStaticStringField(myClass,"POWER_RADIO_ON", POWER_RADIO_ON);
        POWER_RADIO_ACTIVE = getStaticStringField(myClass,"POWER_RADIO_ACTIVE", POWER_RADIO_ACTIVE);
        POWER_RADIO_SCANNING = getStaticStringField(myClass,"POWER_RADIO_SCANNING", POWER_RADIO_SCANNING);
        POWER_BLUETOOTH_ON = getStaticStringField(myClass,"POWER_BLUETOOTH_ON", POWER_BLUETOOTH_ON);
        POWER_BLUETOOTH_AT_CMD = getStaticStringField(myClass,"POWER_BLUETOOTH_AT_CMD", POWER_BLUETOOTH_AT_CMD);
      }
      catch(Exception e) {
        Log.e(TAG, "PowerProfile exception on create", e);
      }
    }

    /**
     * Logs and keeps the default when the field is absent or unreadable.
     */
    private static String getStaticStringField(Class<?> c, String fieldName, String defaultValue) {
      String retValue = defaultValue;
      try {
        retValue = (String)c.getField(fieldName).get(null);
      } catch (Exception e) {
        Log.e(TAG, "PowerProfile could not extract field: " + fieldName);
      }
      return retValue;
    }

    /**
     * Defaults to 1 on failure, so processAppUsage still allocates one speed step.
     */
    public int getNumSpeedSteps() {
      int retValue = 1;
      try {
        retValue = (Integer)getNumSpeedStepsMethod.invoke(me);
      } catch (Exception e) {
        retValue = 1;
      }
      return retValue;
    }
    /**
     * Returns 0.0 on failure, which zeroes every power term built on that key.
     */
    public double getAveragePower(String type) {
      double retValue = 0.0;
      try {
        retValue = (Double)getAveragePowerMethod.invoke(me, type);
      } catch (Exception e) {
        retValue = 0.0;
      }
      return retValue;
    }
    /**
     * Variant indexed by level, used for CPU speed steps and signal-strength bins.
     */
    public double getAveragePower(String type, int level) {
      double retValue = 0.0;
      try {
        retValue = (Double)getAveragePowerExMethod.invoke(me, type, level);
      } catch (Exception e) {
        retValue = 0.0;
      }
      return retValue;
    }
  }

  // ***
  // *** PUBLIC DATA STURCTURE (ds) FOR OPERATING ON PROCESSED STATS DATA.
  // ***
  public static class BatterySipper implements Comparable<BatterySipper> {
    /**
     * One drain entry. Power is on the scale the processing methods produce, and the percentage
     * fields are filled in by refreshStats after sorting.
     */
    private String m_name;
    private int m_uid;
    private double m_power;
    private DrainType m_drainType;
    private long m_usageTime; // in millis, likely for cell or wifi
    private long m_cpuTime; // in millis
    private long m_gpsTime; // in millis
    private long m_cpuFgTime; // in millis

    /**
     * Package-private so the refresh pass can set them; m_noCoveragePercent is set only on the
     * CELL entry.
     */
    double m_percentOfMax;
    double m_percentOfTotal;
    double m_noCoveragePercent;

    BatterySipper(
      String label,
      DrainType drainType,
      double power,
      long usageTime,
      long cpuTime,
      long gpsTime,
      long cpuFgTime,
      int uid
    ) {
      this.m_name = label;
      this.m_drainType = drainType;
      this.m_power = power;
      this.m_uid = uid;
      this.m_cpuTime = cpuTime;
      this.m_gpsTime = gpsTime;
      this.m_cpuFgTime = cpuFgTime;
      this.m_usageTime = usageTime;
      this.m_percentOfMax = 0;
      this.m_percentOfTotal = 0;
      this.m_noCoveragePercent = 0;
    }

    /**
     * Orders by power, largest first: comparing 5 with 9 gives 1, so 9 sorts ahead, and equal
     * powers compare as 0.
     */
    @Override
    public int compareTo(BatterySipper other) {
      // Return the flipped value because we want the items in descending order
      double d = other.m_power - this.m_power;
      return
          (d > 0.0)?
            1
          : (d < 0.0)?
              -1
            : 0;
    }
    
    public String getName() {return m_name;}
    public int getUid() {return m_uid;}
    public double getPower() {return m_power;}
    public DrainType getDrainType() {return m_drainType;}
    public long getUsageTime() {return m_usageTime;}
    public long getCpuTime() {return m_cpuTime;}
    public long getCpuFgTime() {return m_cpuFgTime;}
    public long getGpsTime() {return m_gpsTime;}
    public double getPercentOfMax() {return m_percentOfMax;}
    public double getPercentOfTotal() {return m_percentOfTotal;}
    public double getNoCoveragePercent() {return m_noCoveragePercent;}
    
    /**
     * MISC marks only the summary entry added at the end of a refresh; save and the view maps skip
     * it.
     */
    public static enum DrainType {
      IDLE, // Phone idle, standby
      CELL, // Mobile signal
      PHONE, // Phone calls
      WIFI, // WiFi in operation
      BLUETOOTH, // BT in operation
      SCREEN, // Screen backlight
      APP, // Applications on phone
      MISC // Miscellaneous substuff
    }
    
  }
  
  /**
   * On the broadcast it initializes if needed, then refreshes and saves, so each delivery adds
   * that refresh's figures into today's stored slot. initialize must come first: otherwise
   * refreshStats returns an empty list and the save is skipped.
   */
  public static class PowerConnectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      BatteryStats.initialize(context);
      BatteryStats.saveStatistics(BatteryStats.refreshStats());
    }
  }
}
