package com.obdator.security;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

public class PickCallLogActivity extends ListActivity {
	private static final String TAG = "WebrootSecurity";

	MatrixCursor m_cursor;
	SimpleCursorAdapter m_adapter;
	ProgressDialog m_dlg;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Not cancelable; refreshList closes it once the background load has finished.
        m_dlg = ProgressDialog.show(this, null, getResources().getString(R.string.loading), true, false);
        new GetCallLog().execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	super.onListItemClick(l, v, position, id);
    	// Column 1 holds the name and column 2 the number, as built in GetCallLog.
    	m_cursor.moveToPosition(position);
    	String number = m_cursor.getString(2);
    	boolean isValid = PhoneUtils.isValidNumber(this, number);
    	if(! isValid)
    	{
    		// Call log numbers may carry a country code without the leading plus, so they are
    		// tried again with one added.
    		String testNumber = "+" + number;
    		isValid = PhoneUtils.isValidNumber(this, testNumber);
    	}
    	// An invalid choice leaves the activity open with no result set.
    	if(isValid)
    	{
	    	Intent intent = new Intent();
	    	intent.putExtra("name", m_cursor.getString(1));
	    	intent.putExtra("number", m_cursor.getString(2));
	    	setResult(RESULT_OK, intent);
    		finish();    		
    	}
	}
	
    /**
     * Refresh the display by invalidating the list view and invoking it
     * again.
     * @param cursor 
     */
    protected void refreshList(MatrixCursor cursor) 
    {
		// The old cursor is released from activity management before it is replaced.
		if (m_cursor != null) {
			stopManagingCursor(m_cursor);
		}
		
		m_cursor = cursor;
		
        // Now create a new list adapter and set it to display using our row
		startManagingCursor(m_cursor);
		// These must match the MatrixCursor column names; CursorAdapter also needs the "_id"
		// column added in GetCallLog.
		String[] columns = new String[] { "name", "number" };
        m_adapter = new SimpleCursorAdapter(this, 
                R.layout.pick_contact_item, 
                m_cursor, 
                columns,
                new int[] { R.id.contactName, R.id.contactNumber });
        setListAdapter(m_adapter);
        
        if(m_adapter.getCount() == 0)
        {
			// No calls on the call log.  Tell the user.
        	AlertDialog dlg = new AlertDialog.Builder(this).create();
        	dlg.setMessage(getString(R.string.pick_call_log_no_entries));
        	dlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
        	{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					PickCallLogActivity.this.finish();
				}
			});
        	dlg.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
        	{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					PickCallLogActivity.this.finish();
				}
			});
        	// show() can throw once the activity is finishing; the error is ignored.
        	try { dlg.show(); } catch(Exception e) 		{		}
        }

		// The progress dialog is closed whether or not the list is empty.
		try { m_dlg.cancel(); } catch(Exception e) 		{ 		}
	}	
	

	/**
	 * Because the process of building the list of call log entries can take some time we do it in an AsyncTask so that
	 * we don't block the main UI
	 */
	private class GetCallLog extends AsyncTask<Void, Void, MatrixCursor> {
		/**
		 * Builds a cursor of the distinct numbers in the call log in the background so it does not block the
		 * main user interface.
		 * 
		 * @return cursor with id, name and number columns
		 */
	    @Override
	    protected MatrixCursor doInBackground(Void ... arg0)
	    {
	    	MatrixCursor cursor;
	    	
    	 	// Use content Uri to query the database
	    	Cursor callLogCursor = getContentResolver().query(
    			 CallLog.Calls.CONTENT_URI,
    			 new String[] {CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER},
                 null,
                 null,
                 CallLog.Calls.CACHED_NAME);	
	    	// Sized to the call log row count, the most rows that can be added.
	    	cursor = new MatrixCursor(new String[] { "_id", "name", "number" }, callLogCursor.getCount());

	    	try
	    	{
		    	int nameFieldIndex;
		    	int phoneFieldIndex;

		    	// Our temporary record of which numbers have already been added
		    	// to the call list.
		    	ArrayList<String>numbersAdded = new ArrayList<String>();
		    	int rowNo = 1;

		    	nameFieldIndex = callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
		    	phoneFieldIndex = callLogCursor.getColumnIndex(CallLog.Calls.NUMBER);
			    		    	
		    	// Now loop over the call log cursor and add all the phone number entries 
		    	// that we can to the calls cursor
		    	String phoneNumber = "";
		    	while(callLogCursor.moveToNext()) 
		    	{
		    		phoneNumber = callLogCursor.getString(phoneFieldIndex);
		    		try {
		    			// Only a value that parses as a negative long is blanked; anything that
		    			// fails to parse is kept as it is.
		    			Long longValue = new Long(phoneNumber);
		    			if(longValue < 0) phoneNumber = "";
		    		} catch(Exception e) { Log.w(TAG, "Invalid number: " + phoneNumber); }

		    		// Numbers starting with "*" are left out of the list entirely.
		    		if(! phoneNumber.startsWith("*"))
		        	{
			    		boolean isValid = PhoneUtils.isValidNumber(PickCallLogActivity.this, phoneNumber);
			    		if(! isValid)
			    		{
			    			String number2 = "+" + phoneNumber;
			    			isValid = PhoneUtils.isValidNumber(PickCallLogActivity.this, number2);
			    			if(isValid)
			    				phoneNumber = number2;
			    		}
		        		
		        		// Invalid numbers are still listed, unformatted; choosing one later fails
		        		// the check in onListItemClick.
		        		if(isValid)
		        		{
		        			// If we know it's valid then adjust it to the right format
		        			phoneNumber =  PhoneUtils.normalizePhoneNumber(getApplicationContext(), phoneNumber);
		        		}
		    	    	String name = callLogCursor.getString(nameFieldIndex);
		    	    	if((name == null) || (name.compareTo("") == 0)) name = getString(R.string.pick_call_log_unknown_name);

		        	    // It's possible for a number to have more than one
		        		// entry in the call log.  Numbers already added are skipped.
		        		if(! numbersAdded.contains(phoneNumber))
		        		{
		        			// Row ids start at 1 and rise with each added row.
		        			cursor.addRow(new String[] { String.valueOf(rowNo), name, phoneNumber });
		        			rowNo++;
		        			numbersAdded.add(phoneNumber);
		        		}
		        	}
		    	}
	    	} 
	    	finally
	    	{
	    		callLogCursor.close();
	    	}

	        return cursor;
	    }
	
	    @Override
	    protected void onPostExecute(MatrixCursor result) 
	    {
	      super.onPostExecute(result);
	      refreshList(result);
	    }	  
	}
	
}
