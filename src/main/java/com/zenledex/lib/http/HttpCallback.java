/*
 * Receives either a status code with the response text, or failure.
 */
package com.zenledex.lib.http;

public interface HttpCallback {
    void onFailed();
    void onResult(int responseCode, String response);
}
