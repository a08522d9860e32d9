package com.obdator.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;

/**
 * This class encapsulates all access to the signature collection database:
 * inserting new signatures, removing obsolete ones and looking up matches.
 * 
 * Signatures are looked up by the MD5 hash of their signature string,
 * stored in its string format.
 */
class DefinitionsDatabase {
	private static int DATABASE_VERSION = 1;
	private static final String _ID = "_ID";
	private static final String DEF_VERSION_NAME = "DEF_VERSION";
	private static final int DEF_VERSION_COL = 1;
	private static final String DEF_ID_NAME = "DEF_ID";
	private static final int DEF_ID_COL = 2;
	private static final String DEF_TYPE_NAME = "DEF_TYPE";
	private static final int DEF_TYPE_COL = 3;
	private static final String CAT_ID_NAME = "CAT_ID";
	private static final int CAT_ID_COL = 4;
	private static final String SPY_NAME = "SPY";
	private static final int SPY_COL = 5;
	private static final String SIGNATURE_NAME = "SIGNATURE";
	private static final int SIGNATURE_COL = 6;
	private static final String CHECKSUM_TYPE_NAME = "CHECKSUM_TYPE";
	private static final int CHECKSUM_TYPE_COL = 7;	
	/** Signature database name */
	private static final String DATABASE_NAME = "definitions.db";

	/** Helper for managing the database */
	private final DefinitionsDbHelper m_dbHelper;
	/** Real database access object */
	private SQLiteDatabase m_db;
	
	private static final int ID_COL = 0;
	private static final String DEFINITIONS_TABLE_NAME = "definitions";
	private static final String SIGNATURE_INDEX_NAME = "SIGNATURE_INDEX";
	private DatabaseUtils.InsertHelper m_insertHelper;
	
    private class DefinitionsDbHelper extends SQLiteOpenHelper {
        public DefinitionsDbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase sql) {
            m_db = sql;
            createTables();
        }
        
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
        /** Creates the database tables if necessary */
        private void createTables() {
            String qs;
            
			qs = "CREATE TABLE " + DEFINITIONS_TABLE_NAME + 
                    " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DEF_VERSION_NAME + " INTEGER, " +
                    DEF_ID_NAME + " LONG, " +
                    DEF_TYPE_NAME + " INTEGER, " +
                    CAT_ID_NAME + " INTEGER, " +
                    SPY_NAME + " TEXT, " +
                    SIGNATURE_NAME + " TEXT, " +
                    CHECKSUM_TYPE_NAME + " INTEGER" + 
                    ");";
            m_db.execSQL(qs); 
            
            qs = "CREATE INDEX " + SIGNATURE_INDEX_NAME +
                " ON " + DEFINITIONS_TABLE_NAME +
                "(" + SIGNATURE_NAME + ");";
        m_db.execSQL(qs);
        }
    }

    /** 
     * Constructor, gives access to the signatures database. If the database
     * does not exist, a new database is created.
     * 
     * @param context
     */
    protected DefinitionsDatabase(Context context) {
        m_dbHelper = new DefinitionsDbHelper(context, DATABASE_NAME, null,
                DATABASE_VERSION);
        open();
    }

    protected void close() {
        m_db.close();
    }

    protected void open() {
        try {
            m_db = m_dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
        	Logging.w("open database exception caught:" + ex.getMessage(), ex);
            m_db = m_dbHelper.getReadableDatabase();
        }

        try {
            m_db = m_dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            Logging.w("open database exception caught:" + ex.getMessage(), ex);
            m_db = m_dbHelper.getReadableDatabase();
        }
    }
    
    /**
     * Begins a batch of signature inserts inside a transaction.
     */
    protected synchronized void beginUpdate() {
        m_insertHelper = new DatabaseUtils.InsertHelper(m_db, DEFINITIONS_TABLE_NAME);
        m_db.setLockingEnabled(false);
        m_db.beginTransaction();
    }
    
    /**
     * Commits the batch of signatures inserted since beginUpdate().
     */
    protected synchronized void endUpdate() {
    	m_db.setTransactionSuccessful();
        m_db.endTransaction();
        m_db.setLockingEnabled(true);
        m_insertHelper.close();
        SQLiteDatabase.releaseMemory();        
    }
    
    /**
     * Stores one signature record in the versioned index database,
     * for subsequent use during scans.
     * @param defVersion
     * @param defId
     * @param defType
     * @param catId
     * @param spyName
     * @param signature
     * @param checksumType*/
    protected synchronized void insertDefinition(
    		int defVersion, long defId, int defType, int catId, String spyName, String signature, int checksumType) 
    {
        m_insertHelper.prepareForInsert();
        ContentValues values = new ContentValues();
        values.put(DEF_VERSION_NAME, defVersion);
        values.put(DEF_ID_NAME, defId);
        values.put(DEF_TYPE_NAME, defType);
        values.put(CAT_ID_NAME, catId);
        values.put(SPY_NAME, spyName);
        values.put(SIGNATURE_NAME, signature);
        values.put(CHECKSUM_TYPE_NAME, checksumType);
        // insert the record
        if (m_insertHelper.insert(values) == -1) {
            Logging.e("Error inserting definition record");
        }
    }
    
    /**
     * Returns the total number of signature records in the index database.
     * @return
     */
    protected Long getCount(){
        String sql = "SELECT COUNT(*) FROM " + DEFINITIONS_TABLE_NAME;
        SQLiteStatement statement = m_db.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /** 
     * Deletes every signature record whose version differs from the
     * given current version.
     * @param curVersion
     */
    protected void cleanupOldDefs(Integer curVersion){
        Logging.v("Signatures before cleanup: " + getCount().toString());
        int result = m_db.delete(DEFINITIONS_TABLE_NAME, 
                DEF_VERSION_NAME + "!=?",
                new String[] { curVersion.toString() });
        if (result == -1) {
            Logging.e("Error processing record delete");
        } else {
        	Logging.d(
                String.format("Deleted %d definition records", result));
        }
        Logging.v("Signatures after cleanup: " + getCount().toString());
    }
    
     
    
    /** 
     * Wrapper to the Extracto 'decryptString' routine; returns null for
     * a null candidate.
     * @param context
     * @param candidate
     * @return
     */
    protected static String processString(Context context, String candidate) {
        if (candidate != null) {
            return Extracto.decryptString(candidate);
        } else {
            return null;
        }
    }
    /**
     * Loads the signatures index of a specific type and version.
     * This index is used during scanning to compare object signatures.
     * @param defType
     * @param defVersion
     * @return
     */
    protected HashMap<String, Long> loadDefIndexArray(Context context, Integer defType, Integer defVersion) {
    
        HashMap<String, Long> result = new HashMap<>();

        Cursor c = m_db.query(DEFINITIONS_TABLE_NAME, null,
                DEF_TYPE_NAME + "=? AND " + DEF_VERSION_NAME + "=?", new String[] {
                defType.toString(), defVersion.toString()}, null, null, null);
        
        if (c != null) {
	        try {
		        if (c.getCount() > 0) {
		            c.moveToFirst();
		            do {
		                String signature = processString(context, c.getString(SIGNATURE_COL));
		                Long defId = c.getLong(DEF_ID_COL);
		                result.put(signature, defId);
		            } while (c.moveToNext());
		        }
	        } catch (Throwable e) {
	        	c.close();
	        	throw e;
	        }
        }
        c.close();

        return result;
    }
    
    /**
     * Returns the metadata pertaining to a detected entity. Used for
     * creating information about detected items for presentation
     * to the user.
     * 
     * @param defId
     * @param defType
     * @return
     */
    protected synchronized DefinitionMetadata lookupMetadata(Integer defId, Integer defType) {
        DefinitionMetadata result = null;
        Cursor c = m_db.query(DEFINITIONS_TABLE_NAME, null, DEF_ID_NAME + "=? AND " + DEF_TYPE_NAME + "=?", new String[] { defId
                .toString(), defType.toString() }, null, null, null);
        if (c != null) {
	        try {
		        if (c.getCount() > 0) {
		            c.moveToFirst();
		            int catId = c.getInt(CAT_ID_COL); 
		            String spyName = c.getString(SPY_COL);
		            result = new DefinitionMetadata(spyName,
		                    DefinitionCategoryEnum.fromValue(catId), defId.intValue());
		        }
	        } catch (Throwable e) {
	        	c.close();
	        	throw e;
	        }
        }
        c.close();
        return result;
    }
    
    /**
     * Looks for a match between a scanned artifact, by hash, to one
     * in the signatures definitions collection. Returns a valued
     * 'Metadata' object if found, null if not.
     * @param defType
     * @param signature
     * @return
     */
    protected synchronized DefinitionMetadata lookForMatch(Integer defType, String signature) {
        DefinitionMetadata result = null;

        String md5 = HashUtils.hashString2MD5(signature);

        Cursor c = m_db.query(DEFINITIONS_TABLE_NAME, null, SIGNATURE_NAME + "=? AND " +
                        DEF_TYPE_NAME + "=?",
                new String[] { md5, defType.toString() },
                null, null, null);
        
        if (c != null) {  
	        try {
		        if (c.getCount() > 0) {
		            c.moveToFirst();
		            int defId = c.getInt(DEF_ID_COL);
		            int catId = c.getInt(CAT_ID_COL); 
		            String spyName = c.getString(SPY_COL);
		            result = new DefinitionMetadata(spyName,
		                    DefinitionCategoryEnum.fromValue(catId), defId);
		        }
	        } catch (Throwable e) {
	        	c.close();
	        	throw e;
	        }
        }
        c.close();
        return result;

    }    
}
