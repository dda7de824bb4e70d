// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (fronts the YouTube service): whether the service can be used.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    /** No result here can be fixed by the user from a dialog. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A plain dialog naming this result; the request code is not used. */
    public Dialog getErrorDialog(Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
