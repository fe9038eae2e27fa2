/*
 * Static entry points for screen recording, each forwarding to the RecordContainer singleton:
 * conditional start, readiness and button checks, saving through a publish dialog, the output
 * directory and cleanup of the temporary file. Every method is annotated as needing API level 21.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordContainer;

public class RecordHelper {
    /**
     * Shared logger for the "Record" module, one of the names LogInitializer declares.
     */
    public static final JULLogger logger = JUL.getLogger("Record");

    /**
     * @param activity 宿主 Activity
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void startRecordIfAllowed(Activity activity) {
        // Nothing happens when canStartRecord is false, and the caller gets no signal.
        if (container().canStartRecord()) {
            container().prepareRecording(activity);
        }
    }

    /**
     * @return 是否可录制，录屏功能只能在 Android 5.0 以上使用。
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isReady() {
        return container().isSdkSupported();
    }

    /**
     * @return 游戏录屏工具按钮是否展示
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean canRecord() {
        return container().shouldShowHelp();
    }

    /**
     * 保存录屏视频，显示保存录屏的弹框。
     *
     * @param act      宿主 Activity
     * @param comment  视频描述
     * @param listener 保存回调
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void saveRecord(Activity act, String comment,
                                  AlListener<Void> listener) {
        container().showPublishDialog(act, comment, listener);
    }

    /**
     * 设置录屏文件存放目录
     *
     * @param recordDir 视频文件目录
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setOutputPath(String recordDir) {
        container().setOutputPath(recordDir);
    }

    /**
     * 清除录制的视频临时文件
     */

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void clearRecord() {
        // The temporary file is removed only when the state equals 4; other states leave it in
        // place.
        if (container().getState() == 4) {
            SdkFileIO.rm(RecordContainer.getInstance().storage.prepareRecordFile(false));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static RecordContainer container() {
        return RecordContainer.getInstance();
    }
}
