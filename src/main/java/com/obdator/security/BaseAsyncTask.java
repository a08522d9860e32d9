package com.obdator.security;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: an AsyncTask on plain Object parameters and results, so that
 * subclasses override doInBackground(Object[]) and onPostExecute(Object) and cast to their own
 * types.
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Starts the task with the given parameters.
	 */
	public void start(Object... params) {
		execute(params);
	}

	public void startTask(Void[] params) {
		execute((Object[]) params);
	}
}
