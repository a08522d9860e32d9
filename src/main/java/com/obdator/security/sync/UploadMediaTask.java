/*
 * Scans external storage and each mounted extra storage on a background thread for image and video
 * files that pass the upload filters, then lets the user pick from them in a dialog that lists
 * name, date, size and a thumbnail. The constructor shows a spinner, doInBackground fills and
 * sorts UploadItemsHolder, and onPostExecute builds the picker on the registered static activity.
 * Thumbnails come from UploadMediaPickerAdapter, whose WorkQueue thread builds them under a time
 * limit and stores them in a small cache that the rows read. Confirming starts AddToQueueTask,
 * which hands each checked path to FileTransferQueue. The static
 * findOriginalFileOnDiskToAvoidDuplicates reuses the same recursive scan to find a recent
 * identical image.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.Log;
import com.obdator.security.R;
import com.obdator.security.WebrootToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 *  Builds the list of possible media file to be considered for upload
 *
 */
class UploadMediaTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Application context, used for strings, resources, system services and the content resolver
     * from both the UI and worker threads; dialogs are built on m_activity instead.
     */
    private Context             m_context;
    /**
     * Indeterminate spinner shown by the constructor while the scan runs; dismissed at the end of
     * onPostExecute whatever the result.
     */
    private ProgressDialog      m_dialog = null;
    /**
     * Inflater taken from the application context, used for the dialog body and for each list row.
     */
    private LayoutInflater      m_inflater;
    /**
     * Placeholder decoded once per task; the adapter wraps it in m_defaultThumb and shows it for
     * every row whose thumbnail is not cached yet or could not be made.
     */
    private Bitmap              m_defaultThumbBmp;

    /**
     * Shared by the scan, the picker dialog and the queuing task; its list is filled on the worker
     * thread and read on the UI thread, so its accessors go through the holder's monitor.
     */
    final UploadItemsHolder     m_itemsHolder = new UploadItemsHolder();
    /**
     * Static, so one activity is registered for all instances; while it is null onPostExecute
     * shows no dialog or toast, AddToQueueTask shows no progress dialog, createThumbnail returns
     * null and addToMap does not refresh the list.
     */
    private static Activity     m_activity;

    //
    public UploadMediaTask(Activity activity) {
        registerActivity(activity);
        m_context = activity.getApplicationContext();
        m_defaultThumbBmp = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.sync_loading);
        m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_dialog = ProgressDialog.show(activity, "", m_context.getString(R.string.sync_upload_searching_for_files), true);
    }

    //
    @Override
    protected Boolean doInBackground(Void... params) {
        // Returns true when at least one file passed a filter; the items themselves are stored in
        // m_itemsHolder for onPostExecute to read on the UI thread.
        boolean found = false;
        // A set, so a path reached twice, say through the external root and again through a
        // mounted storage that lies under it, is kept once.
        final HashSet<String> list = new HashSet<String>();

        // Each validator accepts a path only when excludeFromUpload rejects it for neither reason:
        // it lies outside the local synchronized root and SyncUtils does not exclude it for the
        // given MIME prefix.
        IValidFile videoValidator = new IValidFile() {
            @Override
            public boolean validateFile(String filePath) {
                return !UploadMediaTask.excludeFromUpload(m_context, filePath, "video/");
            }
        };
        IValidFile imageValidator = new IValidFile() {
            @Override
            public boolean validateFile(String filePath) {
                return !UploadMediaTask.excludeFromUpload(m_context, filePath, "image/");
            }
        };
        String sdcard = SyncUtils.getExternalStorageRoot();
        // Each storage root is walked twice, once per validator, so every tree is listed two
        // times; a file matching either prefix ends up in the same set.
        addMediaFileRecursively(list, new File(sdcard), videoValidator);
        addMediaFileRecursively(list, new File(sdcard), imageValidator);
        for (String extrastorage : SyncUtils.getMountedStorageList()) { // look for extra storages, such as microSD, usb flashcard, etc.
            addMediaFileRecursively(list, new File(extrastorage), videoValidator);
            addMediaFileRecursively(list, new File(extrastorage), imageValidator);
        }
        // Size and date are read here once per file, while it still exists, so the comparator and
        // the dialog never touch the disk; a file deleted in between gets 0 for both from File.
        if (list.size() > 0) {
            found = true;
            for (String filepath: list) {   // now list of video/image file paths exist
                final File me = new File(filepath);
                m_itemsHolder.putItem(filepath, me.lastModified(), me.length());
            }
            m_itemsHolder.sort();           // sort by last modified (while file exists) to avoid work inside comparator
        }
        return found;
    }

    // dismiss progress dialog, update UI
    @Override
    protected void onPostExecute(Boolean result) {
        // With no registered activity nothing is shown, not even the no-files toast; only the
        // spinner is dismissed below. A false result means the scan found nothing.
        if (m_activity != null) {
            if (result) {
                // Inflated with no parent because the AlertDialog becomes its container through
                // setView.
                View view = m_inflater.inflate(R.layout.new_sync_picturelist, null);
                final TextView tv = (TextView) view.findViewById(R.id.myCaption);
                final UploadMediaPickerAdapter adapter = new UploadMediaPickerAdapter(m_itemsHolder);
                final AlertDialog dlg = new AlertDialog.Builder(m_activity)
                        .setTitle(R.string.sync_dlg_title_confirm_upload)
                        .setView(view)
                        .setNeutralButton(R.string.sync_upload_btn_toggle, null) // set to null so alert dlg is not closed
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // Stops the thumbnail worker first, then starts AddToQueueTask, which
                            // reads the checked flags later on its own worker thread.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                adapter.killQueue();
                                m_itemsHolder.addSelectedToUploadList();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel and the cancel listener below only stop the thumbnail worker;
                            // nothing is queued for upload.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                adapter.killQueue();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                adapter.killQueue();
                            }
                        })
                        .create();

                ListView lv = (ListView) view.findViewById(R.id.ListView01);
                lv.setEmptyView(view.findViewById(R.id.ListViewEmpty));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Tapping a row flips only that item, then refreshes the caption and
                        // enables OK only while at least one item is checked; the redraw shows the
                        // new check box state.
                        m_itemsHolder.toggle(position);
                        updateText(tv, dlg.getButton(AlertDialog.BUTTON_POSITIVE));
                        adapter.notifyDataSetChanged();
                    }
                });
                lv.setOnScrollListener(new AbsListView.OnScrollListener() { // to avoid slowness while scrolling
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // While the list moves, m_busy makes getView drop pending thumbnail work
                        // instead of queuing more; once it stops, the redraw rebinds the visible
                        // rows, which queues thumbnails for just those.
                        if (scrollState == SCROLL_STATE_IDLE) {
                            adapter.m_busy = false;
                            adapter.notifyDataSetChanged(); // only when scroll just stop
                        }
                        else
                            adapter.m_busy = true;
                    }
                });
                lv.setAdapter(adapter);
                lv.setClickable(true);
                // The first call passes no button, so only the caption is set; OK's enabled state
                // follows from later clicks.
                updateText(tv, null);

                dlg.show();
                // Attached after show(), once the dialog's buttons exist; this view listener takes
                // the place of the dialog's own button handling, so toggling all keeps the dialog
                // open.
                final Button toggleButton = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_itemsHolder.toggle();
                        updateText(tv, dlg.getButton(AlertDialog.BUTTON_POSITIVE));
                        adapter.notifyDataSetChanged(); // per user interaction
                    }
                });
            }
            else {
                WebrootToast.showLongToast(m_context, R.string.sync_toast_no_media_files_found, Toast.LENGTH_LONG);
            }
        }
        // Dismissed on every path, even with no activity registered; any exception from
        // dismissing, as when the window it was shown in has gone, is ignored.
        try { m_dialog.dismiss(); } catch (Exception ex) { }
    }

    /**
     * Example: three checked files of 1000, 2500 and 500 bytes give a caption formatted from 3 and
     * 4000.
     */
    private void updateText(TextView tv, Button okButton) {
        tv.setText(m_context.getString(R.string.sync_upload_d_files_d_bytes, m_itemsHolder.getCheckedCount(), m_itemsHolder.getCheckedBytes()));
        if (okButton != null) okButton.setEnabled(m_itemsHolder.getCheckedCount() > 0); // disable 'OK' button if 0 selected
    }

    /**
     * Recursive function that checks all files in a directory. Adds entries to a given HashSet.
     */
    private static long addMediaFileRecursively(HashSet<String> list, File f, IValidFile mediaTypeValidator) {
        // Walks the tree depth first and returns the bytes of files newly added to list; both
        // callers ignore this total. A directory holding a .nomedia entry is skipped with its
        // whole subtree, and an unreadable one adds nothing. Example: a folder with a.jpg of 100
        // bytes and a subfolder holding b.mp4 of 300 bytes yields 400 when the validator accepts
        // both, or 100 when it accepts only a.jpg.
        long totals = 0;

        if (f != null) {
            if (f.isDirectory()) {
                // skip folders marked with .nomedia
                if (!(new File(f.getPath() + "/.nomedia")).exists()) {

                    File[] files = f.listFiles();   // may be null for unreadable folders
                    if (files != null) {
                        for (File file : files) {
                            totals += addMediaFileRecursively(list, file, mediaTypeValidator);
                        }
                    }
                }
            } else {
                final String filepath = f.getPath();
                if (mediaTypeValidator.validateFile(filepath)) {
                    // add returns false for a path already in the set, so a duplicate is neither
                    // logged nor counted again.
                    if (list.add(filepath)) {
                        LogVerbose("Added to toggle list: " + filepath);
                        totals += f.length();
                    }
                }
            }
        }
        return totals;
    }

    private static boolean excludeFromUpload(Context context, String filePath, final String mustHaveMimeTypePrefix) {
        // Returns true to exclude. Paths under the local synchronized root are excluded by a
        // prefix test alone; only other paths reach SyncUtils with the required MIME prefix.
        return (filePath.startsWith(BrowseBaseActivity.getLocalSynchronizedRoot()) ? true :
                SyncUtils.excludeFromUpload(context, filePath, mustHaveMimeTypePrefix)); // cheap check first to avoid expensive operations
    }

    private static void LogVerbose(String msg) {
    }

    /**
     * Looks on the storages for a recently modified image identical to the given copy. If one is found,
     * the copy is deleted and the original's path is returned, otherwise the copy's path is returned.
     */
    public static final String findOriginalFileOnDiskToAvoidDuplicates(final Context context, final String fileCopy) {
        // Hashes the copy up front, then walks every storage with a validator that accepts only
        // another image of the same length, modified within the last five minutes and with the
        // same MD5 hash. Any exception, including one from hashing the copy, is logged by its
        // class and the copy's path is returned with the file kept.
        try {
            final File copy = new File(fileCopy);
            final String copyHash = SyncUtils.computeMD5Hash(copy);
            IValidFile sameFileValidator = new IValidFile() {
                @Override
                public boolean validateFile(String filePath) {
                    if (!UploadMediaTask.excludeFromUpload(context, filePath, "image/") && !filePath.equals(fileCopy)) {
                        final File candidate = new File(filePath);
                        // Length is compared before the time window and the hash, so most
                        // candidates are rejected without reading their content.
                        if (copy.length() == candidate.length()) {
                            final long nowTime = new Date().getTime();
                            final long fileTime = candidate.lastModified();
                            // Example: with now at 1,000,000 ms, a file modified at 800,000 passes
                            // since 1,100,000 exceeds now; one modified at 650,000 fails since
                            // 950,000 does not; one dated after now fails the second test.
                            if (fileTime + 300000L > nowTime && fileTime <= nowTime) { // modified within the last 5 minutes
                                return copyHash.equals(SyncUtils.computeMD5Hash(candidate));
                            }
                        }
                    }
                    return false;
                }
            };
            final HashSet<String> list = new HashSet<String>();
            // Unlike the picker scan, each root is walked once, since this validator checks a
            // single prefix.
            addMediaFileRecursively(list, new File(SyncUtils.getExternalStorageRoot()), sameFileValidator);
            for (String extrastorage : SyncUtils.getMountedStorageList()) {
                addMediaFileRecursively(list, new File(extrastorage), sameFileValidator);
            }
            // Only the first match is used; with more than one, which comes first from the HashSet
            // is not defined. The copy is deleted only when a match was found.
            Iterator<String> itr = list.iterator();
            if (itr.hasNext()) {
                final String original = itr.next();
                copy.delete();
                return original;
            }
        } catch (Exception e) {
            Log.e("findOriginalFileOnDiskToAvoidDuplicates failed with an exception: " + String.valueOf(e.getClass()));
        }
        return fileCopy;
    }

    /**
     * Replaces the static activity for every instance; later dialogs, thumbnails and list
     * refreshes use whichever activity is registered when they run.
     */
    public static final void registerActivity(Activity activity) {
        m_activity = activity;
    }

    /**
     * Sets the static activity to null, so later callbacks skip their dialogs, toasts, thumbnails
     * and list refreshes.
     */
    public static final void unregisterActivity() {
        registerActivity(null);
    }

    /**
     * Predicate the recursive scan applies to each non-directory path; true adds the path to the
     * set.
     */
    private interface IValidFile {
        boolean validateFile(String filePath);
    }

    /**
     * Object that holds metadata about each file for the UI, as well as handling the back-end
     * queuing.
     */
    private class UploadItemsHolder {
        /**
         * Filled by putItem from the scan's worker thread and read on the UI thread by the
         * adapter; after sort() an index here is the row position shown in the picker.
         */
        private final ArrayList<UploadItemHolder> m_thumbs = new ArrayList<UploadItemHolder>(); // filled from async thread
        /**
         * Lock taken by the list accessors and by AddToQueueTask's loop, kept apart from the list
         * object itself.
         */
        private final Object m_thumbsMonitor = new Object();                  // avoid locking inside list (like m_thumbs)
        /**
         * Target state of the next toggle-all, not a count; it starts true like every item, so the
         * first toggle-all unchecks everything. Example: after unchecking one row, toggle-all sets
         * it to false and unchecks all rows.
         */
        private boolean m_checked = true;

        // access from doInBackground(...), onPostExecute(...) sync by mutex in getView(...)
        //
        private class UploadItemHolder {
            private String  filepath;
            private String  name;
            private long    lastmodified;
            private String  timestamp;
            private long    size;
            private boolean checked;

            /**
             * Name and timestamp string are derived once here, so getView only formats them for
             * display; every item starts checked.
             */
            public UploadItemHolder(String _filePath, long _lastmodified, long _size) {
                this.filepath = _filePath;
                this.name = SyncUtils.extractFileName(_filePath);
                this.lastmodified = _lastmodified;
                this.timestamp = SyncUtils.millisecondsToYYYYMMDDhhmmss(_lastmodified);
                this.size = _size;
                this.checked = true;
            }
        }

        //
        private UploadItemHolder findByPosition(int position) {
            // Throws IndexOutOfBoundsException for a position outside the list, as ArrayList.get
            // does.
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                return m_thumbs.get(position);
            }
        }
        //
        private void putItem(String filename, long lastmodified, long size) {
            // Appends without sorting; sort() must run after the last put for positions to follow
            // date order.
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                m_thumbs.add(new UploadItemHolder(filename, lastmodified, size));
            }
        }
        //
        private int getCount() {
            // Backs the adapter's getCount, so the list view sees items as soon as they are added.
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                return m_thumbs.size();
            }
        }
        //
        private void addSelectedToUploadList() {
            // Called from the OK button on the UI thread, where the task's constructor shows its
            // progress dialog; it returns at once and queuing happens on the task's worker thread.
            AddToQueueTask task = new AddToQueueTask();
            task.execute();
        }
        // toggle all
        private void toggle() {
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                m_checked = !m_checked;
                for (int i = 0; i < m_thumbs.size(); i++) {
                    final UploadItemHolder h = m_thumbs.get(i);
                    if (h != null) {
                        h.checked = m_checked;
                    }
                }
            }
        }
        // toggle current
        private void toggle(int position) {
            // Flips one item and leaves m_checked as it is, so a later toggle-all does not take
            // this change into account.
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                final UploadItemHolder h = m_thumbs.get(position);
                if (h != null) {
                    h.checked = !h.checked;
                }
            }
        }
        //
        private long getCheckedBytes() {
            // Example: sizes 100, 200 and 300 with the middle one unchecked sum to 400.
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                long totals = 0;
                for (int i = 0; i < m_thumbs.size(); i++) {
                    final UploadItemHolder h = m_thumbs.get(i);
                    if (h != null && h.checked) {
                        totals += h.size;
                    }
                }
                return totals;
            }
        }
        //
        private int getCheckedCount() {
            // Counts checked items; updateText uses a zero result to disable OK.
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                int totals = 0;
                for (int i = 0; i < m_thumbs.size(); i++) {
                    final UploadItemHolder h = m_thumbs.get(i);
                    if (h != null && h.checked) {
                        totals++;
                    }
                }
                return totals;
            }
        }
        //
        public void sort() {
            // Sorted once after the scan, under the lock, so the adapter never reads a half-sorted
            // list.
            synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                // sort it by date, most recent at top
                Collections.sort(m_thumbs, new Comparator<UploadItemHolder>() {
                    @Override
                    public int compare(UploadItemHolder lhs, UploadItemHolder rhs) {
                        // Example: lastmodified 2000 against 1000 gives -1, so the newer item goes
                        // first; equal times give 0 and keep their order, as Collections.sort is
                        // stable. Returning a sign instead of the long difference avoids
                        // overflowing an int.
                        return ((lhs.lastmodified == rhs.lastmodified) ? 0 : ((lhs.lastmodified - rhs.lastmodified) > 0 ? -1 : 1));
                    }
                });
            }
        }

        //
        // Adds files to file transfer queue
        //
        private class AddToQueueTask extends AsyncTask<Void, Integer, Boolean> implements SyncFileTransferQueue.Stoppable {
            /**
             * Horizontal dialog showing i/n, where n is the full item count, checked or not; null
             * when no activity was registered at construction.
             */
            private SyncProgressDialog  m_progDialog = null;
            /**
             * volatile, so a stop() call made on another thread is seen by the loop at its next
             * check.
             */
            private volatile boolean    m_stopped;

            /**
             * Runs on the UI thread where the task is created, so the dialog is up before queuing
             * starts.
             */
            public AddToQueueTask() {
                super();
                if (m_activity != null) {
                    m_progDialog = new SyncProgressDialog(m_activity);
                    m_progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    m_progDialog.setMessage(m_context.getString(R.string.sync_upload_searching_for_files));
                    m_progDialog.setMax(m_thumbs.size());
                    m_progDialog.setNumberFormat("%d/%d");
                    m_progDialog.setNumberVisibility(View.VISIBLE);
                    m_progDialog.show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                // Registered with FileTransferQueue as a Stoppable only while the loop runs;
                // stop() sets m_stopped, which is checked before each item.
                m_stopped = false;
                int count = 0;
                FileTransferQueue.registerStoppable(m_context, this);
                synchronized (m_thumbsMonitor) { // non-volatile access, list mutex, for atomicity, all thread local cache flushed when lock released
                    // Holds the list lock for the whole loop, so list accessors on other threads
                    // wait until queuing ends. Example: five items with the second and fourth
                    // unchecked publish progress 1 to 5 and queue three uploads.
                    for (int i = 0; (i < m_thumbs.size() && !m_stopped); i++) {
                        // Progress counts items looked at, checked or not, so the bar reaches its
                        // maximum even when few are queued.
                        publishProgress(++count);
                        final UploadItemHolder h = m_thumbs.get(i);
                        if (h != null && h.checked && h.filepath != null) {
                            FileTransferQueue.uploadFileToServer(m_context, h.filepath, h.name);
                        }
                    }
                }
                FileTransferQueue.unregisterStoppable(m_context, this);
                return null;
            }

            //
            // on signal progress dialog update
            //
            @Override
            protected void onProgressUpdate(final Integer... changed) {
                // Runs on the UI thread; changed[0] is the 1-based index of the item just reached.
                if (m_progDialog != null) {
                    m_progDialog.setProgress(changed[0]);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The completion toast is shown whether or not the loop was stopped early.
                if (m_progDialog != null) {
                    m_progDialog.dismiss();
                }
                WebrootToast.showLongToast(m_context, R.string.sync_toast_files_queued_for_upload, Toast.LENGTH_LONG);
            }

            //
            // stop request, ends the queuing loop
            //
            @Override
            public void stop() {
                // Only sets the flag; the item being queued finishes and the loop exits at its
                // next check.
                m_stopped = true;
            }
        }
    }

    /**
     * Holds metadata and handles thumbnail creation on a background thread.
     */
    private class UploadMediaPickerAdapter extends BaseAdapter {

        /**
         * Holder whose list the rows show; getCount answers 0 while it is null.
         */
        private UploadItemsHolder m_uploadItems = null;
        /**
         * Written by the scroll listener and read in setThumbnailDrawable, both on the UI thread.
         */
        private boolean m_busy = false; // set while the list is scrolling
        /**
         * One drawable instance shared by all rows; setThumbnailDrawable compares against it to
         * skip redundant setImageDrawable calls.
         */
        final Drawable m_defaultThumb;
        /**
         * Keyed by file path and guarded by its own lock, because the worker writes and getView
         * reads; a null value marks a file whose thumbnail could not be made, so it is not queued
         * again.
         */
        final HashMap<String, Drawable> m_drawablesMap = new HashMap<String, Drawable>(); // cache
        /**
         * Created on first need; set back to null by the worker thread when it exits, so the next
         * request starts a fresh queue and thread.
         */
        private WorkQueue m_workQueue = null;

        /**
         * The placeholder is wrapped once here so every row shares the same drawable object.
         */
        public UploadMediaPickerAdapter(UploadItemsHolder items) {
            this.m_uploadItems = items;
            m_defaultThumb  = new BitmapDrawable(m_context.getResources(), m_defaultThumbBmp);
        }

        @Override
        public int getCount() {
            return (m_uploadItems == null) ? 0 : m_uploadItems.getCount();
        }

        @Override
        public Object getItem(int position) {
            // The position serves as item and id; rows fetch their data through findByPosition
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row brings its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.new_sync_picturelist_item, null);
                holder = new ViewHolder();
                holder.fileName = (TextView) convertView.findViewById(R.id.title);
                holder.fileDate = (TextView) convertView.findViewById(R.id.desc1);
                holder.fileSize = (TextView) convertView.findViewById(R.id.desc2);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.thumbnailCheckBox);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.thumbnail_ext = (TextView) convertView.findViewById(R.id.thumbnail_ext);
                holder.thumbnail_ext_bg = (TextView) convertView.findViewById(R.id.thumbnail_ext_bg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Looked up under the holder's lock; its fields are read afterwards without it.
            final UploadItemsHolder.UploadItemHolder th = m_uploadItems.findByPosition(position);

            holder.fileName.setText(th.name);
            holder.fileDate.setText(SyncUtils.formatLastModified(th.timestamp));
            holder.fileSize.setText(SyncUtils.formatSize("" + th.size));
            holder.checkBox.setChecked(th.checked);

            // Runs every time a row is bound, which is what queues thumbnail work for rows coming
            // into view.
            setThumbnailDrawable(holder, th.filepath);
            return convertView;
        }

        // add to map from background and notify listView to reflect the change
        private void addToMap(String filepath, Drawable drawable) {
            // Once the cache holds more than 40 entries it is emptied before the insert, so it
            // never holds more than 41. Example: the 42nd distinct path clears 41 entries and
            // becomes the only one.
            synchronized (m_drawablesMap) {
                if (m_drawablesMap.size() > 40) {
                    m_drawablesMap.clear();
                }
                m_drawablesMap.put(filepath, drawable);
            }
            // Only a real thumbnail triggers a refresh; a stored null changes nothing shown. The
            // refresh is posted to the UI thread because this runs on the worker thread.
            if (drawable != null) {
                if (m_activity != null) {
                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        /**
         * A cached drawable is shown and the extension label cleared; with none cached, scrolling
         * drops all pending work, an idle list queues the path, and a cached null is not queued
         * again. Without a drawable the placeholder and the file extension are shown.
         */
        private void setThumbnailDrawable(ViewHolder holder, String filepath) {
            Drawable drawable;
            boolean cached;
            // get and containsKey are read together under the lock so a stored null can be told
            // apart from a missing key.
            synchronized (m_drawablesMap) {
                drawable = m_drawablesMap.get(filepath);
                cached = m_drawablesMap.containsKey(filepath);
            }
            if (drawable == null) { // [image is null]
                if (m_busy) { // slow, clear queue and go away
                    clearBackgroundQueue(); // kill background work
                } else if (!cached) {
                    addToBackgroundQueue(filepath); // load from adapter
                }
            }
            // Drawables are compared with the one already on the view so an unchanged row is not
            // redrawn.
            final Drawable oldDrawable = holder.thumbnail.getDrawable();
            if (drawable == null) {
                if (!m_defaultThumb.equals(oldDrawable)) {   // optimize redraw
                    holder.thumbnail.setImageDrawable(m_defaultThumb);
                }
                holder.setExtension(SyncUtils.extractFileExtension(filepath));
            } else {
                if (!drawable.equals(oldDrawable)) {
                    holder.thumbnail.setImageDrawable(drawable);       // load image
                }
                holder.setExtension("");
            }
        }

        /**
         * Stops the worker thread for good when the dialog is closed by any button or by cancel;
         * pending paths are dropped.
         */
        private void killQueue() {
            if (m_workQueue != null) {
                m_workQueue.killQueue();
            }
        }

        /**
         * Drops pending paths but leaves the thread waiting for new ones; used while the list
         * scrolls.
         */
        private void clearBackgroundQueue() {
            if (m_workQueue != null) {
                m_workQueue.clearQueue();
            }
        }

        /**
         * Queues a file for background thumbnail creation, starting the work queue if needed.
         */
        private void addToBackgroundQueue(String filepath) {
            // A new WorkQueue starts its thread in its constructor.
            if (m_workQueue == null) {
                m_workQueue = new WorkQueue();
            }
            m_workQueue.addToQueue(filepath);
        }

        /**
         * ViewHolder class. Helps with the listView reflect drawable changes.
         */
        private class ViewHolder {
            /**
             * Views of one row, looked up once at inflation and kept in the row's tag.
             */
            TextView    fileName;
            TextView    fileDate;
            TextView    fileSize;
            CheckBox    checkBox;
            ImageView   thumbnail;
            TextView    thumbnail_ext;      // extension text white
            TextView    thumbnail_ext_bg;   // extension text black

            /**
             * Both labels always get the same text; an empty string clears the overlay once a real
             * thumbnail is shown.
             */
            private void setExtension(String ext) {
                thumbnail_ext.setText(ext);
                thumbnail_ext_bg.setText(ext);
            }
        }

        /**
         * This class is in charge of creating thumbnails in the background.
         */
        private class WorkQueue {
            /**
             * volatile, because killQueue sets it on the UI thread while the worker thread tests
             * it.
             */
            private volatile boolean m_killed = false;
            /**
             * Pending paths, also used as the monitor for wait and notify; a path already pending
             * is not added twice, and the worker takes paths in no fixed order.
             */
            private final HashSet<String> m_queue = new HashSet<String>();

            /**
             * The thread starts at once and waits on m_queue until a path arrives.
             */
            public WorkQueue() {
                (new WorkerThread()).start();
            }

            @Override
            protected void finalize() { // dbg only
                Log.i("UploadMediaTask finalized work queue");
            }

            public void addToQueue(String filepath) {
                synchronized (m_queue) {
                    // notify only for a newly added path; a duplicate wakes nobody since its work
                    // is already pending.
                    if (m_queue.add(filepath))
                        m_queue.notify();
                }
            }

            /**
             * Leaves m_killed alone, so the thread keeps waiting for the next path.
             */
            public void clearQueue() {
                synchronized (m_queue) {
                    m_queue.clear();
                }
            }

            /**
             * The notify wakes a worker blocked in wait(); it then sees m_killed and leaves the
             * loop.
             */
            public void killQueue() {
                synchronized (m_queue) {
                    m_queue.clear();
                    m_killed = true;
                    m_queue.notify(); // wake up to die
                }
            }

            /**
             * The worker thread that does the work.
             */
            private class WorkerThread extends Thread {
                /**
                 * MANUAL RETEST IF YOU ARE CHANGING THIS!!!
                 */
                private final long UNFREEZE_GRACE_MS = 10 * 1000; // pause after a blocking thumbnail call was abandoned
                /**
                 * Time of the last abandoned call in ms, 0 before any; getThumbnailWithAntifreeze
                 * skips work until UNFREEZE_GRACE_MS after it.
                 */
                private long lastUnfreezeAction = 0;

                /**
                 * Main loop. Reads a fileName from the queue and then creates a thumbnail for it.
                 */
                @Override
                public void run() {
                    // Each turn waits while the set is empty, leaves when killed, and takes and
                    // removes one path under the lock; the thumbnail is then built outside the
                    // lock so addToQueue and clearQueue are not held up.
                    try {
                        while (!m_killed) {
                            String filepath = null;
                            synchronized (m_queue) {
                                if (m_queue.isEmpty()) { // avoid unnecessary wait
                                    m_queue.wait();
                                }
                                if (m_killed) {
                                    break;
                                }
                                Iterator<String> itr = m_queue.iterator();
                                if (itr.hasNext()) {
                                    String fp = (String) itr.next();
                                    filepath = fp;
                                }
                                // With an empty set, as after clearQueue, filepath stays null,
                                // removing it changes nothing and the turn does no work.
                                m_queue.remove(filepath);
                            }
                            if (filepath != null && filepath.length() > 0) {
                                try {
                                    final Bitmap thumbBmp = createThumbnail(filepath);
                                    // A null result is stored too, so setThumbnailDrawable sees
                                    // the path as cached and does not queue it again.
                                    if (thumbBmp == null) { // empty added too
                                        addToMap(filepath, null);
                                    } else {
                                        addToMap(filepath, new BitmapDrawable(m_context.getResources(), thumbBmp));
                                    }
                                } catch (RuntimeException ex) {
                                    // broken media store db handling, ignore
                                }
                            }
                        }
                    } catch (InterruptedException ex) {
                        // Ignore because it will never happen
                    }
                    // On exit the queue is emptied and the adapter's reference dropped, so a later
                    // addToBackgroundQueue builds a new WorkQueue with its own thread.
                    WorkQueue.this.clearQueue();
                    m_workQueue = null;
                }

                /**
                 * Creates the thumbnail bitmap for the given file.
                 */
                private Bitmap createThumbnail(String filePath) {
                    // Returns null when no activity is registered and for any exception, so the
                    // row keeps its placeholder.
                    Bitmap thumbBmp = null;
                    final long startTime = new Date().getTime();
                    LogVerbose("Creating thumbnail for: " + filePath);
                    try {
                        if (m_activity != null && filePath != null) {
                            // The MIME type derived from the extension sends video/ types to the
                            // media store lookup and everything else to file decoding.
                            final boolean isVideo = SyncUtils.getMimeTypeFromExtension(filePath).startsWith("video/");
                            thumbBmp = getThumbnailWithAntifreeze(isVideo, filePath);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogVerbose("Total time spent: " + ((new Date().getTime()) - startTime) + " ms");
                    return thumbBmp;
                }

                /**
                 * Cached in the thumbnail folder under the MD5 hash of the file's content, so
                 * identical files share one cached thumbnail and a changed file gets a new one.
                 * Any exception here reaches the callable's catch and yields null.
                 */
                private Bitmap createImageThumbnail(String filePath) {
                    Bitmap thumbBmp = null;
                    if (filePath != null) {
                        final File f = new File(filePath);
                        if (f.exists()) {
                            // Hashing reads the whole file on the executor thread, so it counts
                            // against the three-second limit.
                            final String thumbFileName = SyncUtils.getThumbnailCacheFolder() + SyncUtils.computeMD5Hash(f); // candidate
                            final File thumbFile = new File(thumbFileName);
                            if (thumbFile.exists()) {
                                thumbBmp = BitmapFactory.decodeFile(thumbFileName);
                            } else {
                                final int targetW = 64;
                                final int targetH = 64;
                                int sampleSize = 1;

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(filePath, options);

                                // Only the bounds were read so far; min is the shorter side.
                                // Example: a 4000 by 3000 image starts at 3000 and halves to 1500,
                                // 750, 375, 187 and 93, so sampleSize becomes 32 and about 125 by
                                // 93 pixels are decoded. A shorter side of 115 or less is decoded
                                // at full size.
                                int min = options.outWidth;
                                if (min > options.outHeight) min = options.outHeight;

                                // Calculate inSampleSize from 1,2,4,8,16,32, ...
                                while (min > 115) {
                                    sampleSize *= 2;
                                    min /= 2;
                                }

                                // Decode bitmap with inSampleSize set
                                options.inSampleSize = sampleSize;
                                // RGB_565 uses two bytes per pixel and no alpha, half the memory
                                // of ARGB_8888.
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                options.inJustDecodeBounds = false;
                                thumbBmp = BitmapFactory.decodeFile(filePath, options);
                                // Scaled to exactly 64 by 64 whatever the aspect ratio, so a wide
                                // image is squeezed.
                                thumbBmp = Bitmap.createScaledBitmap(thumbBmp, targetW, targetH, true);

                                // save thumbnail in cache
                                FileOutputStream out = null;
                                // PNG is lossless, so the quality value has no effect. On a failed
                                // write the stream is closed and the partial file deleted, so a
                                // broken file is not later decoded as a cached thumbnail.
                                try {
                                    out = new FileOutputStream(thumbFileName);
                                    thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                    out = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (out != null) {
                                        try { out.close(); } catch (Exception ex) { }
                                    }
                                    thumbFile.delete();
                                }
                            }
                        }
                    }
                    return thumbBmp;
                }

                /**
                 * Gets the thumbnail on a separate thread and gives up after 3 seconds. After an abandoned
                 * (blocking) call, further calls are skipped for UNFREEZE_GRACE_MS.
                 *
                 * @return the thumbnail, or null if none could be created in time
                 */
                private Bitmap getThumbnailWithAntifreeze(final boolean isVideo, final String filePath) {
                    // Returns null when skipped, on time-out, or when the callable fails or finds
                    // nothing.
                    Bitmap thumbError = null;
                    // Example: an abandoned call at 50,000 ms blocks work until 60,000 ms; a call
                    // at 55,000 returns null at once.
                    if ((lastUnfreezeAction + UNFREEZE_GRACE_MS) > (new Date()).getTime()) {
                        Log.i("Skip a blocking call for: " + filePath);
                    } else {
                        try {
                            // A new single-thread executor per call, so a task stuck after a
                            // time-out does not hold up the next file.
                            final ExecutorService es = Executors.newSingleThreadExecutor();
                            final List<Callable<Bitmap>> callableList = new ArrayList<Callable<Bitmap>>();
                            List<Future<Bitmap>> futureList;
                            callableList.add(new Callable<Bitmap>() {
                                @Override
                                public Bitmap call() {
                                    Bitmap ret = null;
                                    try {
                                        if (isVideo) {
                                            // Looks up the video's media store _ID by its DATA
                                            // path; only the first row is used, and MICRO_KIND
                                            // asks for the smallest thumbnail kind.
                                            final String[] projection = new String[]{
                                                    MediaStore.Video.Thumbnails._ID
                                            };
                                            final String selection = MediaStore.Video.Media.DATA + "=?";
                                            final String sortOrder = MediaStore.Video.Thumbnails._ID;
                                            // lookup the media id for video files:
                                            Cursor thumbCursor = m_context.getContentResolver().query(
                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                    projection, selection,
                                                    new String[]{filePath},
                                                    sortOrder);
                                            if (thumbCursor != null) {
                                                try {
                                                    if (thumbCursor.moveToFirst()) {
                                                        final long media_id = thumbCursor.getLong(0);
                                                        // Closed as soon as the id is read and then nulled,
                                                        // so the finally block does not close it a second
                                                        // time.
                                                        thumbCursor.close();
                                                        thumbCursor = null;
                                                        LogVerbose("  Found video media id: " + media_id);
                                                        ret = MediaStore.Video.Thumbnails.getThumbnail(m_context.getContentResolver(), media_id, MediaStore.Video.Thumbnails.MICRO_KIND, null/* options */);
                                                    }
                                                } catch (Throwable t) {
                                                    // no thumbnail
                                                } finally {
                                                    if (thumbCursor != null) thumbCursor.close();
                                                }
                                            }
                                        } else {
                                            ret = createImageThumbnail(filePath);
                                        }
                                        if (ret == null) {
                                            LogVerbose("Cannot get a thumbnail (nothing in media store): " + filePath);
                                        }
                                    }
                                    catch (Exception ex) {
                                        //
                                    }
                                    return ret;
                                }
                            });

                            // invokeAll waits up to three seconds and cancels the task if it has
                            // not finished by then.
                            futureList = es.invokeAll(callableList, 3, TimeUnit.SECONDS);

                            // shutdownNow interrupts a task that is still running and lets the
                            // executor's thread end once it returns.
                            es.shutdownNow();
                            if (futureList != null && futureList.size() > 0) {
                                // get() on a cancelled future throws CancellationException,
                                // handled below; a finished one yields the callable's bitmap,
                                // which may be null.
                                thumbError = futureList.get(0).get();
                            }
                        } catch (CancellationException e) {
                            Log.e("Unfroze a blocking call for file: " + filePath);
                            // Recording the time starts the grace period checked at the top of
                            // this method.
                            lastUnfreezeAction = (new Date()).getTime();
                        }
                        catch (Exception ex) {
                            // background work
                        }
                    }

                    return thumbError;
                }
            }
        }
    }
}
