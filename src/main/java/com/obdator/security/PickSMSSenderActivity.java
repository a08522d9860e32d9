/*
 * Lets the user pick the sender of a received SMS and returns it as "name" and "number" extras
 * with RESULT_OK. onCreate shows a progress dialog and starts GetCallLog, which reads the SMS
 * inbox in the background. It builds one row per distinct sender address and resolves each sender
 * to a contact display name where possible. refreshList binds those rows to the list and cancels
 * the progress dialog. onListItemClick accepts phone numbers, email addresses and short codes.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.ArrayList;

public class PickSMSSenderActivity extends ListActivity
{
	MatrixCursor		m_cursor;
	SimpleCursorAdapter	m_adapter;
	ProgressDialog		m_dlg;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		m_dlg = ProgressDialog.show( this, null, getResources()
				.getString( R.string.loading ), true, false );
		new GetCallLog().execute();
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );
		m_cursor.moveToPosition( position );
		String number = m_cursor.getString( 2 );
		// Strips every non-digit, so a sender such as "Info-72345" yields "72345". Only its length
		// is used, to accept short codes below.
		String possibleShortCode = m_cursor.getString( 2 ).replaceAll( "[^\\d]",
				"" );
		boolean result = PhoneUtils.isValidNumber( this, number );
		boolean isEmail = PhoneUtils.isValidEmail( number );
		// The "+" retry is made only when the text is neither a valid number nor an email. If the
		// retry passes, the prefixed form is the one returned.
		if( !result && !isEmail )
		{
			result = PhoneUtils.isValidNumber( this, "+" + number );
			if( result )
			{
				number = "+" + number;
			}
		}
		// The sender is rejected only when all three checks fail: it is not a valid number with or
		// without "+", it is not an email, and its digit count is outside 3 to 8. For example,
		// "72345" (5 digits) is accepted, while "12" is rejected.
		if( result == false && (possibleShortCode.length() < 3 || possibleShortCode.length() > 8) && !isEmail )
		{
			Toast.makeText( this, R.string.block_list_add_invalid_phone,
					Toast.LENGTH_SHORT ).show();
		}
		else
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
		// An empty inbox leaves nothing to pick, so both the OK button and cancelling the alert
		// finish the activity.
		if( m_adapter.getCount() == 0 )
		{
			AlertDialog dlg = new AlertDialog.Builder( this ).create();
			dlg.setMessage( getString( R.string.pick_sms_log_no_entries ) );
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

	private class GetCallLog extends AsyncTask< Void, Void, MatrixCursor >
	{
		@Override
		protected MatrixCursor doInBackground( Void... params )
		{
			String address = "address";
			String person = "person";

			Cursor c = getContentResolver().query(
					Uri.parse( "content://sms/inbox" ),
					new String[] { person, address }, null, null, null );

			MatrixCursor smsCursor = new MatrixCursor( new String[] {
					"_id", "name", "number" }, c.getCount() );
			// Ids are assigned in sequence from 1 only as rows are added, so skipped duplicates
			// leave no gaps.
			int _id = 1;
			try
			{
				ArrayList< String > addedNums = new ArrayList< String >();
				final int nameFieldIndex = c.getColumnIndex( "person" );
				final int numberFieldIndex = c.getColumnIndex( "address" );
				while( c.moveToNext() )
				{
					String formattedNumber = c.getString( numberFieldIndex );
					// Valid numbers are normalized so that different spellings of the same number
					// dedupe together. Other addresses, such as emails or short codes, are kept as
					// they are.
					if( PhoneUtils.isValidNumber( PickSMSSenderActivity.this,
							formattedNumber ) )
					{
						formattedNumber = PhoneUtils.normalizePhoneNumber(
								PickSMSSenderActivity.this,
								c.getString( numberFieldIndex ) );
					} // do we shall try and add in some intelligence here to
						// try and finagle a number out of the bogus data?
						// let's for now just do nothing and hope we can change
						// the data type later
					String contactName = c.getString( nameFieldIndex );
					// contactName first holds the SMS "person" value. A RawContacts lookup turns
					// it into a contact id, and a Contacts lookup turns that into a display name.
					// If either lookup finds no row, it becomes null.
					if( contactName != null )
					{
						// "person" holds a raw contact id; resolve it to the contact's display name
						Cursor rawContactsCursor = getContentResolver().query(
								ContactsContract.RawContacts.CONTENT_URI,
								new String[] { ContactsContract.RawContacts.CONTACT_ID },
								ContactsContract.RawContacts._ID + "=?",
								new String[] { contactName }, null );
						try
						{
							if( rawContactsCursor.moveToFirst() )
							{
								contactName = rawContactsCursor.getString( 0 );
							}
							else
							{
								contactName = null;
							}
						}
						finally
						{
							rawContactsCursor.close();
						}
						if( contactName != null )
						{
							Cursor contactsCursor = getContentResolver().query(
									ContactsContract.Contacts.CONTENT_URI,
									new String[] { ContactsContract.Contacts.DISPLAY_NAME },
									ContactsContract.Contacts._ID + "=?",
									new String[] { contactName }, null );
							try
							{
								if( contactsCursor.moveToFirst() )
								{
									contactName = contactsCursor.getString( 0 );
								}
								else
								{
									contactName = null;
								}
							}
							finally
							{
								contactsCursor.close();
							}
						}
					}
					// A missing or empty name falls back to the localized unknown-name string.
					if( contactName == null
							|| contactName.compareTo( "" ) == 0 )
					{
						contactName = getString( R.string.pick_call_log_unknown_name );
					}
					String nameToUse = contactName;
					// Rows are deduplicated by the formatted address, so the name from that
					// sender's first inbox message is the one shown.
					if( !addedNums.contains( formattedNumber ) )
					{
						smsCursor.addRow( new String[] {
								String.valueOf( _id++ ), nameToUse,
								formattedNumber } );
						addedNums.add( formattedNumber );
					}
				}
			}
			finally
			{
				c.close();
			}

			return smsCursor;
		}

		@Override
		protected void onPostExecute( MatrixCursor result )
		{
			super.onPostExecute( result );
			refreshList( result );
		}
	}
}
