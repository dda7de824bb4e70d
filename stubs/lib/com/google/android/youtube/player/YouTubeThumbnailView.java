// Stand-in for the YouTube Android Player API's YouTubeThumbnailView (fronts the YouTube service): an ImageView whose
// loader shows a plain placeholder for the video instead of fetching its thumbnail.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    private static final int PLACEHOLDER_COLOR = 0xFF282828;

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hands the listener a loader for this view, later on the main thread; the key is not checked. */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        // Success is always posted here, even when YouTube is missing, whereas the public class
        // connects to the YouTube service and can report a result such as SERVICE_MISSING through
        // onInitializationFailure.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this, new PlaceholderLoader());
            }
        });
    }

    private final class PlaceholderLoader implements YouTubeThumbnailLoader {
        private OnThumbnailLoadedListener listener;
        private boolean released = false;

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void setVideo(final String videoId) {
            if (released) throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (released) return;
                    if (videoId == null || videoId.isEmpty()) {
                        if (listener != null) listener.onThumbnailError(YouTubeThumbnailView.this, ErrorReason.UNKNOWN);
                        return;
                    }
                    setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
                    if (listener != null) listener.onThumbnailLoaded(YouTubeThumbnailView.this, videoId);
                }
            });
        }

        @Override
        public void release() {
            released = true;
            listener = null;
        }
    }
}
