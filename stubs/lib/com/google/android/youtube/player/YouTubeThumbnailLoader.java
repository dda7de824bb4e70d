// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader (fronts the YouTube service): loads one video's thumbnail into a view.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    enum ErrorReason { UNKNOWN }

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void setVideo(String videoId);

    void release();
}
