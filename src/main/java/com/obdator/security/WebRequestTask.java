/*
 * Runs one WebRequest off the main thread as an AsyncTask and hands the response to an optional
 * callback on the main thread. doInBackground delegates to doRequest, which picks the helper's GET
 * or POST by method name, and onPostExecute passes the result to deliverResult. Subclasses can
 * override either step.
 */
package com.obdator.security;

import android.os.AsyncTask;

import java.io.IOException;

public class WebRequestTask extends AsyncTask<WebRequest, String, String> {
    /**
     * Must be set before the task finishes; without one, the response is dropped.
     */
    private WebRequestCallback callback = null;

    @Override
    protected String doInBackground(WebRequest... webRequests) {
        return doRequest(webRequests);
    }

    @Override
    protected void onPostExecute(String response) {
        deliverResult(response);
    }

    public void setCallback(WebRequestCallback callback) {
        this.callback = callback;
    }

    protected String doRequest(WebRequest... webRequests) {
        String response = null;

        // Only the first request is used; an empty array throws.
        WebRequest webRequest = webRequests[0];
        try {
            // The method match is case-sensitive, so "get" or any other name leaves the response
            // null, as does an IOException.
            if (webRequest.method.equals("GET")) {
                response = WebRequestHelper.httpGet(webRequest.url, webRequest.headers);
            } else if (webRequest.method.equals("POST")) {
                response = WebRequestHelper.httpPost(webRequest.url, webRequest.headers, webRequest.body);
            }
        } catch (IOException ex) {
            Logger.error("WebRequestHelper", String.format("Unable to execute web request. URL: %s, Request type: %s, Exception: %s", webRequest.url,
                webRequest.method, ex.getMessage()));
        }

        return response;
    }

    protected void deliverResult(String response) {
        if (callback != null) {
            callback.onResult(response);
        }
    }
}
