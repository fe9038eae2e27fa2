/*
 * Builds an FFmpeg argument list in the order the methods are called. Each setter appends its
 * flag, and a value if it has one, to one shared list and returns the same instance, so calls can
 * be chained. toArgs copies the list into an array. Nothing is checked or deduplicated, so calling
 * a setter twice adds its flag twice; clear empties the list so the builder can be reused.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommand {
    /**
     * Tokens in call order; nothing reorders them, so the caller decides where each flag sits
     * relative to -i.
     */
    private final List<String> args = new ArrayList<>();

    /**
     * Appends a unit suffix to the raw count without converting, e.g. 1500 becomes "1500ms".
     */
    private String formatMillis(long ms) {
        return ms + "ms"; // keep milliseconds
    }

    @NonNull
    public FfmpegCommand setInput(@NonNull String filePath) {
        args.add("-i");
        args.add(filePath);
        return this;
    }

    @NonNull
    public FfmpegCommand seek(long startMs) {
        args.add("-ss");
        args.add(formatMillis(startMs));
        return this;
    }

    @NonNull
    public FfmpegCommand setSize(int width, int height) {
        args.add("-s");
        // Width and height are joined with an x, e.g. 640 and 480 give "640x480".
        args.add(width + "x" + height);
        return this;
    }

    @NonNull
    public FfmpegCommand setDuration(long durationMs) {
        args.add("-t");
        args.add(formatMillis(durationMs));
        return this;
    }

    @NonNull
    public FfmpegCommand setAudioCodec(@NonNull String codec) {
        args.add("-acodec");
        args.add(codec);
        return this;
    }

    @NonNull
    public FfmpegCommand setVideoCodec(@NonNull String codec) {
        args.add("-vcodec");
        args.add(codec);
        return this;
    }

    @NonNull
    public FfmpegCommand setFormat(@NonNull String format) {
        args.add("-f");
        args.add(format);
        return this;
    }

    @NonNull
    public FfmpegCommand setFrameRate(float gifSampleRate) {
        args.add("-r");
        // Float.toString always writes a decimal point, e.g. 10f gives "10.0".
        args.add(Float.toString(gifSampleRate));
        return this;
    }

    @NonNull
    public FfmpegCommand overwrite() {
        args.add("-y");
        return this;
    }

    @NonNull
    public FfmpegCommand appendRaw(@NonNull String rawArg) {
        // Adds exactly one token unchanged; a flag that takes a value needs a second call for the
        // value.
        args.add(rawArg);
        return this;
    }

    @NonNull
    public FfmpegCommand setThreads(int value) {
        args.add("-threads");
        args.add(Integer.toString(value));
        return this;
    }

    @NonNull
    public FfmpegCommand setForceKeyFrames(@NonNull String value) {
        args.add("-force_key_frames");
        args.add(value);
        return this;
    }

    @NonNull
    public FfmpegCommand setVsync(@NonNull String value) {
        args.add("-vsync");
        args.add(value);
        return this;
    }

    // Generic method to add any FFmpeg parameter
    @NonNull
    public FfmpegCommand addParam(@NonNull String param) {
        // Same effect as appendRaw: one token, added as given.
        args.add(param);
        return this;
    }

    public void clear() {
        args.clear();
    }

    // Get the command as an array of arguments
    @NonNull
    public String[] toArgs() {
        // The empty array lets toArray allocate one of the right size, and later changes to the
        // builder do not reach the returned array.
        return args.toArray(new String[0]);
    }
}
