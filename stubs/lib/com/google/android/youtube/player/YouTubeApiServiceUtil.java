// Stand-in for the YouTube Android Player API's YouTubeApiServiceUtil (fronts the YouTube service): the service is there when the YouTube app is.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeIntents.isYouTubeInstalled(context)
                ? YouTubeInitializationResult.SUCCESS
                : YouTubeInitializationResult.SERVICE_MISSING;
    }
}
