/*
 * Shows the block list kept by CallSMSBlockList and lets the user add, edit, delete and clear its
 * entries. reloadBlockList copies every stored entry into a fresh MatrixCursor that feeds a
 * SimpleCursorAdapter. Every path that changes the list writes to CallSMSBlockList first and then
 * calls reloadBlockList, so the rows and the empty-list text follow the store. These paths are the
 * picker results, the edit dialog's listeners, both menus and the clear confirmation. A row is
 * tied to its stored entry through the _id column, which is read back as a string and parsed to an
 * int before a remove or an edit.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.full.R;

/**
 * Lists the entries held in CallSMSBlockList. The options menu adds entries by typing them in, or
 * from a contact, the call log or an SMS sender, and can also delete one or clear all.
 * Long-pressing a row offers delete only.
 */
public class CallBlockListActivity extends BaseActivity {
    private ListView blockListView;
    private TextView statusText;
    /**
     * Package-visible so BlockListItemClickListener can map a tapped position back to an entry.
     * reloadBlockList replaces this object rather than refilling it, so always read the field at
     * the moment of use.
     */
    MatrixCursor cursor;
    /**
     * Stays null until onCreate creates it after the first reload, and reloadBlockList checks for
     * that.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_list);
        setupTopBar();

        statusText = (TextView) findViewById(R.id.blockListText);

        // Setup list view
        blockListView = (ListView) findViewById(R.id.blockListView);
        // cursor must be initialized first
        reloadBlockList();
        // Binds the name and number columns into each row. The cursor also carries an _id column
        // because a CursorAdapter needs a column with that name.
        adapter = new SimpleCursorAdapter(this,
                R.layout.pick_contact_item,
                cursor,
                new String [] {"name", "number"},
                new int [] {R.id.contactName, R.id.contactNumber});
        blockListView.setAdapter(adapter);
        // A tap opens the edit dialog for that row. registerForContextMenu below makes a long
        // press open the Delete-only menu.
        blockListView.setOnItemClickListener(new BlockListItemClickListener(this));

        registerForContextMenu(blockListView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is shared by the contact, call log and SMS sender pickers, so each one
        // must return extras named name and number. Any result other than RESULT_OK, such as a
        // cancelled pick, adds nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            CallSMSBlockList.add(this, data.getExtras().getString("name"), data.getExtras().getString("number"));
            reloadBlockList();
        }
    }

    /**
     * Rebuilds the list from the store. It must run after every change to CallSMSBlockList,
     * because the cursor is a snapshot and does not follow the store by itself.
     */
    final void reloadBlockList() {
        if (cursor != null) {
            // Releases the old cursor from activity management before it is replaced;
            // adapter.changeCursor below then closes it.
            stopManagingCursor(cursor);
        }
        // Row i comes from store index i, and the id is kept as text. For example, an entry with
        // id 7 becomes "7", which the delete and edit paths turn back into 7 with Integer.valueOf.
        cursor = new MatrixCursor(new String [] {"_id", "name", "number"});
        for (int i = 0; i < CallSMSBlockList.size(this); i++)
            cursor.addRow(new String[] {String.valueOf(CallSMSBlockList.getId(this, i)), CallSMSBlockList.getName(this, i), CallSMSBlockList.getPhone(this, i) });
        startManagingCursor(cursor);

        // Null only during the first call from onCreate, where the adapter is created afterwards
        // with this cursor.
        if (adapter != null) {
            adapter.changeCursor(cursor);
        }

        // The status text is visible only when the store has no entries, and hidden otherwise.
        if (CallSMSBlockList.size(this) == 0)
        {
            statusText.setVisibility(View.VISIBLE);
        }
        else
        {
            statusText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.block_list_context_menu_title);
        // Uses the same id, Menu.FIRST + 3, as the Delete item in the options menu;
        // onContextItemSelected handles it.
        menu.add(0, Menu.FIRST + 3, 0, R.string.block_list_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        boolean result = false;
        int menuItemIndex = item.getItemId();
        // The long-pressed row's adapter position indexes the cursor directly, because the adapter
        // shows cursor rows in cursor order.
        int selectedIndex = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        cursor.moveToPosition(selectedIndex);
        switch (menuItemIndex) {
        case Menu.FIRST + 3:
            {
                // Delete selected entry from the list
                CallSMSBlockList.remove(this, Integer.valueOf(cursor.getString(0)).intValue());
                reloadBlockList();
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids run from Menu.FIRST to Menu.FIRST + 5. onOptionsItemSelected dispatches on
        // these ids, not on the order in which they are added, so the SMS item (+5) is listed
        // before Clear (+4).
        MenuItem itemAdd = menu.add(0, Menu.FIRST, 0, R.string.block_list_add_manual_button);
        MenuItem itemPickContact = menu.add(0, Menu.FIRST + 1, 0, R.string.block_list_add_button);
        MenuItem itemPickCallLog = menu.add(0, Menu.FIRST + 2, 0, R.string.block_list_pick_call_log_button);
        MenuItem itemPickSMS = menu.add(0, Menu.FIRST + 5, 0, R.string.block_list_pick_sms_sender_button);
        MenuItem itemClear = menu.add(0, Menu.FIRST + 4, 0, R.string.block_list_clear);
        MenuItem itemDelete = menu.add(0, Menu.FIRST + 3, 0, R.string.block_list_delete);

        itemAdd.setIcon(R.drawable.ic_menu_add);
        itemPickContact.setIcon(R.drawable.ic_menu_pick_contact);
        itemPickCallLog.setIcon(R.drawable.ic_menu_pick_call_history);
        itemPickSMS.setIcon(R.drawable.ic_menu_pick_sms_history);
        itemDelete.setIcon(R.drawable.ic_menu_delete);
        itemClear.setIcon(R.drawable.ic_menu_clear);

        itemAdd.setShortcut('0', 'a');
        itemPickContact.setShortcut('1', 'p');
        itemPickCallLog.setShortcut('2', 'l');
        itemPickSMS.setShortcut('3', 's');
        itemDelete.setShortcut('4', 'd');
        itemClear.setShortcut('5', 'c');

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable/disable the delete button based on selection.
        int index = blockListView.getSelectedItemPosition();
        MenuItem itemDelete = menu.findItem(Menu.FIRST + 3);
        // getSelectedItemPosition is -1 when no row holds list selection, as in touch mode, so
        // Delete shows only while a row is selected by keyboard or trackball.
        itemDelete.setVisible(index >= 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch overwrites the base result, and the default branch returns false for ids
        // this menu did not add.
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case Menu.FIRST: {
                // Manually add a contact.
                showBlockEditDialog(-1, "", "");
                result = true;
                break;
            }
            case Menu.FIRST + 1: {
                // Pick a contact.
                Intent i = new Intent(getApplicationContext(), PickContactActivity.class);
                // Only the contact picker is given the blockList extra.
                i.putExtra("blockList", true);
                startActivityForResult(i, 1);
                result = true;
                break;
            }
            case Menu.FIRST + 2: {
                // Pick a call log entry.
                Intent i = new Intent(getApplicationContext(), PickCallLogActivity.class);
                startActivityForResult(i, 1);
                result = true;
                break;
            }
            case Menu.FIRST + 3: {
                // Remove the selected entry
                int selectedIndex = blockListView.getSelectedItemPosition();
                // Same guard as onPrepareOptionsMenu: a shortcut press with no selected row
                // changes nothing.
                if (selectedIndex >= 0) {
                    cursor.moveToPosition(selectedIndex);
                    CallSMSBlockList.remove(this, Integer.valueOf(cursor.getString(0)).intValue());
                    reloadBlockList();
                }
                result = true;
                break;
            }
            case Menu.FIRST + 4: {
                // Clear all
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.block_list_clear) + "?")
                    .setPositiveButton(R.string.yes, new ClearBlockListListener(this))
                    .setNegativeButton(R.string.no, null)
                    .create();
                alertDialog.show();
                result = true;
                break;
            }
            case Menu.FIRST + 5: {
                // Pick a sms sender.
                Intent i = new Intent(getApplicationContext(), PickSMSSenderActivity.class);
                startActivityForResult(i, 1);
                result = true;
                break;
            }
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Builds a dimmed, content-width dialog for adding or editing an entry. Only a positive id
     * fills in the fields and shows Delete; any other id leaves both fields empty. OK and Cancel
     * are always wired, and each listener that changes the store reloads the list before it
     * dismisses the dialog.
     */
    final void showBlockEditDialog(final int id, final String name, final String number) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The title and the top bar both depend on isSmsBlockingSupported, so below Android 4.4
        // they speak of blocking texts as well as callers.
        dialog.setTitle(isSmsBlockingSupported() ? R.string.add_block_list_title : R.string.add_block_caller_list_title);
        dialog.setContentView(R.layout.add_block_list);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        // Enable editing if id > 0
        final EditText blockName = (EditText) dialog.findViewById(R.id.blockName);
        final EditText blockNumber = (EditText) dialog.findViewById(R.id.blockNumber);
        if (id > 0) {
            blockName.setText(name);
            blockNumber.setText(number);
            Button deleteButton = (Button) dialog.findViewById(R.id.addBlockListDelete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new DeleteBlockEntryListener(this, id, dialog));
        }

        Button okButton = (Button) dialog.findViewById(R.id.addBlockListOK);
        okButton.setOnClickListener(new SaveBlockEntryListener(this, blockNumber, blockName, name, id, dialog));
        Button cancelButton = (Button) dialog.findViewById(R.id.addBlockListCancel);
        cancelButton.setOnClickListener(new CancelBlockEditListener(this, dialog));

        dialog.show();
    }

	/**
	 * Accepts 3 to 8 characters: "911" and "12345678" pass, while "12" and any 9-character string
	 * fail. SaveBlockEntryListener refuses a number only when both this check and
	 * CallSMSBlockList.isValidNumber reject it.
	 */
	private boolean isValidLength(String txt) {
		return txt.length() >= 3 && txt.length() <= 8;
	}

    private void setupTopBar() {
        CustomLayouts.BreadCrumbs topband = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
        topband.setParameters(isSmsBlockingSupported() ? R.string.block_list_topbar_title : R.string.block_caller_list_topbar_title,
                R.string.back, R.drawable.ic_menu_back, createActivityFinishListener());
    }

    /**
     * Texts can be blocked (aborted) only before Android 4.4, where the SMS broadcast stopped being
     * abortable; calls can always be.
     */
    private static boolean isSmsBlockingSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * A tap on an entry opens it in the edit dialog.
     */
    static class BlockListItemClickListener implements AdapterView.OnItemClickListener {
        private final CallBlockListActivity m_activity;

        BlockListItemClickListener(CallBlockListActivity activity) {
            m_activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the activity's cursor at tap time, so the latest reload is used. If
            // moveToPosition returns false, the tap is ignored.
            MatrixCursor cursor = m_activity.cursor;
            if (cursor.moveToPosition(position)) {
                m_activity.showBlockEditDialog(Integer.valueOf(cursor.getString(0)).intValue(), cursor.getString(1),
                        cursor.getString(2));
            }
        }
    }

    /**
     * Yes button of the clear-all confirmation: it empties the store and reloads, which leaves the
     * list empty and the status text shown.
     */
    static class ClearBlockListListener implements DialogInterface.OnClickListener {
        private final CallBlockListActivity m_activity;

        ClearBlockListListener(CallBlockListActivity activity) {
            m_activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CallSMSBlockList.clear(m_activity);
            m_activity.reloadBlockList();
        }
    }

    /**
     * Delete button of the edit dialog, shown only for a positive id. It removes the entry by the
     * id captured when the dialog opened, reloads, and then closes the dialog.
     */
    static class DeleteBlockEntryListener implements View.OnClickListener {
        private final CallBlockListActivity m_activity;
        private final int m_id;
        private final Dialog m_dialog;

        DeleteBlockEntryListener(CallBlockListActivity activity, int id, Dialog dialog) {
            m_activity = activity;
            m_id = id;
            m_dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            CallSMSBlockList.remove(m_activity, m_id);
            m_activity.reloadBlockList();
            m_dialog.dismiss();
        }
    }

    /**
     * Saves a new entry (id -1) or the edited one. The name must not be empty; the number must be
     * a valid phone number, or a short code of 3 to 8 characters.
     */
    static class SaveBlockEntryListener implements View.OnClickListener {
        private final CallBlockListActivity m_activity;
        private final EditText m_number;
        private final EditText m_name;
        private final int m_id;
        private final Dialog m_dialog;

        SaveBlockEntryListener(CallBlockListActivity activity, EditText number, EditText name, String oldName, int id,
                Dialog dialog) {
            m_activity = activity;
            m_number = number;
            m_name = name;
            m_id = id;
            m_dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Both fields are trimmed first, so a name of only spaces counts as empty and is
            // refused.
            String name = m_name.getText().toString().trim();
            String number = m_number.getText().toString().trim();
            if (name.length() == 0) {
                Toast.makeText(m_activity, R.string.block_list_add_empty_name, Toast.LENGTH_SHORT).show();
                return;
            }
            // For example, "12" is too short, so it is accepted only if
            // CallSMSBlockList.isValidNumber accepts it. Otherwise the invalid-number toast shows
            // and the dialog stays open for correction.
            if (!m_activity.isValidLength(number) && !CallSMSBlockList.isValidNumber(m_activity, number)) {
                Toast.makeText(m_activity, R.string.block_list_add_invalid_phone, Toast.LENGTH_SHORT).show();
                return;
            }
            // A positive id updates that entry in place; the -1 used for new entries adds one
            // instead.
            if (m_id > 0) {
                CallSMSBlockList.update(m_activity, m_id, name, number);
            } else {
                CallSMSBlockList.add(m_activity, name, number);
            }
            m_activity.reloadBlockList();
            m_dialog.dismiss();
        }
    }

    /**
     * Closes the dialog without touching the store, so no reload is needed.
     */
    static class CancelBlockEditListener implements View.OnClickListener {
        private final Dialog m_dialog;

        CancelBlockEditListener(CallBlockListActivity activity, Dialog dialog) {
            m_dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            m_dialog.dismiss();
        }
    }
}
