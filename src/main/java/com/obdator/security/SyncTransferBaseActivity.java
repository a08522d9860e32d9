/*
 * Shows a list of file transfer queue items and lets the user cancel, delete or retry them from a
 * long-press menu. onCreate copies the subclass's transfer list into a LinkedList, and an
 * ArrayAdapter draws that list. Each row's icon and status text come from subclass hooks, chosen
 * by the item's processed, error, canceled and processing flags. The menu actions change that same
 * list and notify the adapter. Progress reports can arrive from any thread and are posted to the
 * UI thread, where refreshTransferList redraws the rows and switches between the list and the
 * empty text.
 */
package com.obdator.security;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public abstract class SyncTransferBaseActivity extends Activity implements SyncUtils.FileProgressCallBack
{
   /**
    * Pairs a string resource id for the status text with a drawable resource id for the row icon;
    * the adapter reads the private fields directly, which Java allows from the enclosing class.
    */
   public static class ItemAttributes
   {
      private int textId;
      private int iconId;

      public ItemAttributes(int text, int icon)
      {
         textId = text;
         iconId = icon;
      }
   }

   private static final String TAG = "WebrootSecurity";

   private static final int MENU_ITEM_CANCEL = 1;
   private static final int MENU_ITEM_DELETE = 2;
   private static final int MENU_ITEM_RETRY = 3;
      
   /**
    * The returned list is copied in onCreate, so items the subclass adds to or removes from its
    * own list later do not show up here.
    */
   protected abstract List<SyncFileTransferQueue.TransferQueueItem> getTransferList(Context context);   
   /**
    * Each state hook is called again every time a row in that state is redrawn; for the
    * in-progress state only iconId is used.
    */
   protected abstract ItemAttributes getAttributesPending(SyncFileTransferQueue.TransferQueueItem item);
   protected abstract ItemAttributes getAttributesProgress(SyncFileTransferQueue.TransferQueueItem item);
   protected abstract ItemAttributes getAttributesSuccessful(SyncFileTransferQueue.TransferQueueItem item);
   protected abstract ItemAttributes getAttributesFailed(SyncFileTransferQueue.TransferQueueItem item);
   protected abstract ItemAttributes getAttributesCanceled(SyncFileTransferQueue.TransferQueueItem item);
   
   /**
    * Backs the adapter and is shared with the menu handlers, so any change to it must be followed
    * by notifyDataSetChanged.
    */
   private List<SyncFileTransferQueue.TransferQueueItem> m_transferQueue = null;
   private TransferQueueAdapter m_listAdapter = null;
   private ListView m_listView = null;
   private TextView m_emptyText = null;

   private class TransferQueueAdapter extends ArrayAdapter<SyncFileTransferQueue.TransferQueueItem>
   {
      private int m_resource;

      public TransferQueueAdapter(Context context, int textViewResourceId, List<SyncFileTransferQueue.TransferQueueItem> objects)
      {
         super(context, textViewResourceId, objects);
         m_resource = textViewResourceId;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         LinearLayout layout;

         // A recycled view is reused only if its class is exactly LinearLayout; otherwise a new
         // LinearLayout is created and the row layout is inflated into it with attachToRoot set to
         // true.
         if (null == convertView || convertView.getClass() != LinearLayout.class)
         {
            layout = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
            vi.inflate(m_resource, layout, true);
         }
         else
         {
            layout = (LinearLayout)convertView;
         }
         
         ImageView icon = (ImageView)layout.findViewById(R.id.transferRowImage);
         TextView fileName = (TextView)layout.findViewById(R.id.transferTopLabel);
         TextView infoText = (TextView)layout.findViewById(R.id.transferMiddleLabel);
         TextView statusText = (TextView)layout.findViewById(R.id.transferBottomLabel);
         ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.transferProgressBar);

         SyncFileTransferQueue.TransferQueueItem item = getItem(position);

         {
	    String fn = item.getFileName();
            int index = fn.lastIndexOf("/");
            // Keeps only the part after the last slash, so "/sdcard/DCIM/a.jpg" shows as "a.jpg";
            // a name with no slash is shown whole.
            if (index != -1) fn = fn.substring(index + 1, fn.length());
            
            fileName.setText(fn);
         }

         // mark the status
         if (item.getProcessed())
         {
            infoText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);

            // The error flag wins over the canceled flag, so a processed item that failed and was
            // also canceled is drawn as failed, in red.
            if (!item.getError())
            {
                if (!item.getCanceled()) {
                	ItemAttributes attrib = getAttributesSuccessful(item); 
                    icon.setImageResource(attrib.iconId);            
                    statusText.setText(attrib.textId); 
                    statusText.setTextColor(0xff000000);
                } else {
                	ItemAttributes attrib = getAttributesCanceled(item);
                	icon.setImageResource(attrib.iconId);            
                	statusText.setText(attrib.textId); 
                	statusText.setTextColor(0xff000000);
                }
            }
            else
            {
            	ItemAttributes attrib = getAttributesFailed(item);
            	icon.setImageResource(attrib.iconId);            
                statusText.setText(attrib.textId); 
                statusText.setTextColor(0xffff0000);
            }
         }
         else if (!item.getProcessing())
         {
            // A pending item is neither processed nor processing, and it shows the status text in
            // blue with no progress bar.
            infoText.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);

            ItemAttributes attrib = getAttributesPending(item);
            icon.setImageResource(attrib.iconId);            
            statusText.setText(attrib.textId); 
            statusText.setTextColor(0xff0000ff);
            
            progressBar.setVisibility(View.GONE);
            progressBar.setMax(100);
         }
         else if (item.getProcessing())
         {
            // An in-progress item shows the progress text and bar instead of the status text.
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(item.getProgressAsString());
            statusText.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
            icon.setImageResource(getAttributesProgress(item).iconId);
            
            progressBar.setProgress(getItem(position).getProgress());
         }

         return layout;
      }
   }

   private class UpdateProgressRunnable implements Runnable
   {    
      @Override
      public void run()
      {
         refreshTransferList();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.transfer_status_activity);
      
      m_listView = (ListView)findViewById(R.id.transferListView);
      m_emptyText = (TextView)findViewById(R.id.transferEmptyText);

      int resource = R.layout.transfer_status_item;
      
      // The adapter wraps this same list, so removing or adding items here changes what the
      // ListView shows once the adapter is notified.
      m_transferQueue = new LinkedList<SyncFileTransferQueue.TransferQueueItem>(getTransferList(this));
      m_listAdapter = new TransferQueueAdapter(this, resource, m_transferQueue);

      m_listView.setAdapter(m_listAdapter);
      registerForContextMenu(m_listView);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      AdapterView.AdapterContextMenuInfo info;
      // If the menu info is not adapter info, the error is logged and no menu items are added.
      try { info = (AdapterView.AdapterContextMenuInfo)menuInfo; } 
      catch (ClassCastException e) 
      { 
         Log.e(TAG, "bad menuInfo", e); 
         return; 
      }

      // ArrayAdapter returns the position as the item id, so this indexes the same entry the user
      // long-pressed.
      int id = (int) m_listAdapter.getItemId(info.position);
      SyncFileTransferQueue.TransferQueueItem item = m_transferQueue.get(id);
      
      // Cancel is offered only while the item is processing. Delete is offered when the item is
      // not processing and is either unprocessed or failed. Retry is offered when the item failed
      // or was canceled. For example, a finished canceled item without an error gets only Retry.
      if (item.getProcessing()) 
      { 
         menu.add(0, MENU_ITEM_CANCEL, 0, R.string.cancel);
      }
      
      if (!item.getProcessed() || item.getError())
      {
         if (!item.getProcessing())
         {
            menu.add(1, MENU_ITEM_DELETE, 0, R.string.delete);
         }
      }
      
      if (item.getError() || item.getCanceled())
      {
    	  menu.add(2, MENU_ITEM_RETRY, 0, R.string.retry);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Returns true for every selection, including ids not handled by the switch.
      super.onContextItemSelected(item);

      AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      int index = menuInfo.position;
      SyncFileTransferQueue.TransferQueueItem qItem = m_transferQueue.get(index);

      switch (item.getItemId())
      {
         case MENU_ITEM_CANCEL: 
        	 qItem.cancel();
             break;
         case MENU_ITEM_DELETE: 
        	 // The item deletes itself before it is taken out of the displayed list.
        	 qItem.delete(); 
             m_transferQueue.remove(qItem);
             m_listAdapter.notifyDataSetChanged();
             break;
         case MENU_ITEM_RETRY: 
        	 // Removing the item and adding it again after retry moves it to the end of the list.
        	 m_transferQueue.remove(qItem);
        	 qItem.retry();
        	 m_transferQueue.add(qItem);
             m_listAdapter.notifyDataSetChanged();
        	 break;
      }
      
      return true;
   } 

   protected void refreshTransferList()
   {
      // Shows the empty text instead of the list when the queue has no items.
      if (m_transferQueue.size() > 0)
      {
         m_emptyText.setVisibility(View.GONE);
         m_listView.setVisibility(View.VISIBLE);
      }
      else
      {
         m_emptyText.setVisibility(View.VISIBLE);
         m_listView.setVisibility(View.GONE);
      }

      m_listAdapter.notifyDataSetChanged();
   }
   
   @Override
   public boolean reportProgress(long sum, long max)
   {
      // Only touches views through runOnUiThread, because the caller may report from a transfer
      // thread. Each report redraws every row, and sum and max are not used. Returning false tells
      // the caller not to stop the transfer.
      runOnUiThread(new UpdateProgressRunnable());
      return false;
   }

   @Override
   public boolean getCanceled()
   {
      // canceling is not supported here, so never report a cancel
      return false;
   }
}
