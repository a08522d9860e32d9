/*
 * Keeps a log of lost-device commands as a JSON array held in a static field and mirrored to a
 * private app file named LDPLog. Each public method first calls initContext, which stores the
 * context and loads the file the first time, and then reads or changes the array. Every change
 * writes the whole array back through saveLog. The public methods are synchronized on the class,
 * so two callers never read and change the shared array at once. Each entry is an object with a
 * type, a time in milliseconds, a phone value and an empty name.
 */
package com.obdator.security;

import android.content.Context;

import com.obdator.security.full.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains the LDP command log.
 */
public class LdpLog
{
    /**
     * Values stored in each entry's type field; getEntryType returns -1 instead when an entry
     * cannot be read.
     */
    public static final int TYPE_LOCKDOWN = 1;
    public static final int TYPE_WIPE = 2;
    public static final int TYPE_SCREAM = 3;
    public static final int TYPE_LOCATE = 4;

    /**
     * Context used for file access; each call replaces it with the latest caller's context.
     */
    private static Context appContext;
    /**
     * Null until the first call loads it; after that it is the in-memory copy that every method
     * reads and saveLog writes out.
     */
    private static JSONArray logEntries;

    private static void initContext(Context context)
    {
        appContext = context;
        // The file is read only while the array is still null, so later calls reuse the array in
        // memory.
        if (logEntries == null)
        {
            loadLog();
        }
    }

    /**
     * Adds a new LDP log entry.
     * @param context       Application context
     * @param type          Command type
     * @param phoneNumber   Incoming/outgoing phone number
     */
    public synchronized static void addEntry(Context context, int type, String phoneNumber)
    {
        initContext(context);
        JSONObject newJson = new JSONObject();
        try
        {
            newJson.put("type", type);
            newJson.put("time", (new Date()).getTime());

            if (phoneNumber == null)
            {
                // A null number is treated as empty, and the next branches store it as an empty
                // string.
                phoneNumber = "";
            }

            // Portal-initiated command.
            if (phoneNumber.equalsIgnoreCase(appContext.getString(R.string.sms_receiver_message_portal_initiated)))
            {
                // The portal-initiated marker text is stored unchanged and is not normalized as a
                // number.
                newJson.put("phone", phoneNumber);
            }

            // Empty number or SIM card lock.
            else if (phoneNumber.length() == 0 || phoneNumber.equalsIgnoreCase("SIMCARDLOCK"))
            {
                // Empty values and SIM-lock values skip normalization; SIMCARDLOCK in any letter
                // case is stored upper-cased.
                newJson.put("phone", phoneNumber.toUpperCase());
            }
            else
            {
                // All other numbers are stored in PhoneUtils normalized format.
                newJson.put("phone", PhoneUtils.normalizePhoneNumber(context, phoneNumber));
            }

            newJson.put("name", "");
            // The entry is appended only if every put succeeded, but saveLog runs either way.
            logEntries.put(newJson);
        }
        catch (JSONException e)
        {
            Log.e("AppLog", "Exception adding LDP log entry", e);
        }

        saveLog();
    }

    public synchronized static void clearLog(Context context)
    {
        initContext(context);
        // Replaces the array with a new empty one and then overwrites the file with [].
        logEntries = new JSONArray();
        saveLog();
    }

    public synchronized static int getEntryCount(Context context)
    {
        initContext(context);
        return logEntries.length();
    }

    public synchronized static int getEntryType(Context context, int position)
    {
        initContext(context);
        // -1 is returned when the position is out of range or the entry has no int type.
        int type = -1;
        try
        {
            type = logEntries.getJSONObject(position).getInt("type");
        }
        catch (JSONException e)
        {
            Log.e("AppLog", "Could not get type for LDP log entry", e);
        }
        return type;
    }

    public synchronized static long getEntryTime(Context context, int position)
    {
        initContext(context);
        // -1 is returned when the entry at this position is missing or has no long time.
        long entryTime = -1;
        try
        {
            entryTime = logEntries.getJSONObject(position).getLong("time");
        }
        catch (JSONException e)
        {
            Log.e("AppLog", "Could not get time for LDP log entry", e);
        }
        return entryTime;
    }

    public synchronized static String getEntryPhone(Context context, int position)
    {
        initContext(context);
        // null is returned when the entry at this position is missing or has no phone string.
        String phone = null;
        try
        {
            phone = logEntries.getJSONObject(position).getString("phone");
        }
        catch (JSONException e)
        {
            Log.e("AppLog", "Could not get phone number for LDP log entry", e);
        }
        return phone;
    }

    private synchronized static void loadLog()
    {
        // Starts empty, so a missing, unreadable or corrupt file leaves an empty log instead of
        // null.
        logEntries = new JSONArray();
        try
        {
            FileInputStream fis = appContext.openFileInput("LDPLog");
            byte[] buffer;
            try
            {
                // The buffer is sized from available() and filled by a single read call.
                buffer = new byte[fis.available()];
                fis.read(buffer);
            }
            finally
            {
                fis.close();
            }
            // Decoded with the platform default charset, the same one getBytes uses in saveLog.
            String logJson = new String(buffer);

            try
            {
                logEntries = new JSONArray(logJson);
            }
            catch (JSONException e)
            {
                // On corrupt JSON the empty array set above is kept, and the next save overwrites
                // the bad file.
                Log.e("AppLog", "Corrupt LDP log found", e);
            }
        }
        catch (FileNotFoundException e)
        {
            // No log file, just return without error
        }
        catch (IOException e)
        {
            Log.e("AppLog", "IOException loading LDP log", e);
        }
    }

    private synchronized static boolean saveLog()
    {
        // The whole array is serialized on every save, so the write grows with the number of
        // entries.
        String logJson = logEntries.toString();
        try
        {
            // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
            FileOutputStream fos = appContext.openFileOutput("LDPLog", Context.MODE_PRIVATE);
            try
            {
                fos.write(logJson.getBytes());
            }
            finally
            {
                fos.close();
            }
            return true;
        }
        catch (FileNotFoundException e)
        {
            Log.e("AppLog", "FileNotFoundException writing LDP log", e);
        }
        catch (IOException e)
        {
            Log.e("AppLog", "IOException writing LDP log", e);
        }
        // Returns false after a logged failure; the callers in this class ignore the result.
        return false;
    }
}
