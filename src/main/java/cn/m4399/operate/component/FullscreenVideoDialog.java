/*
 * Plays a video URL full screen. When the dialog is created, it adds a VideoView that fills the
 * black frame, attaches media controls, sets the parsed URL and starts playback. pauseVideo and
 * resumeVideo let the owner pause and restart playback later.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one video over the whole screen, with the platform media controls.
 */
public class FullscreenVideoDialog extends FullscreenDialog {
    private final String videoUrl;
    /**
     * This stays null until the dialog's onCreate has run, so pauseVideo and resumeVideo do
     * nothing before the dialog is first shown.
     */
    private VideoView videoView;

    public FullscreenVideoDialog(@NonNull Activity activity, String videoUrl) {
        super(activity);
        this.videoUrl = videoUrl;
    }

    @Override
    protected void fillContainer(@NonNull FrameLayout container) {
        videoView = new VideoView(getContext());
        videoView.setMediaController(new MediaController(getContext()));
        container.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.start();
    }

    public void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void resumeVideo() {
        if (videoView != null) {
            videoView.start();
        }
    }
}
