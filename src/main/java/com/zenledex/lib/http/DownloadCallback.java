/*
 * Reports a download's integer progress, its completion, or an integer error code.
 */
package com.zenledex.lib.http;

public interface DownloadCallback {
    void onProgress(int progress);

    void onCompleted();

    void onFailed(int errorCode);
}
