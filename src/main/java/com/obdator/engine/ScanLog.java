/*
 * Writes a plain-text scan log to webroot/scanlog.txt on external storage through one static
 * PrintWriter. startLog must run first: it replaces any existing file and opens the writer, and
 * until it succeeds addEntry and addMessage do nothing. Each line starts with a local timestamp,
 * and stopLog closes the writer.
 */
package com.obdator.engine;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class ScanLog 
{
    private static String m_fileName = Environment.getExternalStorageDirectory().getPath() + "/webroot/scanlog.txt";
    private static PrintWriter m_outFile = null;
    
    public static void startLog(Context context) 
    {
        try {
            File f = new File(m_fileName);
            if ( f.exists())
            {
                f.delete();
            }
            f.createNewFile();
            m_outFile = new PrintWriter(m_fileName);
        }
        catch (FileNotFoundException e) {
            Logging.v("Error opening scanlog file");
        } 
        catch (IOException e) {
            Logging.v("Error opening scanlog file");
        }
    }

    private static String getTime() {
    	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date date = new Date();     
    	String dateString = fmt.format(date);
    	return dateString;
    	
    }
    
    /**
     * Chooses the line layout by which arguments are null. With a match a line reads time -
     * DETECTION: name - file - package - type, dropping whichever name is null. Without a match it
     * holds only the time and names. Nothing is flushed here, so entries may stay buffered until
     * addMessage or stopLog.
     */
    public static void addEntry(String fileName, String packageName, DefinitionMatch matchedDef) 
    {
    	if (m_outFile!=null) {
    		if (matchedDef != null) {
    			// The numeric definition type is taken from the definition ID and printed as the
    			// last field.
    			int defType = Definitions.extractDefinitionTypeFromDefinitionID(matchedDef.getDefinitionID());
    			
    			String matchedDefDesc = "DETECTION: " + matchedDef.getDefinitionMetadata().getName(); 

    			if (fileName == null) {
    				m_outFile.println(String.format("%s - %s - %s - %d", getTime(), matchedDefDesc, packageName, defType));
    			} else if (packageName == null) {
    				m_outFile.println(String.format("%s - %s - %s - %d", getTime(), matchedDefDesc, fileName, defType));
    			} else {
    				m_outFile.println(String.format("%s - %s - %s - %s - %d", getTime(), matchedDefDesc, fileName, packageName,defType));
    			}
    		} else {
    			if (fileName == null) {
    				m_outFile.println(String.format("%s - %s", getTime(), packageName));
    			} else if (packageName == null) {
    				m_outFile.println(String.format("%s - %s", getTime(), fileName));
    			} else {
    				m_outFile.println(String.format("%s - %s - %s", getTime(), fileName, packageName));
    			}
    		}
    	}
    }

    public static void addMessage(String message)
    {
    	if (m_outFile!=null) {
    		m_outFile.println(String.format("%s  %s", getTime(), message));
    		m_outFile.flush();
    	}
    }
    
    public static void stopLog()
    {
    	if (m_outFile != null)
    		m_outFile.close();
    }
    
}
