/*
 * Runs a low-priority daemon thread with its own looper that drains the transfer queue held by
 * SyncFileTransferQueue. Each message posted by nudge makes the handler pull items one at a time,
 * run their transfer, and then mark each item done, retry it or count it as failed. The nested
 * ProgressTracker receives byte counts from each transfer, throttles reports to the owner and
 * keeps an ongoing status-bar notification showing the queue count. The nested AlarmHandler
 * schedules a broadcast alarm with doubling backoff while the network is down or the handler
 * doesn't exist yet, and posts or clears a suspended notice. The thread must be started before
 * nudge can post messages; until then nudge falls back to the alarm.
 */
package com.obdator.security.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.obdator.security.AppPreferences;
import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootNotificationManager;

import java.util.Date;

@SuppressWarnings("nls")
class TransferQueueThread extends Thread {

    private Context m_context = null;
    private Handler m_handler = null;
    /**
     * Static, so it is shared by all instances; it holds the id of the last suspend or completion
     * notice that was posted, or -1 if none has been. AlarmHandler and ProgressTracker both
     * overwrite it, so only the most recent notice can be cleared through it.
     */
    private static int m_suspendNotificationRef = -1;
    /**
     * Set only while item.transfer runs on the looper thread, so the tracker's getCanceled can
     * pass the item's cancel flag on to the transfer; while it is null, getCanceled reports false.
     */
    private TransferQueueItem m_currentCancelableItem = null;
    /**
     * Result codes of TransferQueueItem.transfer; the handler treats any value other than
     * TRANSFER_ERROR_FAILURE as success, including TRANSFER_ERROR_ALREADY_EXISTS.
     */
    protected static final int TRANSFER_ERROR_SUCCESS = 0;
    protected static final int TRANSFER_ERROR_ALREADY_EXISTS = 1;
    protected static final int TRANSFER_ERROR_FAILURE = -1;

    /**
     * Callback given to every transfer; one instance serves the thread for its whole life and is
     * reset before each item starts.
     */
    private class ProgressTracker implements SyncUtils.FileProgressCallBack {
        Notification m_notification = null;
        /**
         * Starts at -1 so the first showProgress call posts the notification unless the owner
         * reports -1 as its running count.
         */
        private int m_runningCount = -1;
        private int m_runningPercent = 0;
        /**
         * Remaining number of times showProgress may re-detect the title color, so detection runs
         * on at most ten reposts.
         */
        private int m_retryFetchColor = 10;

        private long m_savedProgress = -1;
        private long m_current = 0;
        private long m_maximum = 0;
        /**
         * Nine seconds; once this passes, reportProgress reports to the owner even when the
         * percent hasn't changed.
         */
        private static final long m_progressRefreshInterval = (1000 * 9);
        private long m_progressRefreshTime = 0;

        /**
         * initProgress builds and posts the notification, then reset zeroes the counters; the
         * second showProgress(0) in reset reposts only if the queue count changed in between.
         */
        public ProgressTracker () {
            initProgress();
            reset();
        }

        private void initProgress() {
            if (m_notification == null) {
                m_notification = new Notification(R.drawable.icon_info, m_context.getString(R.string.sync_synchronizing_notification), System.currentTimeMillis());
                // Ongoing keeps the user from swiping it away, and alert-once makes every repost
                // silent.
                m_notification.flags = m_notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
                m_notification.contentView = new RemoteViews(m_context.getPackageName(), R.layout.sync_transfer_notification);
                m_notification.contentView.setImageViewResource(R.id.syncProgressImage, R.drawable.icon_info);
                // A null color means detection failed, so the layout keeps its own text color.
                Integer color = NotificationTextColorDetector.instance(m_context).getTitleColor();
                if (color != null)
                    m_notification.contentView.setTextColor(R.id.syncProgressText, color);
                Intent notificationIntent = new Intent(m_context, m_notifyClass);
                // Tapping the notification opens the m_notifyClass activity.
                PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, notificationIntent, 0);
                m_notification.contentIntent = contentIntent;
                showProgress(0);
            }
        }

        /**
         * Reposts only when the owner's running count differs from the count last shown; the text
         * shows that count, and the percent is only stored. For example, counts 5, 5, 4 on three
         * calls repost on the first and third only.
         */
        private void showProgress(int percent) {
            if (m_notification != null) {
                int rCount = m_owner.getRunningCount();
                if ((m_runningCount != rCount)) {
                    m_runningCount = rCount;
                    m_runningPercent = percent;
                    m_notification.contentView.setTextViewText(R.id.syncProgressText,
                            m_context.getString(R.string.sync_items_in_processing_queue, rCount));

                    // re-detect the notification title color a limited number of times
                    if (m_retryFetchColor > 0) {
                        --m_retryFetchColor;
                        NotificationTextColorDetector tcd = NotificationTextColorDetector.instance(m_context);
                        Integer color = tcd.refreshTextColor().getTitleColor();
                        if (color != null)
                            m_notification.contentView.setTextColor(R.id.syncProgressText, color);
                    }

                    // If posting fails, the notification is removed so no stale one stays.
                    try {
                        NotificationManager nm = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify(getNotificationId(), m_notification);
                    } catch (Exception e) {
                        cancelSyncNotification();
                    }
                }
            }
        }

        /**
         * Reshows the stored percent only while a transfer is part-way (1 to 99); the queue-count
         * check in showProgress still applies.
         */
        private void updateProgress() {
            if ((m_runningPercent > 0) && (m_runningPercent < 100))
                showProgress(m_runningPercent);
        }

        /**
         * Returns true at most once per nine-second window and starts a new window when it does.
         * Because reset sets the refresh time to 0, the first call after a reset is always true.
         */
        private boolean isStale() {
            final long nowTime = new Date().getTime();
            boolean retVal = false;
            if ((m_progressRefreshTime + m_progressRefreshInterval) < nowTime) {
                m_progressRefreshTime = nowTime;
                retVal = true;
            }
            return retVal;
        }

        public void reset() {
            m_progressRefreshTime = 0;
            m_savedProgress = -1;
            m_current = 0;
            m_maximum = 0;
            showProgress(0);
        }

        @Override
        public boolean reportProgress(long current, long maximum) {
            boolean result = false;
            m_current = current;
            m_maximum = maximum;
            int progress = getProgress();
            if ((m_savedProgress != progress) || isStale()) {
                m_savedProgress = progress;
                result = m_owner.reportProgressToDelegate();
                if ((progress % 10) == 1)
                    showProgress(progress);
            }
            return result;
        }

        public int getProgress() {
            int result = 0;
            // Guarding both values avoids dividing by zero and keeps 0% until sizes are known. For
            // example, 512 of 204800 bytes computes 0 and is raised to 1; 102400 of 204800 gives
            // 50.
            if ((m_current != 0) && (m_maximum != 0)) {
                result = (int) ((m_current * 100) / m_maximum);
                // report at least 1% once the transfer has started
                if (result < 1)
                    result = 1;
            }
            return result;
        }

        /**
         * The unit is chosen from the maximum, so both numbers share it, and integer division
         * truncates them; with a unit size of 1024, 1536 of 4096 bytes shows 1/4 followed by the
         * unit.
         */
        public String getProgressAsString () {
            String result;
            if (m_maximum == 0) {
                result = m_context.getString(R.string.loading);
            } else {
                String unit = SyncUtils.getBestUnitForBytes(m_maximum);
                int sizeOfUnit = SyncUtils.getSizeOfUnit(unit);
                long current = m_current / sizeOfUnit;
                long max = m_maximum / sizeOfUnit;
                result = current + "/" + max + " " + unit;
            }
            return result;
        }

        private void cancelSyncNotification() {
            // Failures are swallowed because this runs from the handler's finally block and must
            // not throw from there.
            try {
                NotificationManager nm = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(getNotificationId());
            } catch (Exception e) {

            }
        }

        /**
         * Clears the previous suspend or completion notice before the next item starts, then
         * resets the counters so the item begins at 0%.
         */
        private void resetNotification () {
            if (m_suspendNotificationRef != -1)
                WebrootNotificationManager.clearNotification(m_context, m_suspendNotificationRef);
            reset();
        }

        /**
         * Zero errors posts a plain completion notice, a positive count adds it to the detail
         * text, and a negative value posts nothing. The stored id lets the next item or a
         * reconnect clear the notice.
         */
        private void sendEndQueueNotifications (int errorCount) {
            if (errorCount == 0) {
                m_suspendNotificationRef = WebrootNotificationManager.setNotification(m_context,
                        R.drawable.icon_info,
                        m_context.getString(R.string.sync_complete_notification),
                        "",
                        false,
                        new Intent(m_context, m_notifyClass));
            } else if (errorCount > 0) {
                m_suspendNotificationRef = WebrootNotificationManager.setNotification(m_context,
                        R.drawable.icon_info,
                        m_context.getString(R.string.sync_complete_notification),
                        String.format(m_context.getString(R.string.sync_complete_notification_failure_info), errorCount),
                        false,
                        new Intent(m_context, m_notifyClass));
            }
        }

        private int getNotificationId() {
            return BACKUP_PROGRESS_NOTIFICATION_ID;
        }

        @Override
        public boolean getCanceled() {
            boolean result = false;
            if (m_currentCancelableItem != null)
                result = m_currentCancelableItem.getCanceled();
            return result;
        }
    }

    private ProgressTracker m_progressTracker = null;

    Class<?> m_notifyClass;
    /**
     * Owns the retry alarm and the online/offline state used by the handler.
     */
    AlarmHandler m_alarmHandler;
    /**
     * Source of queued items, the running count, progress reporting to the UI and deferred saving
     * of the list.
     */
    SyncFileTransferQueue m_owner;
    private static final int BACKUP_PROGRESS_NOTIFICATION_ID = 2000;

    /**
     * Daemon, so it won't keep the process alive, and minimum priority so transfers yield to other
     * work; call start before relying on nudge.
     */
    public TransferQueueThread (Context context, SyncFileTransferQueue owner, Class<?> notifyClass, String alarmName) {
        super("TransferQueueThread");
        m_context = context;
        m_owner = owner;
        m_notifyClass = notifyClass;
        m_alarmHandler = new AlarmHandler(context, notifyClass, alarmName);
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Callable from any thread; each message makes the handler drain the whole queue. m_handler is
     * assigned only inside run, so a nudge before that arms the named broadcast alarm instead.
     */
    public void nudge () {
        if (m_handler == null) {
            Log.w("Still no handler available to handle SyncFileTransferQueue... will set alarm...");
            m_alarmHandler.setMessageProcessingAlarm(true); // fire once...
        }   else {
            m_handler.sendMessage(m_handler.obtainMessage());
        }
    }

    public void run ()
    {
        // Must come before the Handler is built so the handler binds to this thread's looper.
        Looper.prepare();

        m_handler = new Handler()
        {
            @Override
            public void handleMessage (android.os.Message msg)
            {
                try {
                    int errorCount = 0;
                    // Pulls items from the owner until it returns null; any return below leaves
                    // the remaining items for a later message or alarm.
                    TransferQueueItem item = m_owner.getQueuedItem();
                    while (item != null) {

                        Log.d("Processing: items left in SyncTransferQueue: " + m_owner.getRunningCount());

                        // Checked before every item; going offline arms the alarm and posts the
                        // suspended notice only on the online-to-offline change, then the handler
                        // stops.
                        if (!isOnline()) {
                            Log.d("SyncFileTransfer Offline - set alarm");
                            m_alarmHandler.setNetworkConnectivity(false);
                            return;
                        }

                        m_alarmHandler.setNetworkConnectivity(true);

                        // Skips items already processing or canceled.
                        if (!item.getProcessing() && !item.getCanceled()) {
                            item.setProcessing(true);
                            // Creates the tracker on first use and clears the previous
                            // end-of-queue notice.
                            startProgressTracker();
                            Log.v("SyncTransferQueue starting item transfer...");
                            m_currentCancelableItem = item;
                            // Blocks this thread for the whole transfer and feeds progress and
                            // cancel checks through the tracker.
                            int resultCode = item.transfer(m_progressTracker);
                            m_currentCancelableItem = null;
                            boolean isRetry = false;
                            // Success resets the alarm backoff to its first step and asks the
                            // owner to persist the list.
                            if (resultCode != TRANSFER_ERROR_FAILURE) {
                                Log.d("SyncTransferQueue item transfer - Success");
                                item.setProcessed(true);
                                m_alarmHandler.resetAlarmInterval();
                                m_owner.reportProgressToDelegate();
                                m_owner.saveListLater();
                                Log.v("SyncTransferQueue item transfer - Sent signal to persist...");
                            } else if (resultCode == TRANSFER_ERROR_FAILURE) {
                                Log.e("SyncTransferQueue item transfer - Failure");
                                // Waits 30 seconds before judging the failure unless the item was
                                // canceled; an interrupt ends the wait early.
                                if (!item.getCanceled()) {
                                    try {
                                        Log.v("SyncTransferQueue sleep...");
                                        Thread.sleep(30 * 1000);
                                    } catch (InterruptedException e) {}
                                    Log.v("SyncTransferQueue awake...");
                                }
                                // An item canceled during or after the failed transfer counts as
                                // processed without error.
                                if (item.getCanceled()) {
                                    item.setProcessed(true);
                                    item.setError(false);
                                    m_owner.reportProgressToDelegate();
                                    m_owner.saveListLater();
                                } else {
                                    // Offline after a failure: the item goes back to unprocessed
                                    // with its retry count unchanged, and the handler stops until
                                    // connectivity returns.
                                    if (!isOnline()) {
                                        Log.v("Suspend Sync File Transfer Queue.  Connectivity problems...");
                                        m_alarmHandler.setNetworkConnectivity(false);
                                        item.setProcessed(false);
                                        item.setError(false);
                                        item.setProcessing(false);
                                        return;
                                    } else if (item.getRetryCount() < 2) {
                                        item.setProcessed(false);
                                        item.setError(false);
                                        item.setProcessing(false);
                                        item.setRetryCount(item.getRetryCount() + 1);
                                        isRetry = true;
                                        m_owner.reportProgressToDelegate();
                                    } else {
                                        // Final failure is recorded on the item and counted for
                                        // the completion notice.
                                        item.setProcessed(true);
                                        item.setError(true);
                                        ++errorCount;
                                    }
                                }
                            }
                            if (item != null) {
                                Log.v("SyncTransferQueue item transfer - Reporting to UI...");
                                m_owner.reportProgressToDelegate();
                                item.setProcessing(false);
                            }
                            // A retry keeps the same item; its processing flag was cleared, so the
                            // next pass transfers it again.
                            if (!isRetry) {
                                Log.v("SyncTransferQueue item transfer - Retrieving next item...");
                                item = m_owner.getQueuedItem();
                            }
                            // The completion notice is posted only when the queue ran empty during
                            // this message.
                            if (item == null)
                                sendEndQueueNotifications(errorCount);
                        } else {
                            // canceled after it was taken: move on to the next queued item
                            item = m_owner.getQueuedItem();
                        }
                    }
                } finally {
                    // Removes the progress notification however the handler exits, including
                    // offline returns and exceptions.
                    cancelSyncNotification();
                }
            }
        };
        // Blocks for the rest of the thread's life, dispatching each nudge message to
        // handleMessage.
        Looper.loop();
    }

    /**
     * Online means the Wi-Fi-only rule passes and an active network reports connected.
     */
    private boolean isOnline() {
        boolean result = false;
        if (checkWiFi(m_context)) {
            ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null)
                    result = ni.isConnected();
            }
        }
        Log.v("SyncFileTransfer "+(result?"Online":"Offline"));
        return result;
    }

    /**
     * With the Wi-Fi-only preference off, any network counts; with it on, only a connected Wi-Fi
     * network does, and a missing connectivity service gives false.
     */
    private boolean checkWiFi(Context context) {
        boolean result = true;
        if (AppPreferences.getBooleanPreference(context, "PREF_SYNC_SETTINGS_WIFIONLY")) {
            result = false;
            ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMan != null)
                result = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            Log.v(result?"WiFi is connected":"WiFi is not connected");
        }
        return result;
    }

    /**
     * Returns 0 until the first item has created the tracker.
     */
    public int getProgress () {
        return (m_progressTracker == null) ? 0 : m_progressTracker.getProgress();
    }

    /**
     * Returns an empty string until the first item has created the tracker.
     */
    public String getProgressAsString() {
        return (m_progressTracker == null) ? "" : m_progressTracker.getProgressAsString();
    }

    public void updateProgress() {
        if (m_progressTracker != null)
            m_progressTracker.updateProgress();
    }
    
    private void cancelSyncNotification () {
        if (m_progressTracker != null)
            m_progressTracker.cancelSyncNotification();
    }
    
    private void sendEndQueueNotifications (int errorCount) {
        if (m_progressTracker != null)
            m_progressTracker.sendEndQueueNotifications(errorCount);
    }

    /**
     * The tracker is built lazily on the looper thread, so its notification first appears when an
     * item starts.
     */
    private void startProgressTracker() {
        if (m_progressTracker == null)
            m_progressTracker = new ProgressTracker();
        m_progressTracker.resetNotification();
    }

    /**
     * Tracks the last known connectivity and arms or cancels a broadcast alarm named alarmName
     * with a growing interval.
     */
    private static class AlarmHandler {
        private Context m_context;
        private String m_alarmName;
        Class<?> m_notifyClass;
        private boolean m_networkConnectivity = true;
        /**
         * Zero means the next getAlarmInterval call starts the backoff at 30 seconds.
         */
        private int m_alarmInterval = 0;

        public AlarmHandler (Context context, Class<?> notifyClass, String alarmName) {
            m_context = context;
            m_notifyClass = notifyClass;
            m_alarmName = alarmName;
        }

        private void resetAlarmInterval() {
            m_alarmInterval = 0;
        }

        /**
         * Each call advances the backoff: 30 s, 60 s, 120 s, 240 s, 480 s, then 960 s; at 960000
         * ms the less-than check fails, so it stays at 16 minutes until resetAlarmInterval.
         */
        private int getAlarmInterval() {
            if (m_alarmInterval == 0)
                m_alarmInterval = 30 * 1000;
            else
                if (m_alarmInterval < (60 * 1000 * 16)) {
                    m_alarmInterval *= 2;
                }

            Log.d("SyncFileTransferQueue alarmRetry value is: " + m_alarmInterval + "ms");
            return m_alarmInterval;
        }

        /**
         * Cancelling first replaces any alarm already pending for the same action and request code
         * 0. With fireOnce, the repeat interval is Long.MAX_VALUE, so only the first firing
         * happens in practice. Every call advances the backoff.
         */
        private void setMessageProcessingAlarm(boolean fireOnce) {
            Intent intent = new Intent(m_alarmName);
            PendingIntent pending = PendingIntent.getBroadcast(m_context, 0, intent, 0);
            AlarmManager am = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pending);     // no pileups please
            final long now = new java.util.Date().getTime();
            final long interval = getAlarmInterval();
            am.setRepeating(AlarmManager.RTC_WAKEUP, now + interval, fireOnce?Long.MAX_VALUE:interval, pending);
            Log.d("Set alarm to retry SyncFileTransfer Queue: " + new Date(now + interval).toLocaleString());
        }

        private void cancelMessageProcessingAlert() {
            AlarmManager am = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(m_alarmName);
            PendingIntent pending = PendingIntent.getBroadcast(m_context, 0, intent, 0);
            am.cancel(pending);
        }

        /**
         * Acts only on a change of state; since the state starts as true, the first offline call
         * arms the repeating alarm and posts the suspended notice, and the next online call
         * cancels the alarm and clears that notice.
         */
        private synchronized void setNetworkConnectivity(boolean value) {
            if (value != m_networkConnectivity) {
                if (value) {
                    cancelMessageProcessingAlert();
                    if (m_suspendNotificationRef != -1)
                            WebrootNotificationManager.clearNotification(m_context, m_suspendNotificationRef);
                } else {
                    setMessageProcessingAlarm(false);
                    m_suspendNotificationRef = WebrootNotificationManager.setNotification(m_context,
                                     R.drawable.icon_info,
                                     m_context.getString(R.string.sync_transfer_suspended_notification),
                                     m_context.getString(R.string.sync_transfer_suspended_notification_info),
                                     false,
                                     new Intent(m_context, m_notifyClass));
                }
                m_networkConnectivity = value;
            }
        }
    }

    /**
     * Finds the system's notification title color by building a throwaway standard notification
     * with marker texts, inflating it and reading the colors of the text views that show the
     * markers, so the custom layout's text can match it.
     */
    private static class NotificationTextColorDetector {

        private static NotificationTextColorDetector m_singleton = null;
        private final String TEXT_SEARCH_TITLE = "SearchForTitle";
        private final String TEXT_SEARCH_TEXT = "SearchForText";

        private Integer mNotifyTitleColor = null;
        private Integer mNotifyTextColor = null;
        private Context mContext = null;

        private NotificationTextColorDetector(Context context) {
            mContext = context;
            refreshTextColor();
        }

        /**
         * Lazy singleton that keeps the context passed on its first call.
         */
        static NotificationTextColorDetector instance(Context context) {
            if (m_singleton == null) {
                m_singleton = new NotificationTextColorDetector(context);
            }
            return m_singleton;
        }

        /**
         * Any exception leaves the colors as they were, null at first. Removing the views
         * afterwards drops the inflated layout from the scratch container.
         */
        public NotificationTextColorDetector refreshTextColor() {
            try {
                Notification notify = new Notification();
                notify.setLatestEventInfo(mContext, TEXT_SEARCH_TITLE, TEXT_SEARCH_TEXT, null);
                LinearLayout group = new LinearLayout(mContext);
                ViewGroup event = (ViewGroup) notify.contentView.apply(mContext, group);
                recurseGroup(event);
                group.removeAllViews();
            } catch (Exception e) {
            }
            return this;
        }


        public Integer getTitleColor() {
            return mNotifyTitleColor;
        }

        /**
         * Depth-first search that stops once both colors are found. Any text beginning with the
         * shared prefix other than the exact text marker is taken as the title.
         */
        private boolean recurseGroup(ViewGroup gp) {
            int count = gp.getChildCount();
            for (int loop = 0; loop < count; loop++) {
                if (gp.getChildAt(loop) instanceof TextView) {
                    TextView tv = (TextView) gp.getChildAt(loop);
                    String text = tv.getText().toString();
                    if (text.startsWith("SearchFor")) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(metrics);
                        if (TEXT_SEARCH_TEXT.equals(text)) {
                            // save text color
                            mNotifyTextColor = tv.getTextColors().getDefaultColor();
                        } else {
                            // save title color
                            mNotifyTitleColor = tv.getTextColors().getDefaultColor();
                        }
                        if ((mNotifyTitleColor != null) && (mNotifyTextColor != null))
                            return true; // finished
                        continue;
                    }
                } else {
                    if (gp.getChildAt(loop) instanceof ViewGroup) {
                        if (recurseGroup((ViewGroup) gp.getChildAt(loop)))
                            return true; // finished
                    }
                }
            }
            return false; // not finished
        }
    }

}
