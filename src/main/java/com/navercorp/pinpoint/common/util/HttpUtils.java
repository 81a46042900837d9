/*
 * Performs one blocking HTTP GET through HttpURLConnection and turns every outcome into a string
 * or null, so callers never see an exception.
 */
package com.navercorp.pinpoint.common.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * The body of a GET answered with 200, read as UTF-8; null for any other answer or failure.
     */
    public static String get(String url, int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are in milliseconds; 0 means wait without limit.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Sends the request and reads the status; any status but 200, even 204 or another 2xx,
            // gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Malformed URLs, non-HTTP URLs (the cast fails), timeouts and IO errors all end here.
            return null;
        } finally {
            if (connection != null) {
                // Runs after every return above, including the early null for a status other than
                // 200.
                connection.disconnect();
            }
        }
    }
}
