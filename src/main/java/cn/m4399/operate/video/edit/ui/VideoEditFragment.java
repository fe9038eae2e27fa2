/*
 * Plays a recorded video on a SurfaceView in portrait full screen and lets the user trim its start
 * and end on a seek bar before saving it with RecordHelper.saveRecord. The MediaPlayer exists only
 * while the surface does: opened in surfaceCreated, released in surfaceDestroyed, and returned to
 * the saved position once prepared. A main-thread ticker keeps the bar in step with playback.
 * Publish and exit share one atomic lock; a trimmed video is exported through a chain of listeners
 * (storage check, ffmpeg helper callback, progress dialog) that caches the last request, and
 * finishEditing tears down once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.ScreencapConfig;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built-in video editor
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoEditFragment extends AbsFullScreenFragment {
    /**
     * Argument key for the source video path read in isContentValid.
     */
    public static final String v = "input";
    /**
     * Argument key for the path an exported clip is written to.
     */
    public static final String w = "output";
    /**
     * Preference key set once the user confirms the editing tips; while it is true the tips are
     * not fetched.
     */
    public static final String x = "video_edit_tips_okayed";
    private static final int y = 100;

    /**
     * Main-looper handler; the progress ticker and delayed unlocks run on it, on the same thread
     * as the UI code.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout videoLayout;
    private SurfaceView surfaceView;

    private FrameLayout tipsLayout;

    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; every use checks for null first.
     */
    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    /**
     * Saved by releasePlayer and restored in onPrepared, so playback returns to the same spot when
     * the surface is recreated; zero on first open.
     */
    private int resumePosition;
    /**
     * True while playback the user started is running; the completion listener acts only when it
     * is set, and pausePlayback clears it.
     */
    private boolean resumeAfterSeek;
    
    /**
     * Last export that succeeded, set by ClipCachedListener; exportClip compares against it to
     * skip re-exporting an unchanged trim.
     */
    ClipRequest lastClip;
    String outputPath;
    private String inputPath;
    
    FfmpegDynamicLoadHelper ffmpegHelper;
    VideoClipper resourceReleaser;

    private ValueAnimator seekAnimator;

    /**
     * Guards publish and exit so a second tap is ignored until the running action unlocks it.
     */
    private final AtomicBoolean actionLocked = new AtomicBoolean(false);
    /**
     * Makes finishEditing run its teardown once even when several paths call it.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Each run reposts itself after min(33, end - current) ms so the last tick lands on the end
     * time: with end 10000 and current 9980 it waits 20 ms. At or past the end it pauses only if
     * the end was trimmed; an untrimmed end is left to the completion listener.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) {
                return;
            }

            final int endTime = seekBar.getEndTime();
            final int current = mediaPlayer.getCurrentPosition();

            if (current < endTime) { // < (not <=)
                seekBar.setCurrentTime(current);
                handler.postDelayed(this, Math.min(33, endTime - current));
            } else if (endTime != mediaPlayer.getDuration()) {
                pausePlayback();
            }
        }
    };

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_video_edit");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The editor is always shown in portrait.
        setOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean isContentValid() {
        // The ffmpeg helper is created here; if it reports failure the editor closes.
        ffmpegHelper = new FfmpegDynamicLoadHelper(requireActivity());
        ffmpegHelper.addFinishListener(false, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (!result.success()) {
                    finishEditing();
                }
            }
        });

        resourceReleaser = new VideoClipper();

        // The fragment must be created with arguments; a null bundle would throw here. The method
        // returns true in every case.
        Bundle args = getArguments();

        inputPath = args.getString(v);
        outputPath = args.getString(w);

        return true;
    }

    @Override
    protected void initViews() {

        videoLayout = (FrameLayout) findView(Res.id("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(Res.id("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(Res.id("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(Res.id("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(Res.id("m4399_ope_id_sb_seek_bar"));

        // The animator must exist before the seek bar listener or the prepared player can call
        // animateSeekTo.
        initSeekAnimator();

        setOnClick(Res.id("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        setOnClick(Res.id("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPublish();
            }
        });

        // Tips start hidden and appear only if never confirmed and the fetched config has
        // non-empty text.
        hideTips();
        if (!isTipsOkayed()) {
            fetchTips();
        }
        setOnClick(Res.id("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTipsOkayed();
                hideTips();
            }
        });

        seekBar.setPath(inputPath);
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onTimeChanged(int current, boolean fromUser) {
                // Only user drags pause and seek the player; updates pushed by the ticker are
                // ignored, so they cannot feed back into seeks.
                if (fromUser) {
                    pausePlayback();
                    animateSeekTo(current);
                }
            }
        });

        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the player exists.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Refits whenever the surface bounds change, since the video size may arrive
                // before the parent is measured.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    fitVideoSize();
                }
            }
        });

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Opening failures, such as an unreadable input path, show the error dialog that
                // closes the editor.
                try {
                    openPlayer(holder);
                } catch (Exception e) {
                    RecordHelper.logger.e(e.getMessage());
                    showErrorDialog();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // The surface is gone, so the player is released; releasePlayer keeps the current
                // position for the next surfaceCreated.
                pausePlayback();
                releasePlayer();
            }
        });
    }

    private void initSeekAnimator() {
        seekAnimator = new ValueAnimator();
        // Animated seeks run 500 ms and slow near the target; each frame seeks the player with no
        // completion listener.
        seekAnimator.setDuration(500);
        seekAnimator.setInterpolator(new DecelerateInterpolator());
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekPlayer((int) animation.getAnimatedValue(), null);
            }
        });
    }

    private void openPlayer(@NonNull SurfaceHolder holder) throws Exception {
        mediaPlayer = new MediaPlayer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // The player renders into this callback's surface and is prepared asynchronously, so the
        // UI thread is not blocked.
        mediaPlayer.setDisplay(holder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(inputPath);
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Kept so fitVideoSize can recompute after a later layout change.
                videoWidth = width;
                videoHeight = height;

                fitVideoSize();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Color.alpha(0x00) evaluates to 0, a fully transparent color, so the surface
                // background no longer covers the video.
                surfaceView.setBackgroundColor(Color.alpha(0x00));

                // The bar spans the whole video; the player then moves to the saved position,
                // animated only if that equals the end time.
                seekBar.setRange(0, mediaPlayer.getDuration(), 0x3E8);
                animateSeekTo(resumePosition);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The real end was reached during user playback: stop ticking, pin the bar to its
                // end and show the play button.
                if (resumeAfterSeek) {
                    stopProgressUpdates();
                    seekBar.setCurrentTime(seekBar.getEndTime());
                    showPlayButton();

                    resumeAfterSeek = false;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                RecordHelper.logger.e("video error: what {0}, extra {1}", what, extra);
                showErrorDialog();
                return true;
            }
        });

        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Position is read before reset, which would lose it.
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Fits the surface inside its parent keeping the video aspect ratio; cross-multiplying
     * compares ratios without division. A 1920x1080 video in a 1080x1920 parent gives 1920*1920 >
     * 1080*1080, so width is 1080 and height 1080*1080/1920 = 607. Nothing changes until both
     * sizes are known.
     */
    private void fitVideoSize() {
        final View parent = (View) surfaceView.getParent();
        final int parentW = parent.getWidth();
        final int parentH = parent.getHeight();

        if (videoWidth != 0 && videoHeight != 0 && parentW != 0 && parentH != 0) {
            final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

            if (videoWidth * parentH > parentW * videoHeight) {
                lp.width = parentW;
                lp.height = parentW * videoHeight / videoWidth;
            } else {
                lp.width = parentH * videoWidth / videoHeight;
                lp.height = parentH;
            }

            surfaceView.setLayoutParams(lp);
        }
    }

    private boolean isTipsOkayed() {

        return SdkPreference.get(VideoEditFragment.x, false);
    }

    private void markTipsOkayed() {

        SdkPreference.set(VideoEditFragment.x, true);
    }

    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        // Without the tips panel the video gets equal margins top and bottom.
        layoutParams.topMargin = layoutParams.bottomMargin = DensityUtils.dpToPx(40);
        videoLayout.setLayoutParams(layoutParams);
    }

    private void showTips(@NonNull String tips) {
        setText3(Res.id("m4399_ope_id_tv_tips_text"), tips);
        tipsLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        // Smaller margins make room for the tips panel.
        layoutParams.topMargin = DensityUtils.dpToPx(16);
        layoutParams.bottomMargin = DensityUtils.dpToPx(22);
        videoLayout.setLayoutParams(layoutParams);
    }

    private void fetchTips() {

        // Fetched asynchronously; failure or empty text leaves the tips hidden.
        ScreencapConfig.fetch(new AlListener<ScreencapConfig.ScreencapResult>() {
            @Override
            public void onFinished(AlResult<ScreencapConfig.ScreencapResult> result) {
                if (result.success()) {
                    final String tips = result.data().editTips;
                    if (AlText.nonEmpty(tips)) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    private boolean isEdited() {
        // Edited means either trim handle moved; only then do publish and exit need an export.
        return seekBar.isStartTrimmed() || seekBar.isEndTrimmed();
    }

    private boolean tryLockAction() {
        // Atomically takes the lock; false means another action is in progress.
        return actionLocked.compareAndSet(false, true);
    }

    void unlockAction() {
        actionLocked.set(false);
    }

    private void unlockAfterDelay(long millis) {

        // Holding the lock a little longer keeps rapid repeat taps from starting a second save.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unlockAction();
            }
        }, millis);
    }

    /**
     * Publishes the trimmed clip if edited, otherwise the original file. The lock is released 500
     * ms after a save starts, or at once when export fails; the save itself finishes the editor on
     * success.
     */
    private void onPublish() {
        if (!tryLockAction()) {
            return;
        }

        if (isEdited()) {
            exportClip(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        saveToGallery(outputPath);
                        unlockAfterDelay(500);
                    } else {
                        unlockAction();
                    }
                }
            });
            return;
        }

        saveToGallery(inputPath);
        unlockAfterDelay(500);
    }

    private void saveToGallery(@NonNull String clip) {

        RecordHelper.saveRecord(requireActivity(), clip, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // A failed save leaves the editor open.
                if (result.success()) {
                    finishEditing();
                }
            }
        });
    }

    /**
     * Edited videos ask before leaving: the negative button discards and finishes, the positive
     * one saves through ExitConfirmListener, and the close button only unlocks. The lock stays
     * held while the dialog is open.
     */
    private void confirmExit() {
        if (!tryLockAction()) {
            return;
        }

        if (isEdited()) {
            AbsDialog.Builder builder = new AbsDialog.Builder().layout(Res.layout("m4399_ope_video_edit_exit_dialog"))
                    .width(Res.dimen("m4399_dialog_width_medium"))
                    .title(Res.string("m4399_ope_video_edit_exit_dialog_title"))
                    .cancelable(false)
                    .negativeButton(Res.string("m4399_ope_video_edit_exit_dialog_negative_text"),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishEditing();
                            unlockAction();
                        }
                    }).positiveButton(Res.string("m4399_ope_video_edit_exit_dialog_positive_text"),
                            new ExitConfirmListener(this));
            new ExitActionDialog(this, requireActivity(), builder).show();
            return;
        }

        finishEditing();
        unlockAction();
    }

    /**
     * Shown when the player cannot open or play; confirming is the only way out and closes the
     * editor.
     */
    private void showErrorDialog() {

        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Res.string("m4399_ope_video_edit_video_error_dialog_title"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .positiveButton(Res.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishEditing();
                    }
                });
        new ConfirmDialog(requireActivity(), builder, Res.string("m4399_ope_video_edit_video_error_dialog_message")).show();
    }

    /**
     * Builds a request for the current trim, so start 2000 and end 9000 give duration 7000. A
     * request equal to lastClip completes with OK at once because that file was already written;
     * otherwise the chain starts with a space check in the output's directory for the input file's
     * length plus a fixed margin, continued by ClipExportListener.
     */
    void exportClip(@NonNull final AlListener<Void> result) {
        ClipRequest clipRequest = new ClipRequest(inputPath,
                seekBar.getStartTime(),
                seekBar.getEndTime() - seekBar.getStartTime(),
                outputPath);
        if (clipRequest.equals(lastClip)) {
            result.onFinished(AlResult.OK);
            return;
        }

        final File clip = new File(inputPath);
        final String dir = new File(outputPath).getParent() + "";
        new StorageSpaceChecker(clip.length() + 0x2FAF080).checkSpace(requireActivity(), dir, new ClipExportListener(this, clipRequest, result));
    }

    void showExportProgress(@NonNull final ClipRequest clipRequest, @NonNull AlListener<Void> result) {
        // The dialog cannot be cancelled; ClipProgressDialog is handed the request and the result
        // listener.
        AbsDialog.Builder builder = new AbsDialog.Builder().layout(Res.layout("m4399_ope_video_edit_progress_dialog"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .title(Res.string("m4399_ope_video_edit_progress_bar_dialog_title"));
        new ClipProgressDialog(this, requireActivity(), builder, clipRequest, result).show();
    }

    void reportDuration(long duration) {
        try {
            // The duration is sent as a string under "duration"; a JSON error is only printed.
            JSONObject extra = new JSONObject();
            extra.put("duration", Long.toString(duration));

            EventReporter.reportWithExtra(77, extra.toString());
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    void finishEditing() {
        // Stops and releases the player and cancels the clipper, then closes the activity only
        // once the ffmpeg helper reports, whatever its result.
        if (finished.compareAndSet(false, true)) {
            pausePlayback();
            releasePlayer();
            resourceReleaser.cancel();

            ffmpegHelper.addFinishListener(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    finishActivity();
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // The back key follows the same locked exit flow as the back arrow and returns true in
        // every case.
        confirmExit();
        return true;
    }

    private void showPlayButton() {

        playButton.setVisibility(View.VISIBLE);
        // The play button fades in rather than appearing abruptly.
        AlphaAnimation alphaImageViewAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaImageViewAnimation.setDuration(0x12C);
        playButton.startAnimation(alphaImageViewAnimation);
    }

    private void hidePlayButton() {

        playButton.setVisibility(View.INVISIBLE);
    }

    private void startProgressUpdates() {

        handler.post(progressTicker);
    }

    private void stopProgressUpdates() {

        handler.removeCallbacks(progressTicker);
    }

    private boolean isNearSeekEnd(int now) {

        // With end 10000, a position of 9950 counts as at the end, so pressing play restarts from
        // the trim start.
        return Math.abs(now - seekBar.getEndTime()) <= 100; // The error range is 100.
    }

    private boolean isAtSeekEnd() {

        return isNearSeekEnd(seekBar.getCurrentTime());
    }

    private void startPlayback() {
        if (mediaPlayer == null || mediaPlayer.isPlaying()) {
            return;
        }

        // At the trimmed end it first seeks back to the start time and starts only after the seek
        // completes; the ticker starts at once in both cases.
        if (isAtSeekEnd()) {
            seekToPosition(seekBar.getStartTime(), new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    hidePlayButton();

                    mediaPlayer.start();
                    resumeAfterSeek = true;
                }
            });
        } else {
            hidePlayButton();

            mediaPlayer.start();
            resumeAfterSeek = true;
        }

        startProgressUpdates();
    }

    private void pausePlayback() {
        // Only a playing player is paused, so repeated calls or calls with no player do nothing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resumeAfterSeek = false;

            stopProgressUpdates();
            showPlayButton();
        }
    }

    private void seekPlayer(int position, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            // The seek-complete listener is always replaced, so a null clears any pending start
            // from startPlayback.
            mediaPlayer.setOnSeekCompleteListener(listener);
            // On Android O and later SEEK_CLOSEST lands on the exact frame rather than a nearby
            // sync frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(position);
            }
        }
    }

    private void seekToPosition(int position, @Nullable MediaPlayer.OnSeekCompleteListener listener) {

        // A running animated seek is cancelled first so its frames cannot move the player after
        // this seek.
        cancelSeekAnimation();
        seekPlayer(position, listener);
    }

    private void cancelSeekAnimation() {
        if (seekAnimator != null && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    private void animateSeekTo(int position) {
        cancelSeekAnimation();

        if (mediaPlayer == null) {
            return;
        }

        // Seeks to the end time are animated from at most 5 s before it: at 2000 with end 10000 it
        // runs 5000 to 10000, at 8000 it runs 8000 to 10000. Other positions jump directly.
        if (seekAnimator != null && position == seekBar.getEndTime()) {
            final int start = Math.max(mediaPlayer.getCurrentPosition(), position - 5000);
            seekAnimator.setIntValues(start, position);
            seekAnimator.start();
        } else {
            seekPlayer(position, null);
        }
    }

    /**
     * Immutable description of one export: source, start and length in ms, and destination. Value
     * equality lets exportClip detect a repeat of lastClip.
     */
    static class ClipRequest {
        public final String inputPath;
        public final long startMs;
        public final long durationMs;
        public final String outputPath;

        public ClipRequest(@NonNull String inputPath, long startMs, long durationMs, @NonNull String outputPath) {
            this.inputPath = inputPath;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(@Nullable Object obj) {

            if (obj instanceof ClipRequest) {
                ClipRequest other = (ClipRequest) obj;

                // TextUtils.equals treats two nulls as equal; a null or non-ClipRequest argument
                // returns false, so the first export never matches.
                return TextUtils.equals(this.inputPath, other.inputPath) && this.startMs == other.startMs
                        && this.durationMs == other.durationMs
                        && TextUtils.equals(this.outputPath, other.outputPath);
            }

            return false;
        }
    }
}
