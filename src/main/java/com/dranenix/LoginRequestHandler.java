package com.dranenix;

/**
 * The login.php (and create_account.php) request: user, password and login mode are kept so an
 * iterations reply can log in again; with no reply the cached vault is tried.
 */
public final class LoginRequestHandler extends AsyncRequest {
	String endpoint;
	String action;
	int attempts;
	boolean aborted = false;
	boolean retried = false;

	public LoginRequestHandler(String user, String password, int mode) {
		endpoint = user;
		action = password;
		attempts = mode;
	}

	/** A new account (create_account.php): its reply logs it in, so its user and key are set as a login sets them. */
	public LoginRequestHandler(String user, String password) {
		this(user, password, 0);
		VaultClient.current.username = user;
		VaultClient.current.setDecryptKey(VaultClient.hexDecode(VaultClient.current.makeKey(user, password)));
	}

	/** Ends the login as failed with the given message. */
	final void removeRequest(String message) {
		VaultClient.resetLoginState(VaultClient.current);
		VaultClient.current.dismissProgress();
		VaultClient.current.setError(message);
		VaultClient.current.onLoginResponse(false, message);
	}

	@Override
	public final void handleFailure() {
		new LoginSuccessRunnable(this).run();
	}

	@Override
	public final void sendRequest(String response) {
		if (!VaultClient.current.parseXml(response, new LoginResponseHandler2(this)) || !retried) {
			handleFailure();
		}
	}
}
