/*
 * Handles the login reply and updates the shared VaultClient.current session. An ok element
 * installs session state from its attributes: the private-key cache, session id, token and flags.
 * It then reports success and loads the accounts, either from the cached file when that file's
 * embedded version equals accts_version, or by posting to the accounts URL with a new VaultLoader.
 * An error element either retries login with a server-supplied iteration count or ends the request
 * with the server's message or a translated failure text. Other elements are ignored.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class LoginResponseHandler2 extends DefaultHandler {
    private LoginRequestHandler session;
 
    LoginResponseHandler2(LoginRequestHandler session) {
      this.session = session;
    }

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
	    if (localName.equalsIgnoreCase("ok") || qName.equalsIgnoreCase("ok")) {
	       	  String pwdeckey = attributes.getValue("pwdeckey");
	       	
		      // For an aborted request, the reply is used only if it matches the stored local
		      // login; otherwise the request is removed with an empty message and no state
		      // changes.
		      if (session.aborted && !VaultClient.current.verifyLocalLogin(pwdeckey, attributes.getValue("lpusername"))) {
		    	session.removeRequest("");
	    		return;
	    	  }
		      
		      String encryptedPrivateKeyHash = attributes.getValue("privatekeyenchash");
		      
		      // A cached key whose hash differs from the server's privatekeyenchash is dropped
		      // from memory and from disk; a key sent in privatekeyenc just below then takes its
		      // place.
		      if (encryptedPrivateKeyHash != null && VaultClient.current.encryptedPrivateKey != null 
	    		  && VaultClient.current.encryptedPrivateKey.length() > 0 
	    		  && !encryptedPrivateKeyHash.equals(VaultClient.current.hashFileName(VaultClient.current.encryptedPrivateKey))) {
	    		  VaultClient.current.encryptedPrivateKey = null;
	    		  VaultClient.current.deleteFile(VaultClient.current.username + "_privatekeyenc");
	    	  }
	    	  
	    	  String encryptedPrivateKey = attributes.getValue("privatekeyenc");
	    	  
	    	  if (encryptedPrivateKey != null && encryptedPrivateKey.length() > 0) {
	    		  VaultClient.current.encryptedPrivateKey = encryptedPrivateKey;
	    		  VaultClient.current.writeFile(VaultClient.current.username + "_privatekeyenc", encryptedPrivateKey);
	    	  }
	       	
		      String isConfirmed = attributes.getValue("pwresetreqd");
		      VaultClient.current.isConfirmed = (isConfirmed != null && isConfirmed.equals("1")) ? true : false;
		      session.retried = true;
		      
   	        String isUpgradeRequired = attributes.getValue("upgrade");
   	       
   	        if (isUpgradeRequired != null && isUpgradeRequired.equals("1")) {
   	        	VaultClient.current.confirmUpgrade();
   	        }
    
		      // A missing sessionid becomes an empty string before it is stored under the wxsessid
		      // setting.
		      VaultClient.current.sessionId = (attributes.getValue("sessionid") != null) ? attributes.getValue("sessionid") : "";
		      VaultClient.current.setSetting("wxsessid", VaultClient.current.sessionId);
		      VaultClient.current.rememberLocalLogin(pwdeckey);
		      VaultClient.current.isModified = (attributes.getValue("isadmin") != null && attributes.getValue("isadmin").equals("1")) ? true : false;
		      VaultClient.current.offlineDisabled = (attributes.getValue("disableoffline") != null && attributes.getValue("disableoffline").equals("1")) ? true : false;
		      
		      // Deletes the file named after the username, which is the same file read as the
		      // accounts cache further down.
		      if (VaultClient.current.offlineDisabled) {
		    	  VaultClient.current.deleteFile(VaultClient.current.username);
		      }
		      
		      VaultClient.current.token = attributes.getValue("token");
		      VaultClient.current.loggedIn = true;
		      VaultClient.current.askFingerprint();
		      VaultClient.current.identityId = VaultClient.current.restrictedMode ? "" : VaultClient.current.getSetting("curriid");
		      VaultClient.current.identity = null;

	          // These two parses are not guarded, so a non-numeric value throws here, unlike the
	          // cache check below.
	          int accountsVersion = attributes.getValue("accts_version") != null ? Integer.parseInt(attributes.getValue("accts_version")) : 0;
	          VaultClient.current.sortIndex = attributes.getValue("iconsversion") != null ? Integer.parseInt(attributes.getValue("iconsversion")) : 0;
	          VaultClient.current.updateState();
	          VaultClient.current.onLoginResponse(true, "success");
	          VaultClient.current.showProgress(VaultClient.current.getTranslation("retrievingsites"));
	         
	          String cachedAccts = !VaultClient.current.isAdminOverride() ? VaultClient.current.readFile(VaultClient.current.username) : null;
	          
	          // Use the cached accounts when their stored version matches the server's
	          try {
	              // The cache layout as read here: characters 4 to 7 are passed to
	              // VaultClient.checksum to get the length of the version field that starts at
	              // offset 8. If checksum yields 3, substring(8, 11) is parsed and compared with
	              // accts_version. A short or non-numeric cache is caught and falls through to the
	              // network fetch.
	              if (cachedAccts != null && Integer.parseInt(cachedAccts.substring(8, VaultClient.checksum(cachedAccts.substring(4, 8)) + 8)) == accountsVersion) {
	      	        new VaultLoader().load(cachedAccts, true, true);
	                return;
	              }
	          } catch (StringIndexOutOfBoundsException e) {
	          } catch (NumberFormatException e) {}
	          
	          // Reached when there is no cache, the cache is unreadable or its version differs;
	          // the reply goes to a new VaultLoader.
	          VaultClient.current.post(VaultClient.current.getAccountsUrl(), null, new VaultLoader());
	    } else if (localName.equalsIgnoreCase("error") || qName.equalsIgnoreCase("error")) {
	    	
	  	    session.retried = true;
		    String message = attributes.getValue("message");  
		    String iterations = attributes.getValue("iterations");
			    
		    // A non-empty iterations value takes precedence over message: the iteration count is
		    // updated and login is called again with the same endpoint, action and
		    // attempts.
		    if (iterations != null && iterations.length() > 0) {
	            VaultClient.current.setIteration(Integer.parseInt(iterations));
			    VaultClient.current.login(session.endpoint, session.action, session.attempts);
			} else if (message != null && message.length() > 0) {
			    session.removeRequest(VaultClient.decodeUtf8(message));
			} else {
	    	    session.removeRequest(VaultClient.current.getTranslation("loginfailed"));
			}  
	    }
	}   	  	
}
