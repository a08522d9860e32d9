/*
 * Blocking HTTP helpers on HttpURLConnection, plus connectivity and URL-encoding utilities.
 * httpGet and httpPost open a connection, apply caller headers, send the request and read the
 * whole body through readStream. Any status other than 200 is logged with its error body and
 * returns null. IOExceptions propagate, each connection is disconnected in a finally block, and
 * since the calls block they must run off the main thread, as WebRequestTask does.
 */
package com.obdator.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WebRequestHelper {
    /**
     * True only when an active network exists and reports connected; a network still connecting
     * counts as not connected.
     */
    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String urlEncode(String value) {
        // Returns null only if UTF-8 were unsupported, which Java guarantees it is not; spaces
        // encode as + in the result.
        String encodedParam = null;
        try {
            encodedParam = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e("WebRequestHelper", String.format("Unable to encode URL parameter.  Parameter: %s, Exception: %s", value,
                ex.getMessage()));
        }
        return encodedParam;
    }

    /**
     * Joins lines without separators, so a two-line body comes back as one line; bytes are decoded
     * with the default charset. A null stream gives an empty string, and a read error returns what
     * was read so far.
     */
    private static String readStream(InputStream stream) {
        if (stream == null) {
            return "";
        }
        BufferedReader bufferedReader = null;
        StringBuilder response = new StringBuilder();
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }

        } catch (IOException e) {
            Log.e("WebRequestHelper", "Exception occurred while getting response as string. Message: " + e.getMessage());
        } finally {
            // Closing the reader also closes the wrapped stream.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    Log.e("WebRequestHelper", "Exception occurred while closing bufferedReader. Message: " + ex.getMessage());
                }
            }
        }

        return response.toString();
    }

    static String httpGet(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setRequestMethod("GET");
            // Only the connect timeout is set; reads use the connection's default timeout.
            conn.setConnectTimeout(15000);

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            conn.connect();

            int httpResponseCode = conn.getResponseCode();
            // Even other 2xx codes such as 201 or 204 count as failure here; getErrorStream can be
            // null, which readStream turns into an empty string.
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = readStream(conn.getErrorStream());

                Log.e("WebRequestHelper", String.format("Transport error occurred while issuing GET request.  URL: %s, Http Response Code: %s, Error: %s", url, httpResponseCode, errorMessage));
                return null;
            }

            return readStream(new BufferedInputStream(conn.getInputStream()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends json as the body, encoded with the writer's default charset; returns the response body
     * on 200, otherwise null.
     */
    static String httpPost(String url, Map<String, String> headers, String json) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Connection", "close");

            // Caller headers are applied after the fixed ones, so an entry named Content-Type or
            // Connection replaces the value set above.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // The body must be written before getResponseCode, because reading the response
            // completes the request.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(json);
            writer.flush();
            writer.close();

            conn.connect();

            int httpResponseCode = conn.getResponseCode();
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = readStream(conn.getErrorStream());

                Log.e("WebRequestHelper", String.format("Transport error occurred while issuing POST request.  URL: %s, JSON: %s, Http Response Code: %s, Error: %s",
                    url, json, httpResponseCode, errorMessage));
                return null;
            }

            return readStream(new BufferedInputStream(conn.getInputStream()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
