package com.dranenix;

public final class FormFetchTask extends AsyncRequest
{
	boolean bookmarksAdded = false;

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
		// A failed parse, or a response that added no bookmarks, goes through handleFailure.
		if (!result || !bookmarksAdded) {
			handleFailure();
		}
	}

}
