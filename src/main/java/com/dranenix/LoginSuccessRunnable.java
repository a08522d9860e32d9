package com.dranenix;

final class LoginSuccessRunnable implements Runnable {
  private LoginRequestHandler session;
 
  LoginSuccessRunnable(LoginRequestHandler session) {
    this.session = session;
  }

  @Override
  public final void run() {
    // Login succeeds here only if readFile returns stored data for username. That data is
    // then loaded by VaultLoader instead of fetched.
    String cachedAccounts = VaultClient.current.readFile(VaultClient.current.username);
	if (cachedAccounts != null) {
	  VaultClient.current.sessionId = "";
	  VaultClient.current.isModified = false;
	  VaultClient.current.loggedIn = true;
	  VaultClient.current.askFingerprint();
	  // Left empty when restrictedMode is set; otherwise taken from getSetting.
	  VaultClient.current.identityId = VaultClient.current.restrictedMode ? "" : VaultClient.current.getSetting("curriid");
	  VaultClient.current.identity = null;
	  VaultClient.current.token = null;
	  VaultClient.current.updateState();
	  VaultClient.current.onLoginResponse(true, "success");
	  VaultClient.current.showProgress(VaultClient.current.getTranslation("retrievingsites"));
	  new VaultLoader().load(cachedAccounts, true, true);
	} else {
	   VaultClient.current.lastError = null;
	   VaultClient.current.dismissProgress();
	   VaultClient.current.setError(VaultClient.current.getTranslation("loginfailed"));
	   VaultClient.current.onLoginResponse(false, VaultClient.current.getTranslation("loginfailed")); 
	}
  }
}
