/*
 * Keeps a persistent queue of portal messages in an SQLite table. Each row holds a type code, an
 * API name, the JSON post object, a processing code and a batched flag; the processing code is 0
 * for pending, 1 for processed and 2 for in progress. open() must be called before any other
 * method because it sets m_db, and it returns every row to pending. getNext and createBatchMessage
 * read pending rows (both columns 0) and flag the messages they return so later picks skip them.
 * isSettingChangeNeeded and shouldDeactivateThreatAlert scan queued rows so a new setting or alert
 * can cancel or replace a pending one. The public database operations are synchronized on the
 * instance.
 */
package com.obdator.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalDatabase
{
	private static final String TAG = "WebrootSecurity";
	private static final String DATABASE_NAME = "portal_messages.db";
	private static final String PORTAL_TABLE_NAME = "portal";
	private static final String _ID = "_ID";
    private static final String MESSAGE_TYPE_NAME = "MESSAGE_TYPE";
	private static final String API_TYPE_NAME = "API_TYPE";
	private static final String POSTOBJ_NAME = "POSTOBJ";
	private static final String PROCESSING_NAME = "PROCESSING";
	private static final String BATCHED_NAME = "BATCHED";
	
	/**
	 * Column indexes used with cursors from queries that pass null columns; they must match the
	 * column order in createTable.
	 */
	private static final int ID_COL = 0;	
    private static final int MESSAGE_TYPE_COL = 1;
	private static final int API_COL = 2;
	private static final int POSTOBJ_COL = 3;
	private static final int PROCESSING_COL = 4;
	private static final int BATCHED_COL = 5;
	
	private static int DATABASE_VERSION = 1;
	
	/**
	 * Used as the LIMIT in createBatchMessage, so one batch covers at most this many rows.
	 */
	private static Integer BATCH_MESSAGE_SIZE = 10;
	
	/**
	 * Null until open() or onCreate assigns it.
	 */
	private SQLiteDatabase m_db;
	private Context m_context;

	private final MobilePortalDbHelper m_dbHelper;
	
	public MobilePortalDatabase(Context context)
	{
		m_context = context;
		
		m_dbHelper = new MobilePortalDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public void close()
	{
		// Requires a prior open().
		m_db.close();
	}

	public void open()
	{
		try
		{
			m_db = m_dbHelper.getWritableDatabase();
		}
		catch (SQLiteException ex)
		{
			Log.w(TAG, "open database exception caught:" + ex.getMessage(), ex);
			// If the writable open fails, the database falls back to read-only, and later updates
			// or inserts will fail.
			m_db = m_dbHelper.getReadableDatabase();
		}
		
		try
		{
			m_db = m_dbHelper.getWritableDatabase();
		}
		catch (SQLiteException ex)
		{
			Log.w(TAG, "open database exception caught:" + ex.getMessage(), ex);
			m_db = m_dbHelper.getReadableDatabase();
		}	

		// Rows left in progress or batched when the database was last used become pending again,
		// so they are picked up on the next send.
		resetAllMessages();
	}
    
	public synchronized void resetAllMessages()
	{
		ContentValues values = new ContentValues();
		
		values.put(PROCESSING_NAME, 0);
		values.put(BATCHED_NAME, 0);
		
		// A null where clause updates every row; the logged number is the count of rows changed.
		int result = m_db.update(PORTAL_TABLE_NAME, values, null, null);
		Log.d(TAG, String.format("reset %d messages", result));
	}
	
	/**
	 * The post object must be non-null. Processing takes precedence over processed, so a message
	 * with both flags set is stored as 2. The new row id, or -1 if the insert failed, is written
	 * back to the message.
	 */
	public synchronized void insertMessage(MobilePortalMessage message)
	{
		ContentValues values = new ContentValues();
		
		values.put(MESSAGE_TYPE_NAME, message.getMessageType());
		values.put(API_TYPE_NAME, message.getApi());
		values.put(POSTOBJ_NAME, message.getPostObj().toString());
		
		int processed = 0;
		if (message.getProcessing())
		{
			processed = 2;
		}
		else if (message.getProcessed())
		{
			processed = 1;
		}

		values.put(PROCESSING_NAME, processed);
		values.put(BATCHED_NAME, message.getBatched() ? 1 : 0);
		
		long result = m_db.insert(PORTAL_TABLE_NAME, null,  values);
		
		message.setId(result);
		
		if (result == -1)
		{
			Log.e(TAG, "Error inserting record");
		}
	}
	
	public synchronized void updateMessage(Long id, int batched, int processing)
	{
		ContentValues values = new ContentValues();
		
		values.put(PROCESSING_NAME, processing);
		values.put(BATCHED_NAME, batched);
		
		// Logs an error unless exactly one row changed, for example when the id has already been
		// deleted and 0 rows match.
		int result = m_db.update(PORTAL_TABLE_NAME, values, _ID + "=?", new String[] { id.toString() });
		
		if (result != 1)
		{
			Log.e(TAG, String.format("Error processing record update (%d)", id));
		}
	}
	
	/**
	 * Rewrites all columns of the row whose id the message carries, deriving the state codes the
	 * same way as insertMessage.
	 */
	public synchronized void updateMessage(MobilePortalMessage message)
	{
		ContentValues values = new ContentValues();
		
		values.put(MESSAGE_TYPE_NAME, message.getMessageType());
		values.put(API_TYPE_NAME, message.getApi());
		values.put(POSTOBJ_NAME, message.getPostObj().toString());
		
		int processed = 0;
		if (message.getProcessing())
		{
			processed = 2;
		}
		else if (message.getProcessed())
		{
			processed = 1;
		}
		
		values.put(PROCESSING_NAME, processed);
		values.put(BATCHED_NAME, message.getBatched() ? 1 : 0);
		
		int result = m_db.update(PORTAL_TABLE_NAME, values, _ID + "=?", new String[] { message.getId().toString() });
		
		if (result != 1)
		{
			Log.e(TAG, String.format("Error processing record update (%d)", message.getId()));
		}
	}		
	
	public synchronized void deleteMessage(Long id)
	{
		int result = m_db.delete(PORTAL_TABLE_NAME, _ID + "=?", new String[] { id.toString() });
		
		if (result != 1)
		{
			Log.e(TAG, String.format("Error processing record delete (%d)", id));
		}
	}
	
	public synchronized long getCount()
	{
		String query = "SELECT COUNT(*) FROM " + PORTAL_TABLE_NAME;
		SQLiteStatement compiled = m_db.compileStatement(query);
	
		long count = compiled.simpleQueryForLong();
		
		compiled.close();
		
		return count;
	}
	
	/**
	 * Counts only pending rows; rows in progress, processed or batched are excluded.
	 */
	public synchronized long getBacklogCount()
	{
		String query = "SELECT COUNT(*) FROM " + PORTAL_TABLE_NAME + " WHERE " + PROCESSING_NAME + "=0 AND " + BATCHED_NAME + "=0";
		SQLiteStatement compiled = m_db.compileStatement(query);
	
		long count = compiled.simpleQueryForLong();
		
		compiled.close();
		
		return count;
	}
	
	/**
	 * Creates the table on first use; onUpgrade does nothing, so the schema stays as first
	 * created.
	 */
	private class MobilePortalDbHelper extends SQLiteOpenHelper
	{
		public MobilePortalDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase sql)
		{
			// Assigned here so createTable can use the database during getWritableDatabase, before
			// open() stores the result itself.
			m_db = sql;
			createTable();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			return;
		}
		
		private void createTable()
		{
			// The column order here defines the *_COL indexes above; AUTOINCREMENT ids are what
			// setId and the id-based updates use.
			String qs = "CREATE TABLE " + PORTAL_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MESSAGE_TYPE_NAME + " INTEGER, " + API_TYPE_NAME + " TEXT, " + POSTOBJ_NAME + " TEXT, " + PROCESSING_NAME + " INTEGER, " + BATCHED_NAME + " INTEGER);";
			m_db.execSQL(qs);
		}
	}

	/**
	 * The query limit of "1" means the cursor holds at most one pending row, so the loop body runs
	 * once. If that row fails to parse or validate, null is returned.
	 */
	public synchronized MobilePortalMessage getNext()
	{
		MobilePortalMessage msg = null;
		
		Cursor c = m_db.query(PORTAL_TABLE_NAME, null, PROCESSING_NAME + "=? AND " + BATCHED_NAME + "=?", new String[] { "0", "0" }, null, null, null, "1");
		try
		{
			if (c.getCount() > 0)
			{
				boolean validMessage = false;
				
				c.moveToFirst();
				
				// Take the first row that validates and mark it as being processed
				do
				{
					try
					{
						if (!validMessage)
						{
							int messageType = c.getInt(MESSAGE_TYPE_COL);
							String objectJson = c.getString(POSTOBJ_COL);
							int id = c.getInt(ID_COL);
						
							msg = new MobilePortalMessage(m_context, messageType, new JSONObject(objectJson), id);
							
							validMessage = msg.validate();
						}
						else
						{
							break;
						}
					}
					catch (JSONException e)
					{
						
					}
					if (validMessage)
					{
						// setProcessing(true) pushes processing code 2 for this id, so the row is
						// no longer treated as pending.
						msg.setProcessing(true);
					}
					else
					{
						// msg is still null after a JSONException, or was built but failed
						// validate; either way the caller gets null.
						msg = null;
					}
				}
				while (c.moveToNext());
			}
		}
		finally
		{
			c.close();
		}
		
		return msg;
	}
	
	/**
	 * Reads up to BATCH_MESSAGE_SIZE pending rows and marks each one that parses and validates as
	 * batched. Returns null when there are no pending rows. If rows exist but none is usable, it
	 * returns a batch with an empty list.
	 */
	public synchronized MobilePortalBatchMessage createBatchMessage()
	{
		MobilePortalBatchMessage batchMessage = null;
		
		ArrayList<MobilePortalMessage> msgs = new ArrayList<MobilePortalMessage>();
		
		Cursor c = m_db.query(PORTAL_TABLE_NAME, null, PROCESSING_NAME + "=? AND " + BATCHED_NAME + "=?", new String[] { "0", "0" }, null, null, null, BATCH_MESSAGE_SIZE.toString());
		try
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				
				do
				{
					try
					{
						int messageType = c.getInt(MESSAGE_TYPE_COL);
						String objectJson = c.getString(POSTOBJ_COL);
						int id = c.getInt(ID_COL);
					
						MobilePortalMessage msg = new MobilePortalMessage(m_context, messageType, new JSONObject(objectJson), id);
						
						if (msg.validate())
						{
							// setBatched sets both processing and batched, so the pushed state is
							// code 2 with batched 1.
							msg.setBatched(true);
							msgs.add(msg);
						}
					}
					catch (JSONException e)
					{
						
					}
				}
				while (c.moveToNext());
				
				batchMessage = new MobilePortalBatchMessage(m_context, msgs);
			}
		}
		finally
		{
			c.close();
		}
		
		return batchMessage;
	}
	
	/**
	 * Scans every setting row in any state. A queued row with the same setting and value makes the
	 * new message unneeded, so it returns false. A pending row with the same setting but a
	 * different value is deleted, and the new message is needed. For example, a queued settingId 5
	 * with "on" against a new "off" deletes the queued row if it is pending. A contradictory row
	 * that is already batched or in progress is kept, and the scan continues.
	 */
	public synchronized boolean isSettingChangeNeeded(MobilePortalMessage currentMessage)
	{
		Integer messageType = MobilePortalMessage.MOBILE_PORTAL_SETTING_MSG;
		Cursor c = m_db.query(PORTAL_TABLE_NAME, null, MESSAGE_TYPE_NAME + "=?", new String[] { messageType.toString() }, null, null, null);
		try
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				
				do
				{
					try
					{
						String objectJson = c.getString(POSTOBJ_COL);
						JSONObject existingMessageObj = new JSONObject(objectJson);
						
						if (currentMessage.isDuplicateSettingChange(existingMessageObj))
						{
							Log.i(TAG, "addSetting - Found a duplicate setting change, not adding it to the queue");
							
							// Returning inside try still runs the finally block, which closes the
							// cursor.
							return false;
						}
						else
						{
							if (currentMessage.isContradictorySettingChange(existingMessageObj))
							{
								if ((c.getInt(BATCHED_COL) == 0) && (c.getInt(PROCESSING_COL) == 0))
								{
									Log.i(TAG, "addSetting - Found a contradictory setting change, removing it from the queue");
									
									// deleteMessage is synchronized on this same instance, which
									// the current thread already holds, so the call proceeds.
									deleteMessage(c.getLong(ID_COL));
								
									return true;
								}
							}
						}
					}
					catch (JSONException e)
					{
						Log.e(TAG, "isSettingChangeNeeded", e);
					}					
				}
				while (c.moveToNext());
			}
		}
		finally
		{
			c.close();
		}	
		
		return true;
	}
	
	/**
	 * Scans queued add-alert rows for an alert whose type id is 1. If such a row is still pending,
	 * it is deleted, the alert's value is set to false and saved, and false is returned so no
	 * removal is sent. If the row is already batched or in progress, true is returned at once.
	 * Returns true when no add-alert rows exist or none has type id 1.
	 */
	public synchronized boolean shouldDeactivateThreatAlert()
	{
		Integer messageType = MobilePortalMessage.MOBILE_PORTAL_ADD_ALERT_MSG;
		Cursor c = m_db.query(PORTAL_TABLE_NAME, null, MESSAGE_TYPE_NAME + "=?", new String[] { messageType.toString() }, null, null, null);
		try
		{
			if (c.getCount() > 0)
			{
				boolean shouldDeactivate = true;
				
				c.moveToFirst();
				
				do
				{
					try
					{
						String removeAlertAsString = c.getString(POSTOBJ_COL);
						JSONObject removeAlertJson = new JSONObject(removeAlertAsString);
					
						MobilePortalMessage removeAlert = new MobilePortalMessage(m_context, c.getInt(MESSAGE_TYPE_COL), removeAlertJson, c.getInt(ID_COL));
							
						JSONObject paramsJson = removeAlert.getPostObj().getJSONObject("params");
						
						try
						{
							// alertTypeId is stored 1-based while getAlert takes a 0-based index;
							// for example, alertTypeId 1 looks up index 0.
							int type = paramsJson.getInt("alertTypeId") - 1;
							removeAlert.setPortalAlert(MobilePortalAlerts.getAlert(m_context, type));
						}
						catch (JSONException e)
						{
							Log.e(TAG, "Corrupt persisted alert: " + paramsJson.toString(), e);
						}
							
						MobilePortalAlert alert = removeAlert.getPortalAlert();
						if (alert.getAlertTypeId() == 1)
						{
							if ((c.getInt(BATCHED_COL) == 0) && (c.getInt(PROCESSING_COL) == 0))
							{
								String msg = "shouldDeactivateThreatAlert: " + alert.getDescription() + " - " + alert.getAlertId() + " = false";
								Log.i(msg);
							
								deleteMessage(removeAlert.getId());	
								
								alert.setValue(false);
								MobilePortalAlerts.saveAlertsToFile(m_context);
								
								shouldDeactivate = false;
								
								// Leaving the loop here reaches the return below with
								// shouldDeactivate set to false.
								break;
							}
							else
							{
								String msg = "shouldDeactivateThreatAlert: " + alert.getDescription() + " - " + alert.getAlertId() + " = true";
								Log.i(msg);
								
								return true;
							}
						}						
					}
					catch (JSONException e)
					{
						
					}						
				}
				while (c.moveToNext());
				
				return shouldDeactivate;
			}
		}
		finally
		{
			c.close();
		}	
		
		return true;
	}	
	
	/**
	 * Every row is rebuilt as a new message, whose flags are all false, and written back through
	 * updateMessage. The rewrite therefore also sets each row's processing and batched columns to
	 * 0. Where params contains passwordHash, the current hash from LicenseManager replaces it.
	 */
	public synchronized void updateMessagesWithNewPassword()
	{
		Cursor c = m_db.query(PORTAL_TABLE_NAME, null, null, null, null, null, null);
		try
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				
				do
				{
					try
					{
						int messageType = c.getInt(MESSAGE_TYPE_COL);
						String objectJson = c.getString(POSTOBJ_COL);
						JSONObject postObj = new JSONObject(objectJson);
						
						JSONObject params = postObj.getJSONObject("params");
						if (params != null)
						{
							// getString throws when the key is absent, as getJSONObject does when
							// params is missing; such rows go to the catch and are not rewritten.
							String hash = params.getString("passwordHash");
							if (hash != null)
							{
								hash = LicenseManager.getPasswordHash(m_context);
								params.put("passwordHash", hash);
								postObj.put("params", params);
							}
						}
						
						int id = c.getInt(ID_COL);
						MobilePortalMessage msg = new MobilePortalMessage(m_context, messageType, postObj, id);
						updateMessage(msg);						
					}
					catch (JSONException e)
					{
						Log.e(TAG, "Invalid JSON");
					}
				}
				while (c.moveToNext());
			}
		}
		finally
		{
			c.close();
		}			
	}
}
