/*
 * Handles the server's XML reply after a form-fill profile is saved, and acts only on a result
 * element whose msg is ffadded or ffupdated. On either reply it hands the ids listed in cfids, in
 * order, to the target's custom fields still marked "0". On ffadded with an ffid it also stores
 * that id, bumps the shared accounts version and inserts the profile into
 * VaultClient.current.folderList at its name-sorted position. A background SyncRunnable is started
 * when at least one id was assigned or a profile was inserted.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class FormFillAddHandler extends DefaultHandler {
    private FormFillRequest target;
   
    FormFillAddHandler(FormFillRequest target) {
		this.target = target;
    }

    @Override
    public final void startElement(String uri, String localName, String tag, Attributes attributes) {
        if (localName.equalsIgnoreCase("result") || tag.equalsIgnoreCase("result")) {
            String msg = attributes.getValue("msg");
            if (msg != null && (msg.equals("ffadded") || msg.equals("ffupdated"))) {
            	boolean needRefresh = false;
              	String cfids = attributes.getValue("cfids");    
              	if (cfids != null) {
              		// Assign the server-issued ids to custom fields that are still new ("0")
              		String[] ids = VaultClient.split2(cfids, ",");     
              		int id = 0;
              		// The loop stops at whichever runs out first: fields with ids 0, 7, 0 and
              		// cfids "31,32,33" become 31, 7, 32, and 33 goes unused.
              		for (int i = 0; i < target.formFill.custom_fields.size() && id < ids.length; i++) {
          	        	LPCustomField cf = (LPCustomField)target.formFill.custom_fields.elementAt(i);
          	        	if (cf.cfid.equals("0")) {
          	        		cf.cfid = ids[id++];
          	        		needRefresh = true;
          	        	}
          	        }
              	}
              	if (msg.equals("ffadded")) {
              		String ffid = attributes.getValue("ffid");
              		if (ffid != null) {
              			target.loaded = true;
              			VaultClient.current.accountsVersion++;
              			target.formFill.ffid = ffid;
              			int j = VaultClient.current.folderList.size();
              			String key = target.formFill.profilename.toLowerCase();
              			
              			// Find the sorted position by profile name
              			int index = 0;
              	        // Skips every entry whose lowercased name sorts at or before the new one,
              	        // so an equal name lands after the existing ones; the order holds only if
              	        // the list is already sorted this way.
              	        while (index < j && key.compareTo(((LPFormFill)VaultClient.current.folderList.elementAt(index)).profilename.toLowerCase()) >= 0) {
              	            index++;   
              	        }
              			
              	        VaultClient.current.addReadOnlyFolder(ffid);
              	        VaultClient.current.folderList.insertElementAt(target.formFill, index);
              	        VaultClient.current.refreshListIfShown(true);
              	        needRefresh = true;
              		} 
              	} else if (msg.equals("ffupdated")) {
              		target.loaded = true;
              	}
              	// Without a new id or an inserted profile there is nothing to sync, so no thread
              	// is started.
              	if (needRefresh) {
              		new Thread(new SyncRunnable()).start();
              	}	
            }
        }
    }
}
