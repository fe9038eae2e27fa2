/*
 * Tracks one APK download URL. The file name is the URL's last path segment, and the local path is
 * built under the main directory. download() hands the URL to the system DownloadManager, or opens
 * it with a view intent when that is unavailable or fails. It then marks the projection as
 * downloading and registers it by URL in WebkitDownloader.projections. status() combines the
 * install state, the downloading flag and the APK's readable signature into one of the codes
 * listed on the status field.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

public class UrlProjection {
    /**
     * Returned when the download went to a view intent instead of DownloadManager.
     */
    private static final long NO_REQUEST_ID = -1;
    String fileName;
    final String url;
    String filepath;
    String pkgName;
    /**
     * DownloadManager id of the last download(), or NO_REQUEST_ID after a fallback; it is 0 before
     * any download.
     */
    long requestId;
    // 0: installed, 1: no file, 2: downloading, 4: file present but not verified, 8: downloaded and verified
    int status = 1;
    /**
     * File size in megabytes, filled in only when a status check finds a verified APK.
     */
    public float totalSize;
    /**
     * For example, ".../dir/game.apk" gives the fileName "game.apk". A URL without '/' gives the
     * whole URL, and any query string stays in the name.
     */
    public UrlProjection(@NonNull String url) {
        this.url = url;
        // the file name is the last path segment of the url
        fileName = url.substring(url.lastIndexOf('/') + 1);
        // make filepath
        filepath = AlContext.options().mainDir() +
                File.separator +
                "GameBox" +
                File.separator +
                "apk" +
                File.separator +
                fileName;
    }


    /**
     * Saves into the app's external files directory with keyhash as the file name, shows a
     * notification on completion and allows Wi-Fi or mobile data. If DownloadManager is missing or
     * enqueue throws anything, it falls back to startViewIntent and returns NO_REQUEST_ID.
     */
    private static long enqueueDownload(String url, String keyhash) {
        DownloadManager manager = (DownloadManager) AlContext.appContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request;
        long requestId = NO_REQUEST_ID;

        request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(AlContext.appContext(),
                File.separator + AlContext.options()
                        .sdkProgramName + File.separator + "GameBox" + File.separator + "apk" + File.separator,
                keyhash);
        request.setDescription(Res.getString(Res.string("m4399_download_message_download_dir")));
        request.addRequestHeader("User-Agent", Headers.userAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(true);
        try {
            if (null != manager) {
                requestId = manager.enqueue(request);
            } else {
                AlContext.supportLog.v("DownloadManager invalid, use system intent instead");
                requestId = startViewIntent(url);
            }
        } catch (Throwable e) {
            AlContext.supportLog.v("Downloading by DownloadManager failed, use system intent instead");
            requestId = startViewIntent(url);
        }
        return requestId;
    }

    private static long startViewIntent(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = AlContext.appContext();
        // With no context nothing is started, but NO_REQUEST_ID is still returned.
        if (null != context) {
            context.startActivity(intent);
        }
        return NO_REQUEST_ID;
    }
    /**
     * Verify apk file's signatures
     *
     * @param context  context
     * @param apkFilePath apk file's path
     * @return true if the SHA-256 digest of the apk file's first signature matches the extracted one, false otherwise.
     */
    public static boolean verifyApkFileSignature(Context context, String apkFilePath) {
        // Hashes the archive's first signature with SHA-256, hex-encodes it and compares it,
        // ignoring case, with extractApkFileSignature for the same path. Missing package info,
        // missing signatures or any Throwable gives false.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);
            if (null == info) return false;
            if (null == info.signatures) return false;
            if (info.signatures.length <= 0) return false;

            byte[] data = info.signatures[0].toByteArray();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(data);

            StringBuilder sha1builder = new StringBuilder();
            for (byte item : digest) {
                // item & 0xFF turns the signed byte into 0..255, and single digits are padded. So
                // the byte 0x0A becomes "0a", and the 32-byte digest gives 64 characters.
                String tmp = Integer.toHexString(item & 0xFF);

                if (tmp.length() == 1) {
                    sha1builder.append('0');
                }
                sha1builder.append(tmp);
            }
            String s =UrlProjection.extractApkFileSignature(context,apkFilePath);
            return s.equalsIgnoreCase(sha1builder.toString());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            return false;
        }
    }
    /**
     * Returns the lowercase 64-character SHA-256 hex of the archive's first signature. It returns
     * null when the file cannot be parsed, has no signatures or anything throws.
     */
    public static String extractApkFileSignature(Context context, String apkFilePath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);
            if (null == info) return null;
            if (null == info.signatures) return null;
            if (info.signatures.length <= 0) return null;

            byte[] data = info.signatures[0].toByteArray();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(data);

            StringBuilder sha1builder = new StringBuilder();
            for (byte item : digest) {
                String tmp = Integer.toHexString(item & 0xFF).toLowerCase(Locale.ROOT);

                if (tmp.length() == 1) {
                    sha1builder.append('0');
                }
                sha1builder.append(tmp);
            }
            return sha1builder.toString();
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            return null;
        }
    }

    public void pkgName(String name) {
        pkgName = name;
    }

    public int status() {
        // An installed package overrides any file state; with no package name, this check is
        // skipped.
        if (!TextUtils.isEmpty(pkgName) && AlChecker.isAppInstalled(pkgName)) {
            return 0;
        }
        // Status 2 stays until setStatus() changes it, so a download in progress is not
        // re-verified.
        if (status == 2) {
            return status;
        } else {
            // A verifiable APK gives 8 and its size in MB; for example, 15,728,640 bytes gives
            // 15.0. A file that is present but not verifiable gives 4, and no file gives 1.
            if (verifyApkFileSignature(AlContext.appContext(), filepath)){
                status = 8;
                totalSize=new File(filepath).length() / 1024.0f / 1024.0f;
            } else {
                if (new File(filepath).exists()) {
                    status = 4;
                } else {
                    status = 1;
                }
            }
        }
        return status;
    }

    /**
     * Passing true skips the installed check. The result is then 2, 8 or 4, and 4 also covers a
     * missing file.
     */
    public int status(boolean isvilid) {
        if (isvilid==false && !TextUtils.isEmpty(pkgName)
                && AlChecker.isAppInstalled(pkgName)) {
            return 0;
        }
        if (status == 2) {
            return status;
        } else {
            if (verifyApkFileSignature(AlContext.appContext(), filepath)) {
                status = 8;
                totalSize=new File(filepath).length() / 1024.0f / 1024.0f;
            } else {
                status = 4;
            }
        }
        return status;
    }

    public String filepath() {
        return filepath;
    }

    public String url() {
        return url;
    }

    public void download() {
        long requestId;
        // When the main directory cannot be created, the download goes straight to a view intent.
        if (SdkFileIO.mkdirsIfNeed(AlContext.options().mainDir())) {
            requestId = enqueueDownload(url, fileName);
        } else {
            requestId = startViewIntent(url);
        }
        this.requestId = requestId;
        // Status becomes 2 even on the intent fallback, where requestId is NO_REQUEST_ID.
        status = 2;
        //add对downloader引用
        WebkitDownloader.projections.put(url,this);
        AlContext.supportLog.v("Download start: {0}, {1}, {2}",
                url, this.requestId, fileName);
        return;
    }
    /**
     * Registers this projection by URL without starting a download or changing status or
     * requestId.
     */
    public void addDownloadByCustom() {
        //add对downloader引用
        WebkitDownloader.projections.put(url,this);
        AlContext.supportLog.v("Download start: %s, %s, %s",
                url, this.requestId, fileName);
        return;
    }

    public void setStatus(int status) {
        // Any value other than 2 lets the next status() call work out the state again.
        this.status = status;
    }

    @NonNull
    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filepath + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", status=" + status +
                '}';
    }
}
