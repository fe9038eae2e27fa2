/*
 * Uploads recorded crash files in the background and deletes each one the server accepts.
 * doInBackground takes the crash directory and the report URL, lists the files ending with the
 * crash suffix, and POSTs each file's raw bytes to that URL. For every upload answered with HTTP
 * 200 it publishes the file, and onProgressUpdate deletes it on the UI thread. Files that fail to
 * upload stay in place for a later run.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;

import cn.m4399.operate.support.AlContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashReportUploader extends AsyncTask<String, File, Void> {
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Streams the file into the request body through a 16 KiB buffer; any I/O error is logged and
     * reported as false.
     */
    private boolean upload(String url, File file) {
        boolean suc = false;
        HttpsURLConnection connection = null;
        OutputStream output = null;
        DataInputStream fileInput = null;
        try {
            connection = openConnection(url);
            output = connection.getOutputStream();
            fileInput = new DataInputStream(new FileInputStream(file));
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while (-1 != (len = fileInput.read(buf))) {
                output.write(buf, 0, len);
            }

            // Reading the response completes the request, and only a 200 status counts as success.
            connection.getInputStream();
            int code = connection.getResponseCode();
            suc = code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            AlContext.supportLog.v("Upload exception failed: {0}, {1}", url, e.getMessage());
        } finally {
            try {
                if (null != fileInput) {
                    fileInput.close();
                }
                if (null != output) {
                    output.flush();
                    output.close();
                }
                if (null != connection) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                AlContext.supportLog.e("Close stream failed: {0}, {1}", url, e.getMessage());
            }
        }
        return suc;
    }

    /**
     * Sets up a POST with 45-second connect and read timeouts and no caching; output is enabled so
     * the file can be written as the body.
     */
    private HttpsURLConnection openConnection(String url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(45 * 1000);
        conn.setReadTimeout(45 * 1000);

        conn.setRequestProperty("Charset", "UTF-8");
        conn.setUseCaches(false);

        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Cache-Control", "no-cache");
        return conn;
    }

    /**
     * Returns an empty array when the directory is missing; listFiles itself can still return null
     * on an I/O error, which doInBackground checks.
     */
    private File[] listExceptionFiles(String crashDir) {
        File dir = new File(crashDir);
        if (!dir.exists()) {
            AlContext.supportLog.v("Parent of exception files not exists: {0}", crashDir);
            return new File[0];
        }

        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(CrashInterceptor.CRASH_SUFFIX);
            }
        });
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // Runs on the UI thread after publishProgress; a record is deleted only after its upload
        // succeeded, so it is not sent again.
        boolean suc = values[0].delete();
        AlContext.supportLog.v("Delete exception record file {0} {1}",
            values[0].getAbsoluteFile(), suc ? "success" : "failed");
    }

    @Override
    protected Void doInBackground(String... param) {
        // param[0] is the crash directory and param[1] the report URL, the order in which init
        // passes them.
        File[] files = listExceptionFiles(param[0]);
        if (null == files) {
            return null;
        }

        for (File file : files) {
            if (upload(param[1], file)) {
                publishProgress(file);
            }
        }

        return null;
    }
}
