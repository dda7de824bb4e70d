/*
 * Persists a response's Set-Cookie value under the connection's full URL string and sends it back
 * as a Cookie header on later connections to that exact URL. One Storage per app, named from the
 * package, holds these values.
 */
package com.zenledex.lib.http;

import android.content.Context;

import com.zenledex.lib.storage.Storage;

import java.net.HttpURLConnection;

public class SessionManager {
    private static final String STORAGE_PREF_NAME = "CookieStorage";

    private static final String HEADER_COOKIE = "Set-Cookie";
    private static final String PROPERTY_COOKIE = "Cookie";

    private Storage mSessionStorage;

    public SessionManager(Context in_context) {
        String storageName = STORAGE_PREF_NAME + "-" + in_context.getPackageName();
        mSessionStorage = new Storage(in_context, storageName);
    }

    public void keepSessionCookie(HttpURLConnection httpConnection) {
        if (httpConnection != null) {
            String url = httpConnection.getURL().toString();

            // getHeaderField returns only the last Set-Cookie value, so when a response sets
            // several cookies only one is kept.
            String cookie = httpConnection.getHeaderField(HEADER_COOKIE);
            if (cookie != null) {
                mSessionStorage.set(url, cookie);
            }
        }
    }

    /**
     * Must run before the connection connects, since request headers cannot be set after that; a
     * URL that differs even in its query string finds no cookie.
     */
    public void applySessionCookie(HttpURLConnection httpConnection) {
        if (httpConnection != null) {
            String url = httpConnection.getURL().toString();

            String cookie = mSessionStorage.get(url, null);
            if (cookie != null) {
                httpConnection.setRequestProperty(PROPERTY_COOKIE, cookie);
            }
        }
    }

    public void clearSession(HttpURLConnection httpConnection) {
        if (httpConnection != null) {
            String url = httpConnection.getURL().toString();
            mSessionStorage.set(url, null);
        }
    }

    public void clearSession(String url) {
        if (url != null) {
            mSessionStorage.set(url, null);
        }
    }

    public void clearAllSession() {
        mSessionStorage.clear();
    }
}
