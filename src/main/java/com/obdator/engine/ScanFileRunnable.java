/*
 * Scans one file path on a worker thread. It first fetches definitions if the set is empty, skips
 * files already in the found list, and tells active-protection listeners about a new detection.
 * One static lock makes every instance run one at a time, so definition updates and found-list
 * checks never interleave.
 */
package com.obdator.engine;

import android.content.Context;

class ScanFileRunnable  implements Runnable
{
	private String m_file;
	private Context m_context;
	
	private static Object m_sync = new Object();
	
    ScanFileRunnable(Context context, String file)
    {
    	m_file = file;
    	m_context = context;
    }
    
    public void run()
    {
        try {
        	synchronized(m_sync) {
		        if(Definitions.defSetEmpty(m_context))
		        	Definitions.updateDefinitions(m_context);
		        
		        MalwareFoundItemFile fi = MalwareFoundFileList.getByFilePath(m_context.getApplicationContext(), m_file);
		        if(fi == null) {
		            Logging.i("scanning file: " + m_file);
		            boolean bDetected = Scanner.scanFileDontUseCache(m_context, m_file);
		            if(bDetected) {
		            	// The detection is fetched again from the found list, and listeners are
		            	// told only if the scan recorded it there.
		            	MalwareFoundItemFile detections [] = { MalwareFoundFileList.getByFilePath(m_context, m_file) };
		            	if(detections[0] != null)
		            		ActiveProtection.tellListenersAboutFileSystemShieldDetection(detections);
		            }
		        }
		        else
		        	Logging.v("Skipping scan, file already detected");
        	}
        }
        catch(Exception e) {
        	// Any exception, from the update, the scan or the listener call, ends up here under
        	// this one message.
        	Logging.e("ScanFileRunnable: Background def update of empty defs failed - unable to scan with empty defs", e);        	
        }
    }
}
