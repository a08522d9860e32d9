/*
 * Lets the user pick one phone number from the device contacts and returns it to the caller as
 * "name" and "number" extras with RESULT_OK. onCreate shows a progress dialog and starts
 * GetContacts, which builds an in-memory cursor of one row per contact number off the UI thread.
 * onPostExecute passes that cursor to refreshList, which binds it to the list and closes the
 * progress dialog. A tap then validates and normalizes the chosen number before the activity
 * finishes.
 */
package com.obdator.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class PickContactActivity extends ListActivity
{
	private static final String		TAG	= "WebrootSecurity";

	/**
	 * Rows have the columns _id, name and number in that order, so getString(1) is the name and
	 * getString(2) is the number.
	 */
	MatrixCursor		m_cursor;
	SimpleCursorAdapter	m_adapter;
	ProgressDialog		m_dlg;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Indeterminate and not cancelable, so the user waits until refreshList cancels it once
		// the background query is done.
		m_dlg = ProgressDialog.show( this, null, getResources()
				.getString( R.string.loading ), true, false );
		new GetContacts().execute();
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );
		m_cursor.moveToPosition( position );
		boolean result = false;
		String number = m_cursor.getString( 2 );
		// If the stored number fails validation, it is retried with a leading "+": for example,
		// 441234567890 becomes +441234567890. The number is normalized only if one of the two
		// forms passes; otherwise the raw text is kept.
		boolean isValid = PhoneUtils.isValidNumber( this, number );
		if( !isValid )
		{
			number = "+" + number;
			isValid = PhoneUtils.isValidNumber( this, number );
		}
		if( isValid )
		{
			number = PhoneUtils.normalizePhoneNumber( getApplicationContext(),
					number );
		}
		// result starts false and is set only here. A tap returns a number only when the intent
		// carries "blockList" and CallSMSBlockList accepts the number; otherwise the activity
		// stays open.
		if( getIntent().hasExtra( "blockList" ) )
		{
			if( CallSMSBlockList.isValidNumber( getApplicationContext(), number ) == true )
			{
				result = true;
			}
			else
			{
				Toast.makeText( this, R.string.block_list_add_invalid_phone,
						Toast.LENGTH_SHORT ).show();
			}
		}
		if( result )
		{
			m_cursor.moveToPosition( position );
			Intent intent = new Intent();
			intent.putExtra( "name", m_cursor.getString( 1 ) );
			intent.putExtra( "number", number );
			setResult( Activity.RESULT_OK, intent );
			finish();
		}
	}

	protected void refreshList( MatrixCursor cursor )
	{
		// The previous cursor is unregistered before it is replaced, so the activity does not keep
		// managing a cursor the list no longer shows.
		if( m_cursor != null )
		{
			stopManagingCursor( m_cursor );
		}
		m_cursor = cursor;
		startManagingCursor( m_cursor );
		String[] from = { "name", "number" };
		m_adapter = new SimpleCursorAdapter( this, R.layout.pick_contact_item,
				m_cursor, from, new int[] { R.id.contactName,
						R.id.contactNumber } );
		setListAdapter( m_adapter );
		// With no rows there is nothing to pick, so both dismissing the alert and pressing OK
		// finish the activity. The message says whether only mobile numbers were searched.
		if( m_adapter.getCount() == 0 )
		{
			AlertDialog dlg = new AlertDialog.Builder( this ).create();
			if( getIntent().hasExtra( "mobileOnly" ) )
			{
				dlg.setMessage( getString( R.string.pick_contact_no_contacts_mobile_only ) );
			}
			else
			{
				dlg.setMessage( getString( R.string.pick_contact_no_contacts ) );
			}
			dlg.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface arg0 )
				{
					finish();
				}

			} );
			dlg.setButton( getString( R.string.ok ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface arg0, int arg1 )
						{
							finish();
						}
					} );
			// Any exception from showing the alert is swallowed, so the progress dialog below is
			// still cancelled.
			try
			{
				dlg.show();
			}
			catch( Exception e )
			{
			}
		}
		try
		{
			m_dlg.cancel();
		}
		catch( Exception e )
		{
		}
	}

	private class GetContacts extends AsyncTask< Void, Void, MatrixCursor >
	{
		@Override
		protected MatrixCursor doInBackground( Void... arg0 )
		{
			String[] projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME };
			String sort = ContactsContract.Contacts.DISPLAY_NAME;
			Cursor c = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, projection, null,
					null, sort );
			MatrixCursor contact_listCursor = new MatrixCursor( new String[] {
					"_id", "name", "number" }, c.getCount() );

			while( c.moveToNext() )
			{
				Cursor phones = null;
				// With "mobileOnly", only TYPE_MOBILE and TYPE_WORK_MOBILE numbers of this contact
				// are fetched; otherwise every non-null number is fetched.
				if( getIntent() != null
						&& getIntent().hasExtra( "mobileOnly" ) )
				{
					phones = getContentResolver().query(
							Phone.CONTENT_URI,
							null,
							Phone.CONTACT_ID + " = ? and ("
									+ Phone.TYPE + " = ? or " + Phone.TYPE
									+ " = ?)",
							new String[] {
									c.getString( c.getColumnIndex( Contacts._ID ) ),
									String.valueOf( Phone.TYPE_MOBILE ),
									String.valueOf( Phone.TYPE_WORK_MOBILE ) },
							Phone.CONTACT_ID );
				}
				else
				{
					phones = getContentResolver().query(
							Phone.CONTENT_URI,
							null,
							Phone.CONTACT_ID + " = ? and "
									+ Phone.NUMBER + " is not null",
							new String[] { c.getString( c.getColumnIndex( Contacts._ID ) ) },
							Phone.CONTACT_ID );
					Log.d( TAG, "Number: " + String.valueOf( phones.getCount() ) );
				}
				// x counts the rows added for the current contact, and tmpCmp holds that contact's
				// first number. For the numbers A, A, B, the rows added are A and B.
				int x = 0;
				String tmpCmp = null;
				while( phones.moveToNext() )
				{
					if( x != 0 )
					{
						// skip entries that repeat the contact's first number
						if( tmpCmp.equalsIgnoreCase( phones.getString( phones.getColumnIndex( Phone.NUMBER ) ) ) )
						{
							continue;
						}
					}
					else
					{
						tmpCmp = phones.getString( phones.getColumnIndex( Phone.NUMBER ) );
					}
					// Each row repeats the contact's id and display name, so a contact with two
					// numbers shows up as two list entries.
					contact_listCursor.addRow( new String[] {
							c.getString( c.getColumnIndex( Contacts._ID ) ),
							c.getString( c.getColumnIndex( Contacts.DISPLAY_NAME ) ),
							phones.getString( phones.getColumnIndex( Phone.NUMBER ) ),
					} );
					x += 1;
				}
				phones.close();
			}
			c.close();

			return contact_listCursor;
		}

		@Override
		protected void onPostExecute( MatrixCursor result )
		{
			super.onPostExecute( result );
			refreshList( result );
		}
	}
}
