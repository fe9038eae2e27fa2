/*
 * Two entry points for video editing. startVideoEdit opens the edit screen as a VideoEditFragment
 * hosted in OperateActivity, passing the input and output paths as arguments. processVideo cuts a
 * time range from a file with VideoClipper and reports only success or failure, since its start
 * and progress callbacks are empty.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

public class VideoEditLauncher {
    /**
     * 打开视频编辑界面
     *
     * @param activity 上下文
     * @param input    视频文件存储路径
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void startVideoEdit(@NonNull Activity activity, @NonNull String input, @NonNull String output) {
        // Uses a full-screen theme when notch-screen compat is on, and the plain no-title theme
        // otherwise.
        AbsActivity.Launcher(activity, OperateActivity.class)
                .theme(AlContext.options().compatNotchScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar)
                .fragment(VideoEditFragment.class)
                .arg("input", input)
                .arg("output", output)
                .start();
    }

    public static void processVideo(@NonNull final String input, final long startTime,
                                    final long endTime, @NonNull final String output,
                                    @Nullable final AlListener<Void> listener) {
        // Declared final so the callback below can cancel it once the result arrives.
        final VideoClipper clipper = new VideoClipper();
        clipper.fastClip(input, startTime, endTime, output, new ProgressCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float percent) {
            }

            @Override
            public void onResult(boolean success, @Nullable String json) {
                // cancel runs on every result before the listener is told, and the json argument
                // is ignored.
                clipper.cancel();

                // The listener is optional: with null the clip still runs without any
                // notification, and otherwise success maps to AlResult.OK and failure to
                // AlResult.BAD.
                if (listener != null) {
                    listener.onFinished(success ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }
}
