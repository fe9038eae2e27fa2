/*
 * Records the screen to an MP4 file by feeding a MediaProjection's virtual display into a
 * MediaRecorder. The constructor fixes the video size and frame rate once: it scales the real
 * display so its short side is 480 below Android P or 720 from P on, then fits that to an H.264
 * encoder through chooseSize. Callers set the output path, call start with a projection, then call
 * stop, which releases the display before the recorder.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.WindowManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {

    // reference frame rate and factor used to compute the video bitrate
    private static final int FPS_REF = 30;
    private static final int BITRATE_FACTOR = 6;

    private final int densityDpi;
    /**
     * Width, height and frame rate from chooseSize, in that order; start reads all three.
     */
    private final int[] videoSize;

    String outputPath;
    MediaRecorder recorder;
    VirtualDisplay virtualDisplay;

    public ScreenRecorder(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // in portrait orientation, width < height
        int refWidth = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 480 : 720;
        int videoWidth;
        int videoHeight;
        // The short side gets refWidth and the long side is scaled by the display's aspect ratio,
        // e.g. 1080x2400 at 720 gives 720x1600; the cast truncates, and a square display takes the
        // else branch and yields refWidth on both sides.
        if (metrics.heightPixels > metrics.widthPixels) {
            videoWidth = refWidth;
            videoHeight = (int) (1f * metrics.heightPixels / metrics.widthPixels * refWidth);
        } else {
            videoHeight = refWidth;
            videoWidth = (int) (1f * metrics.widthPixels / metrics.heightPixels * refWidth);
        }

        videoSize = chooseSize(videoWidth, videoHeight);
    }

    /**
     * Walks every regular codec that lists video/avc with video capabilities. The first one that
     * supports the requested size, after each side is rounded down to its alignment, is used at
     * once with the frame rate capped at 30. Otherwise the method keeps the codec with the largest
     * fit ratio and shrinks the size to it afterwards.
     */
    private int[] chooseSize(int width, int height) {
        final String mimeType = "video/avc";
        int maxFps = 30;
        double lastRatio = 0.0;
        MediaCodecInfo.VideoCapabilities bestCapabilities = null;
        for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : ci.getSupportedTypes()) {
                MediaCodecInfo.CodecCapabilities ccap;
                if (type.equalsIgnoreCase(mimeType) && (ccap = ci.getCapabilitiesForType(mimeType)) != null && ccap.getVideoCapabilities() != null) {
                    final MediaCodecInfo.VideoCapabilities capabilities = ccap.getVideoCapabilities();
                    int maxWidth = (int) capabilities.getSupportedWidths().getUpper();
                    int maxHeight = (int) capabilities.getSupportedHeights().getUpper();
                    // Rounds down to a multiple of the alignment, e.g. a width of 1601 with
                    // alignment 16 becomes 1600.
                    int alignedWidth = (width % capabilities.getWidthAlignment() != 0)
                            ? width - (width % capabilities.getWidthAlignment())
                            : width;
                    int alignedHeight = (height % capabilities.getHeightAlignment() != 0)
                            ? height - (height % capabilities.getHeightAlignment())
                            : height;
                    if (maxWidth >= alignedWidth && maxHeight >= alignedHeight && capabilities.isSizeSupported(alignedWidth, alignedHeight)) {
                        // got the best available video encoder with requested width and height
                        int fps = capabilities.getSupportedFrameRatesFor(alignedWidth, alignedHeight).getUpper().intValue();
                        // The frame rate is the lower of the encoder's maximum for this size and
                        // 30.
                        maxFps = Math.min(fps, maxFps);
                        return new int[]{alignedWidth, alignedHeight, maxFps};
                    }
                    // provide a fallback, if the requested size is too large for the encoder
                    // use the biggest size we can get from this encoder
                    double targetRatio = Math.min((double) maxWidth / width, (double) maxHeight / height);
                    if (targetRatio > lastRatio) {
                        lastRatio = Math.min(1D, targetRatio);
                        bestCapabilities = capabilities;
                    }
                }
            }
        }

        // scale down to the best fallback encoder, if any
        width *= lastRatio;
        height *= lastRatio;
        if (bestCapabilities != null) {
            width = (width % bestCapabilities.getWidthAlignment() != 0)
                    ? width - (width % bestCapabilities.getWidthAlignment())
                    : width;
            height = (height % bestCapabilities.getHeightAlignment() != 0)
                    ? height - (height % bestCapabilities.getHeightAlignment())
                    : height;
            int fps = bestCapabilities.getSupportedFrameRatesFor(width, height).getUpper().intValue();
            maxFps = Math.min(fps, maxFps);
        }

        return new int[]{width, height, maxFps};
    }

    ScreenRecorder setOutputPath(String path) {
        outputPath = path;
        return this;
    }

    ScreenRecorder start(MediaProjection mediaProjection) {
        // The microphone setting is read at each start, so a change in RecordSettings applies to
        // the next recording.
        boolean shouldRecordAudio = RecordSettings.isVoiceOn();

        // The calls keep MediaRecorder's required order: sources, output format, output file and
        // size, encoders, then prepare.
        recorder = new MediaRecorder();
        if (shouldRecordAudio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (shouldRecordAudio) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The bitrate scales with pixel count and frame rate, e.g. 720x1600 at 30 fps gives
        // 720*1600*30/30*6 = 6,912,000 bit/s; the int expression is evaluated left to right.
        int bitRate = videoSize[0] * videoSize[1] * videoSize[2] / FPS_REF * BITRATE_FACTOR;
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(videoSize[2]);

        // A prepare failure is only printed and not rethrown, so start still goes on and returns
        // this.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Since Android 14, a callback must be registered on the projection before
        // createVirtualDisplay, or it throws IllegalStateException; this callback overrides
        // nothing.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);

        // The display renders at the encoder size and screen density straight into the recorder's
        // input surface, mirroring the screen.
        virtualDisplay = mediaProjection.createVirtualDisplay("op-recorder",
                videoSize[0],
                videoSize[1],
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(),
                null,
                null);

        return this;
    }

    void stop() {
        // The display is detached and released before the recorder stops, and both fields are
        // nulled, so calling stop again, or before start, does nothing.
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            // MediaRecorder.stop() may throw; the same recorder is still released, which is valid in
            // any state.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }
}
