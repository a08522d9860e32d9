/*
 * Exports all device contacts into one vCard file. It queries the Contacts provider, opens each
 * contact's vCard stream by lookup key, and appends its bytes to one shared output stream.
 * exportContactsToFile closes that stream, extractVCards closes the cursor, and extractData closes
 * each asset descriptor.
 */
package com.obdator.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Backup {
	private final static String TAG = "WebrootSecurity";

	/**
	 * Writes all contacts as vCards to the given file; the file is deleted if nothing was exported.
	 * @return number of exported contacts
	 */
	public static int exportContactsToFile(Context context, String vcfFileName) {
		FileOutputStream fOut;
		
		int cnt = 0;
		try {
			// Passing false truncates any existing file.
			fOut = new FileOutputStream(vcfFileName, false);
			try {
				// If this call throws, cnt stays 0, so the finally block deletes the partial file
				// and 0 is returned.
				cnt=extractVCards(context.getApplicationContext(), fOut);
			} finally {
				try {fOut.close();} catch (IOException ignored)	{}
				if (cnt == 0) {
					File f = new File(vcfFileName);
					f.delete();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Contacts export failed due to exception ", e); 
		} 
		return cnt;
	}
	
	private static int extractVCards(Context context, FileOutputStream outputStream) {
		int cnt=0;
		ContentResolver cr = context.getContentResolver();
		// Requests all columns with no selection or sort order.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);

		if (cur != null) {
			try {
				int n=0;
				while (cur.moveToNext()) {
					Log.v(TAG, "Extracting contact #" + (++n));
					// A failure to open or read one contact returns false and the loop moves on; a
					// write failure throws and ends the export.
					if (extractData(context, cur, outputStream)) cnt++;
					else Log.v(TAG, "extraction failed");
				}
				Log.d(TAG, "Successfully exported "+cnt+" contacts");
			} finally {
				cur.close();
			}
		}
		return cnt;
	}

	private static boolean extractData(Context context, Cursor cursor, FileOutputStream outputStream) {
		boolean success=false;
		String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

		IOException writeError = null;
		try {
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			try {
				FileInputStream fis = fd.createInputStream();

				byte[] buff = new byte[1024]; 
				// Copies in 1024-byte chunks until read returns 0 or -1.
				for (int len=0; (len=fis.read(buff))>0; ) {
					// Write errors are recorded apart from other errors so they can escape the
					// broad catch below.
					try {outputStream.write(buff,0, len);} catch (IOException e) {writeError=e; break;}
				}
				success = writeError == null;
			} finally {
				fd.close();
			}
			
		} catch (Exception e) {e.printStackTrace();} 
		// Wrapping the error lets a failing output stream stop the whole export instead of
		// skipping contacts.
		if (writeError != null) throw new RuntimeException(writeError);

		return success;
	}
}
