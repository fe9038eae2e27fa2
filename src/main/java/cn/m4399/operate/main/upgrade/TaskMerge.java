/*
 * Builds a new APK from the installed source APK and a downloaded patch on a background thread,
 * using the native applyPatch. doInBackground takes the source and patch paths, prepares an output
 * file named after the patch without ".patch", and runs the merge. onPostExecute then reports
 * stage 5 and launches the installer, or reports the error code and deletes the output. The
 * listener should be set before execute, because stage 4 is reported in onPreExecute only when one
 * is present.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {
    UpgradeProgress<Void> progress;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; it stays null when
     * the file check fails first.
     */
    private String destPath;

    @Keep
    public native static int applyPatch(String patchPath, String srcPath, String desPath);

    public void setProgress(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    @Override protected void onPreExecute() {
        if (progress != null) {
            progress.onProgress(4L);
        }
    }

    @Override protected void onPostExecute(AlResult<Void> result) {
        if (progress != null) {
            if (result.success()) {
                progress.onProgress(5L);
                // A successful installer launch reports nothing further; only a failed launch
                // finishes with code 3.
                if (!App.install(new File(destPath))) {
                    progress.onFinished(3,
                            Res.getString(Res.string("m4399_ope_upd_error_launch_apk_installer")),
                            null);
                }
            } else {
                progress.onFinished(result.code(), result.message(), null);
                if (destPath != null) {
                    SdkFileIO.rm(destPath);
                }
            }
        } else {
            UpgradeManager.LOG.v("Patch merge finished, bug progress listener is null");
        }
    }

    @Override protected AlResult<Void> doInBackground(String... params) {
        String sourcePath = params[0];
        String patchPath = params[1];

        if (!SdkFileIO.accessible(patchPath) || !SdkFileIO.accessible(sourcePath)) {
            return new AlResult<>(1, false,
                    Res.string("m4399_ope_upd_error_file_access"));
        }

        // For example, "/cache/sdk.apk.patch" yields "/cache/sdk.apk". Any earlier file there is
        // removed, and a fresh one is created and has its permissions changed before merging.
        destPath = patchPath.replace(".patch", "");
        SdkFileIO.rm(destPath);
        if (!SdkFileIO.touchIfNeed(destPath)) {
            return new AlResult<>(1, false,
                    Res.string("m4399_ope_upd_error_merge_io"));
        }
        SdkFileIO.chmod(destPath);

        UpgradeManager.LOG.v("patchPath: {0}, sourcePath: {1}, destPath: {2}", patchPath, sourcePath,
                destPath);

        return applyPatch(patchPath, sourcePath, destPath) == 0 ? AlResult.OK
                : new AlResult<>(2, false,
                        Res.string("m4399_ope_upd_error_merge_xdelta3"));
    }
}
