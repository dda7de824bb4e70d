/*
 * Receives a task's result object, its cancellation, or an integer error code.
 */
package com.zenledex.lib.app;

public interface TaskCallback {
    void onSuccess(Object data);

    void onCanceled();

    void onFailed(int errorCode);
}
