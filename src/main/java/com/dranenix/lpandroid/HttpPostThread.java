/*
 * Background thread that sends one form POST and reports to an AsyncRequest: failures go to
 * handleFailure, and a 200 response body goes to sendRequest. Before connecting, it fills the
 * callback's url and params with the request. A URL that carries a rid is marked done through
 * onRequestDone. In restrictedMode no connection is made, and VaultClient.writeFormResponse gets
 * the request instead.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;
import com.dranenix.AsyncRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

final class HttpPostThread extends Thread {
    private String url;
    private Hashtable params;
    /**
     * May be null. Every use checks it, so a null callback sends the request without reporting.
     */
    private AsyncRequest callback;

    HttpPostThread(String url, Hashtable params, AsyncRequest callback) {
        super();
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    // Posts the params form-encoded and hands the (possibly gzipped) response to the callback.
    public void run() {
        if(VaultClient.current.restrictedMode) {
            VaultClient.current.writeFormResponse(this.url, this.params, this.callback);
            return;
        }

        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream rawStream = null;
        InputStream inputStream = null;
        try {
            if(this.params == null) {
                this.params = new Hashtable();
            }

            // Every request gets a sentms timestamp, and the caller's table itself receives it.
            this.params.put("sentms", Long.toString(AsyncRequest.currentTime()));
            StringBuffer body = new StringBuffer();
            Enumeration keys = this.params.keys();
            while(keys.hasMoreElements()) {
                String key = ((String)keys.nextElement());
                String value = (String)this.params.get(key);
                // Ampersands go only between pairs. Hashtable order is unspecified, so pair order
                // can vary.
                if(body.length() > 0) {
                    body.append("&");
                }

                body.append(URLEncoder.encode(key, "UTF-8"));
                body.append("=");
                body.append(URLEncoder.encode(value, "UTF-8"));
            }

            String postData = body.toString();
            // The callback holds the URL and encoded body even when the request later fails.
            if(this.callback != null) {
                this.callback.url = this.url;
                this.callback.params = postData;
            }

            // A null URL is reported as a failure after the body is built, without opening a
            // connection.
            if(this.url == null) {
                if(this.callback != null) {
                    this.callback.handleFailure();
                }

                return;
            }

            connection = ((HttpURLConnection)new URL(this.url).openConnection());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept-encoding", "gzip");
            outputStream = connection.getOutputStream();
            outputStream.write(postData.getBytes());
            outputStream.flush();
            if(connection.getResponseCode() != 200) {
                if(this.callback != null) {
                    this.callback.handleFailure();
                }
            }
            else {
                if(AsyncRequest.hasRid(this.url)) {
                    AsyncRequest.onRequestDone(AsyncRequest.extractRid(this.url));
                }

                if(this.callback != null) {
                    String encoding = connection.getHeaderField("Content-encoding");
                    // The value must equal lowercase gzip exactly for the GZIP stream to be used.
                    if(encoding != null && encoding.equals("gzip")) {
                        rawStream = connection.getInputStream();
                        inputStream = new GZIPInputStream(rawStream);
                    }
                    else {
                        inputStream = connection.getInputStream();
                        rawStream = null;
                    }

                    StringBuffer response = new StringBuffer();
                    byte[] buffer = new byte[131071];
                    int read = 0;
                    // read returns -1 at end of stream, which ends the loop; a read of 0 bytes
                    // just loops again.
                    while(read >= 0) {
                        read = inputStream.read(buffer, 0, 131071);
                        if(read > 0) {
                            // ISO-8859-1 maps each byte to one char, so a chunk may end at any
                            // byte and every byte value survives into the string.
                            response.append(new String(buffer, 0, read, "ISO-8859-1"));
                        }
                    }

                    this.callback.sendRequest(response.toString());
                }
            }
        }
        catch(IOException e) {
            if(this.callback != null) {
                this.callback.handleFailure();
            }
        }
        catch(OutOfMemoryError e) {
            // Out-of-memory and null pointer errors are reported the same way as I/O errors.
            if(this.callback != null) {
                this.callback.handleFailure();
            }
        }
        catch(NullPointerException e) {
            if(this.callback != null) {
                this.callback.handleFailure();
            }
        }
        finally {
            // Streams close inner first, then the connection is released. An error while closing
            // also calls handleFailure.
            try {
                if(inputStream != null) {
                    inputStream.close();
                }

                if(rawStream != null) {
                    rawStream.close();
                }

                if(outputStream != null) {
                    outputStream.close();
                }

                if(connection != null) {
                    connection.disconnect();
                }
            }
            catch(IOException e) {
                if(this.callback != null) {
                    this.callback.handleFailure();
                }
            }
        }
    }
}
