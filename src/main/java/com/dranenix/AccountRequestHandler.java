package com.dranenix;

/**
 * A request that adds an account (save_gen_pw.php): the reply's aid is given to the account,
 * which then joins the vault.
 */
public final class AccountRequestHandler extends AsyncRequest {
	LPAccount account;
	boolean succeeded = false;

	public AccountRequestHandler(LPAccount account) {
		this.account = account;
	}

	@Override
	public final void handleFailure() {
		queueRetryable();
		VaultClient.current.showToast(VaultClient.current.getTranslation("requestfailed"));
	}

	@Override
	public final void sendRequest(String response) {
		if (!VaultClient.current.parseXml(response, new LoginResponseHandler(this)) || !succeeded) {
			handleFailure();
		}
	}
}
