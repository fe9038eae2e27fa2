/*
 * Starts file downloads for a web view and routes repeated requests by the known state of each
 * URL. The static init registers a receiver for the system download-complete broadcast. On each
 * broadcast the receiver queries DownloadManager for every entry in the shared projections map by
 * its request id, and copies the status and local file path back into that entry. onDownloadStart
 * and startDownload wrap the URL in a new UrlProjection and pass it to dispatchDownload, which
 * reads the URL's state through getProjection and then downloads, shows a toast or installs.
 * Completions are recorded only after init has registered the receiver.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JULLogger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <H5> 下载器 <br>
 * <p>
 * 静态 init 方法注册广播监听下载完成事件.
 */

public class WebkitDownloader implements DownloadListener {

    /**
     * Values 1 to 16 equal DownloadManager's STATUS_PENDING, RUNNING, PAUSED, SUCCESSFUL and
     * FAILED codes, so the receiver can store the queried status column as it is; 0 marks an
     * installed package and lies outside that set.
     */
    public static final int STATUS_INSTALLED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;

    /**
     * Keyed by URL and shared between getProjection and the receiver, which walks every entry in
     * insertion order on each completion broadcast and updates the entries in place.
     */
    final static Map<String, UrlProjection> projections = new LinkedHashMap<String, UrlProjection>();

    /**
     * 初始化下载管理
     */
    public static void init(Context context) {
        /*
         *  手机系统下载器下载完成
         */
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From TIRAMISU the registration takes an export flag, and the broadcast comes from the
        // system download service. Registering on the application context ties the receiver to the
        // process rather than to one screen. Each init call registers another receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), intentFilter);
        }
    }

    /**
     * Get url projection by the specific url
     *
     * @param url Url
     * @return If there are some relative projects, use the only one, else, create a new one
     */
    public static UrlProjection getProjection(String url) {
        // Returns the stored entry when one exists; otherwise it returns a fresh UrlProjection
        // that is not put into the map, so a later call for the same URL builds another one.
        UrlProjection pro = projections.get(url);
        if (null != pro) {
            return pro;
        }
        return new UrlProjection(url);
    }

    public static UrlProjection getProjection(String url, String pkg) {
        UrlProjection pro = projections.get(url);
        if (null != pro) {
            return pro;
        }
        // pkg is applied only to a newly built projection; a stored entry comes back with whatever
        // package name it already has.
        pro = new UrlProjection(url);
        pro.pkgName(pkg);
        return pro;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // The user agent, content disposition, MIME type and length from the web view are not
        // passed on; only the URL reaches the dispatch.
        startDownload(url);
    }

    /**
     * Start to download, and would call back while downloading finish.
     *
     * @param url Url to download
     */
    public void startDownload(String url) {
        UrlProjection proj = new UrlProjection(url);
        dispatchDownload(proj);
    }

    public void startDownload(String url, String pkgName) {
        UrlProjection proj = new UrlProjection(url);
        proj.pkgName(pkgName);
        dispatchDownload(proj);
    }

    /**
     * 根据已有的下载状态决定下载、安装或提示
     *
     * @param proj 要下载的地址
     */
    @SuppressWarnings("deprecation")
    protected void dispatchDownload(UrlProjection proj) {
        // The branch is chosen by the projection found for proj.url, while the download, file path
        // and install act on proj itself. Example: PAUSED (4) and FAILED (16) have no case, so
        // they fall to default and start a new download.
        switch (getProjection(proj.url).status()) {
            case STATUS_PENDING:
                proj.download();
                // 重新下载
                ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                break;
            case STATUS_RUNNING:
                // 下载中
                ActivityExt.toast(Res.string("m4399_download_toast_running"));
                break;
            case STATUS_SUCCESSFUL:
                // 下载完成
                File apk = new File(proj.filepath);
                if (apk.exists()) {
                    // 打开下载的文件
                    if (App.install(proj.filepath)) {
                        ActivityExt.toast(Res.string("m4399_download_toast_success"));
                    } else {
                        ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                    }
                    return;
                }
                // 重新下载
                ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                proj.download();
                break;
            case STATUS_INSTALLED:
                // 已安装
                ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
                break;
            default:
                proj.download();
                ActivityExt.toast(Res.string("m4399_download_toast_pending"));
        }
    }

    static private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            for (Map.Entry<String, UrlProjection> item : projections.entrySet()) {
                UrlProjection projection = item.getValue();
                // Each stored projection is queried by its own requestId, not by the id carried in
                // the broadcast intent, so one completion refreshes every entry.
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(projection.requestId);
                Cursor cursor = downloadManager.query(query);

                // An empty cursor, for an id DownloadManager does not know, leaves that projection
                // unchanged.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));

                    projection.status = status;

                    String filepath = null;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String fileUri = cursor.getString(fileUriIdx);
                        if (fileUri != null) {
                            filepath = Uri.parse(fileUri).getPath();
                        }
                    } else {
                        filepath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (filepath != null) {
                        projection.filepath = filepath;
                        // fileName is the text after the last slash, e.g. a.apk. With no slash,
                        // lastIndexOf gives -1 and the whole path is kept.
                        projection.fileName = filepath.substring(filepath.lastIndexOf('/') + 1);
                    }
                    JULLogger supportLog = AlContext.supportLog;
                    supportLog.v("Receive download completed: {0}", projection);
                }
            }
        }
    }
}
