package com.obdator.security;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;

import java.util.ArrayList;

/**
 * Lists quarantined items in two sections, apps first and then files.
 */
public class NewQuarantineListViewActivity extends BaseActivity
{
   // ----------------------------------------------------------------------- 
   // Private constant fields 
   // -----------------------------------------------------------------------  
 	
   private static final int RESTORE_QUARANTINE_ITEM = 1;
   /**
    * The same ids serve the context menu and the options menu.
    */
   private static final int DELETE_QUARANTINE_ITEM = 2;
   private static final int CLEAR_QUARANTINE = 3;
   
   // -----------------------------------------------------------------------  
   // Private instance fields 
   // -----------------------------------------------------------------------  
   
   // the list view holding all of the quarantine items
   private ListView m_qrtListView;
   // text to display when there is nothing quarantined
   private TextView m_emptyQrtText;
   // the list of items to display
   private ArrayList<NewQuarantineListViewItem> m_appItems;
   private ArrayList<NewQuarantineListViewItem> m_fileItems;
   // the adapter used to display the items
   private NewQuarantineListViewItemAdapter m_appsAdapter;
   private NewQuarantineListViewItemAdapter m_filesAdapter;
   private SeparatedListAdapter m_listAdapter;
	

   // -----------------------------------------------------------------------  
   // Event Handlers and overridden methods 
   // -----------------------------------------------------------------------  
	
   /** 
    * Called when the activity is first created 
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.threat_listview_activity);
		
      // assign widget references
      m_qrtListView = (ListView) findViewById(R.id.threatListView);
      m_emptyQrtText = (TextView) findViewById(R.id.threatEmptyText);
		
      // create the item lists and their adapters
      m_appItems = new ArrayList<NewQuarantineListViewItem>(); 
      m_fileItems = new ArrayList<NewQuarantineListViewItem>();

      int resID = R.layout.threat_listview_item;
      m_appsAdapter = new NewQuarantineListViewItemAdapter(this, resID, m_appItems);
      m_filesAdapter = new NewQuarantineListViewItemAdapter(this, resID, m_fileItems);
      
      m_listAdapter = new SeparatedListAdapter(this);
      m_listAdapter.addSection(getString(R.string.quarantined_apps), m_appsAdapter);
      m_listAdapter.addSection(getString(R.string.quarantined_files), m_filesAdapter);
      
      m_qrtListView.setAdapter(m_listAdapter);
      
      m_qrtListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id)
			{
			   // A row tap goes through the same handler as the arrow button, which finds the item
			   // from the button's tag.
			   NewQuarantineListViewActivity.this.onButtonClickHandler((Button) v.findViewById(R.id.threatArrowButton));
			}
      });
      
      // add context menu to each item in the list
      TableLayout layout = null;
      
		// m_appItems is still empty at this point, so the count is zero. The context menu comes
		// from registering the whole list view below.
		for (int i = 0; i < m_appsAdapter.getCount(); i++)
		{
			layout = (TableLayout) ((LinearLayout) m_appsAdapter.getView(i, null, null)).findViewById(R.id.threatItemLayout);
         registerForContextMenu(layout);
		}
		
      registerForContextMenu(m_qrtListView);                   
      
      // refresh the quarantined items in the background, then refresh the data back on the UI thread.
      new UpdateQuarantineTask().execute();
      
      setupBreadCrumbs();
   }
		
   /**
    * Called when the activity is about to start interacting with the user.
    */
   @Override
   protected void onResume()
   {
      // Besides the background task, the quarantine is refreshed here on the UI thread, so
      // returning from the details screen shows current data.
      super.onResume();
		
      // refresh the current quarantine data
      Quarantine.refresh();
		
      // rebuild the displayed list from the quarantined items
      refreshQuarantineData();
   }
	
   private void setupBreadCrumbs()
   {
	   CustomLayouts.BreadCrumbs breadCrumbs = (CustomLayouts.BreadCrumbs) findViewById(R.id.threatTopBand);
	   breadCrumbs.setParameters(	R.string.view_quarantine_title,
									   R.string.back,
									   R.drawable.ic_menu_back,
									   createActivityFinishListener()	);
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
	   super.onActivityResult(requestCode, resultCode, data);
	   // Rebuilds the list after any return from the details screen, whatever the result code.
	   refreshQuarantineData();
   }
   
   /**
    * Event handler for handling presses to the arrow button 
    * @param v the button that was pressed 
    */
   public void onButtonClickHandler(View v)
   {
      Button arrowButton = (Button) v;
      
      if (arrowButton != null)
	  {
         // The tag is the list item set by the adapter's getView.
         NewQuarantineListViewItem lvi = (NewQuarantineListViewItem) arrowButton.getTag();
         NewQuarantineItemDetailsActivity.setItem(lvi.getItem());
         Intent intent = new Intent(getApplicationContext(), NewQuarantineItemDetailsActivity.class);
			
         // The item reaches the details screen through the static setItem, not the intent.
         startActivityForResult(intent, 1);
      }
   }
	    
   public boolean onLayoutClickHandler(View v)
   {
      Button button = (Button) v.findViewById(R.id.threatArrowButton);
	   
      onButtonClickHandler(button);
      // Returning false leaves the click unconsumed.
      return false;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
   	super.onCreateContextMenu(menu, v, menuInfo);
   	menu.setHeaderTitle(getString(R.string.quarantine_selected_item));
   	menu.add(0, RESTORE_QUARANTINE_ITEM, 0, R.string.restore_quarantine_item);
   	menu.add(0, DELETE_QUARANTINE_ITEM,  0, R.string.delete_quarantine_item);
   }
	    
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
   	super.onContextItemSelected(item);
       
   	// The position counts rows in the separated adapter, section headers included.
   	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
   	return onItemAction(item.getItemId(), menuInfo.position);
   }

   /**
    * Restore or delete of the row at index, from the context menu or the options menu.
    */
   private boolean onItemAction(int action, int index)
   {
   	boolean handled = false;
   	
   	// if the user did not select the first item on the list, which is the header
   	if (index != 0)
   	{
   		NewQuarantineListViewItem qItem = (NewQuarantineListViewItem) m_listAdapter.getItem(index);
    	
   		switch (action)
   		{
   			case RESTORE_QUARANTINE_ITEM: 
   				Intent intent = new Intent(getApplicationContext(), NewQuarantineItemDetailsActivity.class);
   				NewQuarantineItemDetailsActivity.setItem(qItem.getItem());
               		
   				// Its presence makes the details screen start the restore from onCreate.
   				intent.putExtra("restore", true);
   				startActivityForResult(intent, 1);
   				handled = true;
   				break;
               	
   			case DELETE_QUARANTINE_ITEM:
   				// The list is rebuilt only when the delete reports success.
   				if (Quarantine.delete(qItem.getItem()))
                   {
   					refreshQuarantineData();
                   }
               	
   				handled = true;
   				break;
    		}
   	}
    	
    	return handled;
    }
	    
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);
		
      MenuItem itemClear = menu.add(0, CLEAR_QUARANTINE, 0, R.string.clear_quarantine);
   	MenuItem itemRestore = menu.add(0, RESTORE_QUARANTINE_ITEM, 0, R.string.restore_quarantine_item);
   	MenuItem itemDelete = menu.add(0, DELETE_QUARANTINE_ITEM,  0, R.string.delete_quarantine_item);
   	
   	itemRestore.setIcon(R.drawable.ic_menu_restore);
   	itemDelete.setIcon(R.drawable.ic_menu_delete);
   	itemClear.setIcon(R.drawable.ic_menu_clear);
   	   	
   	itemRestore.setShortcut('0', 'r');
   	itemDelete.setShortcut('1', 'd');
   	itemClear.setShortcut('2', 'c');
		
      return true;
   }
	
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
   	// getSelectedItemPosition gives -1 with no selection. Together with the header at 0, idx > 0
   	// hides restore and delete.
   	int idx = m_qrtListView.getSelectedItemPosition();
   	
   	menu.findItem(DELETE_QUARANTINE_ITEM).setVisible(idx > 0);
   	menu.findItem(RESTORE_QUARANTINE_ITEM).setVisible(idx > 0);
   	
   	return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      super.onOptionsItemSelected(item);
      boolean handled = false;

      switch (item.getItemId())
      {
         case RESTORE_QUARANTINE_ITEM:
         case DELETE_QUARANTINE_ITEM:
            // the row selected in the list, as onPrepareOptionsMenu checked
            handled = onItemAction(item.getItemId(), m_qrtListView.getSelectedItemPosition());
            break;
         case CLEAR_QUARANTINE:
            Quarantine.clear();
            refreshQuarantineData();
            handled = true;
            break;
      }
      
      return handled;
   }
	
   // private method for refreshing quarantine data to display 
   private void refreshQuarantineData()
   {
      // Rebuilds both sections from Quarantine on every call. Installed apps go to the apps
      // section, and every other type goes to files.
      m_appsAdapter.clear();
      m_filesAdapter.clear();
      
      for (int i = 0; i < Quarantine.size(); i++)
      {
    	 if (Quarantine.get(i).getMalwareFoundType() == MalwareFoundType.InstalledApp)
    	 {
    		 m_appsAdapter.add(new NewQuarantineListViewItem(Quarantine.get(i)));
    	 } else
    	 {
    		 m_filesAdapter.add(new NewQuarantineListViewItem(Quarantine.get(i)));
    	 }
      }
		
      // With nothing quarantined, the empty text takes the list's place.
      if (Quarantine.size() > 0)
      {
         m_emptyQrtText.setVisibility(View.GONE);
         m_qrtListView.setVisibility(View.VISIBLE);	
      }
      else
      {
         m_emptyQrtText.setVisibility(View.VISIBLE);
         m_qrtListView.setVisibility(View.GONE);
      }

      m_listAdapter.notifyDataSetChanged();
   }
	
   /**
    * Async Task to refresh the quarantined items in the background
    */
   private class UpdateQuarantineTask extends AsyncTask<Void, Void, Boolean> 
   {

	    @Override
	    protected void onPreExecute()
	    {
			
	      super.onPreExecute();
	    }

	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	super.onPostExecute(result);

	    	// refresh the quarantine data back on the UI thread
	    	refreshQuarantineData();
	    	
	        if (Quarantine.size() > 0)
			{
			    m_emptyQrtText.setVisibility(View.GONE);
			    m_qrtListView.setVisibility(View.VISIBLE);	
			}
			else
			{
			    m_emptyQrtText.setVisibility(View.VISIBLE);
			    m_qrtListView.setVisibility(View.GONE);
			}
	    }
	
	    @Override
	    protected Boolean doInBackground(Void... params) 
	    {
	      // Always true. The refresh runs off the UI thread, and the list is rebuilt in
	      // onPostExecute.
	      boolean result = true;
	      // refresh the quarantine data in the background
	      Quarantine.refresh();
	     
	      return result; 
	    }
   }
}
