/*
 * Downloads and opens the game box APK. loadConfig stores a parsed GameBoxConfig in a static field
 * that the other methods read, and fetchDownloadUrl may replace its URL with a redirect target.
 * Each download entry point builds a UrlProjection for that URL tagged with the fixed package
 * name. downloadOrOpen picks by status between a running toast, installing an existing file, or a
 * DownloadDialog, while downloadWithDialog always shows the dialog and reports an event.
 * startDownloadTask runs one TaskDownload at a time and updates the projection status as it goes.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GameBoxDownloader {
    /**
     * Shared by all instances. It is null until loadConfig gets non-null JSON, and most entry
     * points return early while it is null.
     */
    private static GameBoxConfig sConfig;

    public static GameBoxConfig getConfig() {
        return sConfig;
    }

    public static DialogInterface.OnDismissListener dismissListener;

    /**
     * A null argument keeps any config loaded earlier.
     */
    public void loadConfig(JSONObject config) {
        if (config != null) {
            sConfig = new GameBoxConfig();
            sConfig.parseFrom(config);
        }
    }

    /**
     * Builds the source tag from a string resource and uses the config's own ask message as the
     * download tip.
     */
    public void downloadGameBoxByRes(Activity activity, boolean isForceDownload, int fromId) {
        String placeHold = new UrlBuilder().appendSegment(Res.getString(fromId)).build();
        downloadGameBoxFromUrl(activity, sConfig.downloadAskMsg, isForceDownload, placeHold);
    }

    /**
     * @param activity               当前页面实例
     * @param apkDownloadTipsMessage 下载提示
     * @param isForceDownload        是否强制下载
     * @param fromId                 标识从哪里点击过来的重要标识
     */
    public void downloadGameBoxFromUrlRes(Activity activity, String apkDownloadTipsMessage, boolean isForceDownload, int fromId) {
        // Returns without any feedback when no config has been loaded.
        if (sConfig == null) return;

        String placeHold = new UrlBuilder().appendSegment(Res.getString(fromId)).build();
        UrlProjection projection = WebkitDownloader.getProjection(sConfig.apkDownloadUrl);
        projection.pkgName(GameBoxDownloader.GAMEBOX_PKG_NAME);
        downloadOrOpen(activity, projection, apkDownloadTipsMessage, isForceDownload, placeHold);
    }

    /**
     * @param activity               当前页面实例
     * @param apkDownloadTipsMessage 下载提示
     * @param isForceDownload        是否强制下载
     * @param placeHold              标识从哪里点击过来的重要标识
     */
    public void downloadGameBoxFromUrl(Activity activity, String apkDownloadTipsMessage, boolean isForceDownload, String placeHold) {
        if (sConfig == null) return;

        UrlProjection projection = WebkitDownloader.getProjection(sConfig.apkDownloadUrl);
        projection.pkgName(GameBoxDownloader.GAMEBOX_PKG_NAME);
        downloadOrOpen(activity, projection, apkDownloadTipsMessage, isForceDownload, placeHold);
    }

    /**
     * The tip is written onto the shared config's downloadInfo, replacing any earlier tip, before
     * the downloader dispatches.
     */
    private void downloadOrOpen(Activity activity, UrlProjection projection, String apkDownloadTipsMessage,
                                boolean isForceDownload, String from) {
        sConfig.downloadInfo.tips = apkDownloadTipsMessage;
        new WebkitDownloader() {
            @Override
            protected void dispatchDownload(UrlProjection projection) {
                // Status is read again from the projection for this URL. 2 and 8 are the values
                // startDownloadTask sets when a task starts and when it finishes, so a running
                // task gets a toast and a finished one gets an install attempt.
                switch (WebkitDownloader.getProjection(projection.url()).status(isForceDownload)) {
                    case 2: // RUNNING
                        ActivityExt.toast(Res.string("m4399_download_toast_running"));
                        break;
                    case 8: // INSTALLABLE
                        // Status 8 with the file gone falls back to the download dialog instead of
                        // installing.
                        if (new File(projection.filepath()).exists()) {
                            boolean installed = App.install(projection.filepath());
                            ActivityExt.toast(Res.string(installed ? "m4399_download_toast_success" : "m4399_download_toast_open_file"));
                        } else {
                            new DownloadDialog(activity, projection, isForceDownload, from).show();
                        }
                        break;
                    default:
                        new DownloadDialog(activity, projection, isForceDownload, from).show();
                        break;
                }
            }
        }.startDownload(projection.url());
    }

    //下载增加回调
    public void downloadGameBoxWithCallback(Activity activity, String apkDownloadTipsMessage,
                                            boolean isForceDownload, String  from,
                                            final AlListener<Void> listener,
                                            final DialogInterface.OnDismissListener dismissListener) {
        if (sConfig == null) return;

        UrlProjection projection = WebkitDownloader.getProjection(sConfig.apkDownloadUrl);
        projection.pkgName(GameBoxDownloader.GAMEBOX_PKG_NAME);
        downloadWithDialog(activity, projection, apkDownloadTipsMessage,
                isForceDownload, from, listener, dismissListener);
    }

    /**
     * Unlike downloadOrOpen, this never checks status. It always shows the dialog, then reports
     * event 261 with the source and a fixed function_state string. JSON or reporting errors are
     * only logged.
     */
    private void downloadWithDialog(final Activity activity, final UrlProjection projection, String apkDownloadTipsMessage,
                                    final boolean isForceDownload, final String from,
                                    final AlListener<Void> listener,
                                    final DialogInterface.OnDismissListener dismissListener) {
        sConfig.downloadInfo.tips = apkDownloadTipsMessage;
        new WebkitDownloader() {
            @Override
            protected void dispatchDownload(UrlProjection projection) {
                new DownloadDialog(activity, projection, isForceDownload, from, listener,
                        dismissListener).show();
                try {
                    String temp = Res.getString(Res.string("m4399_ope_report_gbd_dialog_download_did_not"));
                    EventReporter.reportWithExtra(261, new JSONObject()
                            .put("source", from).put("function_state", temp).toString());
                } catch (Throwable throwable) {
                    AlLog.e(throwable, " exception: %s", throwable.getMessage());
                }
            }
        }.startDownload(projection.url());
    }

    public static final String GAMEBOX_PKG_NAME = "com.m4399.gamecenter";

    /**
     * Static, so a single task is shared by all instances. It stays non-null after finishing, and
     * its status decides whether a new task may start.
     */
    static TaskDownload downloadTask;

    /**
     * 下载任务
     *
     * @param projection url映射，用于拿到保存路径
     * @param progress   下载回调
     */
    public static void startDownloadTask(final UrlProjection projection, final UpgradeProgress<Void> progress) {
        // A call while the current task is RUNNING is ignored and progress is not notified. On
        // finish, codes 0 or -1 set the projection to 8, so the next dispatch offers install.
        String apkFile = projection.filepath();
        if (downloadTask == null || downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
            downloadTask = new TaskDownload(new AlProgress<Void>() {
                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... current) {
                    progress.onProgress(current);
                }

                @Override
                public void onFinished(AlResult<Void> result) {
                    int status = result.code();
                    progress.onFinished(status, result.message(), result.data());

                    if (status == 0 || status == -1) {
                        projection.setStatus(8);
                    }
                }
            });

            // If the file can't be created, progress gets code 3 with an IO message and the task
            // never runs. Its PENDING status lets the next call replace it.
            if (SdkFileIO.touchIfNeed(apkFile)) {
                SdkFileIO.chmod(apkFile);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        projection.url(), apkFile);
                projection.addDownloadByCustom();
                // Set after execution starts, so a later dispatch for this URL shows the running
                // toast.
                projection.setStatus(2);
            } else {
                progress.onFinished(3,
                        Res.getString(Res.string("m4399_download_error_io")),
                        null);
            }
        }
    }

    /**
     * cancel(true) may interrupt the worker. Clearing the reference lets the next start create a
     * new task.
     */
    public static void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Requires loadConfig to have run. The lookup only starts when a URL is configured.
     */
    public void fetchDownloadUrl() {
        if (!TextUtils.isEmpty(sConfig.apkDownloadUrl))
            new RedirectResolveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sConfig.apkDownloadUrl);
    }

    @SuppressLint("StaticFieldLeak")
    private class RedirectResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection conn = Method.HEAD.openConnection(Request.head().api(params[0]));
                conn.setInstanceFollowRedirects(false);
                String redirectUrl = conn.getHeaderField("Location");
                if (TextUtils.isEmpty(redirectUrl)) {
                    redirectUrl = params[0];
                }
                params[0] = redirectUrl;
                return redirectUrl;
            } catch (Exception e) {
                ActionHelper.LOGGER.e("get gamebox download url failed {0}", e.getMessage());
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (TextUtils.isEmpty(url)) return;
            String redirectUrl = url;
            if (!redirectUrl.startsWith("http://") && !redirectUrl.startsWith("https://")) {
                redirectUrl = "https://" + redirectUrl;
            }
            sConfig.apkDownloadUrl = redirectUrl;
        }
    }
}
