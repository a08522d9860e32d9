/*
 * Shows the call and SMS block log as a list, newest entry first, and opens a detail screen for a
 * tapped entry. refreshList rebuilds an in-memory MatrixCursor from CallSMSBlockLog and swaps it
 * into the SimpleCursorAdapter, which maps five of the cursor's nine columns to row views. It does
 * this when the screen is created, on every resume and after the log is cleared. The click handler
 * reads the other columns from that same cursor by position, so the column order in refreshList
 * and the indices in the handler must stay in step.
 */
package com.obdator.security;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class BlockLogActivity extends BaseActivity
{
	private TextView m_emptyMessage;

	private ListView m_list;

	private SimpleCursorAdapter m_adapter;
	/**
	 * Replaced by refreshList each time, with row positions matching list positions, which the
	 * click handler relies on.
	 */
	private MatrixCursor m_cursor;

	/**
	 * Menu item id for Clear, also passed as the request code when opening the detail screen.
	 */
	private static final int CLEAR = Menu.FIRST;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threat_listview_activity);

		setupBreadCrumbs();

		m_emptyMessage = (TextView)findViewById(R.id.threatEmptyText);
		m_emptyMessage.setText(R.string.block_log_empty);

		m_list = (ListView)findViewById(R.id.threatListView);

		// Runs before the adapter exists, so refreshList skips changeCursor here and the adapter
		// is built on this first cursor instead.
		refreshList();

		m_adapter = new SimpleCursorAdapter(this, R.layout.block_log_entry, //
				m_cursor, new String[]
			{ "image", "name", "phone", "date", "time" }, //
				new int[]
			{ R.id.blockEntryIcon, R.id.blockEntryName, R.id.blockEntryPhone, R.id.blockEntryDate, R.id.blockEntryTime });

		m_list.setAdapter(m_adapter);
		
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent details = new Intent(BlockLogActivity.this, BlockLogDetailActivity.class);
				
				// Column indices follow refreshList: 1 image, 7 type, 8 original_name, 3 phone, 4
				// date, 5 time, 6 body. Column 8 is the raw name, which may be empty, unlike
				// column 2, which holds the Unknown text.
				m_cursor.moveToPosition(position);
				
				details.putExtra(BlockLogDetailActivity.EXTRA_IMAGE, m_cursor.getInt(1));
				details.putExtra(BlockLogDetailActivity.EXTRA_TYPE, m_cursor.getInt(7));
				details.putExtra(BlockLogDetailActivity.EXTRA_NAME, m_cursor.getString(8));
				details.putExtra(BlockLogDetailActivity.EXTRA_NUMBER, m_cursor.getString(3));
				details.putExtra(BlockLogDetailActivity.EXTRA_DATE, m_cursor.getString(4));
				details.putExtra(BlockLogDetailActivity.EXTRA_TIME, m_cursor.getString(5));
				details.putExtra(BlockLogDetailActivity.EXTRA_BODY, m_cursor.getString(6));

				startActivityForResult(details, CLEAR);
			}
			
		});

		registerForContextMenu(m_list);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilds the list on every return, so new log entries and changes made on the detail
		// screen show up.
		refreshList();
	}

	private void refreshList()
	{
		stopManagingCursor(m_cursor);
		
		// The cursor adapter needs the _id column, which holds the log index as text; with 5
		// entries the first row gets "4" because the loop runs newest first.
		m_cursor = new MatrixCursor(new String[]
		{ "_id", "image", "name", "phone", "date", "time", "body", "type", "original_name" });
		
		DateFormat dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		
		// The time format follows the device's 12/24-hour setting, while the date uses the
		// locale's medium style.
		java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(BlockLogActivity.this);
		
		// Newest entries first
		for(int i = CallSMSBlockLog.size(this) - 1; i >= 0; i--)
		{
			String name = CallSMSBlockLog.getName(this, i);

			// This only changes the display name; original_name in column 8 keeps the raw empty
			// value so the detail screen can tell it was missing.
			if(name.equals(""))
				name = getString(R.string.unknown);
			
			String phone = CallSMSBlockLog.getPhone(this, i);

			if(phone != null && phone.equalsIgnoreCase("restricted"))
				phone = getString(R.string.unknown);
			
			int type = CallSMSBlockLog.getType(this, i);

			Date datetime = new Date(CallSMSBlockLog.getTime(this, i));
			String date = dateformat.format(datetime);
			String time = timeformat.format(datetime);
			
			String body = CallSMSBlockLog.getSMSBody(this, i);

			// Type 2 is a blocked call
			if(type == 2)
			{
				m_cursor.addRow(new Object[]
				{ String.valueOf(i), R.drawable.phone, name, phone, date, time, body, type, CallSMSBlockLog.getName(this, i)
				});
			}
			else
			{
				// Any type other than 2 gets the message icon, so both SMS types share it.
				m_cursor.addRow(new Object[]
				{ String.valueOf(i), R.drawable.message, name, phone, date, time, body, type, CallSMSBlockLog.getName(this, i)
				});
			}
		}

		// The previous cursor was released from management at the top, so only the current one
		// follows the activity lifecycle.
		startManagingCursor(m_cursor);
		if(m_adapter != null)
			m_adapter.changeCursor(m_cursor);

		// This follows the log size; the cursor holds one row per entry, so it has the same count.
		if(CallSMSBlockLog.size(this) == 0)
			m_emptyMessage.setVisibility(View.VISIBLE);
		else
			m_emptyMessage.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuItem itemClear = menu.add(Menu.NONE, CLEAR, Menu.NONE, R.string.block_log_clear);
		itemClear.setIcon(R.drawable.ic_menu_clear);
		itemClear.setShortcut('0', 'c');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		// Returns false for items this activity did not add, so they are left to other handlers.
		boolean rtn = true;

		switch(item.getItemId())
		{
			case CLEAR:
				CallSMSBlockLog.clear(this);
				refreshList();
				break;

			default:
				rtn = false;
				break;
		}

		return rtn;
	}

	private void setupBreadCrumbs()
	{
		CustomLayouts.BreadCrumbs topBand = (CustomLayouts.BreadCrumbs)findViewById(R.id.threatTopBand);
		topBand.setParameters(R.string.block_log_topbar_title, R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
	}
}
