/*
 * Shows the file-transfer queue as a list and lets the user act on single entries through a
 * long-press context menu. onCreate fetches the queue and takes an adapter from it whose rows are
 * drawn by the inner view builder. onResume attaches the adapter, registers the activity as the
 * queue's progress delegate and starts the queue when it holds entries; onPause undoes the
 * attachment and the registration. updateView moves the list refresh onto the UI thread, so the
 * queue may call it from another thread. Each row's icon and status text come from an
 * ItemAttributes pair chosen by the item's kind and state.
 */
package com.obdator.security.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdator.security.Log;
import com.obdator.security.R;

public class FileTransferStatusActivity extends Activity implements
		SyncFileTransferQueue.ViewUpdater {

	/**
	 * Static, so the reference is shared by every instance of the activity; each onCreate assigns
	 * it again.
	 */
	private static SyncFileTransferQueue m_queue = null;

	private BaseAdapter m_listAdapter = null;
	private ListView m_listView = null;
	private TextView m_emptyText = null;

	private TransferQueueViewBuilder m_vbuilder = null;

	/**
	 * Ids are offsets from Menu.FIRST so the five context actions stay distinct;
	 * onContextItemSelected switches on these same values.
	 */
	private static final int MENU_ITEM_CANCEL = Menu.FIRST;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
	private static final int MENU_ITEM_DELETE_ALL = Menu.FIRST + 2;
	private static final int MENU_ITEM_MOVE_UP = Menu.FIRST + 3;
	private static final int MENU_ITEM_RETRY = Menu.FIRST + 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_status_activity);

		m_queue = FileTransferQueue.queue(getApplicationContext());
		m_vbuilder = new TransferQueueViewBuilder(getApplicationContext(),
				R.layout.transfer_status_item);
		// The adapter is built by the queue itself, so the list shows the queue's entries and the
		// view builder only decides how each row looks.
		m_listAdapter = m_queue.getAdapter(m_vbuilder);
		m_listView = (ListView) findViewById(R.id.transferListView);
		m_emptyText = (TextView) findViewById(R.id.transferEmptyText);

		// we need to register this ListView so that the context-menu will become available
		registerForContextMenu(m_listView);
	}

	@Override
	protected void onDestroy() {
		// unregister this ListView from context-menu plumbing
		unregisterForContextMenu(m_listView);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The adapter is attached here and detached in onPause, so the list binds to queue data
		// only while the activity is in the foreground.
		m_listView.setAdapter(m_listAdapter);

		// Registering as progress delegate lets the queue call updateView; onPause clears the
		// registration by passing null.
		FileTransferQueue.setProgressDelegate(this, this);

		// The queue is started only when refreshTransferList reports at least one entry; an empty
		// queue leaves the empty-text view showing.
		if (refreshTransferList()) {
			FileTransferQueue.start(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		FileTransferQueue.setProgressDelegate(this, null);
		m_listView.setAdapter(null);

		SyncActivity.pingPin(this);
	}

	/**
	 * Chooses text and icon by subclass: download, upload, or any other item treated as a
	 * synchronize. All three successful kinds share one icon.
	 */
	private ItemAttributes getAttributesSuccessful(TransferQueueItem item) {
		ItemAttributes attrib;

		if (item instanceof TransferQueueItem.DownloadQueueItem)
			attrib = new ItemAttributes(R.string.sync_download_successful,
					R.drawable.sync_file_ok);

		else if (item instanceof TransferQueueItem.UploadQueueItem)
			attrib = new ItemAttributes(R.string.sync_upload_successful,
					R.drawable.sync_file_ok);
		else
			attrib = new ItemAttributes(R.string.sync_synchronize_successful,
					R.drawable.sync_file_ok);
		return attrib;
	}

	/**
	 * Canceled rows use the same red icons as failed rows and differ only in the status text.
	 */
	private ItemAttributes getAttributesCanceled(TransferQueueItem item) {
		ItemAttributes attrib;

		if (item instanceof TransferQueueItem.DownloadQueueItem)
			attrib = new ItemAttributes(R.string.sync_download_canceled,
					R.drawable.sync_file_down_red);

		else if (item instanceof TransferQueueItem.UploadQueueItem)
			attrib = new ItemAttributes(R.string.sync_upload_canceled,
					R.drawable.sync_file_up_red);
		else
			attrib = new ItemAttributes(R.string.sync_synchronize_canceled,
					R.drawable.sync_file_sync_red);

		return attrib;
	}

	private ItemAttributes getAttributesFailed(TransferQueueItem item) {
		ItemAttributes attrib;

		if (item instanceof TransferQueueItem.DownloadQueueItem)
			attrib = new ItemAttributes(R.string.sync_download_failed,
					R.drawable.sync_file_down_red);

		else if (item instanceof TransferQueueItem.UploadQueueItem)
			attrib = new ItemAttributes(R.string.sync_upload_failed,
					R.drawable.sync_file_up_red);
		else
			attrib = new ItemAttributes(R.string.sync_synchronize_failed,
					R.drawable.sync_file_sync_red);

		return attrib;
	}

	private ItemAttributes getAttributesPending(TransferQueueItem item) {
		ItemAttributes attrib;

		if (item instanceof TransferQueueItem.DownloadQueueItem)
			attrib = new ItemAttributes(R.string.sync_download_pending,
					R.drawable.sync_file_download);
		else if (item instanceof TransferQueueItem.UploadQueueItem)
			attrib = new ItemAttributes(R.string.sync_upload_pending,
					R.drawable.sync_file_upload);
		else
			attrib = new ItemAttributes(R.string.sync_synchronize_pending,
					R.drawable.sync_file_sync);
		return attrib;
	}

	/**
	 * In-progress rows reuse the pending attributes, but getView takes only the icon, because the
	 * info text and progress bar replace the status text.
	 */
	private ItemAttributes getAttributesProgress(TransferQueueItem item) {
		return getAttributesPending(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		TransferQueueItem item = null;

		try {
			// The cast throws ClassCastException when the menu did not come from an adapter view;
			// that case is logged and no items are added.
			int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			item = (TransferQueueItem) m_listAdapter.getItem(pos);
		} catch (ClassCastException e) {
			Log.e("bad menuInfo", e);
		}

		// Only the actions allowed in the entry's current state are added; delete-all and move-up
		// appear under the same canDelete condition as delete.
		if (item != null) {
			if (item.canCancel()) {
				menu.add(0, MENU_ITEM_CANCEL, 0, R.string.cancel);
			}

			if (item.canDelete()) {
				menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete);
				menu.add(0, MENU_ITEM_DELETE_ALL, 0,
						R.string.sync_menu_btn_delete_all);
				menu.add(0, MENU_ITEM_MOVE_UP, 0,
						R.string.sync_menu_btn_move_up);
			}

			if (item.canRetry()) {
				menu.add(0, MENU_ITEM_RETRY, 0,
						R.string.retry);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean activityUpdated = false;
		
		super.onContextItemSelected(item);
		// Every queue operation below addresses the entry by this list position.
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;

		switch (item.getItemId()) {

		case MENU_ITEM_CANCEL:
			m_queue.cancel(pos);
			activityUpdated = true;
			break;

		case MENU_ITEM_DELETE:
			m_queue.delete(pos);
			activityUpdated = true;
			break;

		case MENU_ITEM_DELETE_ALL:
			m_queue.deleteAllCanDelete();
			activityUpdated = true;
			break;

		case MENU_ITEM_MOVE_UP:
			m_queue.moveUp(pos);
			activityUpdated = true;
			break;

		case MENU_ITEM_RETRY:
			m_queue.retry(pos);
			activityUpdated = true;
			break;

		}

		// True only for the five ids above, marking the selection as handled; any other id returns
		// false.
		return activityUpdated;
	}

	/**
	 * Shows either the list or the empty-text view, then makes the adapter redraw. It returns
	 * whether the queue has entries, so 3 entries give true and 0 give false.
	 */
	protected boolean refreshTransferList() {
		boolean itemsPending = false;
	
		if (m_queue.sizeOfQueue() > 0) {
			m_emptyText.setVisibility(View.GONE);
			m_listView.setVisibility(View.VISIBLE);
		} else {
			m_emptyText.setVisibility(View.VISIBLE);
			m_listView.setVisibility(View.GONE);
		}
	
		m_listAdapter.notifyDataSetChanged();
	
		if (m_queue.sizeOfQueue() > 0) {
			itemsPending = true;
		}
	
		return itemsPending;
	}

	/**
	 * Created once per activity and reused by every updateView call.
	 */
	private Runnable updateViewInUiThread = new Runnable() {
		@Override
		public void run() {
			refreshTransferList();
		}
	};

	@Override
	public void updateView() {
		// runOnUiThread runs the refresh at once when called on the UI thread and posts it
		// otherwise, because views may only be changed on that thread.
		runOnUiThread(updateViewInUiThread);
	}

	/**
	 * Builds one row view per queue entry, filling the icon, name, status and progress widgets
	 * according to the entry's state.
	 */
	private class TransferQueueViewBuilder implements
			SyncFileTransferQueue.ViewBuilder {

		private Context m_context;
		private LayoutInflater m_inflater;
		private int m_resource;

		public TransferQueueViewBuilder(Context c, int id) {
			m_context = c;
			m_resource = id;
			m_inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(SyncFileTransferQueue owner, View convertView,
				ViewGroup parent, TransferQueueItem item) {
			LinearLayout view = null;

			// A recycled view is reused only if its class is exactly LinearLayout; otherwise a new
			// LinearLayout gets the row layout inflated into it, so the findViewById calls below
			// find their widgets.
			if (convertView != null
					&& convertView.getClass() == LinearLayout.class) {
				view = (LinearLayout) convertView;

			} else {
				view = new LinearLayout(m_context);
				m_inflater.inflate(m_resource, view, true);
			}

			ImageView icon = (ImageView) view
					.findViewById(R.id.transferRowImage);
			TextView fileName = (TextView) view
					.findViewById(R.id.transferTopLabel);
			TextView infoText = (TextView) view
					.findViewById(R.id.transferMiddleLabel);
			TextView statusText = (TextView) view
					.findViewById(R.id.transferBottomLabel);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.transferProgressBar);

			// Keeps the part after the last slash, so "docs/work/report.pdf" becomes "report.pdf";
			// a name with no slash is shown whole.
			String fn = item.getFileName();
			int pos = fn.lastIndexOf("/");

			if (pos != -1) {
				fn = fn.substring(pos + 1, fn.length());
			}

			fileName.setText(fn);

			// Processed entries show only status text. An error is checked before cancellation, so
			// an entry with both flags set is shown as failed.
			if (item.getProcessed()) {
				// already processed -- either COMPLETED, CANCELED, or FAILED

				infoText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				statusText.setVisibility(View.VISIBLE);

				if (!item.getError()) {
					// nothing went wrong so either the operation was
					// SUCCESSFUL or it was CANCELED

					if (!item.getCanceled()) {
						ItemAttributes attrib = getAttributesSuccessful(item);

						icon.setImageResource(attrib.iconId);
						statusText.setText(attrib.textId);
						// TODO color hack : should define black in colors.xml
						statusText.setTextColor(0xff000000);

					} else {
						ItemAttributes attrib = getAttributesCanceled(item);

						icon.setImageResource(attrib.iconId);
						statusText.setText(attrib.textId);
						// TODO color hack : should define black in colors.xml
						statusText.setTextColor(0xff000000);
					}
				}

				else {
					ItemAttributes attrib = getAttributesFailed(item);

					icon.setImageResource(attrib.iconId);
					statusText.setText(attrib.textId);
					// TODO color hack : should define red in colors.xml
					statusText.setTextColor(0xffff0000);
				}
			}

			else if (!item.getProcessing()) {
				// not processed and not processing -- PENDING

				infoText.setVisibility(View.GONE);

				statusText.setVisibility(View.VISIBLE);

				// Pending rows hide both the info text and the bar; the bar's maximum is set to
				// 100 here for the in-progress branch, which never sets it.
				ItemAttributes attrib = getAttributesPending(item);

				icon.setImageResource(attrib.iconId);
				statusText.setText(attrib.textId);
				// TODO color hack : should define blue in colors.xml
				statusText.setTextColor(0xff0000ff);

				progressBar.setVisibility(View.GONE);
				progressBar.setMax(100);
			}

			else if (item.getProcessing()) {
				// already in process
				infoText.setVisibility(View.VISIBLE);
				// Progress text and bar value are read from the owning queue, not from the item.
				infoText.setText(owner.getProgressAsString());

				statusText.setVisibility(View.GONE);

				progressBar.setVisibility(View.VISIBLE);

				ItemAttributes attrib = getAttributesProgress(item);

				icon.setImageResource(attrib.iconId);

				progressBar.setProgress(owner.getProgress());
			}

			return view;
		}
	}

	/**
	 * Pairs a string resource id with a drawable resource id; the enclosing activity reads the
	 * private fields directly, which Java permits for nested classes.
	 */
	public static class ItemAttributes {
		private int textId;
		private int iconId;

		public ItemAttributes(int textId, int iconId) {
			this.textId = textId;
			this.iconId = iconId;
		}
	}
}
