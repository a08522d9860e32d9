/*
 * Opens the "sync.db" SQLite database through SQLiteOpenHelper and leaves table creation and
 * schema migration to DeviceDataSource.
 */
package com.obdator.security.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdator.security.Log;

public class SyncDbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "sync.db";
    /**
     * Raising this number makes the next open call onUpgrade with the stored and new versions.
     */
    private static final int DATABASE_VERSION = 23;
    
    /**
     * Private, so helpers are obtained only through instance.
     */
    private SyncDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
		DeviceDataSource.onCreate(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.v("Upgrading sync database from version " + oldVersion + " to " + newVersion);
		DeviceDataSource.onUpgrade(db, oldVersion, newVersion);
    }
	
	public static SyncDbHelper instance(Context context)
	{
    	// Returns a new helper on every call, built on the application context so the helper never
    	// keeps a shorter-lived context.
    	return new SyncDbHelper(context.getApplicationContext());
	}
}
