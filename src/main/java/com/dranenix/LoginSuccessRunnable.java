package com.dranenix;

final class LoginSuccessRunnable implements Runnable {
  private RetryableRequest session;
 
  LoginSuccessRunnable(RetryableRequest session) {
    this.session = session;
  }

  @Override
  public final void run() {
    // Login succeeds here only if getLocalized returns stored data for encryptedKey. That data is
    // then loaded by VaultLoader instead of fetched.
    String cachedAccounts = AbstractVault.current.getLocalized(AbstractVault.current.encryptedKey);
	if (cachedAccounts != null) {
	  AbstractVault.current.baseUrl2 = "";
	  AbstractVault.current.isModified = false;
	  AbstractVault.current.hasLocalChanges = true;
	  AbstractVault.current.clearSession();
	  // Left empty when isSubmitted is set; otherwise taken from signRequest.
	  AbstractVault.current.currentIdentityId = AbstractVault.current.isSubmitted ? "" : AbstractVault.current.signRequest("curriid");
	  AbstractVault.current.currentIdentity = null;
	  AbstractVault.current.setUsername(null);
	  AbstractVault.current.reset();
	  AbstractVault.current.onStatusChanged(true, "success");
	  AbstractVault.current.setSessionKey(AbstractVault.current.getMessage("retrievingsites"));
	  new VaultLoader().load(cachedAccounts, true, true);
	} else {
	   AbstractVault.current.lastError = null;
	   AbstractVault.current.closeSession();
	   AbstractVault.current.setError(AbstractVault.current.getMessage("loginfailed"));
	   AbstractVault.current.onStatusChanged(false, AbstractVault.current.getMessage("loginfailed")); 
	}
  }
}
