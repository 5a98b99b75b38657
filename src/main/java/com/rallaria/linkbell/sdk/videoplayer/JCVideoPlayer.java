/*
 * Stacks a VideoView, a poster image and a title line in a black frame. setUp loads the path and
 * shows the poster; a tap on the poster hides it and starts playback, and completion shows it
 * again. Every constructed player is kept by weak reference in a static list, so releaseAllVideos
 * can reach all live players without keeping them from being collected.
 */
package com.rallaria.linkbell.sdk.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays a local video file: shows its poster and title until tapped, then plays it with the
 * standard media controls.
 */
public class JCVideoPlayer extends FrameLayout {
    /**
     * Guarded by its own monitor; entries whose player was collected are pruned only when another
     * player is constructed.
     */
    private static final List<WeakReference<JCVideoPlayer>> players = new ArrayList<>();

    private final VideoView videoView;
    private final ImageView poster;
    private final TextView title;

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        poster = new ImageView(context);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added after the video view so it draws on top and takes the taps while visible.
        addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        MediaController controller = new MediaController(context);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                poster.setVisibility(VISIBLE);
            }
        });
        poster.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                poster.setVisibility(GONE);
                videoView.start();
            }
        });
        synchronized (players) {
            // Drops references whose player was garbage collected before adding this one, so the
            // list does not keep growing with dead entries.
            for (Iterator<WeakReference<JCVideoPlayer>> it = players.iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            players.add(new WeakReference<>(this));
        }
    }

    /**
     * thumbUri may be null (no poster).
     */
    public void setUp(String url, String thumbUri, String title) {
        this.title.setText(title);
        // A null thumbUri clears any earlier poster image, but the poster stays visible and still
        // starts playback when tapped.
        poster.setImageURI(thumbUri == null ? null : Uri.parse(thumbUri));
        poster.setVisibility(VISIBLE);
        videoView.setVideoPath(url);
    }

    /**
     * Pauses every player.
     */
    public static void releaseAllVideos() {
        synchronized (players) {
            for (WeakReference<JCVideoPlayer> ref : players) {
                JCVideoPlayer player = ref.get();
                if (player != null) {
                    // The poster is shown again, so a tap on it resumes from the paused position.
                    player.videoView.pause();
                    player.poster.setVisibility(VISIBLE);
                }
            }
        }
    }
}
