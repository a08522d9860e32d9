package com.dranenix;

/**
 * A request that adds or updates a form fill profile (formfill.php): an added profile gets the
 * reply's ffid and joins the vault, new custom fields get their ids.
 */
public final class FormFillRequest extends AsyncRequest {
	LPFormFill formFill;
	boolean loaded = false;

	@Override
	public final void sendRequest(String response) {
		if (!VaultClient.current.parseXml(response, new FormFillAddHandler(this)) || !loaded) {
			handleFailure();
		}
	}
}
