package com.jallera.bluechen.rhino_app.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HttpClient that every ServerComm call runs on.
 */
public class HttpUtils {

    public static HttpClient getProperClient() {
        // Each call builds a new client with empty parameters, so no timeouts are set and the
        // library defaults apply.
        return getProperClient(new BasicHttpParams());
    }

    /**
     * The given parameters, such as the connect and read timeouts, apply to the client.
     */
    public static HttpClient getProperClient(HttpParams params) {
        return new DefaultHttpClient(params);
    }
}
