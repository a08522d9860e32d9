/*
 * Keeps a per-app record of battery use over the last seven days in shared static state, persists
 * the biggest users to a preference string and ranks apps by their seven-day totals. loadUsage
 * must run first, because it creates the map that recordUsage writes into. recordUsage adds each
 * non-MISC amount to the newest bucket. saveUsage then shifts the buckets by the whole days
 * elapsed and writes the top 30 apps, and recomputeTotals refreshes the total and maximum that the
 * ranking queries divide by. The public methods are synchronized on the class, and the private
 * helpers rely on being called from them.
 */
package com.obdator.security;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class BatteryUsageTracker {
    /**
     * Start of the current day window in epoch milliseconds. 0 means unknown, and saveUsage then
     * restarts the window at the current time.
     */
    private static long lastUpdateTime = 0;
    private static long lastLoadTime = 0;
    /**
     * Maps an app name to seven Double buckets, oldest first, with today in the last slot. Stays
     * null until loadUsage runs.
     */
    private static HashMap dailyUsage = null;
    /**
     * Sum of all per-app seven-day totals as of the last recomputeTotals; the ranking queries
     * divide by it.
     */
    private static double totalUsage = 0.0d;
    /**
     * Largest single per-app seven-day total as of the last recomputeTotals.
     */
    private static double maxUsage = 0.0d;

    BatteryUsageTracker() {
    }

    private static void saveUsage() {
        long currentTime = new Date().getTime();
        // Shift every bucket back one day for each whole day since the last shift
        long days = lastUpdateTime > 0 ? (currentTime - lastUpdateTime) / 86400000 : 0;
        if (days > 0) {
            Iterator it = dailyUsage.values().iterator();
            while (it.hasNext()) {
                Double[] usageBuckets = (Double[]) it.next();
                int length = usageBuckets.length;
                for (int i = 0; i < length; i++) {
                    // With days 2 and seven buckets, slots 0 to 4 take the values from slots 2 to
                    // 6, and slots 5 and 6 become 0.
                    usageBuckets[i] = i + days < length ? usageBuckets[(int) (i + days)] : Double.valueOf(0.0d);
                }
            }
            // Advancing by whole days rather than to the current time keeps the unfinished part of
            // a day. After 2.5 days, days is 2 and the remaining half day still counts toward the
            // next shift.
            lastUpdateTime += days * 86400000L;
        }
        if (lastUpdateTime <= 0) {
            lastUpdateTime = currentTime;
        }
        // Only the 30 largest sums are written, so smaller apps are gone after the next load. The
        // string is token_timeStamp=time followed by app=v0;...;v6 records, each ended by +-+.
        TreeMap topUsage = getTopUsage(30, false);
        StringBuilder sb = new StringBuilder();
        sb.append("token_timeStamp").append("=").append(lastUpdateTime).append("+-+");
        Iterator it2 = topUsage.values().iterator();
        while (it2.hasNext()) {
            String key = (String) it2.next();
            Double[] usageBuckets2 = (Double[]) dailyUsage.get(key);
            if (usageBuckets2 != null && usageBuckets2.length > 0) {
                sb.append(key).append("=");
                for (int i2 = 0; i2 < usageBuckets2.length; i2++) {
                    if (i2 > 0) {
                        sb.append(";");
                    }
                    sb.append(BatteryStats.access$800(usageBuckets2[i2].doubleValue()));
                }
                sb.append("+-+");
            }
        }
        PrefsStore.putString(BatteryStats.context, "PREF_BIG_SIPPERS", sb.toString());
    }

    public static synchronized void loadUsage() {
        String prefString = PrefsStore.getString(BatteryStats.context, "PREF_BIG_SIPPERS");
        // \Q...\E quotes the separator so its plus signs are literal rather than regex
        // quantifiers.
        String[] bigSipperRecords = prefString.split("\\Q+-+\\E");
        HashMap dailyUsageCopy = new HashMap();
        long savedUpdateTime = 0;
        int length = bigSipperRecords.length;
        int index = 0;
        for (int i = 0; i < length; i++) {
            String thisRecord = bigSipperRecords[i];
            int eqIndex = thisRecord.indexOf("=");
            // Records with no '=' or with '=' first, such as an empty piece, are skipped and do
            // not advance index.
            if (eqIndex > 0) {
                // Only the first usable record may be the timestamp. If that record is not the
                // timestamp, it is read as an app and the time stays 0.
                if (index == 0 && thisRecord.substring(0, eqIndex).equalsIgnoreCase("token_timeStamp")) {
                    try {
                        savedUpdateTime = Long.parseLong(thisRecord.substring(eqIndex + 1, thisRecord.length()));
                    } catch (Exception e) {
                        // A bad timestamp falls back to 0, so the next save starts a fresh day
                        // window without shifting.
                        savedUpdateTime = 0;
                    }
                } else {
                    String appName = thisRecord.substring(0, eqIndex);
                    // If an app name repeats, the last record read wins.
                    dailyUsageCopy.put(appName, parseUsage(thisRecord.substring(eqIndex + 1, thisRecord.length())));
                }
                index++;
            }
        }
        // The map is built separately and swapped in whole, replacing any usage recorded since the
        // previous load.
        dailyUsage = dailyUsageCopy;
        lastUpdateTime = savedUpdateTime;
        recomputeTotals();
    }

    public static synchronized void recordUsage(List usageRecords) {
        Iterator it = usageRecords.iterator();
        while (it.hasNext()) {
            UsageRecord usage = (UsageRecord) it.next();
            if (usage.category != UsageCategory.MISC) {
                addUsage(usage.name, Double.valueOf(usage.amount));
            }
        }
        // The amounts go into the last bucket before saveUsage shifts. The totals are then
        // recomputed from the shifted buckets.
        saveUsage();
        recomputeTotals();
    }

    private static void addUsage(String appName, Double usage) {
        // Null names, null amounts and negative amounts are ignored.
        if (appName != null && usage != null && !(usage.doubleValue() < 0.0d)) {
            Double[] usageBuckets = (Double[]) dailyUsage.get(appName);
            if (usageBuckets == null || usageBuckets.length < 1) {
                usageBuckets = new Double[7];
                for (int i = 0; i < usageBuckets.length; i++) {
                    usageBuckets[i] = Double.valueOf(0.0d);
                }
            }
            // Example: a last bucket of 1.5 plus 0.5 becomes 2.0.
            int length = usageBuckets.length - 1;
            usageBuckets[length] = Double.valueOf(usageBuckets[length].doubleValue() + usage.doubleValue());
            dailyUsage.put(appName, usageBuckets);
        }
    }

    private static Double[] parseUsage(String data) {
        // Always yields seven buckets. Missing or unparseable entries stay 0 and entries past the
        // seventh are dropped, so "1.0;x" gives 1.0 followed by six zeros.
        String[] usageStrings = data.split("\\Q;\\E");
        Double[] usageBuckets = new Double[7];
        for (int i = 0; i < 7; i++) {
            usageBuckets[i] = Double.valueOf(0.0d);
            try {
                if (i < usageStrings.length) {
                    usageBuckets[i] = Double.valueOf(Double.parseDouble(usageStrings[i]));
                }
            } catch (Exception e) {
            }
        }
        return usageBuckets;
    }

    private static TreeMap getTopUsage(int maxEntries, boolean recomputeTotals) {
        // A negative limit allows up to 1000 apps.
        int numApps = maxEntries < 0 ? 1000 : maxEntries;
        if (recomputeTotals) {
            totalUsage = 0.0d;
            maxUsage = 0.0d;
        }
        // Keys are seven-day sums in descending order and values are app names, so firstKey is the
        // biggest user and lastKey the smallest.
        TreeMap topUsage = new TreeMap(Collections.reverseOrder());
        if (dailyUsage != null) {
            Iterator it = dailyUsage.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry usagePair = (Map.Entry) it.next();
                Double[] usageBuckets = (Double[]) usagePair.getValue();
                double sum = 0.0d;
                int numBuckets = usageBuckets.length;
                for (int i = 0; i < numBuckets; i++) {
                    Double thisBucket = usageBuckets[i];
                    if (thisBucket == null) {
                        thisBucket = Double.valueOf(0.0d);
                    }
                    sum += thisBucket.doubleValue();
                }
                // Totals use the sum before any nudge below.
                if (recomputeTotals) {
                    totalUsage += sum;
                    if (sum > maxUsage) {
                        maxUsage = sum;
                    }
                }
                // Equal sums are moved up by the smallest step so that each app keeps its own key
                while (topUsage.containsKey(Double.valueOf(sum)) && sum < Double.MAX_VALUE) {
                    sum = Math.nextUp(sum);
                }
                topUsage.put(Double.valueOf(sum), usagePair.getKey());
            }
            // Removing lastKey repeatedly drops the smallest sums until at most numApps remain.
            while (topUsage.size() > numApps) {
                topUsage.remove(topUsage.lastKey());
            }
        }
        return topUsage;
    }

    private static void recomputeTotals() {
        // Only the side effect on totalUsage and maxUsage matters; the ranking itself is
        // discarded.
        getTopUsage(-1, true);
    }

    public static final synchronized TreeMap getSignificantUsage() {
        int commonApps;
        TreeMap significantUsage;
        commonApps = 12;
        Iterator it = (significantUsage = getTopUsage(-1, false)).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry usage = (Map.Entry) it.next();
            // commonApps counts down once per entry in rank order, so it turns negative from the
            // 13th entry. The limit 5.0E-5 is 0.005% of the total: with a total of 1000, an entry
            // of 0.04 past rank 12 is removed.
            commonApps--;
            // The top 12 always stay; the rest only above a small share of the total
            if (commonApps < 0 && ((Double) usage.getKey()).doubleValue() / totalUsage < 5.0E-5d) {
                it.remove();
            }
        }
        return significantUsage;
    }

    public static final synchronized TreeMap getUsageAboveThreshold() {
        TreeMap usageAboveThreshold;
        usageAboveThreshold = getTopUsage(-1, false);
        Iterator it = usageAboveThreshold.entrySet().iterator();
        while (it.hasNext()) {
            // Keeps every app using at least 0.5% of totalUsage, whatever its rank. With a total
            // of 200, a sum of 0.9 is dropped and 1.0 is kept.
            if (((Double) ((Map.Entry) it.next()).getKey()).doubleValue() / totalUsage < 0.005d) {
                it.remove();
            }
        }
        return usageAboveThreshold;
    }

    public static final synchronized double getTotalUsage() {
        // Reflects the last loadUsage or recordUsage.
        return totalUsage;
    }
}
