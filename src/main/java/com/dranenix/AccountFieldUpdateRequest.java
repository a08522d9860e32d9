package com.dranenix;

import java.util.Vector;

/**
 * Request that updates a particular account's field values.
 */
public final class AccountFieldUpdateRequest extends AsyncRequest {
	/**
	 * Starts false, so sendRequest treats a response that never sets it as a failure.
	 */
	boolean succeeded = false;
	private Vector fields;
	
	/**
	 * Builds a request to update a particular account's field values.
	 * @param id The account id.
	 * @param s The new field values (LPField elements).
	 */
	public AccountFieldUpdateRequest(String id, Vector s) {
		// The caller's Vector is kept by reference; its elements are edited in place below and it
		// becomes the account's field list.
		fields = s;
		
		int numAccounts = VaultClient.current.accounts.size();
        int numFields = fields.size();

        for (int i=0;i<numAccounts;i++) {
            LPAccount a = (LPAccount)VaultClient.current.accounts.elementAt(i);
            if(a.aid.equals(id)) {
                // this is the account
                VaultClient.current.accountsVersion++;
                for(int j=0;j<numFields;j++){
                    LPField f_new = (LPField)fields.elementAt(j);
                    // Old and new fields are paired by index, so the new Vector must not be longer
                    // than a.fields or elementAt throws.
                    LPField f_old = (LPField)a.fields.elementAt(j);
                    if(!f_new.value.equals(f_old.value)){
                    	boolean uname = false;
                    	boolean pass  = false;
                    	// fetch text/password values to replace
                    	if(!(f_old.value.equals(""))){
                    		if(f_old.value.equals(a.username)){
                    			a.username = f_new.value; // if user changed use that
                    			uname=true;
                    		}
                    		// Both checks can hit when username and password share a value.
                    		if(f_old.value.equals(a.password)){
                    			a.password = f_new.value; // if password updated store that too
                    			pass=true;
                    		}
                    	}
                    	// update all the matching fields of that type with the new value
                    	if(uname || pass) {
                    		String type = "password";
                    		// When both matched, text wins. For example, if the old value "bob"
                    		// was the username, every text field holding "bob" gets the new value.
                    		if(uname) type = "text";
                    		for(int k=0;k<numFields;k++){
                    			LPField fk = (LPField)fields.elementAt(k);
                    			if(fk.value.equals(f_old.value) && fk.type.equals(type))
                    				fk.value = f_new.value;
                    		}
                    	}
                    }
                }
                // Replaced even when no value changed.
                a.fields = fields;
                
                new Thread(new SyncRunnable()).start();
                // Only the first account with this aid is updated and synced.
                break;
            }
        }
        
		// Runs whether or not an account matched, even though no sync thread starts without a
		// match.
		VaultClient.current.refreshList(true);
	}

	/**
	 * Handles a failed request and tells the user about it.
	 */
	@Override
	public final void handleFailure() {
        queueRetryable();
        VaultClient.current.showToast(VaultClient.current.getTranslation("requestfailed"));
	}
	
	/**
	 * Parses the server response; fails unless it parses and reports success.
	 */
	@Override
	public final void sendRequest(String postString) {
		ResultXmlHandler xmlHandler = new ResultXmlHandler(this);
        // If parsing fails, succeeded is not checked; either way, handleFailure runs once.
        if (!VaultClient.current.parseXml(postString, xmlHandler) ||
        		!succeeded) {
            handleFailure();
        }		
	}

}
