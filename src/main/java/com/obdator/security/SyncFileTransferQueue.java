package com.obdator.security;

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
import android.widget.RemoteViews;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous File Transfer Queue Handler.
 * This class is a thread safe queue handler for asynchronous file transfers.
 * This class must be extended in order to use.  Since this is a transfer queue, an Item must be
 * provided for each Uri.
 * This class also provides a simple notification and an optional overloaded TransferQueueItem to
 * implement your own progress update functionality.
 */
public abstract class SyncFileTransferQueue implements SyncUtils.FileProgressCallBack{

	/**
	 * The queue checks only for TRANSFER_ERROR_FAILURE. Any other code returned by transfer(),
	 * including ALREADY_EXISTS, is handled as a success and the item is removed.
	 */
	protected static final int TRANSFER_ERROR_FAILURE = -1;
	protected static final int TRANSFER_ERROR_SUCCESS = 0;	

	//The file already exists at the target; the queue treats this as a success.
	protected static final int TRANSFER_ERROR_ALREADY_EXISTS	= 1;
	
	
	/**
	 * These static fields are shared by every queue instance: one worker thread, one handler and
	 * one notification reference. -1 means no suspend or completion notification has been posted.
	 */
	private static int m_suspendNotificationRef = -1;
	private static TransferQueueThread m_queueThread = null;
	private static Handler m_handler = null;
	
	/**
	 * Every add and remove rewrites this list through saveListToFile, so the saved copy follows
	 * each change.
	 */
	private LinkedList <TransferQueueItem> m_transferItems = new LinkedList <TransferQueueItem>();
	private Context m_context = null;
	private Class <?> m_notifyClass = null;
	private String m_alarmName;
	
	private int m_runningTotal = 0;
	private int m_runningCount = 0;
	
	private boolean m_networkConnectivity = true;
	private SyncUtils.FileProgressCallBack m_delegate = null;
	
	private int m_alarmInterval = 0;
	
	//This file item is saved to use for the SyncUtils.FileProgressCallBack.getCanceled callback.
	// This will allow the calling code to cancel the uploader from a UI.
	private TransferQueueItem m_currentCancelableItem = null;
	
	//This instance's worker; the shared queue thread runs its processQueue for this instance's list.
	private TransferQueueThread m_worker = null;
	
	/**
	 * This is the constructor for a SyncFileTransferQueue object.
	 * @param context - The current application context.
	 * @param notifyClass - The Class to display in a notification when returning to the application.
	 * @param alarmName - The unique name for this queue to retry broadcast alert messages.
	 */
	protected SyncFileTransferQueue (Context context, Class <?> notifyClass, String alarmName) {
		
		m_context = context;
		m_notifyClass = notifyClass;
		m_alarmName = alarmName;
		if(m_queueThread == null){
			m_queueThread = new TransferQueueThread();
			
			//Run the transfers at the lowest priority.
			m_queueThread.setPriority( Thread.MIN_PRIORITY );
			m_queueThread.start();
		}
		m_worker = new TransferQueueThread();
		m_worker.setProgressDelegate(this);
		
		// Saved items are loaded before any add, so the duplicate check in add() also covers them.
		loadListFromFile(m_context, m_transferItems);
	}	
		
	/**
	 * This is a thread-safe list add.
	 * It also makes sure not to add a duplicate item.
	 * @param item - The TransferQueueItem Object to add.
	 */
	private synchronized void add (TransferQueueItem item){
		// Duplicates are matched case-insensitively on file name and target path only; the uri is
		// not compared. A duplicate returns without saving or touching the total.
		Iterator <TransferQueueItem> itr = m_transferItems.listIterator();
		while(itr.hasNext()){
			TransferQueueItem li = itr.next();
			if(li.getFileName().equalsIgnoreCase(item.getFileName()) &&
				li.getTargetFilePath().equalsIgnoreCase(item.getTargetFilePath())){
				return;
			}
		}
		m_transferItems.add( item );
		saveListToFile(m_context, m_transferItems);
		m_runningTotal++;
	}
	
	/**
	 * This resets the queue and gets the first item in the list that is NOT processed.
	 * @return TransferQueueItem
	 */
	private synchronized TransferQueueItem getFirstQueuedItem(){
		// getNextQueuedItem has already incremented the count, so it is forced back to 1 here. The
		// first item of a run then reads as 1 of the total.
		TransferQueueItem result = getNextQueuedItem();
		if(result != null){
			m_runningCount = 1;
		}
		return result;
	}
	
	/**
	 * This loops the list thread-safe to get the next item NOT processed.
	 * NOTE: This does not include items that have the error flag set.
	 * @return TransferQueueItem
	 */
	private synchronized TransferQueueItem getNextQueuedItem(){
		// The scan always starts at the head. Finished and canceled items are removed, and error
		// items are skipped but stay in the list. When nothing is left, the count resets to 0 and
		// null is returned.
		Iterator<TransferQueueItem> iterator = m_transferItems.iterator();
		while (iterator.hasNext()) {
			TransferQueueItem item = iterator.next();
			if(item.getProcessed() == false && item.getError() == false){
				m_runningCount++;
		    	return item;
		    }
		}
		m_runningCount = 0;
		return null;
	}
	
	/**
	 * This removes the specified item from the list.
	 * @param item - The TransferQueueItem Object to remove.
	 * @param decrementTotal - A boolean to reduce the running total.
	 */
	private synchronized void removeFromList(TransferQueueItem item, boolean decrementTotal){
		
		// delete() and retry() pass true. The worker passes false because it reset the total from
		// the list size at the start of the run.
		if(decrementTotal){
			m_runningTotal--;
		}
		m_transferItems.remove(item);
		saveListToFile(m_context, m_transferItems);
	}
	
	/**
	 * This returns the size of the queue.
	 * @return int
	 */
	private synchronized int sizeOfQueue() {
		return m_transferItems.size();
	}
		
	/**
	 * This returns the specified item from the list.
	 * @param index - The 0 based index of the item desired.
	 * @return TransferQueueItem
	 */
	public synchronized TransferQueueItem get (int index) {
		return m_transferItems.get( index );
	}

	/**
	 * This sets a callback delegate for a TransferQueueItem
	 * @param delegate - reportProgress interface
	 */
	public synchronized void setProgressDelegate(SyncUtils.FileProgressCallBack delegate){
		m_delegate = delegate;
	}

	/**
	 * This reports the file progress to the calling Interface.
	 * This enables the calling code to have progress updates displayed in UI.
	 * @param current - A long value of the bytes transferred.
	 * @param maximum - A long value of the bytes total to transfer.
	 * @return boolean - can continue
	 */
	@Override
	public boolean reportProgress(long current, long maximum) {
		// With no delegate, or if the delegate throws, true is returned so the transfer keeps
		// going.
		if(m_delegate != null){
			try{
				return m_delegate.reportProgress(current, maximum);
			}catch(Exception e){}
		}
		return true;
	}

	/**
	 * This returns the length of time to delay before an action is taken.  This will return multipliers of 2 up to 16mins.
	 * @return int value of milliseconds to alert.
	 */
	private int getAlarmInterval(){
		//adjust wait before retry in ms...
		if(m_alarmInterval == 0){
			m_alarmInterval = 30000; //30 sec
		}else if(m_alarmInterval < 960000){ //multiply x2 up to 16min
			m_alarmInterval *= 2;
		}
		Log.d("SyncFileTransferQueue alarmRetry value is: " + m_alarmInterval + "ms");
		return m_alarmInterval;			
	}
	
	/**
	 * set an alarm to retry processing the queue
	 */
	private void setMessageProcessingAlarm(Context context){
		m_context = context;
		Intent intent = new Intent(m_alarmName);
		// The same action and request code 0 are used in cancelMessageProcessingAlert, so both
		// cancels match this PendingIntent and an old alarm is replaced, not duplicated.
		PendingIntent pending = PendingIntent.getBroadcast(m_context, 0, intent, 0);
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    am.cancel(pending);
	    long now = new Date().getTime();
	    long interval = getAlarmInterval();
	    // Each suspension reads the next step of the backoff, so the repeat interval grows with
	    // every offline transition.
	    am.setRepeating(AlarmManager.RTC_WAKEUP, now + interval, interval, pending);
	    Log.d("Set alarm to retry SyncFileTransfer Queue: " + (new Date(now + interval).toLocaleString())); 
	}
	
	/**
	 * cancel the message processing alarm
	 */
	private void cancelMessageProcessingAlert(Context context){
		m_context = context;
		AlarmManager am = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(m_alarmName);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, 
	              intent, 0);
		am.cancel(pending);
	}
	
	/**
	 * This sets up the notification and alert code to suspend/resume the transfer queue.
	 * The connectivity failed, so we have to wait until the connectivity resumes.
	 */
	private synchronized void setNetworkConnectivity(boolean value){
		// Only a change of state acts, so repeated offline checks do not advance the backoff or
		// repost the notification.
		if(value != m_networkConnectivity){
			if(value == true){
				//resume processing queue...
				cancelMessageProcessingAlert(m_context);
				
				if(m_suspendNotificationRef != -1){
					WebrootNotificationManager.clearNotification(m_context, m_suspendNotificationRef);
				}
			}else{
				//suspend processing queue...
				setMessageProcessingAlarm(m_context);
				
				// The reference is kept in the shared static so the resume path or the next
				// transfer can clear it.
				m_suspendNotificationRef = WebrootNotificationManager.setNotification(
	    									m_context,
	    									R.drawable.icon_info,
	    									m_context.getString(R.string.sync_transfer_suspended_notification),
	    									m_context.getString(R.string.sync_transfer_suspended_notification_info),
	    									false,
	    									new Intent(m_context, m_notifyClass));
			}
			m_networkConnectivity = value;
		} 
	}
	
	/**
	 * This adds the item, if any, and signals the queue thread to process the queue.
	 */
	public synchronized void processItem (Context context, TransferQueueItem item) {
		
		if(item != null){
			//only adds file upload request one time to the list...
			add(item);
			Log.d("Added an item to File Transfer Queue: " + sizeOfQueue());
		}
		
		// The handler is created inside the thread's run(). Until then getHandler() returns null,
		// and the item is only stored and saved, not processed.
		if(m_handler == null){
			m_handler = m_queueThread.getHandler();
		}

		if(m_handler == null){
			Log.w("Still no handler available to handle SyncFileTransfer Queue...");
		}else{
			// The message carries this queue's worker. Each message triggers a full pass over the list.
			Message msg = m_handler.obtainMessage();
			msg.obj = m_worker;
			m_handler.sendMessage(msg);
		}
	}
	
	/**
	 * This returns the notification Id used for sync notifications.
	 * @return int id.
	 */
	protected abstract int getNotificationId();
	
	/**
	 * This cancels the sync progress notification.
	 */
	private void cancelSyncNotification(){
		try{
			NotificationManager nm = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(getNotificationId());
		}catch(Exception e){}
	}
	
	/**
	 * This clears the suspended or completed sync notification.
	 */
	private void clearNotification(){
		// The same reference also holds the completion summary, so starting a new transfer clears
		// the previous summary as well.
		if(m_suspendNotificationRef != -1){
			WebrootNotificationManager.clearNotification(m_context, m_suspendNotificationRef);
		}
	}
	
	/**
	 * This sends notifications for the end of the queue of messages.
	 * @param successCount - The number of successful transfers.
	 * @param failureCount - The number of failed transfers.
	 */
	private void sendEndQueueNotifications(int successCount, int failureCount){
		//if everything sent
		if(failureCount == 0){

			//success notification...
			m_suspendNotificationRef = WebrootNotificationManager.setNotification(
					m_context,
					R.drawable.icon_info,
					m_context.getString(R.string.sync_complete_notification),
					String.format(
							m_context.getString(R.string.sync_complete_notification_success_info),
							successCount
							),
					false,
					new Intent(m_context, m_notifyClass));
		//else if we had failures..
		}else if(failureCount > 0){
			// With failures, only the failure count is shown, not the success count.
			m_suspendNotificationRef = WebrootNotificationManager.setNotification(
					m_context,
					R.drawable.icon_info,
					m_context.getString(R.string.sync_complete_notification),
					String.format(
							m_context.getString(R.string.sync_complete_notification_failure_info),
							failureCount
							),
					false,
					new Intent(m_context, m_notifyClass));
		}
		// The shared counters are reset so the next run's progress text starts fresh.
		m_runningCount = 0;
		m_runningTotal = 0;
	}
	
	/**
	 * This returns an List interface to the worker queue in this base class.
	 * @return List interface.
	 */
	public synchronized List <TransferQueueItem> getTransferList(){
		// A read-only copy taken under the lock, so the worker thread's adds and removes cannot
		// change it while the UI reads it.
		return Collections.unmodifiableList(new LinkedList<TransferQueueItem>(m_transferItems));
	}
	
	/**
	 * This overrides the delegate's getCanceled interface to provide a canceled
	 * 	 callback to the delegate making this thread safe.  The TransferQueueItem does not have to be thread safe...
	 */
	@Override
	public synchronized boolean getCanceled() {
		// This is called from the transfer thread through the progress callback. The lock lets the
		// UI thread read the same item. It returns false when no item is set.
		boolean result = false;
		if(m_currentCancelableItem != null){
			result = m_currentCancelableItem.getCanceled();
		}
		return result;
	}

	/**
	 * Sets the cancelable item, so we can cancel it from the UI thread.
	 */
	private synchronized void setCancelableItem(TransferQueueItem item){
		m_currentCancelableItem = item;
	}

	/**
	 * This loads saved items to the queue.
	 */
	protected abstract void loadListFromFile(Context context, LinkedList <TransferQueueItem> transferItems);
	
	/**
	 * This saves the items in the queue to file.
	 */
	protected abstract void saveListToFile(Context context, LinkedList <TransferQueueItem> transferItems);

	/**
	 * This is the thread that will process the current queue item in a thread, while the main UI is available.
	 */
	private class TransferQueueThread extends Thread{

		private Handler m_handler = null;
		private SyncUtils.FileProgressCallBack m_delegate = null;
		
		public TransferQueueThread(){
			super("TransferQueueThread");
			// Daemon thread, so it does not keep the process's Java runtime alive by itself.
			setDaemon(true);
		}
		
		public Handler getHandler(){
			return m_handler;
		}
		
		public void setProgressDelegate(SyncUtils.FileProgressCallBack delegate){
			m_delegate = delegate;
		}
		
		@Override
		public void run() {
			// The looper must be prepared before the Handler is created. The Handler binds to this
			// thread, so handleMessage runs here and not on the caller's thread.
			Looper.prepare();
			
			m_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					((TransferQueueThread)msg.obj).processQueue();
				}
			};
			Looper.loop();
		}

		/**
		 * This processes the queue of the instance that owns this worker.
		 */
		private void processQueue() {
					int transferredCount = 0;
					int errorCount = 0;

					try{
						//make sure this is a fresh running count...
						m_runningTotal = m_transferItems.size();
						TransferQueueItem item = getFirstQueuedItem();
						while(item != null){
							Log.d("Process Sync Transfer Queue: " + sizeOfQueue());
							
							//Check network connectivity
							if(!isOnline()){
								Log.d("SyncFileTransfer Offline - set alarm");
								// Returning leaves the item queued; the retry alarm broadcast is
								// expected to signal the queue again.
								setNetworkConnectivity(false);
								return;
							}else{
								setNetworkConnectivity(true);
								
								//DONE checking network connectivity
								
								//This to ensure the item is not being processed several times
								if(item.getProcessing() || item.getCanceled() ){
									if(item.getCanceled()){
										removeFromList(item, false);
										item = getNextQueuedItem();
									}
									continue;
								}
								
								item.setProgressDelegate(m_delegate);
								
								//This to strictly ensure the item is not being processed twice....
								item.setProcessing(true);
								// This clears a suspend or previous summary notification before
								// the progress notification appears.
								clearNotification();
								setCancelableItem(item);
								item.initProgress();
								// transfer() runs synchronously on this worker thread; nothing
								// else is processed until it returns.
								int resultCode = item.transfer();
								boolean isRetry = false;
								if(resultCode != TRANSFER_ERROR_FAILURE){
									Log.d("SyncTransferQueue item transfer - Success");
									item.setProcessed(true);
									m_alarmInterval = 0;
									transferredCount++;
									
									// A successful item is removed and the list saved. The total
									// is kept so the "count of total" text stays consistent for
									// this run.
									removeFromList(item, false);
								}else if(resultCode == TRANSFER_ERROR_FAILURE){
									Log.e("SyncTransferQueue item transfer - Failure");
									
									// A cancel during transfer comes back as FAILURE. The canceled
									// item is removed without counting as an error or being
									// retried.
									if(item.getCanceled()){
										//Canceled items are not counted as errors.
										// This virtually removes the item from the list.
										item.setProcessed(true);
										item.setError(false);
										removeFromList(item, false);
									}else{
										//Check network connectivity
										if(!isOnline()){
											Log.v("Suspend Sync File Transfer Queue.  Connectivity problems...");
											setNetworkConnectivity(false);
											
											//virtually remove from list to process later...
											item.setProcessed(false);
											item.setError(false);
											item.setProcessing(false);
											
											return;
										}
										//Be sure to check the retry value...
										else if(item.getRetryCount() < 2){
											item.setProcessed(false);
											item.setError(false);
											item.setProcessing(false);
											item.setRetryCount(item.getRetryCount() + 1);
											
											isRetry = true;
										}
										else{
											item.setProcessed(true);
											item.setError(true);
											errorCount++;
										}
									}
								}
								
								if(item != null){
									// Reporting 0 of 0 tells the delegate the item is finished.
									// The delegate is then detached so later progress calls reach
									// no UI.
									item.reportProgress(0, 0);
									item.setProgressDelegate(null);
									item.setProcessing(false);
								}
								
								// A retry repeats the same item without calling getNextQueuedItem,
								// so the running count does not advance.
								if(isRetry){
									//do not get next item if we are retrying the current...
									continue;
								}else{
									item = getNextQueuedItem();
								}

								//When the queue is complete...
								if(item == null){
									sendEndQueueNotifications(transferredCount, errorCount);
								}
							}
						}
					}finally{
						// This runs on every exit from processQueue, including offline returns,
						// so the progress notification is always removed.
						cancelSyncNotification();	
					}
		}

		private boolean isOnline(){
			boolean result = false;
			//connectivity
			if(checkWiFi(m_context)){
				ConnectivityManager cm = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(cm != null){
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if(ni != null){
						result = ni.isConnected();
					}
				}
			}
			return result;
		}

		
		/**
		 * This will check the WiFi availability based on a user's settings
		 * @param context
		 * @return boolean
		 */
		private boolean checkWiFi(Context context){
			// This defaults to true, so when the Wi-Fi-only preference is off any connection is
			// accepted.
			boolean retValue = true;
			
			boolean syncWiFiOnly = AppPreferences.getBooleanPreference(context,
	                "PREF_SYNC_SETTINGS_WIFIONLY");
			
			if (syncWiFiOnly) {
				retValue = false;
		        ConnectivityManager conMan =
		                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        
		        if (conMan != null) {
		        	retValue = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		        }
		        
		        if (retValue) {
		        	Log.v("WiFi is connected");
		        } else {
		        	Log.v("WiFi is not connected");
		        }
			}
		   
			return retValue;
		}
	}
	
	/**
	 * This class allows for a TransferQueueItem to be serializable/de-serializable to JSONObject.
	 * It also is needed to overload the reportProgress for Notification reporting...
	 */
	public abstract class TransferQueueItem implements SyncUtils.FileProgressCallBack{
	
		/**
		 * This is an inner, non-static class. Notifications use the enclosing queue's context,
		 * notify class and running counters, while m_parent is used for delete and retry.
		 */
		protected String m_uri = "";
		private String m_targetFilePath = "";
		private String m_fileName = "";
		
		private long m_current = 0;
		private long m_maximum = 0;
		/**
		 * Starts at -1 so the first reportProgress, even at 0%, counts as a change and reaches the
		 * delegate.
		 */
		private long m_savedProgress = -1;
		
		private boolean m_processing = false;
		private boolean m_processed = false;
		private boolean m_error = false;
		private boolean m_canceled = false;
		private int m_retryCount = 0;
		
		SyncFileTransferQueue m_parent = null;
		Notification m_notification = null;
		private SyncUtils.FileProgressCallBack m_delegate = null;

		
		/**
		 * This is the constructor for a TransferQueueItem object.
		 * @param parent - A SyncFileTransferQueue handle of the parent object.
		 * @param uri - A String file path and name of the item to be transferred.
		 * @param targetFilePath - A String file path and name of the destination.
		 * @param fileName - A String reference name of the file.
		 */
		public TransferQueueItem(SyncFileTransferQueue parent, String uri,
				String targetFilePath, String fileName) {
			m_uri = uri;
			m_targetFilePath = targetFilePath;
			m_fileName = fileName;
			
			m_parent = parent;
		}
		
		/**
		 * This is the constructor for a TransferQueueItem object.
		 * @param parent - A SyncFileTransferQueue handle of the parent object.
		 * @param obj - A JSONObject file path and name of the item to be transferred.
		 */
		protected TransferQueueItem(SyncFileTransferQueue parent, JSONObject obj) {
			m_parent = parent;
			fromJSON( obj );
		}
				
		/**
		 * If a key is missing, reading stops with a JSONException. Fields read before it keep the
		 * loaded values and later ones keep their defaults. Processing state and progress are
		 * never saved.
		 */
		private void fromJSON(JSONObject obj) {
			if ( obj != null ) {
				try {
					m_targetFilePath = obj.getString("targetFilePath");
					m_fileName = obj.getString("fileName");
					m_error = obj.getBoolean("error");
					m_retryCount = obj.getInt("retryCount");
					m_processed = obj.getBoolean("processed");
					m_canceled = obj.getBoolean("canceled");
					m_uri = obj.getString("uri");
				} catch (JSONException e) {
					Log.e( "fromJSON - JSONException: ", e );
				}
			}
		}
		
		/**
		 * This routine converts the data in this object to a JSONObject for serialization.
		 * @return JSONObject
		 */
		public JSONObject toJSON() {
			// Returns null if serialization fails.
			JSONObject result = null;
			try {
				result = new JSONObject();
				result.put("targetFilePath", m_targetFilePath);
				result.put("fileName", m_fileName);
				result.put("error", m_error);
				result.put("processed", m_processed);
				result.put("retryCount", m_retryCount);
				result.put("canceled", m_canceled);
				result.put("uri", m_uri);
			} catch (JSONException e) {
				Log.e( "toJSON - JSONException: ", e );
				result = null;
			}
			return result;
		}
		
		/**
		 * This returns the String file path and name of the item to be transferred.
		 * @return String
		 */
		public String getUri() {
			return m_uri;
		}
		
		/**
		 * This returns the String destination file path.
		 * @return String
		 */
		public String getTargetFilePath() {
			return m_targetFilePath;
		}
		
		/**
		 * This returns the String reference name of the file.
		 * @return String
		 */
		public String getFileName() {
			return m_fileName;
		}
		
		/**
		 * This sets the boolean value for if the file is actually being processed.
		 * This will prevent duplicate processing.
		 * @param value - A boolean value.
		 */
		public synchronized void setProcessing (boolean value) {
			m_processing = value;
		}
			
		/**
		 * This gets the boolean value for if the file is actually being processed.
		 * This will prevent duplicate processing.
		 * @return boolean
		 */
		public synchronized boolean getProcessing () {
			return m_processing;
		}
			
		/**
		 * This sets the boolean value for the status of the processed file.
		 * @param value - A boolean value.
		 */
		public synchronized void setProcessed (boolean value) {
			// Marking an item processed also clears processing. The reportProgress call forwards
			// to the delegate only if the percent changed.
			m_processed = value;
			if(m_processed){
				m_processing = false;
			}
			reportProgress(m_current, m_maximum);
		}
	
		/**
		 * This gets the boolean value for the status of the processed file.
		 * @return boolean
		 */
		public synchronized boolean getProcessed () {
			return m_processed;
		}
		
		/**
		 * This sets the boolean value for the status of the canceled file.
		 * @param value - A boolean value.
		 */
		public synchronized void setCanceled(boolean value){
			m_canceled = value;
		}
		
		/**
		 * This gets the boolean value for the status of the canceled file.
		 * @return boolean
		 */
		@Override
		public synchronized boolean getCanceled(){
			return m_canceled;
		}
		
		/**
		 * This sets the boolean value for an error in processing.
		 * @param value - A boolean value.
		 */
		public synchronized void setError(boolean value){
			m_error = value;
			reportProgress(m_current, m_maximum);
		}
		
		/**
		 * This gets the boolean value for an error in processing.
		 * @return boolean
		 */
		public synchronized boolean getError(){
			return m_error;
		}
		
		/**
		 * This returns the integer percent value for the progress.
		 * @return int
		 */
		public int getProgress(){
			int result = 0;

			// Example: 512 of 102400 bytes gives 51200/102400 = 0, which is shown as 1. 51200 of
			// 102400 gives 50. Before any bytes, or with an unknown size, it returns 0.
			if(m_current != 0 && m_maximum != 0){
				//convert to percentile...
				result = (int)((m_current*100)/m_maximum);
				if(result < 1){
					//show at least 1% once the transfer has started
					result = 1;
				}
			}
			return result;
		}
		
		/**
		 * This sets a callback delegate for a TransferQueueItem
		 * @param delegate
		 */
		public synchronized void setProgressDelegate(SyncUtils.FileProgressCallBack delegate){
			m_delegate = delegate;
		}
		
		/**
		 * This initializes a notification if one has not already been created.
		 */
		private void initProgress(){
			if(m_notification == null){
				// The notification is built once per item and reused across retries of that item.
				m_notification = new Notification(R.drawable.icon_info, m_context.getString(R.string.sync_synchronizing_notification), System.currentTimeMillis());
				m_notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

				m_notification.contentView = new RemoteViews(m_context.getPackageName(), R.layout.sync_transfer_notification);
				Intent notificationIntent = new Intent(m_context, m_notifyClass);
				PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, notificationIntent, 0);
				m_notification.contentIntent = contentIntent ;

				showProgress(0);
			}
		}

		/**
		 * This displays the status of the progress in the Notification bar.
		 * @param percent
		 */
		private void showProgress(int percent){
			if(m_notification != null){
				m_notification.contentView.setImageViewResource(R.id.syncProgressImage, R.drawable.icon_info);
				m_notification.contentView.setTextViewText(R.id.syncProgressText,
					String.format(m_context.getString(R.string.sync_synchronizing_notification_info),
							m_runningCount,
							m_runningTotal)
				);
				// The bar maximum is 100, so percent is used directly.
				m_notification.contentView.setProgressBar(R.id.syncProgressBar, 100, percent, false);
				
				//If posting the notification fails, cancel it.
				try{
					NotificationManager nm = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.notify(getNotificationId(), m_notification);
				}catch(Exception e){
					cancelSyncNotification();
				}
			}
		}
		
		/**
		 * This is needed for the interface, but overrides to do the Notification callback push...
		 */
		@Override
		public boolean reportProgress(long current, long maximum) {
			// Returns false unless the delegate is called and returns true; an unchanged percent
			// returns false.
			boolean result = false;
			//This initializes the notification if it has not been initialized...
			initProgress();
			m_current = current;
			m_maximum = maximum;
			int progress = getProgress();
			if(m_savedProgress != progress){
				//save the last progress...
				//set the Progress here only when changed, otherwise we lose updates!
				m_savedProgress = progress;
				if(m_delegate != null){
					try{
						result = m_delegate.reportProgress(current, maximum);
					}catch(Exception e){}
				}
				if(progress%10 == 1){
					showProgress(progress);
				}
			}
			return result;
		}
		
		/**
		 * This gets a string representation of the size of the file and the progress made.
		 * It formats the output as a uniform String.  format: progress/size <unit>
		 * @return String interface.
		 */
		public String getProgressAsString(){
			String result;
			if(m_maximum == 0){
				result = "0 Bytes";
			}else{
				// Both values are divided by the same unit size with integer division, so each one
				// is truncated.
				String unit = SyncUtils.getBestUnitForBytes(m_maximum);
				int sizeOfUnit = SyncUtils.getSizeOfUnit(unit);
				long current = m_current / sizeOfUnit;
				long max = m_maximum / sizeOfUnit;					
				result = current + "/" + max + " " + unit;
			}
			return result;
		}
		
		/**
		 * This marks the transfer as canceled.  The current data is not removed.
		 */
		public void cancel(){
			// This only sets the flag. The worker sees it through getCanceled while transfer()
			// runs. An item without a parent cannot be canceled.
			if(m_parent != null){
				setCanceled(true);
			}
		}
		
		/**
		 * This removes the item from the queue.
		 */
		public void delete(){
			if(m_parent != null){
				m_parent.removeFromList(this, true);
			}
		}
		
		/**
		 * This cancels the error flag, resets values and starts up the queue for processing this item in queue.
		 */
		public void retry(){
			// The retry count is not reset here, so an item that used its attempts gets one more
			// before being flagged again.
			if(m_parent != null){
				m_processed = false;
				m_error = false;
				m_processing = false;
				m_canceled = false;

				// The item is removed and then re-added so it moves to the tail and passes the
				// duplicate check, which would otherwise match the item itself.
				m_parent.removeFromList(this, true);
				m_parent.add(this);
				// Passing null only signals the worker without adding anything.
				m_parent.processItem(m_context, null);
			}
		}
		
		/**
		 * This checks for the number of retries on the current file
		 * @return m_retryCount
		 */
		public int getRetryCount() {
			return m_retryCount;
		}
		
		/**
		 * This sets the number of retries.
		 * @param value
		 */
		public void setRetryCount(int value) {
			m_retryCount = value;
			m_current = 0;
			m_maximum = 0;
			if(m_delegate != null){
				// This calls the delegate directly, so the reset reaches it even when the percent
				// has not changed.
				m_delegate.reportProgress(m_current, m_maximum);
			}
		}
		/**
		 * This is the transfer abstract class that must be provided by the extending class.
		 * This interface returns an integer for a complete or an error.
		 * @return int representing SyncFileTransferQueue.TRANSFER_ERROR_SUCCESS or SyncFileTransferQueue.TRANSFER_ERROR_FAILURE
		 */
		protected abstract int transfer();
	}
}
