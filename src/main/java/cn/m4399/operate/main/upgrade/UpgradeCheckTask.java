/*
 * Checks for an upgrade off the main thread. It finds the installed APK path, picks a cache
 * directory, and passes the path, the APK's md5 and that directory to
 * UpgradeChecker.requestUpgrade. progress.onStart runs before the work, and onFinished afterwards
 * receives the result's code, message and model. A missing application info ends early with code
 * 3.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;

/**
 * 检查升级: 计算当前安装包的 md5, 选好缓存目录后请求升级信息
 */
class UpgradeCheckTask extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {
    private final UpgradeProgress<UpgradeInfo> progress;

    UpgradeCheckTask(UpgradeProgress<UpgradeInfo> callback) {
        progress = callback;
    }

    private String findSourceDir() {
        ApplicationInfo applicationInfo = App.applicationInfo();
        return applicationInfo != null ? applicationInfo.sourceDir : null;
    }

    private String chooseCacheDir(final String sourceDir) {
        String child = AlContext.options().sdkProgramName;

        Context appCtx = AlContext.appContext();
        File externalCacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && ((externalCacheDir = appCtx.getExternalFilesDir(null)) != null
                && externalCacheDir.exists())) {
            StatFs externalStatFs = new StatFs(externalCacheDir.getPath());
            // Shifting by 20 turns bytes into whole megabytes, rounding down, so a 15,700,000-byte
            // APK counts as 14.
            long apkSize = new File(sourceDir).length() >> 20;
            // kB => roughly to MB
            int externalAvailableMega = (externalStatFs.getAvailableBlocks() >> 10)
                    * (externalStatFs.getBlockSize() >> 10);
            // Use external as the cache dir while its capacity is enough, or use
            // internal storage.
            if (externalAvailableMega > apkSize * 1.5) {
                return externalCacheDir.getAbsolutePath() + File.separator + child;
            }
        }

        // Unlike the external path, the internal directory is created here and has its permissions
        // changed before it is returned.
        externalCacheDir = appCtx.getCacheDir();
        String cacheDir = externalCacheDir.getAbsolutePath() + File.separator + child;
        SdkFileIO.mkdirs(cacheDir);
        SdkFileIO.chmod(cacheDir);

        return cacheDir;
    }

    @Override protected void onPreExecute() {
        progress.onStart();
    }

    @Override protected void onPostExecute(AlResult<UpgradeModel> result) {
        progress.onFinished(result.code(), result.message(), result.data());
    }

    @Override protected AlResult<UpgradeModel> doInBackground(Void... params) {
        String sourceDir;
        if ((sourceDir = findSourceDir()) == null) {
            return new AlResult<>(3, false,
                    Res.string("m4399_ope_upd_check_source_error"));
        }
        String cacheDir = chooseCacheDir(sourceDir);
        return UpgradeChecker.requestUpgrade(sourceDir, Sign.md5(new File(sourceDir)), cacheDir);
    }
}
