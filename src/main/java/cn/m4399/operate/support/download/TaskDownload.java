/*
 * Downloads one URL to a file on a background thread, resuming from the file's current length. It
 * first sends a HEAD request, following 301 and 302 redirects itself, to learn the final URL and
 * the Content-Length. It then sends a ranged GET, and appends to or rewrites the file depending on
 * whether the server answers 206. Progress goes to the optional listener on the UI thread,
 * starting with a zero update that triggers onStart. The task takes the URL, the target path and
 * an optional MD5 that is checked after the body is written.
 */
package cn.m4399.operate.support.download;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {
    /**
     * Result codes placed in the AlResult: FAILED for any error, SUCCESS after a full write, and
     * SUCCESS_ALREADY when the file already has the expected length.
     */
    public static final int FAILED = 3;
    public static final int SUCCESS = 0;
    public static final int SUCCESS_ALREADY = -1;

    private static final int START_OFFSET = 0;
    private static final int BUFFER_SIZE = 16 << 10;
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final AlProgress<Void> progress;
    /**
     * Extra request headers, applied only to the GET and not to the HEAD probe; may be null.
     */
    private final Map<String, String> headers;

    /**
     * Set by fetchContentLength to the final URL after redirects; this is the URL the GET uses.
     */
    private String url;
    /**
     * Stays 0 when the HEAD probe fails, and doInBackground treats 0 as an error.
     */
    private long contentLength = 0;

    public TaskDownload(@Nullable AlProgress<Void> pg) {
        this(pg, null);
    }

    public TaskDownload(@Nullable AlProgress<Void> pg,
                        @Nullable Map<String, String> headers) {
        this.progress = pg;
        this.headers = headers;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        final URL resourceUrl = new URL(url);
        HttpURLConnection connection;

        if (resourceUrl.getProtocol().equalsIgnoreCase("HTTPS")) {
            connection = (HttpsURLConnection) resourceUrl.openConnection();
        } else {
            connection = (HttpURLConnection) resourceUrl.openConnection();
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding asks for the body without content coding, so the bytes read can
        // be counted against Content-Length.
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are not followed automatically; fetchContentLength handles 301 and 302 itself
        // so it can record the new URL.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Request head by url to get the file size info. If a redirected url is
     * returned, update this.url.
     *
     * @param url - the source url
     * @return true if work finished
     */
    private boolean fetchContentLength(String url) {
        boolean fetched = false;
        try {
            final HttpURLConnection connection = openConnection(url);
            connection.setRequestMethod("HEAD");
            final int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                this.url = url;
                // A missing or non-numeric Content-Length throws here; the catch logs it and the
                // method returns false.
                contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
                fetched = true;
            } else if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM) {
                // Recurses on the Location target. The inner call overwrites this.url and
                // contentLength when it reaches a 200.
                this.url = connection.getHeaderField("Location");
                if (!TextUtils.isEmpty(this.url)
                        && fetchContentLength(this.url)) {
                    fetched = true;
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            AlContext.supportLog.e("Get file content length failed: {0}, {1}",
                    url, e.getMessage());
        }
        return fetched;
    }

    @Override
    protected void onPostExecute(AlResult<Void> res) {
        if (null != progress) {
            progress.onFinished(res);
        } else {
            AlContext.supportLog.v("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... progresses) {
        // Values come from publishProgress as (bytes so far, total length).
        final Long current = progresses[0];
        final Long total = progresses[1];

        // Logs only when the byte count is a multiple of 100.
        if (AlContext.supportLog.debuggable() && (0 == current % 100)) {
            AlContext.supportLog.v("Downloading: {0}, {1}", current, total);
        }

        if (null != this.progress) {
            // doInBackground always sends (0, total) first, which maps to onStart; later updates
            // go to onProgress.
            if (0 == current) {
                progress.onStart();
            } else {
                progress.onProgress(progresses[0], progresses[1]);
            }
        }
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        // params[0] is the URL, params[1] the target path, and the optional params[2] the expected
        // MD5 of the finished file.
        final File saved = new File(params[1]);
        long downloaded = START_OFFSET;
        if (saved.exists()) {
            // The length of an existing file is the resume offset. For example, a 4,000-byte
            // partial file with a Content-Length of 10,000 sends "Range: bytes=4000-10000".
            downloaded = saved.length();
        }
        boolean fetched = fetchContentLength(params[0]);
        AlContext.supportLog.v("+++++++++: {0}, {1}, {2}, {3}", saved, downloaded, url, contentLength);
        if (!fetched || 0 == contentLength) {
            return new AlResult<>(FAILED, false, Res.string("m4399_download_error_head"));
        }
        // A file that already has the full length counts as done, with no download and no MD5
        // check.
        if (contentLength == downloaded) {
            return new AlResult<>(SUCCESS_ALREADY, true, Res.string("m4399_download_success_already"));
        }

        InputStream input = null;
        FileOutputStream output = null;
        try {
            final HttpURLConnection conn = openConnection(url);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            if (null != headers) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            conn.setRequestProperty("Range", "bytes=" + downloaded + "-" + contentLength);
            input = conn.getInputStream();
            // Only a 206 reply continues the partial file. Any other success resets the count to
            // 0, and the stream opened below truncates the file.
            final boolean partial = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!partial) {
                downloaded = START_OFFSET;
            }
            output = new FileOutputStream(saved, partial);
            final byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes;

            // Sent before the first read so that the listener's onStart runs first.
            publishProgress(0L, contentLength);
            while ((readBytes = input.read(buffer)) != -1) {
                output.write(buffer, 0, readBytes);
                downloaded += readBytes;
                publishProgress(downloaded, contentLength);
            }
            if (AlContext.supportLog.debuggable()) {
                AlContext.supportLog.v("+++++++++: md5sum: {0}", Sign.md5(saved));
            }
            // When an expected MD5 is given, a mismatch turns a completed write into FAILED.
            if (params.length == 3) {
                if (Sign.equalMd5(params[1], params[2])) {
                    return new AlResult<>(SUCCESS, true, Res.string("m4399_download_toast_success"));
                } else {
                    return new AlResult<>(FAILED, false, Res.string("m4399_download_error_md5"));
                }
            }
            return new AlResult<>(SUCCESS, true,
                    Res.string("m4399_download_toast_success"));
        } catch (Exception e) {
            e.printStackTrace();
            AlContext.supportLog.e("Download file failed: {0}, {1}", url, e.getMessage());
            if (e instanceof IOException) {
                return new AlResult<>(FAILED, false,
                        Res.string("m4399_download_error_io"));
            } else {
                return new AlResult<>(FAILED, false,
                        Res.string("m4399_download_error_net"));
            }
        } finally {
            // Both streams are closed on every path; a failure to close is only logged and does
            // not change the result.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                AlContext.supportLog.e("Close stream failed: {0}, {1}", url, e.getMessage());
            }
        }
    }
}
