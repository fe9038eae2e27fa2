package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.UpdateReporter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

/**
 * The SDK upgrade manager. This class manages the detection result and the main process
 * for upgrading, including finding local or remote source, downloading or update by
 * patch, and installing the new apk package.
 */
public class UpgradeManager {
    /**
     * 1048576 is 1024 * 1024 bytes.
     */
    public static final float MEGABYTE = 1048576.0f; // 2^20
    static final JULLogger LOG = JUL.getLogger("Upgrade");

    /**
     * Check if there is really an upgrade source.
     *
     * @param listener The callback with {@link AlListener} listens for finishing
     *                 detection.
     */
    public static void checkUpgrade(AlListener<UpgradeModel> listener) {
        new UpgradeChecker().checkUpgrade(listener);
    }

    /**
     * Show the dialog for alerting user to upgrade.
     *
     * @param upgrade   The Upgrade result with all information required.
     * @param onDismiss The callback for action after user dismissed the upgrade dialog.
     */
    public static void showUpgradeDialog(UpgradeModel upgrade,
            final DialogInterface.OnDismissListener onDismiss) {
        UpgradeDialogs.showUpgradeDialog(upgrade, onDismiss);
    }

    /**
     * Check the installed package against the upgrade source in the background.
     *
     * @param callback The callback that received the result {@link UpgradeInfo}, for
     *                 updating UI with your own progress dialog.
     */
    public static void checkLocalSource(UpgradeProgress<UpgradeInfo> callback) {
        new UpgradeCheckTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Download the latest apk file or the patch source file, with md5 verification.
     *
     * @param upgrade  The Upgrade result which has everything about and be required.
     * @param callback The callback for receiving the progress status, for updating UI with
     *                 your own progress dialog.
     */
    public static void download(final UpgradeModel upgrade, final UpgradeProgress<Void> callback) {
        // The download is reported before any file work, even if creating the file then fails.
        UpdateReporter.reportInsideDownload();

        final String destPath = upgrade.tempFilePath();
        final TaskDownload downloadTask = new TaskDownload(new AlProgress<Void>() {
            @Override public void onStart() {
                callback.onStart();
            }

            @Override public void onProgress(long... progress) {
                callback.onProgress(progress);
            }

            // Codes 0 and -1 both mark the local file as ready to install, before the caller
            // hears the result, so it may install from its callback.
            @Override public void onFinished(AlResult<Void> result) {
                int code = result.code();
                if (code == 0 || code == -1) {
                    upgrade.markLocalReady();
                }
                callback.onFinished(result.code(), result.message(), result.data());
            }
        });

        // The temp file has to exist before the download starts; if it cannot be created, code 3
        // is returned and no task runs.
        if (!SdkFileIO.touchIfNeed(destPath)) {
            callback.onFinished(3, Res.getString(Res.string("m4399_download_error_io")),
                    null);

            return;
        }

        // 缓存文件已创建, 授权
        SdkFileIO.chmod(destPath);

        // A patch upgrade downloads the patch and checks its md5; otherwise the full apk and its
        // md5 are used. Both are written to the same temp path.
        if (upgrade.isPatchUpgrade()) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    upgrade.patchUrl(), destPath, upgrade.patchMd5());
        } else {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    upgrade.apkUrl(), destPath, upgrade.apkMd5());
        }
    }

    /**
     * Install the new apk file with merged from patch source file or downloaded original apk file.
     *
     * @param upgrade  The Upgrade result which has everything about and be required.
     * @param callback The callback for receiving the progress status, for updating UI with
     *                 your own progress dialog.
     */
    public static void install(final UpgradeModel upgrade, final UpgradeProgress<Void> callback) {
        // A ready apk is installed straight away; a ready patch is merged first; with neither,
        // code 3 is returned.
        UpdateReporter.reportInsideInstall();

        if (upgrade.isHaveLocalApk()) {
            callback.onProgress(5L);
            if (!App.install(new File(upgrade.tempFilePath()))) {
                callback.onFinished(3,
                        Res.getString(Res.string("m4399_ope_upd_error_launch_apk_installer")), null);
            }
        } else if (upgrade.isHaveLocalPatch()) {
            final TaskMerge mergeTask = new TaskMerge();
            mergeTask.setProgress(new UpgradeProgress<Void>() {
                @Override public void onStart() {
                    callback.onStart();
                }

                @Override public void onProgress(long... progress) {
                    callback.onProgress(progress);
                    // Step 5 means the merge worked and the merged apk now sits at the temp path,
                    // so later installs can use it directly.
                    if (progress[0] == 5L) {
                        upgrade.useLocalApk();
                    }
                }

                @Override public void onFinished(int code, String message, Void data) {
                    callback.onFinished(code, message, null);
                }
            });
            // Params follow TaskMerge's order: installed source first, then the patch file.
            mergeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, upgrade.getSourceDir(),
                    upgrade.tempFilePath());
        } else {
            callback.onFinished(3, Res.getString(Res.string("m4399_ope_upd_error_no_file")),
                    null);
        }
    }
}
