/*
 * Mutable holder for face verification settings whose setters each return this, so calls can be
 * chained; by default it holds the given language value and white color, with video recording and
 * voice playback both off.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class FaceVerifyOptions {
    public String language = "WBFaceVerifyLanguage_zh_cn";
    public String color = "white";
    public boolean recordVideo = false;
    public boolean playVoice = false;


    /**
     * No setter checks its argument, so null strings are stored as given.
     */
    public FaceVerifyOptions setLanguage(String language) {
        this.language = language;
        return this;
    }


    public FaceVerifyOptions setColor(String color) {
        this.color = color;
        return this;
    }

    public FaceVerifyOptions setRecordVideo(boolean recordVideo) {
        this.recordVideo = recordVideo;
        return this;
    }

    public FaceVerifyOptions setPlayVoice(boolean playVoice) {
        this.playVoice = playVoice;
        return this;
    }


    @NonNull
    @Override
    public String toString() {
        // Only describes the current field values for logging; nothing reads it back.
        return "FvOptions{" +
                ", language='" + language + '\'' +
                ", color='" + color + '\'' +
                ", isRecordVideo=" + recordVideo +
                ", isPlayVoice=" + playVoice +
                '}';
    }
}
