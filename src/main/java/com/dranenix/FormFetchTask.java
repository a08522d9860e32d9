package com.dranenix;

public final class FormFetchTask extends AsyncRequest
{
	boolean failOnError = false;

	@Override
	public final void handleFailure() {
		// The retry is queued before the session closes and the error message is set.
		queueRetryable();
		VaultClient.current.dismissProgress();
		VaultClient.current.setError(VaultClient.current.getTranslation("requestfailed"));
	}
	
	@Override
	public final void sendRequest(String url)
	{
		BmlResponseHandler handler = new BmlResponseHandler(this);
		boolean result = VaultClient.current.parseXml(url, handler);
		// With failOnError at its default false, every response goes through handleFailure.
		if (!result || !failOnError) {
			handleFailure();
		}
	}

}
