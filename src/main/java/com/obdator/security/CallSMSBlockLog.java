/*
 * Keeps a log of blocked calls and SMS messages as a JSON array of objects with type, time, phone,
 * name and smsBody fields, stored in the private app file "BlockLog". Each accessor first calls
 * checkListLoaded, which records the caller's Context and loads the file on the first access. add
 * normalizes the sender string, appends an entry and rewrites the whole file; clear empties the
 * log and rewrites it. The getters read one entry by index and return -1 or null when that entry
 * or field can't be read.
 */
package com.obdator.security;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallSMSBlockLog {
	
	private final static String TAG = "WebrootSecurity";

	private static final String FILE_NAME = "BlockLog";
	private static JSONArray m_blockLog = null;
	/**
	 * The most recent Context passed in; load and save read it, so they only work after
	 * checkListLoaded has set it.
	 */
	private static Context m_context = null;
	
	/**
	 * Codes stored in each entry's "type" field.
	 */
	public static final int BLOCK_LOG_SMS = 1;
	public static final int BLOCK_LOG_PHONE = 2;
	public static final int BLOCK_LOG_SMS_BAD_LINK = 3;
	
	private CallSMSBlockLog() {
	}
	
	/**
	 * The context is replaced on every call, but the file is read only while the array is still
	 * null.
	 */
	private static void checkListLoaded(Context context) {
		m_context = context;
		if(null == m_blockLog) {
			load();
		}
	}
	
	/**
	 * A null phoneNumber is stored as "". If the string is neither a valid number nor an email,
	 * "+" is prefixed and the check runs again. If the result is a valid number, it is normalized
	 * by PhoneUtils; otherwise the string is kept as it is, including any added "+".
	 */
	protected synchronized static void add(Context context, int type, long time, String phoneNumber, String name, String smsBody) {
		checkListLoaded(context);
		
		// normalize the phone number
		String normPhone = phoneNumber == null ? "" : phoneNumber;
		if(null != phoneNumber) {
			boolean validNum = PhoneUtils.isValidNumber(context, normPhone);
			boolean validEmail = PhoneUtils.isValidEmail(normPhone);
			if(!validNum && !validEmail) {
				// try with a +
				normPhone = "+" + normPhone;
				validNum = PhoneUtils.isValidNumber(context, normPhone);
			}
			if(validNum && !validEmail) {
				// if it is a valid phone number, normalize it
				normPhone = PhoneUtils.normalizePhoneNumber(context, normPhone);
			}
		}
		
		// add the log entry
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put("time", time);
			obj.put("phone", normPhone);
			obj.put("name", name);
			obj.put("smsBody", smsBody);
			m_blockLog.put(obj);
		} catch (JSONException e) {
			// If put fails, the entry is dropped, but the file is still rewritten below.
			Log.e(TAG, "Exception adding block log entry", e);
		}
		
		// save the file
		save();
	}
	
	public synchronized static void clear(Context context) {
		checkListLoaded(context);
		// The array is replaced rather than emptied in place, and save then writes "[]" to the
		// file.
		m_blockLog = new JSONArray();
		save();
	}

	public synchronized static int size(Context context) {
		checkListLoaded(context);
		return m_blockLog.length();
	}

	public synchronized static int getType(Context context, int index) {
		checkListLoaded(context);
		// -1 tells the caller that the index or the "type" field couldn't be read.
		int nRet = -1;
		try {
			JSONObject obj = m_blockLog.getJSONObject(index);
			nRet = obj.getInt("type");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get type for block log entry", e);
		}
		return nRet;
	}
	
	public synchronized static long getTime(Context context, int index) {
		checkListLoaded(context);
		long lRet = -1;
		try {
			JSONObject obj = m_blockLog.getJSONObject(index);
			lRet = obj.getLong("time");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get time for block log entry", e);
		}
		return lRet;
	}
	
	public synchronized static String getName(Context context, int index) {
		checkListLoaded(context);
		String strRet = null;
		try {
			JSONObject obj = m_blockLog.getJSONObject(index);
			strRet = obj.getString("name");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get name for block log entry", e);
		}
		return strRet;
	}
	
	public synchronized static String getPhone(Context context, int index) {
		checkListLoaded(context);
		String strRet = null;
		try {
			JSONObject obj = m_blockLog.getJSONObject(index);
			strRet = obj.getString("phone");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get phone number for block log entry", e);
		}
		return strRet;
	}
	
	public synchronized static String getSMSBody(Context context, int index) {
		checkListLoaded(context);
		String strRet = null;
		try {
			JSONObject obj = m_blockLog.getJSONObject(index);
			strRet = obj.getString("smsBody");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get SMS body for block log entry", e);
		}
		return strRet;
	}

	/**
	 * The log starts as an empty array, so a missing file, a read error or unparsable content all
	 * leave an empty log and no exception.
	 */
	private synchronized static void load() {
		m_blockLog = new JSONArray();

		try {
			FileInputStream fis = m_context.openFileInput(FILE_NAME);
			// fis.available() is taken as the full file length, and the bytes are read in a single
			// read call.
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			
			// Decodes with the platform default charset, which is the same one save uses through
			// getBytes().
			String str = new String(data);
			
			try {
				m_blockLog = new JSONArray(str);
			}
			catch (JSONException e) {
				// The constructor throws before the assignment, so the empty array from the start
				// of load remains.
				Log.e(TAG, "Corrupt block log found", e);
			}
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e(TAG, "IOException loading block log", e);
		}	
	}

	/**
	 * Overwrites the entire file with the serialized array in MODE_PRIVATE. It returns true only
	 * when both the write and the close succeed.
	 */
	private synchronized static boolean save() {

		boolean bWritten = false;
		String outstr = m_blockLog.toString();

		try {
			FileOutputStream fos = m_context.openFileOutput(FILE_NAME,
					Context.MODE_PRIVATE);
			try {
				fos.write(outstr.getBytes());
			} finally {
				fos.close();
			}
			bWritten = true;

		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException writing block log", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException writing block log", e);
		}

		return bWritten;
	}
}
