/*
 * Chooses whether and how to wrap a URLConnection for tracing, and returns the original connection
 * whenever it cannot or should not wrap it.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.resourcetrace.ResourceUrlFilter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class UrlConnectionWrapper {
    public static final String TAG = "HttpURLConnectionInterface";

    public final ResourceUrlFilter filter;

    public UrlConnectionWrapper(ResourceUrlFilter filter) {
        this.filter = filter;
    }

    public URLConnection wrap(URLConnection connection) {
        if (connection == null) {
            return null;
        }
        try {
            URL url = connection.getURL();
            if (url == null) {
                return connection;
            }
            String urlString = url.toString();
            // A missing filter is treated like an ignored URL, so nothing is wrapped without one.
            if (filter == null || filter.isIgnoredUrl(urlString)) {
                Logger.debug(TAG, "%s, ignore by ResourceUrlHandler", urlString);
                return connection;
            }

            // HTTPS is tested first because every HttpsURLConnection is also an HttpURLConnection;
            // connections that are neither fall through unchanged.
            if (connection instanceof HttpsURLConnection) {
                return new HttpsConnectionWrapper((HttpsURLConnection) connection, filter);
            } else if (connection instanceof HttpURLConnection) {
                return new HttpConnectionWrapper((HttpURLConnection) connection, filter);
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "wrap connection failed, fallback to origin connection: %s",
                    e.toString());
        }
        return connection;
    }
}
