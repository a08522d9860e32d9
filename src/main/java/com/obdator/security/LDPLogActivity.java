/*
 * Shows the remote-action log as a list. Each resume and each Clear menu choice calls refreshList,
 * which reads the LdpLog entries into a fresh MatrixCursor. One SimpleCursorAdapter maps that
 * cursor's columns onto the block_log_entry row views. The cursor and adapter fields persist
 * between refreshes, so the adapter is built once and afterwards only given the new cursor.
 */
package com.obdator.security;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists logged remote actions newest first, rebuilding a MatrixCursor from LdpLog on every resume.
 */
public class LDPLogActivity extends BaseActivity {
	/**
	 * Item id of the Clear menu entry, matched in onOptionsItemSelected.
	 */
	private static final int CLEAR = Menu.FIRST;
	
	private TextView	m_emptyMessage;
	private ListView	m_list;
	private MatrixCursor 	m_cursor;
	private SimpleCursorAdapter m_adapter;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threat_listview_activity);
		
		m_emptyMessage = (TextView)findViewById(R.id.threatEmptyText);
		// Replaces the layout's empty text with the log's own message.
		m_emptyMessage.setText(R.string.ldp_log_empty);
		
		m_list = (ListView)findViewById(R.id.threatListView);
		
		setupBreadCrumbs();
		
		registerForContextMenu(m_list);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}
	
	private void refreshList() {
		// Releases the previous cursor from activity management before it is replaced, so only the
		// current cursor is managed.
		stopManagingCursor(m_cursor);
		
		// _id holds the entry's log index as a string. image holds a drawable resource id, which
		// SimpleCursorAdapter loads into the icon view.
		m_cursor = new MatrixCursor(new String[] { "_id", "image", "name", "phone", "date", "time" });
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// The time format follows the device's 12/24-hour setting, while the date uses the
		// locale's medium format.
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
		
		// Walks the indexes from highest to lowest, so with 3 entries the rows come from indexes
		// 2, 1 and 0.
		for (int i = LdpLog.getEntryCount(this) - 1; i >= 0; i--) {
			String phone;
			// The SIMCARDLOCK marker, matched in any letter case, shows a fixed SIM lock text
			// instead of the sender's number.
			if (LdpLog.getEntryPhone(this, i).equalsIgnoreCase("SIMCARDLOCK")) {
				phone = String.format(getString(R.string.ldp_log_sim_card_lock));
			} else {
				phone = String.format(getString(R.string.received_from), LdpLog.getEntryPhone(this, i));
			}
			int type = LdpLog.getEntryType(this, i);
			String name;
			Date datetime = new Date(LdpLog.getEntryTime(this, i));
			String date = df.format(datetime);
			String time = tf.format(datetime);
			
			// An unknown type adds no row, so the list can be shorter than LdpLog.getEntryCount().
			switch (type) {
			case LdpLog.TYPE_LOCKDOWN:
				name = getString(R.string.ldp_log_lock);
				m_cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_lock, name, phone, date, time });
				break;
				
			case LdpLog.TYPE_SCREAM:
				name = getString(R.string.ldp_log_scream);
				m_cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_scream, name, phone, date, time });
				break;
				
			case LdpLog.TYPE_LOCATE:
				name = getString(R.string.ldp_log_locate);
				m_cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_locate, name, phone, date, time });
				break;
				
			case LdpLog.TYPE_WIPE:
				name = getString(R.string.ldp_log_wipe);
				m_cursor.addRow(new Object[] { String.valueOf(i), R.drawable.ic_wipe, name, phone, date, time });
				break;
			}
		}
		
		startManagingCursor(m_cursor);
		
		if (m_adapter != null) {
			// Later refreshes keep the same adapter and swap in the new cursor.
			m_adapter.changeCursor(m_cursor);
		} else {
			m_adapter = new SimpleCursorAdapter(
                this, R.layout.block_log_entry, m_cursor, new String[] { "image", "name", "phone", "date", "time" },
                new int[] { R.id.blockEntryIcon, R.id.blockEntryName, R.id.blockEntryPhone, R.id.blockEntryDate, R.id.blockEntryTime });
		}
		
		m_list.setAdapter(m_adapter);
		
		// Visibility follows the log's entry count, not the number of rows added.
		if (LdpLog.getEntryCount(this) == 0) {
			m_emptyMessage.setVisibility(View.VISIBLE);
		} else {
			m_emptyMessage.setVisibility(View.GONE);
		}
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem item;
		
		item = menu.add(0, CLEAR, 0, R.string.ldp_log_clear);
		item.setIcon(R.drawable.ic_menu_clear);
		// Sets '0' as the numeric shortcut and 'c' as the alphabetic shortcut.
		item.setShortcut('0', 'c');

        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	    boolean ret = true;
	    
		switch (item.getItemId()) {
		case CLEAR:
			LdpLog.clearLog(this);
			// Rebuilds the list right away so the view matches the cleared log.
			refreshList();
			break;
			
	    default:
	    	// Items other than Clear return false.
	    	ret = false;
	    	break;
	    }
	    
	    return ret;
	}
	
	private void setupBreadCrumbs() {
		CustomLayouts.BreadCrumbs topBar = (CustomLayouts.BreadCrumbs)findViewById(R.id.threatTopBand);
		
		// Sets the top bar title and a back button whose listener comes from
		// createActivityFinishListener.
		topBar.setParameters(R.string.ldp_log_topbar_title,
				R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
	}
}
