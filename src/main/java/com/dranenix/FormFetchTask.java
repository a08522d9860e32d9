package com.dranenix;

public final class FormFetchTask extends RetryQueue
{
	boolean failOnError = false;

	@Override
	public final void handleFailure() {
		// The retry is queued before the session closes and the error message is set.
		queueRetryable();
		AppState.current.closeSession();
		AppState.current.setError(AppState.current.getMessage("requestfailed"));
	}
	
	@Override
	public final void sendRequest(String url)
	{
		BmlResponseHandler handler = new BmlResponseHandler(this);
		boolean result = AppState.current.parseResponse(url, handler);
		// With failOnError at its default false, every response goes through handleFailure.
		if (!result || !failOnError) {
			handleFailure();
		}
	}

}
