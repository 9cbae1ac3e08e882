// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the outcome of
// initializing a player. getErrorDialog returns a plain AlertDialog naming the error.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS(false),
    SERVICE_MISSING(true),
    SERVICE_DISABLED(true),
    NETWORK_ERROR(false),
    INTERNAL_ERROR(false),
    UNKNOWN_ERROR(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return userRecoverable;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube player error: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
