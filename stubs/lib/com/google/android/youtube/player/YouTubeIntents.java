// Stand-in for the YouTube Android Player API's YouTubeIntents (fronts the YouTube app): plain ACTION_VIEW intents for a video's watch page.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class YouTubeIntents {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    private YouTubeIntents() {
    }

    public static boolean isYouTubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any app that opens web links resolves this in the stub, so it can be true without YouTube;
     * the public class checks that the installed YouTube app supports the intent.
     */
    public static boolean canResolvePlayVideoIntent(Context context) {
        return canResolve(context, createPlayVideoIntent(context, ""));
    }

    public static boolean canResolvePlayVideoIntentWithOptions(Context context) {
        return canResolve(context, createPlayVideoIntentWithOptions(context, "", false, false));
    }

    public static Intent createPlayVideoIntent(Context context, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(WATCH_URL + videoId));
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        return createPlayVideoIntent(context, videoId)
                .putExtra("force_fullscreen", fullscreen)
                .putExtra("finish_on_ended", finishOnEnd);
    }

    private static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
